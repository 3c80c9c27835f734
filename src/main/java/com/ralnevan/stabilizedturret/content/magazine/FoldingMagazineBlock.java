/*
 * A block that joins neighbours sharing its MOUNT and FACING along the orientation's forward axis
 * into rows, which open, close, resize, take redstone and break as one unit. Placement picks an
 * orientation from nearby rows and takes the open state of the member it touches. setPlacedBy then
 * copies motion and any launch hold across the joined row. Place, remove and neighbour events
 * schedule a one-tick tick, which recomputes power and toggles the whole row on a rising edge.
 * Shapes come from FoldingMagazineGeometry, and FoldingMagazineSpaceBlock is refreshed after every
 * change to a row.
 */
package com.ralnevan.stabilizedturret.content.magazine;

import com.ralnevan.stabilizedturret.registry.ModBlockEntities;
import com.ralnevan.stabilizedturret.registry.ModBlocks;
import com.simibubi.create.AllItems;
import com.simibubi.create.content.decoration.copycat.CopycatBlock;
import com.simibubi.create.content.decoration.copycat.CopycatBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Registered on the event bus so that the static wrench left-click handler below receives
 * PlayerInteractEvent.LeftClickBlock.
 */
@EventBusSubscriber(modid = "create_fire_control")
public final class FoldingMagazineBlock extends CopycatBlock {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * The face that was clicked when the block was placed, so it can be any of the six directions,
     * unlike FACING.
     */
    public static final DirectionProperty MOUNT = DirectionProperty.create("mount");
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;
    /**
     * Stored for each member so that tick can tell a fresh rising signal from one that is already
     * present.
     */
    private static final BooleanProperty POWERED = BlockStateProperties.POWERED;

    public FoldingMagazineBlock(final BlockBehaviour.Properties properties) {
        super(properties);
        this.registerDefaultState(this.defaultBlockState()
            .setValue(FACING, Direction.NORTH)
            .setValue(MOUNT, Direction.UP)
            .setValue(OPEN, false)
            .setValue(POWERED, false));
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, MOUNT, OPEN, POWERED);
    }

    @Override
    public BlockState getStateForPlacement(final BlockPlaceContext context) {
        final var level = context.getLevel();
        final var pos = context.getClickedPos();
        final var mount = context.getClickedFace();
        // Clicking a wall face gives a horizontal mount, which becomes the preferred facing;
        // clicking a floor or ceiling takes the player's horizontal facing instead.
        final var preferred = mount.getAxis().isHorizontal() ? mount : context.getHorizontalDirection();
        final var orientation = placementOrientation(level, pos, new FoldingMagazineOrientation(mount, preferred));
        final var source = adjacentMember(level, pos, orientation);
        // The new block starts open if the row member it touches is open, so a row extended while
        // open does not show a closed segment.
        final boolean open = source != null && level.getBlockState(source).getValue(OPEN);
        return defaultBlockState()
            .setValue(FACING, orientation.facing())
            .setValue(MOUNT, mount)
            .setValue(OPEN, open);
    }

    // Prefers the requested orientation if a neighbouring row matches it, otherwise adopts the first neighbouring row's.
    private static FoldingMagazineOrientation placementOrientation(final BlockGetter level, final BlockPos pos,
        final FoldingMagazineOrientation preferred) {
        var alternative = preferred;
        for (final var side : Direction.values()) {
            // Sides on the mount's own axis are skipped, because rows only run across the mounted
            // surface.
            if (side.getAxis() == preferred.mount().getAxis())
                continue;
            final var neighbor = shapeState(level, pos.relative(side));
            if (!(neighbor.getBlock() instanceof FoldingMagazineBlock) || neighbor.getValue(MOUNT) != preferred.mount())
                continue;
            final var orientation = FoldingMagazineOrientation.of(neighbor);
            // A neighbour only counts when its forward axis points through this position, meaning
            // the new block would extend that row end-on.
            if (orientation.forward().getAxis() != side.getAxis())
                continue;
            // An exact match wins at once; otherwise the first qualifying neighbour's orientation
            // is kept, and the preferred one is used only if no neighbour qualifies.
            if (orientation.equals(preferred))
                return preferred;
            if (alternative.equals(preferred))
                alternative = orientation;
        }
        return alternative;
    }

    /**
     * Looks for a matching member directly in front first, then directly behind, and returns null
     * when neither connects.
     */
    private static BlockPos adjacentMember(final BlockGetter level, final BlockPos pos,
        final FoldingMagazineOrientation orientation) {
        final var forward = orientation.forward();
        final var front = pos.relative(forward);
        if (connects(shapeState(level, front), orientation))
            return front;
        final var back = pos.relative(forward.getOpposite());
        return connects(shapeState(level, back), orientation) ? back : null;
    }

    @Override
    protected void onPlace(final BlockState state, final Level level, final BlockPos pos, final BlockState previous,
        final boolean moved) {
        super.onPlace(state, level, pos, previous, moved);
        final var orientation = FoldingMagazineOrientation.of(state);
        // A previous state that already connects with the same orientation means only OPEN or
        // POWERED changed, so the tick's own setBlock calls do not trigger refreshes and further
        // ticks.
        if (level.isClientSide || connects(previous, orientation))
            return;
        FoldingMagazineSpaceBlock.refresh(level, pos, orientation);
        // The tick one game tick later works out the initial power for the row this block now
        // belongs to.
        level.scheduleTick(pos, this, 1);
    }

    @Override
    public void setPlacedBy(final Level level, final BlockPos pos, final BlockState state,
        final LivingEntity placer, final ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (level.isClientSide)
            return;
        final var orientation = FoldingMagazineOrientation.of(state);
        final var sourcePos = adjacentMember(level, pos, orientation);
        // With no neighbouring member, the new block keeps the closed default and starts a row of
        // its own.
        if (sourcePos == null || !(level.getBlockEntity(sourcePos) instanceof final FoldingMagazineBlockEntity source))
            return;
        final boolean open = source.getBlockState().getValue(OPEN);
        // The row is rebuilt from the new position, so a block that bridges two rows also pulls
        // the far side into the source's state.
        final var joined = row(level, pos, orientation);
        for (final var member : joined) {
            if (member.equals(sourcePos))
                continue;
            var current = level.getBlockState(member);
            // UPDATE_CLIENTS with an unchanged orientation reaches onPlace, which returns early,
            // so this loop does not cascade.
            level.setBlock(member, current.setValue(OPEN, open), Block.UPDATE_CLIENTS);
            if (!(level.getBlockEntity(member) instanceof final FoldingMagazineBlockEntity entity))
                continue;
            entity.copyMotion(source);
            // A held launch on the source is extended to every member that joins it.
            if (source.launchHeld() && level instanceof final ServerLevel server)
                FoldingMagazineLaunches.joinRow(server, source, entity);
        }
        // Space blocks are refreshed for every member because adding a block changes which members
        // count as FRONT, MIDDLE or BACK.
        for (final var member : joined)
            FoldingMagazineSpaceBlock.refresh(level, member, orientation);
    }

    @Override
    public void onRemove(final BlockState state, final Level level, final BlockPos pos, final BlockState next,
        final boolean moved) {
        super.onRemove(state, level, pos, next, moved);
        final var orientation = FoldingMagazineOrientation.of(state);
        // A next state that still connects is only a property change, and none of the row cleanup
        // applies.
        if (level.isClientSide || connects(next, orientation))
            return;
        FoldingMagazineSpaceBlock.refresh(level, pos, orientation);
        // Launch-door and overlap cleanup runs only when a different block replaces this one.
        // Being re-placed as this block with another orientation skips it, and being moved skips
        // the door removal.
        if (!next.is(this)) {
            if (!moved && level instanceof final ServerLevel server)
                FoldingMagazineLaunches.removeDoor(server, pos);
            FoldingMagazineSpaceBlock.scheduleOverlappingOwners(level, pos);
        }
        final var forward = orientation.forward();
        // The members left on either side get a tick so they recompute their own row, power and
        // shape.
        for (final var side : List.of(forward, forward.getOpposite())) {
            final var neighbor = pos.relative(side);
            if (connects(shapeState(level, neighbor), orientation))
                level.scheduleTick(neighbor, this, 1);
        }
    }

    @Override
    public boolean onDestroyedByPlayer(final BlockState state, final Level level, final BlockPos pos,
        final Player player, final boolean harvest, final FluidState fluid) {
        // The whole row breaks together. The returned value reports whether destroyRow removed
        // anything.
        return destroyRow(level, pos, pos, player);
    }

    /**
     * Works in two passes. The first checks interaction rights for every member and fires a break
     * event for every member except the clicked one, aborting entirely on any refusal so the row
     * never breaks halfway. The second removes the members. Only a server level with a server
     * player passes the first check. The anchor is removed here only when it is also the clicked
     * position.
     */
    boolean destroyRow(final Level level, final BlockPos anchor, final BlockPos clicked, final Player player) {
        if (!(level instanceof final ServerLevel server) || !(player instanceof final ServerPlayer miner))
            return false;
        final var anchorState = server.getBlockState(anchor);
        if (!anchorState.is(this))
            return false;
        final var orientation = FoldingMagazineOrientation.of(anchorState);
        final var members = row(anchor, orientation, server::getBlockState);
        for (final var member : members) {
            if (!server.mayInteract(player, member))
                return false;
            if (member.equals(clicked))
                continue;
            final var event = CommonHooks.fireBlockBreak(server, miner.gameMode.getGameModeForPlayer(), miner,
                member, server.getBlockState(member));
            if (event.isCanceled())
                return false;
        }
        if (anchor.equals(clicked) && !server.removeBlock(anchor, false))
            return false;
        // The held tool is copied once, before any member is removed, and that one copy is passed
        // to every member's playerDestroy.
        final ItemStack tool = player.getMainHandItem().copy();
        for (final var member : members) {
            if (member.equals(clicked))
                continue;
            var state = server.getBlockState(member);
            // Positions that no longer hold a matching member by this point are skipped.
            if (!connects(state, orientation))
                continue;
            final var entity = server.getBlockEntity(member);
            // Harvesting is decided before playerWillDestroy runs, and creative players never get
            // drops.
            final boolean harvest = !player.isCreative() && state.canHarvestBlock(server, member, player);
            state = playerWillDestroy(server, member, state, player);
            if (!server.removeBlock(member, false))
                continue;
            destroy(server, member, state);
            if (harvest)
                playerDestroy(server, player, member, state, entity, tool);
        }
        return true;
    }

    @Override
    protected void neighborChanged(final BlockState state, final Level level, final BlockPos pos,
        final Block neighbor, final BlockPos origin, final boolean moved) {
        // The neighbour change only schedules a tick, so the row logic always runs from tick on
        // the server.
        if (!level.isClientSide)
            level.scheduleTick(pos, this, 1);
    }

    @Override
    protected void tick(final BlockState state, final ServerLevel level, final BlockPos pos, final RandomSource random) {
        final var orientation = FoldingMagazineOrientation.of(state);
        // The row is read from the level again on every tick, so it reflects any joins or splits
        // since the tick was scheduled.
        FoldingMagazineSpaceBlock.refresh(level, pos, orientation);
        final var row = row(level, pos, orientation);
        boolean rising = false;
        for (final var member : row) {
            var current = level.getBlockState(member);
            final boolean powered = FoldingMagazineSpaceBlock.hasSignal(level, member, orientation);
            if (current.getValue(POWERED) == powered)
                continue;
            level.setBlock(member, current.setValue(POWERED, powered), Block.UPDATE_CLIENTS);
            // rising turns true only if at least one member went from unpowered to powered on this
            // tick.
            rising |= powered;
        }
        final var launchDoors = row.stream()
            .map(level::getBlockEntity)
            .filter(FoldingMagazineBlockEntity.class::isInstance)
            .map(FoldingMagazineBlockEntity.class::cast)
            .filter(FoldingMagazineBlockEntity::launchHeld)
            .toList();
        // While any member holds a launch, toggling is suppressed. Once FoldingMagazineLaunches
        // reports none still held, every hold in the row is released together.
        if (!launchDoors.isEmpty()) {
            if (launchDoors.stream().noneMatch(door -> FoldingMagazineLaunches.isHeld(level, door)))
                launchDoors.forEach(door -> door.holdForLaunch(false));
            return;
        }
        if (!rising)
            return;
        // The row always contains the ticking position, so getFirst, the forward-most member,
        // exists.
        var first = level.getBlockState(row.getFirst());
        final boolean wasOpen = first.getValue(OPEN);
        final long time = level.getGameTime();
        // The frame is sampled from the first member's current animation, so a reversal mid-motion
        // continues from its present pose. Without that entity, it falls back to DURATION when
        // open and 0 when closed.
        final int frame = level.getBlockEntity(row.getFirst()) instanceof final FoldingMagazineBlockEntity entity
            ? (int) entity.frame(time, 0f, wasOpen)
            : wasOpen ? FoldingMagazineGeometry.DURATION : 0;
        // Every member flips to the opposite of the first member's OPEN and starts from the same
        // frame and time, which keeps the row moving in step.
        for (final var member : row) {
            var current = level.getBlockState(member);
            level.setBlock(member, current.setValue(OPEN, !wasOpen), Block.UPDATE_CLIENTS);
            if (level.getBlockEntity(member) instanceof final FoldingMagazineBlockEntity entity)
                entity.begin(frame, time);
        }
    }

    static List<BlockPos> row(final Level level, final BlockPos start,
        final FoldingMagazineOrientation orientation) {
        // Uses shapeState, so a row stops at the edge of an unloaded chunk instead of loading it.
        return row(start, orientation, pos -> shapeState(level, pos));
    }

    // Walks to the forward end of the row, then collects every member going backwards.
    private static List<BlockPos> row(final BlockPos start, final FoldingMagazineOrientation orientation,
        final Function<BlockPos, BlockState> stateAt) {
        final var forward = orientation.forward();
        final var back = forward.getOpposite();
        // For example, with members at x=0, 1 and 2, forward +x and a start of x=1, head moves to
        // x=2 and the list is [2, 1, 0], ordered from the forward end back.
        var head = start;
        while (connects(stateAt.apply(head.relative(forward)), orientation))
            head = head.relative(forward);
        final var row = new ArrayList<BlockPos>();
        for (var pos = head; connects(stateAt.apply(pos), orientation); pos = pos.relative(back))
            row.add(pos);
        return row;
    }

    /**
     * OPEN and POWERED are ignored here; only the block type, MOUNT and FACING decide membership.
     */
    static boolean connects(final BlockState state, final FoldingMagazineOrientation orientation) {
        return state.getBlock() instanceof FoldingMagazineBlock
            && state.getValue(MOUNT) == orientation.mount()
            && state.getValue(FACING) == orientation.facing();
    }

    public static FoldingMagazineGeometry.Part part(final BlockGetter level, final BlockPos anchor,
        final FoldingMagazineOrientation orientation) {
        final var forward = orientation.forward();
        final boolean front = connects(shapeState(level, anchor.relative(forward)), orientation);
        final boolean back = connects(shapeState(level, anchor.relative(forward.getOpposite())), orientation);
        // A member with neighbours on both sides or on neither side is MIDDLE, so a lone block is
        // MIDDLE too. A member with only a front neighbour is BACK, and one with only a back
        // neighbour is FRONT.
        if (front == back)
            return FoldingMagazineGeometry.Part.MIDDLE;
        return front ? FoldingMagazineGeometry.Part.BACK : FoldingMagazineGeometry.Part.FRONT;
    }

    // Reads a block state without loading chunks; unloaded positions count as air.
    static BlockState shapeState(final BlockGetter level, final BlockPos pos) {
        // Getters that are not a Level, such as render regions, are read directly.
        if (level instanceof final Level world) {
            final var chunk = world.getChunkSource().getChunkNow(
                SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()));
            return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
        }
        return level.getBlockState(pos);
    }

    /**
     * Without a FoldingMagazineBlockEntity at the position, the default dimensions apply.
     */
    static FoldingMagazineGeometry.Dimensions dimensions(final BlockGetter level, final BlockPos pos) {
        return level.getBlockEntity(pos) instanceof final FoldingMagazineBlockEntity entity
            ? entity.dimensions()
            : FoldingMagazineGeometry.DEFAULT_DIMENSIONS;
    }

    static FoldingMagazineGeometry.Target target(final BlockGetter level, final BlockPos pos,
        final BlockState state) {
        final var orientation = FoldingMagazineOrientation.of(state);
        final boolean open = state.getValue(OPEN);
        var dimensions = FoldingMagazineGeometry.DEFAULT_DIMENSIONS;
        // Without a block entity attached to a level, the pose is the end of the animation:
        // DURATION when open and 0 when closed. Otherwise it is the live frame at partial tick 0.
        var frame = open ? FoldingMagazineGeometry.DURATION : 0;
        if (level.getBlockEntity(pos) instanceof final FoldingMagazineBlockEntity entity) {
            dimensions = entity.dimensions();
            if (entity.getLevel() != null)
                frame = (int) entity.frame(entity.getLevel().getGameTime(), 0f, open);
        }
        return new FoldingMagazineGeometry.Target(pos.immutable(), orientation,
            FoldingMagazineGeometry.pose(part(level, pos, orientation), dimensions, frame));
    }

    @Override
    protected VoxelShape getShape(final BlockState state, final BlockGetter level, final BlockPos pos,
        final CollisionContext context) {
        // The outline is a Selection holding just this block's target.
        return new FoldingMagazineGeometry.Selection(pos, List.of(target(level, pos, state)));
    }

    @Override
    protected VoxelShape getCollisionShape(final BlockState state, final BlockGetter level, final BlockPos pos,
        final CollisionContext context) {
        final var target = target(level, pos, state);
        // The collision is built against BlockPos.ZERO because block shapes are local to their own
        // block.
        return target.pose().collision(BlockPos.ZERO, target.orientation());
    }

    @Override
    protected VoxelShape getOcclusionShape(final BlockState state, final BlockGetter level, final BlockPos pos) {
        // Together with skylight passing through and the invisible render shape, the block never
        // hides neighbouring faces, never blocks skylight and has no block model drawn.
        return Shapes.empty();
    }

    @Override
    protected boolean propagatesSkylightDown(final BlockState state, final BlockGetter level,
        final BlockPos pos) {
        return true;
    }

    @Override
    protected RenderShape getRenderShape(final BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public BlockEntityType<? extends CopycatBlockEntity> getBlockEntityType() {
        return ModBlockEntities.FOLDING_MAGAZINE.get();
    }

    @Override
    public boolean canConnectTexturesToward(final BlockAndTintGetter level, final BlockPos from,
        final BlockPos to, final BlockState state) {
        // Copycat textures connect only toward members of the same orientation.
        return connects(level.getBlockState(to), FoldingMagazineOrientation.of(state));
    }

    @Override
    protected ItemInteractionResult useItemOn(final ItemStack stack, final BlockState state,
        final Level level, final BlockPos pos, final Player player, final InteractionHand hand,
        final BlockHitResult hit) {
        // A held FoldingMagazineItem skips the copycat's item handling and goes straight to the
        // default block interaction.
        if (stack.getItem() instanceof FoldingMagazineItem)
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        return super.useItemOn(stack, state, level, pos, player, hand, hit);
    }

    @Override
    public InteractionResult onWrenched(final BlockState state, final UseOnContext context) {
        // A plain wrench use passes step -1 and a sneak use passes step 1, both to the fixed-side
        // resize.
        return wrenchFixedSide(context, -1);
    }

    @Override
    public InteractionResult onSneakWrenched(final BlockState state, final UseOnContext context) {
        return wrenchFixedSide(context, 1);
    }

    /**
     * The resize runs only on the server with a player present, while the success result is
     * returned on both sides.
     */
    static InteractionResult wrenchFixedSide(final UseOnContext context, final int step) {
        if (context.getLevel() instanceof final ServerLevel level && context.getPlayer() != null)
            resizeRow(level, context.getClickedPos(), context.getPlayer(), context.getClickLocation(), step, true);
        return InteractionResult.sidedSuccess(context.getLevel().isClientSide);
    }

    @Override
    protected BlockState rotate(final BlockState state, final Rotation rotation) {
        // Both directions rotate. A vertical MOUNT is unchanged because Rotation only turns
        // horizontal directions.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)))
            .setValue(MOUNT, rotation.rotate(state.getValue(MOUNT)));
    }

    @SubscribeEvent
    public static void wrenchLeftClick(final PlayerInteractEvent.LeftClickBlock event) {
        // The handler acts only for a wrench aimed at a magazine or space block in a loaded chunk.
        if (!AllItems.WRENCH.isIn(event.getItemStack()) || !event.getLevel().hasChunkAt(event.getPos())
            || !isMagazine(event.getLevel().getBlockState(event.getPos())))
            return;
        // The event is cancelled on both sides and for every action, so a wrench left-click never
        // starts mining the block.
        event.setCanceled(true);
        if (event.getAction() != PlayerInteractEvent.LeftClickBlock.Action.START
            || !(event.getLevel() instanceof final ServerLevel level))
            return;
        final Player player = event.getEntity();
        // A left-click resizes by total size with no hit location: +1 when sneaking and -1
        // otherwise.
        resizeRow(level, event.getPos(), player, null, player.isShiftKeyDown() ? 1 : -1, false);
    }

    private static void resizeRow(final ServerLevel level, final BlockPos clickedPos, final Player player,
        @Nullable final Vec3 hit, final int step, final boolean fixedSide) {
        // The player must be allowed to build and be within reach of the clicked block, with a
        // margin of 1.0.
        if (!player.mayBuild() || !player.canInteractWithBlock(clickedPos, 1.0))
            return;
        // anchor resolves the clicked position, which may be a space block, to the magazine block
        // that owns it, using the hit point when one is given.
        final var pos = FoldingMagazineSpaceBlock.anchor(level, clickedPos, player, hit);
        if (pos == null || !level.mayInteract(player, pos)
            || !(level.getBlockEntity(pos) instanceof final FoldingMagazineBlockEntity clicked))
            return;
        final var current = clicked.dimensions();
        final var resized = fixedSide ? current.resizeFixed(step) : current.resizeTotal(step);
        // A resize that leaves the dimensions unchanged, for example at a size limit, does
        // nothing.
        if (resized.equals(current))
            return;
        final var orientation = FoldingMagazineOrientation.of(clicked.getBlockState());
        final var row = row(level, pos, orientation);
        // Interaction rights are checked for every member before any is changed, so a resize
        // applies to the whole row or not at all.
        for (final var member : row)
            if (!level.mayInteract(player, member))
                return;
        // Every member gets the same dimensions, and the space blocks are refreshed only after all
        // of them are set.
        for (final var member : row)
            if (level.getBlockEntity(member) instanceof final FoldingMagazineBlockEntity entity)
                entity.setDimensions(resized);
        for (final var member : row)
            FoldingMagazineSpaceBlock.refresh(level, member, orientation);
    }

    /**
     * True for both the magazine block and its space block. The wrench handler uses this to claim
     * clicks on either one.
     */
    public static boolean isMagazine(final BlockState state) {
        return state.is(ModBlocks.FOLDING_MAGAZINE.get()) || state.is(ModBlocks.FOLDING_MAGAZINE_SPACE.get());
    }
}
