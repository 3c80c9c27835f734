/*
 * Defines a horizontal multiblock engine whose cells lie in a row along the clockwise side of
 * `FACING`. Each cell's `PART` gives its signed step from the origin cell. `offset`,
 * `controllerPos` and `outputDirection` turn a state into positions and directions, and only
 * controller and output cells carry a block entity. The controller connects to shafts across the
 * facing, output cells use a thin bar shape that also serves sub-level collision, and other cells
 * are full cubes. Breaking one cell removes the rest of the matching row, and a thread-local flag
 * stops those nested removals from cascading.
 */
package com.ralnevan.stabilizedturret.content.tiger;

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

public final class TigerIEngineBlock extends KineticBlock implements IBE<TigerIEngineBlockEntity>,
    BlockSubLevelCollisionShape {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<TigerIEnginePart> PART = EnumProperty.create("part", TigerIEnginePart.class);
    /**
     * Per-thread flag set while this class removes cells itself; `onRemove` checks it, so each
     * nested `removeBlock` skips the cascade loop.
     */
    private static final ThreadLocal<Boolean> REMOVING = ThreadLocal.withInitial(() -> false);

    public TigerIEngineBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(PART, TigerIEnginePart.CENTER));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return simpleCodec(TigerIEngineBlock::new);
    }

    /**
     * `part.x` steps toward the clockwise side of facing. Example: facing NORTH gives EAST, so x =
     * 1 is (1, 0, 0) and x = -1 is (-1, 0, 0).
     */
    public static BlockPos offset(TigerIEnginePart part, Direction facing) {
        Direction right = facing.getClockWise();
        return BlockPos.ZERO.relative(right, part.x);
    }

    /**
     * Subtracts the part's offset to reach the origin cell that every cell of one engine shares.
     * Example: a NORTH-facing cell at (5, 64, 3) with x = 1 maps to (4, 64, 3).
     */
    public static BlockPos controllerPos(BlockPos pos, BlockState state) {
        return pos.subtract(offset(state.getValue(PART), state.getValue(FACING)));
    }

    @Nullable
    public static Direction outputDirection(BlockState state) {
        // Non-output parts give null. Outputs point away from the origin: left for negative x,
        // right otherwise. Example: facing NORTH, an output with x = -1 points WEST.
        TigerIEnginePart part = state.getValue(PART);
        if (!part.isOutput()) return null;
        Direction right = state.getValue(FACING).getClockWise();
        return part.x < 0 ? right.getOpposite() : right;
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front faces the placing player; `PART` keeps its default CENTER.
        Direction facing = context.getHorizontalDirection().getOpposite();
        return defaultBlockState().setValue(FACING, facing);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        TigerIEnginePart part = state.getValue(PART);
        // Only controller and output parts get a block entity; every other cell returns null.
        return !part.isController() && !part.isOutput() ? null : getBlockEntityType().create(pos, state);
    }

    @Override
    public Class<TigerIEngineBlockEntity> getBlockEntityClass() {
        return TigerIEngineBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends TigerIEngineBlockEntity> getBlockEntityType() {
        return ModBlockEntities.TIGER_I_ENGINE.get();
    }

    @Override
    public boolean hasShaftTowards(LevelReader level, BlockPos pos, BlockState state, Direction direction) {
        // Only the controller cell connects to shafts, and only on its two faces along the
        // rotation axis.
        return state.getValue(PART).isController() && direction.getAxis() == getRotationAxis(state);
    }

    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        // The axis lies across the facing, e.g. X for NORTH or SOUTH and Z for EAST or WEST.
        return state.getValue(FACING).getClockWise().getAxis();
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return sourceCellShape(state);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Collision matches the outline, so entities bump the thin output bar rather than a full
        // cube.
        return getShape(state, level, pos, context);
    }

    @Override
    public VoxelShape getSubLevelCollisionShape(BlockGetter level, BlockState state) {
        // Sable sub-level collision uses the same shape, so moving assemblies collide like the
        // placed block.
        return sourceCellShape(state);
    }

    /**
     * Output cells get a 4 by 4 pixel bar from the cell centre to the face opposite the output,
     * which reaches toward the engine's origin; a WEST output spans x 6 to 16. Non-output parts
     * are full cubes.
     */
    private static VoxelShape sourceCellShape(BlockState state) {
        Direction output = outputDirection(state);
        if (output == null) return Shapes.block();
        return switch (output) {
            case WEST -> Block.box(6.0D, 6.0D, 6.0D, 16.0D, 10.0D, 10.0D);
            case EAST -> Block.box(0.0D, 6.0D, 6.0D, 10.0D, 10.0D, 10.0D);
            case NORTH -> Block.box(6.0D, 6.0D, 6.0D, 10.0D, 10.0D, 16.0D);
            case SOUTH -> Block.box(6.0D, 6.0D, 0.0D, 10.0D, 10.0D, 10.0D);
            default -> Shapes.empty();
        };
    }

    /**
     * Removes output cells around `center` that match its facing. `REMOVING` is set so each
     * removal leaves the rest of the engine standing, and `finally` clears the flag even if a
     * removal throws.
     */
    public static void clearLegacyOutputs(Level level, BlockPos center, Direction facing) {
        REMOVING.set(true);
        try {
            for (TigerIEnginePart part : TigerIEnginePart.values()) {
                if (!part.isOutput()) continue;
                BlockPos cell = center.offset(offset(part, facing));
                BlockState state = level.getBlockState(cell);
                // Checking block, part and facing leaves unrelated blocks and cells of differently
                // oriented engines alone.
                if (state.getBlock() instanceof TigerIEngineBlock && state.getValue(PART) == part
                    && state.getValue(FACING) == facing) level.removeBlock(cell, false);
            }
        } finally {
            REMOVING.set(false);
        }
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState replacement, boolean moved) {
        // Cascades only when the block really changes rather than on a state update of the same
        // block, only on the server, and never while a cascade is already running.
        if (!state.is(replacement.getBlock()) && !level.isClientSide && !REMOVING.get()) {
            REMOVING.set(true);
            try {
                BlockPos controller = controllerPos(pos, state);
                Direction facing = state.getValue(FACING);
                for (TigerIEnginePart part : TigerIEnginePart.values()) {
                    BlockPos cell = controller.offset(offset(part, facing));
                    BlockState other = level.getBlockState(cell);
                    // The broken cell itself is skipped. Only cells whose block, facing and part
                    // fit this engine's layout are removed, and without `REMOVING` each removal
                    // would start its own loop.
                    if (!cell.equals(pos) && other.is(this) && other.getValue(FACING) == facing
                        && other.getValue(PART) == part) level.removeBlock(cell, false);
                }
            } finally {
                REMOVING.set(false);
            }
        }
        // Reached on every path, so the base block cleanup still runs.
        super.onRemove(state, level, pos, replacement, moved);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Only `FACING` turns; offsets are taken relative to facing, so the row keeps its layout
        // after rotation.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        Direction facing = state.getValue(FACING);
        Direction mirroredFacing = mirror.mirror(facing);
        // x is negated when the mirror maps the old right side to something other than the new
        // right side. Example: Mirror.LEFT_RIGHT turns NORTH into SOUTH while EAST stays EAST, but
        // SOUTH's right is WEST, so x becomes -x.
        int mirroredX = mirror.mirror(facing.getClockWise()) == mirroredFacing.getClockWise()
            ? state.getValue(PART).x : -state.getValue(PART).x;
        // Picks the first part in enum order with the mirrored x; if no part has it, the state is
        // returned unchanged, facing included.
        for (TigerIEnginePart part : TigerIEnginePart.values())
            if (part.x == mirroredX) return state.setValue(FACING, mirroredFacing).setValue(PART, part);
        return state;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART);
    }
}
