// Stand-in for com.yuushya.modelling.blockentity.showblock.ShowBlockEntity (host/library code not served by any registry): only the members this mod calls.
package com.yuushya.modelling.blockentity.showblock;

import java.util.ArrayList;
import java.util.List;

import com.yuushya.modelling.blockentity.AbstractTransformBlockEntity;
import com.yuushya.modelling.blockentity.transformData.TransformBlockData;
import com.yuushya.modelling.registries.BlockEntityRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class ShowBlockEntity extends AbstractTransformBlockEntity {
    private final List<TransformBlockData> transformData = new ArrayList<>();

    public ShowBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityRegistry.SHOW_BLOCK_ENTITY.get(), pos, state);
    }

    public List<TransformBlockData> getTransformData() {
        return this.transformData;
    }
}
