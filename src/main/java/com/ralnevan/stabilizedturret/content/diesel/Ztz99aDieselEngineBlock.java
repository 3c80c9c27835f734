/*
 * Builds an engine as a multiblock on a 3-wide, 2-high, 3-deep grid of parts around a controller
 * cell. Only five cells are actually placed: the controller, the two cells ahead of it along its
 * facing, and a left and a right output cell beside it. Placement checks all five positions, then
 * setPlacedBy fills in the four non-controller cells with the same facing. Breaking any placed
 * cell removes every matching cell around the computed controller, and a thread-local flag stops
 * the nested removals from repeating that cleanup. Only the two output cells expose a shaft, each
 * on its outward side, and only they and the controller get block entities.
 */
package com.ralnevan.stabilizedturret.content.diesel;

import com.ralnevan.stabilizedturret.registry.ModBlockEntities;
import com.mojang.serialization.MapCodec;
import com.simibubi.create.content.kinetics.base.KineticBlock;
import com.simibubi.create.foundation.block.IBE;

import dev.ryanhcode.sable.api.block.BlockSubLevelCollisionShape;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public final class Ztz99aDieselEngineBlock extends KineticBlock implements IBE<Ztz99aDieselEngineBlockEntity>, BlockSubLevelCollisionShape {

    /**
     * Horizontal direction the engine faces; every part offset is measured relative to it.
     */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Which grid cell a block is; the default state is the controller cell P0_P0_P0, and the other
     * cells' positions are derived from it through offset.
     */
    public static final EnumProperty<Ztz99aDieselEnginePart> PART =
            EnumProperty.create("part", Ztz99aDieselEnginePart.class);
    /**
     * Set while this block removes its own cells, so the nested onRemove
     * calls skip the multiblock cleanup.
     */
    private static final ThreadLocal<Boolean> REMOVING =
            ThreadLocal.withInitial(() -> false);

    public Ztz99aDieselEngineBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(PART, Ztz99aDieselEnginePart.P0_P0_P0));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return simpleCodec(Ztz99aDieselEngineBlock::new);
    }

    /**
     * Turns a part's grid coordinates into a world offset from the controller: x steps along the
     * facing's clockwise side, y steps up, and z steps against the facing, so negative z lies
     * ahead. For facing north (clockwise east), P0_P0_M2 gives (0, 0, -2), two blocks north, and
     * M1_P0_P0 gives (-1, 0, 0), one block west.
     */
    public static BlockPos offset(Ztz99aDieselEnginePart part, Direction facing) {
        Direction right = facing.getClockWise();
        return BlockPos.ZERO.relative(right, part.x).above(part.y).relative(facing, -part.z);
    }

    /**
     * Inverts offset by subtracting the cell's own offset; for example, a north-facing M1_P0_P0
     * cell at (4, 64, 10) maps back to a controller at (5, 64, 10).
     */
    public static BlockPos controllerPos(BlockPos pos, BlockState state) {
        return pos.subtract(offset(state.getValue(PART), state.getValue(FACING)));
    }

    /**
     * Returns null for non-output cells; the x < 0 output points away to the left and the other to
     * the right, so both shafts lie on the axis that getRotationAxis reports.
     */
    @Nullable
    public static Direction outputDirection(BlockState state) {
        Ztz99aDieselEnginePart part = state.getValue(PART);
        if (!part.isOutput()) {
            return null;
        }

        Direction right = state.getValue(FACING).getClockWise();
        return part.x < 0 ? right.getOpposite() : right;
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The engine faces back toward the player who places it.
        Direction facing = context.getHorizontalDirection().getOpposite();
        // Returning null cancels placement if any of the five occupied cells lies outside the
        // build height or the world border, or if a non-controller cell holds a block that cannot
        // be replaced; the controller is exempt because it is the clicked position being placed
        // into.
        for (Ztz99aDieselEnginePart part : Ztz99aDieselEnginePart.values()) {
            if (part.isOccupied()) {
                BlockPos pos = context.getClickedPos().offset(offset(part, facing));
                if (!context.getLevel().isInWorldBounds(pos)
                        || !context.getLevel().getWorldBorder().isWithinBounds(pos)
                        || !part.isController() && !context.getLevel().getBlockState(pos).canBeReplaced()) {
                    return null;
                }
            }
        }
        return defaultBlockState().setValue(FACING, facing);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer,
                            ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only the server places the other cells, each a copy of the placed state with the part
        // changed, so all of them share the controller's facing.
        if (level.isClientSide) {
            return;
        }

        for (Ztz99aDieselEnginePart part : Ztz99aDieselEnginePart.values()) {
            if (part.isOccupied() && !part.isController()) {
                level.setBlock(pos.offset(offset(part, state.getValue(FACING))), state.setValue(PART, part), Block.UPDATE_ALL);
            }
        }
    }

    /**
     * Removes leftover cells of this block at the unoccupied part positions
     * around the controller.
     *
     * Returns false when a cell's chunk was not loaded, so the caller can
     * retry the cleanup later.
     */
    public boolean removeLegacyModelCells(Level level, BlockPos controller, Direction facing) {
        // complete turns false if any chunk was unloaded; the flag's previous value is restored in
        // finally, so a call made while a removal is already running leaves the flag set for that
        // removal.
        boolean complete = true;
        boolean alreadyRemoving = REMOVING.get();
        REMOVING.set(true);
        try {
            for (Ztz99aDieselEnginePart part : Ztz99aDieselEnginePart.values()) {
                if (part.isOccupied()) {
                    continue;
                }

                BlockPos cell = controller.offset(offset(part, facing));
                // Unloaded chunks are skipped rather than loaded, which is why the result is
                // reported so the caller can retry.
                if (!level.hasChunkAt(cell)) {
                    complete = false;
                    continue;
                }

                BlockState state = level.getBlockState(cell);
                // Only this block with the matching facing and exact part is removed, so another
                // engine's cells at that spot are left alone.
                if (state.is(this)
                        && state.getValue(FACING) == facing
                        && state.getValue(PART) == part) {
                    level.removeBlock(cell, false);
                }
            }
        } finally {
            REMOVING.set(alreadyRemoving);
        }
        return complete;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Only the five occupied cells render a model; every other part state is invisible.
        return state.getValue(PART).isOccupied() ? RenderShape.MODEL : RenderShape.INVISIBLE;
    }

    @Override
    protected boolean canBeReplaced(BlockState state, BlockPlaceContext context) {
        // Unoccupied part states can always be replaced, so leftover cells never block placement;
        // occupied cells follow the normal rule.
        return !state.getValue(PART).isOccupied() || super.canBeReplaced(state, context);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        Ztz99aDieselEnginePart part = state.getValue(PART);
        // Only the controller and the two output cells get a block entity; the two cells ahead of
        // the controller and all unoccupied states have none.
        return part.isController() || part.isOutput() ? getBlockEntityType().create(pos, state) : null;
    }

    @Override
    public Class<Ztz99aDieselEngineBlockEntity> getBlockEntityClass() {
        return Ztz99aDieselEngineBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends Ztz99aDieselEngineBlockEntity> getBlockEntityType() {
        return ModBlockEntities.ZTZ99A_DIESEL_ENGINE.get();
    }

    @Override
    public boolean hasShaftTowards(LevelReader level, BlockPos pos, BlockState state, Direction direction) {
        // outputDirection is null for non-output cells and a queried direction is never null, so
        // only an output cell's outward side counts as a shaft.
        return direction == outputDirection(state);
    }

    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        // Every cell rotates on the horizontal axis perpendicular to the facing, the same axis the
        // two output shafts lie on.
        return state.getValue(FACING).getClockWise().getAxis();
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Unoccupied cells have an empty outline, so they cannot be targeted; occupied outlines
        // depend on both part and facing.
        return state.getValue(PART).isOccupied()
                ? Ztz99aDieselEngineCollisionShapes.getOutline(state.getValue(PART), state.getValue(FACING))
                : Shapes.empty();
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Collision shapes are looked up by part alone, for occupied and unoccupied parts alike.
        return Ztz99aDieselEngineCollisionShapes.getCollision(state.getValue(PART));
    }

    @Override
    public VoxelShape getSubLevelCollisionShape(BlockGetter level, BlockState state) {
        return Ztz99aDieselEngineCollisionShapes.getCollision(state.getValue(PART));
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState replacement,
                         boolean moved) {
        // Cleanup runs only on the server, when an occupied cell is replaced by a different block
        // and no removal is already in progress; a state change within this same block keeps the
        // other cells.
        if (state.getValue(PART).isOccupied() && !state.is(replacement.getBlock())
                && !level.isClientSide && !REMOVING.get()) {
            // Set before the loop so that the removeBlock calls below, which reach this method for
            // each cell, skip the cleanup.
            REMOVING.set(true);
            try {
                BlockPos controller = controllerPos(pos, state);
                Direction facing = state.getValue(FACING);
                // All grid parts are checked, unoccupied leftovers included, against the
                // controller worked out from this cell; the cell being removed is skipped.
                for (Ztz99aDieselEnginePart part : Ztz99aDieselEnginePart.values()) {
                    BlockPos cell = controller.offset(offset(part, facing));
                    BlockState other = level.getBlockState(cell);
                    if (!cell.equals(pos) && other.is(this)
                            && other.getValue(FACING) == facing
                            && other.getValue(PART) == part) {
                        level.removeBlock(cell, false);
                    }
                }
            } finally {
                // Reset to false rather than restored, because this path only runs when the flag
                // was false.
                REMOVING.set(false);
            }
        }
        super.onRemove(state, level, pos, replacement, moved);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Parts are relative to the facing, so rotating only the facing turns the whole engine
        // without changing any cell's part.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        Direction facing = state.getValue(FACING);
        Direction mirroredFacing = mirror.mirror(facing);
        // x is kept if the mirror sends the old right side to the new facing's right side;
        // otherwise left and right swap. For facing north (right east), a mirror that sends east
        // to west but keeps north leaves the facing as north with right east, so x is negated and
        // an M1 cell becomes P1.
        int mirroredX = mirror.mirror(facing.getClockWise()) == mirroredFacing.getClockWise()
                ? state.getValue(PART).x
                : -state.getValue(PART).x;
        Ztz99aDieselEnginePart original = state.getValue(PART);
        // The grid holds every x from -1 to 1 for each y and z, so a matching part always exists
        // and the fallback return is not reached.
        for (Ztz99aDieselEnginePart part : Ztz99aDieselEnginePart.values()) {
            if (part.x == mirroredX && part.y == original.y && part.z == original.z) {
                return state.setValue(FACING, mirroredFacing).setValue(PART, part);
            }
        }
        return state;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART);
    }
}
