package com.ralnevan.stabilizedturret.content.controller;

import com.ralnevan.stabilizedturret.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class StabilizerControllerBlockEntity extends BlockEntity {
    public StabilizerControllerBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.STABILIZER_CONTROLLER.get(), pos, state);
    }
}
