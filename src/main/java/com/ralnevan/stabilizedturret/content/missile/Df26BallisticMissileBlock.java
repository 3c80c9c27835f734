/*
 * Builds a missile that is 43 blocks long and 3 by 3 across, and keeps it placed, rendered,
 * rotated and broken as one unit. Each cell keeps its offset from the root in its own state: PART
 * counts along FACING, and CROSS_U and CROSS_V count across it. The root sits at part 0, u 1, v 1.
 * getStateForPlacement checks all 387 cells before the root is set, and setPlacedBy fills the
 * other 386 on the server. Breaking or replacing any cell finds the root with structureRoot and
 * walks structurePos to remove every matching cell, while REMOVING_STRUCTURE stops those nested
 * removals from starting the sweep again.
 */
package com.ralnevan.stabilizedturret.content.missile;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

import java.util.function.UnaryOperator;

public final class Df26BallisticMissileBlock extends BaseEntityBlock {
    public static final MapCodec<Df26BallisticMissileBlock> CODEC = simpleCodec(Df26BallisticMissileBlock::new);
    public static final DirectionProperty FACING = DirectionProperty.create("facing");
    /**
     * Values run from 0 to 42, so LENGTH must stay equal to the top value plus one, or setValue in
     * the placement loops would reject the larger parts.
     */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 42);
    public static final IntegerProperty CROSS_U = IntegerProperty.create("cross_u", 0, 2);
    public static final IntegerProperty CROSS_V = IntegerProperty.create("cross_v", 0, 2);
    public static final int LENGTH = 43;

    private static final VoxelShape FULL_BLOCK = Shapes.block();
    // Guards against recursive removal while the structure is being torn down.
    private static final ThreadLocal<Boolean> REMOVING_STRUCTURE = ThreadLocal.withInitial(() -> false);

    public Df26BallisticMissileBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state is the root cell, pointing up.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.UP)
                .setValue(PART, 0)
                .setValue(CROSS_U, 1)
                .setValue(CROSS_V, 1));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Only the root draws the animated model. The other cells are invisible but still keep
        // full shapes.
        return isRoot(state) ? RenderShape.ENTITYBLOCK_ANIMATED : RenderShape.INVISIBLE;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the root carries a block entity, so there is one per missile and every other cell
        // returns null.
        return isRoot(state) ? new Df26BallisticMissileBlockEntity(pos, state) : null;
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        // The body runs from the clicked cell back toward the player. For example, looking
        // straight down gives DOWN, so facing becomes UP and the missile rises from the clicked
        // block.
        Direction facing = context.getNearestLookingDirection().getOpposite();
        BlockState rootState = defaultBlockState()
                .setValue(FACING, facing)
                .setValue(PART, 0)
                .setValue(CROSS_U, 1)
                .setValue(CROSS_V, 1);
        // When there is no player, placement uses an empty collision context and skips the
        // per-cell use-permission check.
        CollisionContext collisionContext = context.getPlayer() == null
                ? CollisionContext.empty()
                : CollisionContext.of(context.getPlayer());
        // Every cell is checked, including the root at the clicked position, and a single failure
        // returns null. This cancels the placement, so a partial structure is never begun.
        for (int part = 0; part < LENGTH; part++) {
            for (int u = 0; u < 3; u++) {
                for (int v = 0; v < 3; v++) {
                    BlockPos target = structurePos(context.getClickedPos(), facing, part, u, v);
                    // Each cell gets its own context, so canBeReplaced is judged at that cell and
                    // not at the clicked one.
                    BlockPlaceContext target_context = BlockPlaceContext.at(context, target, facing.getOpposite());
                    BlockState targetState = rootState
                            .setValue(PART, part)
                            .setValue(CROSS_U, u)
                            .setValue(CROSS_V, v);
                    if (context.getLevel().isOutsideBuildHeight(target)
                            || !context.getLevel().getWorldBorder().isWithinBounds(target)
                            || !context.getLevel().getBlockState(target).canBeReplaced(target_context)
                            || !context.getLevel().isUnobstructed(targetState, target, collisionContext)
                            || (context.getPlayer() != null && !context.getPlayer().mayUseItemAt(target, facing.getOpposite(), context.getItemInHand()))) {
                        return null;
                    }
                }
            }
        }
        return rootState;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (level.isClientSide) {
            return;
        }
        Direction facing = state.getValue(FACING);
        for (int part = 0; part < LENGTH; part++) {
            for (int u = 0; u < 3; u++) {
                for (int v = 0; v < 3; v++) {
                    // The root is skipped because the placing item has already set it.
                    if (part == 0 && u == 1 && v == 1) {
                        continue;
                    }
                    BlockPos target = structurePos(pos, facing, part, u, v);
                    // Each cell gets the root's FACING with its own part and cross indices, which
                    // is what structureRoot later reads to find its way back.
                    level.setBlock(target, state.setValue(PART, part).setValue(CROSS_U, u).setValue(CROSS_V, v), Block.UPDATE_ALL);
                }
            }
        }
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Every cell, including the invisible ones, is a full cube for both selection and
        // collision.
        return FULL_BLOCK;
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return getShape(state, level, pos, context);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.isClientSide) {
            // One item drops, at the root, and only outside creative mode. The other cells are
            // cleared with removeBlock, which does not drop their items.
            if (!player.getAbilities().instabuild) {
                popResource(level, structureRoot(pos, state), new ItemStack(asItem()));
            }
            // This clears everything except the broken cell, which the normal break then removes.
            removeOtherParts(level, pos, state);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // This covers removals that do not come through a player, such as explosions or commands.
        // It skips changes that keep this block, so only a real replacement tears the structure
        // down. When removeOtherParts removes a cell, that cell's onRemove finds the flag already
        // set and returns at once.
        if (!level.isClientSide && !state.is(newState.getBlock())) {
            removeOtherParts(level, pos, state);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return transformCross(state, rotation::rotate);
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return transformCross(state, mirror::mirror);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART, CROSS_U, CROSS_V);
    }

    /**
     * This inverts structurePos. Example: facing UP, part 5, u 0, v 2 at (10,70,10) goes down 5 to
     * (10,65,10), then east by 1 to (11,65,10), then south by -1 to (11,65,9).
     */
    public static BlockPos structureRoot(BlockPos pos, BlockState state) {
        Direction facing = state.getValue(FACING);
        return pos.relative(facing.getOpposite(), state.getValue(PART))
                .relative(crossUDirection(facing), 1 - state.getValue(CROSS_U))
                .relative(crossVDirection(facing), 1 - state.getValue(CROSS_V));
    }

    /**
     * Unlike removeOtherParts, this also removes the given cell itself. It does nothing when the
     * state is not this block or a teardown is already running.
     */
    public static void removeStructure(Level level, BlockPos pos, BlockState state) {
        if (!(state.getBlock() instanceof Df26BallisticMissileBlock block) || REMOVING_STRUCTURE.get()) {
            return;
        }
        REMOVING_STRUCTURE.set(true);
        try {
            Direction facing = state.getValue(FACING);
            BlockPos root = structureRoot(pos, state);
            for (int part = 0; part < LENGTH; part++) {
                for (int u = 0; u < 3; u++) {
                    for (int v = 0; v < 3; v++) {
                        BlockPos target = structurePos(root, facing, part, u, v);
                        BlockState targetState = level.getBlockState(target);
                        // A cell is removed only if its state matches the slot it sits in, so a
                        // neighbouring missile or a foreign block in that slot is left alone.
                        if (targetState.is(block)
                                && targetState.getValue(FACING) == facing
                                && targetState.getValue(PART) == part
                                && targetState.getValue(CROSS_U) == u
                                && targetState.getValue(CROSS_V) == v) {
                            level.removeBlock(target, false);
                        }
                    }
                }
            }
        } finally {
            // Clearing the flag in finally means a failed removal does not leave later teardowns
            // disabled on this thread.
            REMOVING_STRUCTURE.set(false);
        }
    }

    private void removeOtherParts(Level level, BlockPos removedPos, BlockState state) {
        if (REMOVING_STRUCTURE.get()) {
            return;
        }
        REMOVING_STRUCTURE.set(true);
        try {
            Direction facing = state.getValue(FACING);
            BlockPos root = structureRoot(removedPos, state);
            for (int part = 0; part < LENGTH; part++) {
                for (int u = 0; u < 3; u++) {
                    for (int v = 0; v < 3; v++) {
                        BlockPos target = structurePos(root, facing, part, u, v);
                        // The caller is already removing this cell.
                        if (target.equals(removedPos)) {
                            continue;
                        }
                        BlockState targetState = level.getBlockState(target);
                        if (targetState.is(this)
                                && targetState.getValue(FACING) == facing
                                && targetState.getValue(PART) == part
                                && targetState.getValue(CROSS_U) == u
                                && targetState.getValue(CROSS_V) == v) {
                            level.removeBlock(target, false);
                        }
                    }
                }
            }
        } finally {
            REMOVING_STRUCTURE.set(false);
        }
    }

    /**
     * The cell's offset from the cross centre is mapped into world space, then projected onto the
     * new cross axes. Example: facing NORTH has U EAST; a 90° clockwise turn makes facing EAST,
     * and u 2 (offset east +1) maps to south +1. The new U is SOUTH, so CROSS_U = 1 + 1 = 2.
     */
    private static BlockState transformCross(BlockState state, UnaryOperator<Direction> map) {
        Direction facing = state.getValue(FACING);
        Direction newFacing = map.apply(facing);
        BlockPos offset = BlockPos.ZERO
                .relative(map.apply(crossUDirection(facing)), state.getValue(CROSS_U) - 1)
                .relative(map.apply(crossVDirection(facing)), state.getValue(CROSS_V) - 1);
        Direction newU = crossUDirection(newFacing);
        Direction newV = crossVDirection(newFacing);
        return state.setValue(FACING, newFacing)
                .setValue(CROSS_U, 1 + offset.getX() * newU.getStepX() + offset.getY() * newU.getStepY() + offset.getZ() * newU.getStepZ())
                .setValue(CROSS_V, 1 + offset.getX() * newV.getStepX() + offset.getY() * newV.getStepY() + offset.getZ() * newV.getStepZ());
    }

    private static boolean isRoot(BlockState state) {
        return state.getValue(PART) == 0 && state.getValue(CROSS_U) == 1 && state.getValue(CROSS_V) == 1;
    }

    /**
     * Part 0 is the root layer, and the cross indices 0 to 2 give offsets -1 to +1 around the
     * centre.
     */
    private static BlockPos structurePos(BlockPos root, Direction facing, int part, int u, int v) {
        return root.relative(facing, part)
                .relative(crossUDirection(facing), u - 1)
                .relative(crossVDirection(facing), v - 1);
    }

    private static Direction crossUDirection(Direction facing) {
        // The two cross directions are perpendicular to facing and to each other on every axis: X
        // gives SOUTH and UP, Y gives EAST and SOUTH, and Z gives EAST and UP.
        return facing.getAxis() == Direction.Axis.X ? Direction.SOUTH : Direction.EAST;
    }

    private static Direction crossVDirection(Direction facing) {
        return facing.getAxis() == Direction.Axis.Y ? Direction.SOUTH : Direction.UP;
    }
}
