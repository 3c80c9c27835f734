/*
 * Builds a three-cell kinetic turbine out of one block type whose PART marks each cell. Placement
 * checks that the two cells ahead along the placer's facing are free, and the placed cell keeps
 * its default NEGATIVE part. setPlacedBy then fills the CENTER and POSITIVE cells on the server.
 * Only the NEGATIVE cell gets the block entity and shaft faces, while every cell reports the same
 * rotation axis. Breaking any cell removes its matching siblings, and the thread-local REMOVING
 * flag keeps those removals from starting sweeps of their own.
 */
package com.ralnevan.stabilizedturret.content.turbine;

import com.ralnevan.stabilizedturret.registry.ModBlockEntities;
import com.mojang.serialization.MapCodec;
import com.simibubi.create.content.kinetics.base.KineticBlock;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

import org.jetbrains.annotations.Nullable;

/**
 * Three cells in a row along FACING: NEGATIVE, CENTER and POSITIVE, each offset from the centre by
 * its part offset. NEGATIVE is the control part: it carries the block entity and puts out its
 * shafts on both sides across FACING.
 */
public final class GasTurbineBlock extends KineticBlock implements IBE<GasTurbineBlockEntity> {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<GasTurbinePart> PART = EnumProperty.create("part", GasTurbinePart.class);
    /**
     * Set on this thread while onRemove clears sibling cells; each removeBlock calls onRemove on
     * that sibling at once, and the flag makes those calls skip the sweep instead of recursing.
     */
    private static final ThreadLocal<Boolean> REMOVING = ThreadLocal.withInitial(() -> false);

    public GasTurbineBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(PART, GasTurbinePart.NEGATIVE));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return simpleCodec(GasTurbineBlock::new);
    }

    /** The shafts turn about the axis across FACING. */
    public static Direction.Axis outputAxis(BlockState state) {
        // FACING NORTH turns clockwise to EAST, giving axis X, so the shafts point east and west.
        return state.getValue(FACING).getClockWise().getAxis();
    }

    /** The left output face, seen along FACING. */
    public static Direction counterClockwiseOutput(BlockState state) {
        return state.getValue(FACING).getCounterClockWise();
    }

    /** The control cell's position; the centre lies one step along FACING from it. */
    private static BlockPos controllerPos(BlockPos pos, BlockState state) {
        // A cell lies offset + 1 steps along FACING from the controller, as the loop in onRemove
        // also assumes, so stepping back that far lands on it: a part with offset 1 sits 2 steps
        // ahead and steps back 2.
        return pos.relative(state.getValue(FACING), -1 - state.getValue(PART).offset());
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The clicked cell becomes the control part and the turbine runs away from the placer, so
        // the two other cells must be replaceable.
        Direction facing = context.getHorizontalDirection();
        // Steps 1 and 2 are the cells setPlacedBy fills with CENTER and POSITIVE; returning null
        // cancels the placement.
        for (int step = 1; step <= 2; step++) {
            BlockPos pos = context.getClickedPos().relative(facing, step);
            if (!context.getLevel().isInWorldBounds(pos) || !context.getLevel().getBlockState(pos).canBeReplaced()) {
                return null;
            }
        }
        return defaultBlockState().setValue(FACING, facing);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // UPDATE_ALL sends the two extra cells to clients, so only the server sets them.
        if (level.isClientSide) return;
        Direction facing = state.getValue(FACING);
        level.setBlock(pos.relative(facing), state.setValue(PART, GasTurbinePart.CENTER), Block.UPDATE_ALL);
        level.setBlock(pos.relative(facing, 2), state.setValue(PART, GasTurbinePart.POSITIVE), Block.UPDATE_ALL);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // CENTER and POSITIVE cells get no block entity, so each turbine has exactly one.
        return state.getValue(PART) == GasTurbinePart.NEGATIVE ? getBlockEntityType().create(pos, state) : null;
    }

    @Override
    public Class<GasTurbineBlockEntity> getBlockEntityClass() {
        return GasTurbineBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends GasTurbineBlockEntity> getBlockEntityType() {
        return ModBlockEntities.GAS_TURBINE.get();
    }

    @Override
    public boolean hasShaftTowards(LevelReader level, BlockPos pos, BlockState state, Direction direction) {
        return state.getValue(PART) == GasTurbinePart.NEGATIVE && direction.getAxis() == outputAxis(state);
    }

    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        return outputAxis(state);
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState replacement, boolean moved) {
        // Runs only on the server, for a real block change, outside a sweep; the matching cells of
        // the same turbine go with it.
        if (!state.is(replacement.getBlock()) && !level.isClientSide && !REMOVING.get()) {
            REMOVING.set(true);
            try {
                BlockPos controller = controllerPos(pos, state);
                Direction facing = state.getValue(FACING);
                // Visits the three part positions measured from the controller. It removes only
                // cells of this block with the same FACING and the expected PART, so a
                // neighbouring turbine or a mismatched block stays; the cell already being removed
                // is skipped.
                for (GasTurbinePart part : GasTurbinePart.values()) {
                    BlockPos cell = controller.relative(facing, part.offset() + 1);
                    BlockState other = level.getBlockState(cell);
                    if (!cell.equals(pos) && other.is(this) && other.getValue(FACING) == facing
                        && other.getValue(PART) == part) level.removeBlock(cell, false);
                }
            } finally {
                // Cleared in finally so that a failing removal cannot leave later breaks on this
                // thread without their sweep.
                REMOVING.set(false);
            }
        }
        // The usual removal handling runs for every cell, including cells removed by a sweep.
        super.onRemove(state, level, pos, replacement, moved);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Only FACING turns; PART is kept, so each cell keeps its role after a rotation.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART);
    }
}
