// Stand-in for com.yuushya.modelling.blockentity.showblock.ShowBlockEntity (host/library code not served by any registry): only the members this mod calls.
package com.yuushya.modelling.blockentity.showblock;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3d;
import org.joml.Vector3f;

import com.yuushya.modelling.blockentity.AbstractTransformBlockEntity;
import com.yuushya.modelling.blockentity.transformData.TransformBlockData;
import com.yuushya.modelling.registries.BlockEntityRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Keeps a list of transformed block entries and writes them to a "Blocks" list, skipping any entry
 * whose state is null; only the block's registry id is stored, so block-state properties other
 * than the defaults do not survive a save and load.
 */
public class ShowBlockEntity extends AbstractTransformBlockEntity {
    private final List<TransformBlockData> transformData = new ArrayList<>();

    public ShowBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityRegistry.SHOW_BLOCK_ENTITY.get(), pos, state);
    }

    public List<TransformBlockData> getTransformData() {
        return this.transformData;
    }

    /** Saves each shown block (in its block's default state) with its offset, rotation and scale. */
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ListTag list = new ListTag();
        for (TransformBlockData data : this.transformData) {
            if (data.blockState == null) continue;
            CompoundTag entry = new CompoundTag();
            entry.putString("Block", BuiltInRegistries.BLOCK.getKey(data.blockState.getBlock()).toString());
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
            this.transformData.add(new TransformBlockData(
                    new Vector3d(entry.getDouble("X"), entry.getDouble("Y"), entry.getDouble("Z")),
                    new Vector3f(entry.getFloat("RotX"), entry.getFloat("RotY"), entry.getFloat("RotZ")),
                    new Vector3f(entry.getFloat("ScaleX"), entry.getFloat("ScaleY"), entry.getFloat("ScaleZ")),
                    BuiltInRegistries.BLOCK.get(ResourceLocation.parse(entry.getString("Block"))).defaultBlockState(),
                    entry.getBoolean("Shown")));
        }
    }
}
