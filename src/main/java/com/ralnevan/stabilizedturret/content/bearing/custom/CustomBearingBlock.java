/*
 * A placeable block that turns into a custom bearing mounted on the block behind it. The block
 * carries a six-way FACING property, defaulting to UP, and rotate and mirror transform that
 * property. On first server-side placement it schedules a tick one game tick later. The tick asks
 * CustomBearings.attach to mount on the supporting block opposite the facing, and replaces itself
 * with air only when that call reports success.
 */
package com.ralnevan.stabilizedturret.content.bearing.custom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public final class CustomBearingBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.FACING;

    CustomBearingBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.UP));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state.setValue(FACING, mirror.mirror(state.getValue(FACING)));
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos position, BlockState previous, boolean moved) {
        super.onPlace(state, level, position, previous, moved);
        // Skipping the case where the previous state was already this block means facing changes
        // or re-placements of the same block don't schedule another attach attempt.
        if (!level.isClientSide && !previous.is(this)) {
            level.scheduleTick(position, this, 1);
        }
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos position, RandomSource random) {
        Direction direction = state.getValue(FACING);
        // The supporter sits behind the facing, e.g. facing UP targets the block directly below.
        BlockPos supporting = position.relative(direction.getOpposite());
        // If attach fails, the block stays in place and no further tick is scheduled here.
        if (CustomBearings.attach(level, supporting, direction)) {
            // UPDATE_ALL notifies neighbours and clients of the removal.
            level.setBlock(position, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }
}
