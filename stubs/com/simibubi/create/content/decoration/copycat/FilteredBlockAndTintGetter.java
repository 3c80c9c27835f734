// Stand-in for Create's FilteredBlockAndTintGetter (not served by any registry): only the members this mod calls.
package com.simibubi.create.content.decoration.copycat;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.neoforge.client.model.data.ModelData;

/** A view of another world that shows only the positions passing the filter; the rest read as air. */
public class FilteredBlockAndTintGetter implements BlockAndTintGetter {
    private final BlockAndTintGetter wrapped;
    private final Predicate<BlockPos> filter;

    public FilteredBlockAndTintGetter(BlockAndTintGetter wrapped, Predicate<BlockPos> filter) {
        this.wrapped = wrapped;
        this.filter = filter;
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return filter.test(pos) ? wrapped.getBlockEntity(pos) : null;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return filter.test(pos) ? wrapped.getBlockState(pos) : Blocks.AIR.defaultBlockState();
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return filter.test(pos) ? wrapped.getFluidState(pos) : Blocks.AIR.defaultBlockState().getFluidState();
    }

    public ModelData getModelData(BlockPos pos) {
        return filter.test(pos) ? wrapped.getModelData(pos) : ModelData.EMPTY;
    }

    @Override
    public int getHeight() {
        return wrapped.getHeight();
    }

    @Override
    public int getMinBuildHeight() {
        return wrapped.getMinBuildHeight();
    }

    @Override
    public float getShade(Direction direction, boolean shade) {
        return wrapped.getShade(direction, shade);
    }

    @Override
    public LevelLightEngine getLightEngine() {
        return wrapped.getLightEngine();
    }

    @Override
    public int getBlockTint(BlockPos pos, ColorResolver resolver) {
        return wrapped.getBlockTint(pos, resolver);
    }
}
