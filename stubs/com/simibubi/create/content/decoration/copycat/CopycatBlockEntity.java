// Stand-in for Create's CopycatBlockEntity (not served by any registry): only the members this mod calls.
package com.simibubi.create.content.decoration.copycat;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.contraptions.StructureTransform;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * Holds a copycat's material and the item consumed to apply it. The material is saved by block
 * and read back in that block's default state.
 */
public class CopycatBlockEntity extends SmartBlockEntity {
    private BlockState material;
    private ItemStack consumedItem = ItemStack.EMPTY;

    public CopycatBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        material = AllBlocks.COPYCAT_BASE.getDefaultState();
    }

    public BlockState getMaterial() {
        return material;
    }

    public boolean hasCustomMaterial() {
        return !material.is(AllBlocks.COPYCAT_BASE.get());
    }

    public void setMaterial(BlockState blockState) {
        material = blockState;
        notifyUpdate();
    }

    /** Cycles the look of the worn material; a plain copycat has nothing to cycle. */
    public boolean cycleMaterial() {
        return false;
    }

    public ItemStack getConsumedItem() {
        return consumedItem;
    }

    public void setConsumedItem(ItemStack stack) {
        consumedItem = stack.copyWithCount(1);
        setChanged();
    }

    public ModelData getModelData() {
        return ModelData.builder().with(CopycatModel.MATERIAL_PROPERTY, material).build();
    }

    /** Turns the block entity with its contraption; the material stays as it is. */
    public void transform(BlockEntity be, StructureTransform transform) {
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putString("Material", BuiltInRegistries.BLOCK.getKey(material.getBlock()).toString());
        if (!consumedItem.isEmpty()) tag.put("Item", consumedItem.save(registries));
    }

    @Override
    public void writeSafe(CompoundTag tag, HolderLookup.Provider registries) {
        super.writeSafe(tag, registries);
        tag.putString("Material", BuiltInRegistries.BLOCK.getKey(material.getBlock()).toString());
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        if (tag.contains("Material")) {
            Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(tag.getString("Material")));
            material = block == null ? AllBlocks.COPYCAT_BASE.getDefaultState() : block.defaultBlockState();
        }
        consumedItem = tag.contains("Item") ? ItemStack.parseOptional(registries, tag.getCompound("Item"))
                : ItemStack.EMPTY;
    }
}
