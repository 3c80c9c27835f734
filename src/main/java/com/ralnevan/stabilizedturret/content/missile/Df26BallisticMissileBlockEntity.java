/*
 * A block entity that only the root cell of the missile structure owns; it keeps no data and only
 * binds its position and state to the registered type.
 */
package com.ralnevan.stabilizedturret.content.missile;

import com.ralnevan.stabilizedturret.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class Df26BallisticMissileBlockEntity extends BlockEntity {
    public Df26BallisticMissileBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.DF_26_BALLISTIC_MISSILE.get(), pos, state);
    }
}
