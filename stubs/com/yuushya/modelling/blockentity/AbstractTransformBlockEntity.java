// Stand-in for com.yuushya.modelling.blockentity.AbstractTransformBlockEntity (host/library code not served by any registry): only the members this mod calls.
package com.yuushya.modelling.blockentity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AbstractTransformBlockEntity extends BlockEntity {
    protected AbstractTransformBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
