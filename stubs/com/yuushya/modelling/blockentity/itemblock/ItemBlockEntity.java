// Stand-in for com.yuushya.modelling.blockentity.itemblock.ItemBlockEntity (host/library code not served by any registry): only the members this mod calls.
package com.yuushya.modelling.blockentity.itemblock;

import java.util.ArrayList;
import java.util.List;

import com.yuushya.modelling.blockentity.transformData.TransformItemData;
import com.yuushya.modelling.registries.BlockEntityRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Keeps a list of per-item transform entries and writes each as one compound in a "Blocks" list,
 * reading them back by the same keys; loading clears the list first, so a load replaces entries
 * rather than adding to them.
 */
public class ItemBlockEntity extends BlockEntity {
    private final List<TransformItemData> transformData = new ArrayList<>();

    public ItemBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityRegistry.ITEM_BLOCK_ENTITY.get(), pos, state);
    }

    public List<TransformItemData> getTransformData() {
        return this.transformData;
    }

    /** Saves each shown item with its offset, rotation, scale and colour. */
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ListTag list = new ListTag();
        for (TransformItemData data : this.transformData) {
            CompoundTag entry = new CompoundTag();
            entry.put("Item", data.itemStack.saveOptional(registries));
            entry.putDouble("X", data.pos.x);
            entry.putDouble("Y", data.pos.y);
            entry.putDouble("Z", data.pos.z);
            entry.putFloat("RotX", data.rot.x);
            entry.putFloat("RotY", data.rot.y);
            entry.putFloat("RotZ", data.rot.z);
            entry.putFloat("ScaleX", data.scales.x);
            entry.putFloat("ScaleY", data.scales.y);
            entry.putFloat("ScaleZ", data.scales.z);
            entry.putBoolean("Shown", data.isShown);
            entry.putBoolean("EnableBlock", data.enableBlock);
            entry.putInt("Color", data.color);
            list.add(entry);
        }
        tag.put("Blocks", list);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        this.transformData.clear();
        ListTag list = tag.getList("Blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            TransformItemData data = new TransformItemData();
            data.itemStack = ItemStack.parseOptional(registries, entry.getCompound("Item"));
            data.pos.set(entry.getDouble("X"), entry.getDouble("Y"), entry.getDouble("Z"));
            data.rot.set(entry.getFloat("RotX"), entry.getFloat("RotY"), entry.getFloat("RotZ"));
            data.scales.set(entry.getFloat("ScaleX"), entry.getFloat("ScaleY"), entry.getFloat("ScaleZ"));
            data.isShown = entry.getBoolean("Shown");
            data.enableBlock = entry.getBoolean("EnableBlock");
            data.color = entry.getInt("Color");
            this.transformData.add(data);
        }
    }
}
