/*
 * Defines a display block that joins adjacent displays with the same facing, in the vertical plane
 * of the screen, into one multi-block screen. On placement and on every neighbour change,
 * updateConnection flood-fills the joined cells and fits a rectangle through this cell. It then
 * stores which edge or corner of that rectangle the cell occupies in CONNECTION. A separate flood
 * fill, findController, chooses one block entity of the group to own all settings. Clicks reach
 * that controller either as a screen hit, resolved by ConnectedDisplayLayout, or, when sneaking,
 * as a payload that opens the auto-defense screen for the player.
 */
package com.ralnevan.stabilizedturret.content.display;

import com.ralnevan.stabilizedturret.network.OpenAutoDefenseDisplayPayload;
import com.ralnevan.stabilizedturret.registry.ModBlockEntities;
import com.mojang.serialization.MapCodec;
import com.simibubi.create.AllItems;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

public final class ConnectedDisplayBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    /**
     * Holds the cell's place in the fitted rectangle, or SINGLE when it is not part of a screen of
     * at least 2x2.
     */
    public static final EnumProperty<DisplayConnection> CONNECTION =
        EnumProperty.create("connection", DisplayConnection.class);

    /**
     * Caps both flood fills. The loops stop once the visited set exceeds this, so the set can end
     * a few cells over it.
     */
    private static final int MAX_CONNECTED_DISPLAYS = 256;

    public ConnectedDisplayBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
            .setValue(FACING, Direction.NORTH)
            .setValue(CONNECTION, DisplayConnection.SINGLE));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return simpleCodec(ConnectedDisplayBlock::new);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ConnectedDisplayBlockEntity(pos, state);
    }

    /**
     * Sneaking with an empty hand opens the controller's screen. Otherwise the hit is converted to
     * screen coordinates and applied on the server only. The client still returns success so the
     * hand swings.
     */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        ConnectedDisplayBlockEntity controller = findController(level, pos);
        if (controller == null) {
            return InteractionResult.PASS;
        }
        if (player.isShiftKeyDown()) {
            if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
                PacketDistributor.sendToPlayer(serverPlayer,
                    OpenAutoDefenseDisplayPayload.from(controller));
            }
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
        ConnectedDisplayLayout.ScreenHit screenHit = ConnectedDisplayLayout.locate(level, pos, hit.getLocation());
        if (screenHit == null) {
            return InteractionResult.PASS;
        }
        if (!level.isClientSide) {
            controller.handleScreenInteraction(screenHit);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // The wrench keeps its normal block interaction.
        if (AllItems.WRENCH.isIn(stack)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        ConnectedDisplayBlockEntity controller = findController(level, pos);
        // Sneaking with an item falls through to default handling rather than counting as a screen
        // click.
        if (controller == null || player.isShiftKeyDown()) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        ConnectedDisplayLayout.ScreenHit screenHit = ConnectedDisplayLayout.locate(level, pos, hit.getLocation());
        if (screenHit == null) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (!level.isClientSide) {
            controller.handleScreenInteraction(screenHit);
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Nullable
    public static ConnectedDisplayBlockEntity findController(Level level, BlockPos origin) {
        BlockState rootState = level.getBlockState(origin);
        if (!(rootState.getBlock() instanceof ConnectedDisplayBlock)) {
            return null;
        }
        Direction facing = rootState.getValue(FACING);
        Direction screenLeft = screenLeft(facing);
        Direction[] neighbors = new Direction[]{Direction.UP, Direction.DOWN, screenLeft, screenLeft.getOpposite()};
        Set<BlockPos> visited = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        visited.add(origin);
        queue.add(origin);
        ConnectedDisplayBlockEntity controller = null;
        int controllerPriority = Integer.MIN_VALUE;
        // Once the cap is passed, the search stops and chooses only among the cells already
        // dequeued.
        while (!queue.isEmpty() && visited.size() <= MAX_CONNECTED_DISPLAYS) {
            BlockPos current = queue.removeFirst();
            if (level.getBlockEntity(current) instanceof ConnectedDisplayBlockEntity candidate) {
                int priority = controllerPriority(candidate);
                // A negative comparison means current sits higher, or further toward screenLeft,
                // than the current choice.
                if (controller == null || priority > controllerPriority
                    || priority == controllerPriority
                    && compareControllerPositions(current, controller.getBlockPos(), facing) < 0) {
                    controller = candidate;
                    controllerPriority = priority;
                }
            }
            for (Direction direction : neighbors) {
                BlockPos next = current.relative(direction);
                BlockState nextState = level.getBlockState(next);
                if (!visited.contains(next)
                    && nextState.getBlock() instanceof ConnectedDisplayBlock
                    && nextState.getValue(FACING) == facing) {
                    visited.add(next);
                    queue.add(next);
                }
            }
        }
        return controller;
    }

    /**
     * Ranks candidates: bound ones (3), then those attacking automatically or holding a target
     * (2), then ones with settings (1), then blank ones (0). This stops a fresh display from
     * taking over a configured screen.
     */
    private static int controllerPriority(ConnectedDisplayBlockEntity controller) {
        if (controller.hasBindings()) {
            return 3;
        }
        if (controller.isAutomaticAttack() || controller.getSelectedTarget() != null) {
            return 2;
        }
        if (controller.hasConfiguredSettings()) {
            return 1;
        }
        return 0;
    }

    private static int compareControllerPositions(BlockPos first, BlockPos second, Direction facing) {
        // For displays of equal priority, prefer the top-left cell in the player's view: high Y
        // first, then toward the left-hand side, then a stable geometric coordinate.
        int byY = Integer.compare(second.getY(), first.getY());
        if (byY != 0) {
            return byY;
        }
        Direction rightFromFront = screenLeft(facing).getOpposite();
        // Projects each position onto the unit step opposite screenLeft; the smaller projection
        // wins. Example: facing NORTH gives screenLeft WEST and a projection onto EAST, so lower X
        // wins. The long arithmetic cannot overflow.
        long firstRight = (long) first.getX() * rightFromFront.getStepX()
            + (long) first.getZ() * rightFromFront.getStepZ();
        long secondRight = (long) second.getX() * rightFromFront.getStepX()
            + (long) second.getZ() * rightFromFront.getStepZ();
        int byRight = Long.compare(firstRight, secondRight);
        if (byRight != 0) {
            return byRight;
        }
        // The projection ignores one horizontal axis, so X then Z give every pair of distinct
        // positions a fixed order.
        int byX = Integer.compare(first.getX(), second.getX());
        if (byX != 0) {
            return byX;
        }
        return Integer.compare(first.getZ(), second.getZ());
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // createTickerHelper returns a ticker only when the requested type is CONNECTED_DISPLAY.
        return createTickerHelper(type, ModBlockEntities.CONNECTED_DISPLAY.get(),
            (tickLevel, tickPos, tickState, blockEntity) ->
                ConnectedDisplayBlockEntity.tick(tickLevel, tickPos, tickState, blockEntity));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, CONNECTION);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front faces the player. A vertical look is replaced by the horizontal direction so
        // the screen stands upright.
        Direction facing = context.getNearestLookingDirection().getOpposite();
        if (facing.getAxis() == Direction.Axis.Y) {
            facing = context.getHorizontalDirection().getOpposite();
        }
        return updateConnection(defaultBlockState().setValue(FACING, facing), context.getLevel(),
            context.getClickedPos());
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState,
                                     LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Any neighbour change re-derives this cell's connection from scratch.
        return updateConnection(state, level, pos);
    }

    /**
     * Maps connected cells to 2D offsets from pos: x counts steps toward the side opposite
     * screenLeft, and y is the height difference. The fitted rectangle's edges through offset 0
     * then choose the state. Example: in a 3x2 wall, with this cell in the middle of the bottom
     * row, the rect is x -1..1 and y 0..1. Only bottom is true, so the result is BOTTOM.
     */
    private BlockState updateConnection(BlockState state, LevelAccessor level, BlockPos pos) {
        Direction facing = state.getValue(FACING);
        Direction screenLeft = screenLeft(facing);
        Set<BlockPos> connected = collectConnected(level, pos, facing, screenLeft);
        // Fewer than four displays cannot form a screen of at least 2x2.
        if (connected.size() < 4) {
            return state.setValue(CONNECTION, DisplayConnection.SINGLE);
        }

        Direction screenRight = screenLeft.getOpposite();
        Set<Long> occupied = new HashSet<>();
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (BlockPos connectedPos : connected) {
            int x = coordinateAlong(connectedPos, pos, screenRight);
            int y = connectedPos.getY() - pos.getY();
            occupied.add(pack(x, y));
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
        }

        // No rectangle of at least 2x2 fits through this cell, so the cell stays SINGLE.
        Rect rect = findBestRect(occupied, minX, maxX, minY, maxY);
        if (rect == null || !rect.contains(0, 0)) {
            return state.setValue(CONNECTION, DisplayConnection.SINGLE);
        }
        boolean top = rect.maxY == 0;
        boolean bottom = rect.minY == 0;
        boolean left = rect.minX == 0;
        boolean right = rect.maxX == 0;
        DisplayConnection connection;
        if (top && left) {
            connection = DisplayConnection.TOP_LEFT;
        } else if (top && right) {
            connection = DisplayConnection.TOP_RIGHT;
        } else if (bottom && left) {
            connection = DisplayConnection.BOTTOM_LEFT;
        } else if (bottom && right) {
            connection = DisplayConnection.BOTTOM_RIGHT;
        } else if (top) {
            connection = DisplayConnection.TOP;
        } else if (bottom) {
            connection = DisplayConnection.BOTTOM;
        } else if (left) {
            connection = DisplayConnection.LEFT;
        } else if (right) {
            connection = DisplayConnection.RIGHT;
        } else {
            connection = DisplayConnection.CENTER;
        }
        return state.setValue(CONNECTION, connection);
    }

    private Set<BlockPos> collectConnected(LevelAccessor level, BlockPos origin, Direction facing,
                                           Direction screenLeft) {
        Direction[] neighbors = new Direction[]{Direction.UP, Direction.DOWN, screenLeft, screenLeft.getOpposite()};
        Set<BlockPos> visited = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        visited.add(origin);
        queue.add(origin);
        while (!queue.isEmpty() && visited.size() <= MAX_CONNECTED_DISPLAYS) {
            BlockPos current = queue.removeFirst();
            for (Direction direction : neighbors) {
                BlockPos next = current.relative(direction);
                if (!visited.contains(next) && canConnect(level, next, facing)) {
                    visited.add(next);
                    queue.add(next);
                }
            }
        }
        // When the group exceeds the cap, only origin is returned. Its size of 1 forces SINGLE.
        return visited.size() > MAX_CONNECTED_DISPLAYS ? Set.of(origin) : visited;
    }

    private boolean canConnect(LevelAccessor level, BlockPos pos, Direction facing) {
        BlockState state = level.getBlockState(pos);
        return state.is(this) && state.getValue(FACING) == facing;
    }

    /**
     * First takes this cell's row run and grows it up and down while the rows through column 0
     * span exactly the same x range. That is accepted if it is at least 2x2. Otherwise it tries
     * the same with this cell's column run, grown sideways. Example: if this cell's row is a
     * single cell, only the column pass can succeed.
     */
    private static Rect findBestRect(Set<Long> occupied, int minX, int maxX, int minY, int maxY) {
        Rect origin = horizontalRun(occupied, 0);
        if (origin != null) {
            int bottom = 0;
            int top = 0;
            // horizontalRun returns null once column 0 is empty at y, which also ends the loop.
            // minY and maxY merely bound it.
            for (int y = -1; y >= minY && sameHorizontal(origin, horizontalRun(occupied, y)); y--) {
                bottom = y;
            }
            for (int y = 1; y <= maxY && sameHorizontal(origin, horizontalRun(occupied, y)); y++) {
                top = y;
            }
            if (origin.width() >= 2 && top - bottom + 1 >= 2) {
                return new Rect(origin.minX, origin.maxX, bottom, top);
            }
        }

        Rect originColumn = verticalRun(occupied, 0);
        if (originColumn != null) {
            int left = 0;
            int right = 0;
            for (int x = -1; x >= minX && sameVertical(originColumn, verticalRun(occupied, x)); x--) {
                left = x;
            }
            for (int x = 1; x <= maxX && sameVertical(originColumn, verticalRun(occupied, x)); x++) {
                right = x;
            }
            if (right - left + 1 >= 2 && originColumn.height() >= 2) {
                return new Rect(left, right, originColumn.minY, originColumn.maxY);
            }
        }
        return null;
    }

    /**
     * Returns the maximal run of occupied cells in row y through x = 0, or null if (0, y) is
     * empty. verticalRun is the same for column x through y = 0.
     */
    private static Rect horizontalRun(Set<Long> occupied, int y) {
        if (!occupied.contains(pack(0, y))) {
            return null;
        }
        int left = 0;
        int right = 0;
        while (occupied.contains(pack(left - 1, y))) {
            left--;
        }
        while (occupied.contains(pack(right + 1, y))) {
            right++;
        }
        return new Rect(left, right, y, y);
    }

    private static Rect verticalRun(Set<Long> occupied, int x) {
        if (!occupied.contains(pack(x, 0))) {
            return null;
        }
        int bottom = 0;
        int top = 0;
        while (occupied.contains(pack(x, bottom - 1))) {
            bottom--;
        }
        while (occupied.contains(pack(x, top + 1))) {
            top++;
        }
        return new Rect(x, x, bottom, top);
    }

    private static boolean sameHorizontal(Rect first, Rect second) {
        // A null run never matches, so growth stops at the first gap.
        return first != null && second != null && first.minX == second.minX && first.maxX == second.maxX;
    }

    private static boolean sameVertical(Rect first, Rect second) {
        return first != null && second != null && first.minY == second.minY && first.maxY == second.maxY;
    }

    /**
     * Vertical facings cannot come from getStateForPlacement and fall back to WEST.
     */
    private static Direction screenLeft(Direction facing) {
        return switch (facing) {
            case NORTH -> Direction.WEST;
            case SOUTH -> Direction.EAST;
            case EAST -> Direction.NORTH;
            case WEST -> Direction.SOUTH;
            default -> Direction.WEST;
        };
    }

    /**
     * Dot product of the offset with the direction's unit step, giving a signed block count along
     * it.
     */
    private static int coordinateAlong(BlockPos pos, BlockPos origin, Direction direction) {
        BlockPos delta = pos.subtract(origin);
        return delta.getX() * direction.getStepX()
            + delta.getY() * direction.getStepY()
            + delta.getZ() * direction.getStepZ();
    }

    private static long pack(int x, int y) {
        // Masking y stops a negative y from sign-extending into x's upper bits. Each int pair
        // therefore gets its own key, e.g. (-1, -1) and (0, -1) differ.
        return ((long) x << 32) ^ ((long) y & 0xFFFF_FFFFL);
    }

    private record Rect(int minX, int maxX, int minY, int maxY) {
        boolean contains(int x, int y) {
            return x >= this.minX && x <= this.maxX && y >= this.minY && y <= this.maxY;
        }

        int width() {
            return this.maxX - this.minX + 1;
        }

        int height() {
            return this.maxY - this.minY + 1;
        }
    }
}
