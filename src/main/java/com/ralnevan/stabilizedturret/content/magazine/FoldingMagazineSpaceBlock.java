/*
 * A hidden proxy block fills each extra cell a folding magazine sweeps over, and sends shape,
 * interaction and breaking queries back to the magazine that covers the cell. Each proxy stores
 * its facing, mount and local column and row, so it can find its one owner again by stepping back.
 * When cells overlap it is flagged shared, and owners are then found by scanning every position
 * that could cover it. refresh rebuilds the proxies around a changed owner: reconcile picks air, a
 * plain proxy or a shared proxy for each cell. The owner search is also used for ticks, redstone
 * checks and picking which magazine a player is aiming at.
 */
package com.ralnevan.stabilizedturret.content.magazine;

import com.ralnevan.stabilizedturret.registry.ModBlocks;
import com.simibubi.create.content.equipment.wrench.IWrenchable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Single world cell occupied by an expanded folding-magazine layout.
 * <p>
 * The proxy is invisible and forwards interaction, breaking and shapes to the magazine block
 * (or blocks) that own it.
 */
public final class FoldingMagazineSpaceBlock extends Block implements IWrenchable {
    /**
     * Local X from -3 to 2, stored as 0 to 5 by columnIndex, so local X -3 becomes 4 and local X 2
     * becomes 5.
     */
    private static final IntegerProperty COLUMN = IntegerProperty.create(
            "column", 0, 5);
    /**
     * Local Y row, either 0 or 1, inside the owner's two-row envelope.
     */
    private static final IntegerProperty HEIGHT = IntegerProperty.create(
            "height", 0, 1);

    /** Set where one occupied cell is covered by more than one owner. */
    private static final BooleanProperty SHARED = BooleanProperty.create("shared");
    /**
     * Built once when the class loads. findOwners visits these offsets in this order, so a scan
     * returns its owners in the same order.
     */
    private static final List<BlockPos> OWNER_OFFSETS = ownerOffsets();

    /**
     * The default state is a non-shared proxy at local X 0 (column 2), row 0. proxy() builds on
     * this state, so every new proxy starts with SHARED false.
     */
    public FoldingMagazineSpaceBlock(final BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState()
                .setValue(FoldingMagazineBlock.FACING, Direction.NORTH)
                .setValue(FoldingMagazineBlock.MOUNT, Direction.UP)
                .setValue(COLUMN, columnIndex(0))
                .setValue(HEIGHT, 0)
                .setValue(SHARED, false));
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FoldingMagazineBlock.FACING, FoldingMagazineBlock.MOUNT, COLUMN, HEIGHT, SHARED);
    }

    /**
     * Offsets from a cell to every position that could own it, over all mount and facing
     * orientations.
     */
    private static List<BlockPos> ownerOffsets() {
        // A LinkedHashSet removes offsets that several orientations share but keeps their
        // first-seen order, so each candidate owner position is checked only once.
        final LinkedHashSet<BlockPos> offsets = new LinkedHashSet<>();
        for (final Direction mount : Direction.values()) {
            for (final Direction facing : Direction.Plane.HORIZONTAL) {
                final FoldingMagazineOrientation orientation = new FoldingMagazineOrientation(mount, facing);
                for (int localY = 0; localY <= 1; ++localY) {
                    for (int localX = -3; localX <= 2; ++localX) {
                        // Local cell (0,0) is the owner's own position, never a proxy.
                        if (localX == 0 && localY == 0) continue;
                        // Owner sits on the opposite side of a source cell.
                        offsets.add(orientation.offset(BlockPos.ZERO, -localX, -localY, 0));
                    }
                }
            }
        }
        return List.copyOf(offsets);
    }

    /** Reconciles proxies in every cell that may be affected by the changed owner. */
    static void refresh(
            final Level level,
            final BlockPos changedPos,
            final FoldingMagazineOrientation orientation) {
        // The area checked is the 6×2 envelope around the changed owner, plus one layer on each
        // side along local Z: 36 positions, less the owner's own cell.
        for (int localZ = -1; localZ <= 1; ++localZ) {
            for (int localY = 0; localY <= 1; ++localY) {
                for (int localX = -3; localX <= 2; ++localX) {
                    final BlockPos pos = orientation.offset(
                            changedPos, localX, localY, localZ);
                    // Positions outside the world height, outside the world border or in unloaded
                    // chunks are skipped, so no read or write there can load chunks or place
                    // blocks out of bounds.
                    if (pos.equals(changedPos) || level.isOutsideBuildHeight(pos)
                            || !level.getWorldBorder().isWithinBounds(pos)
                            || !level.hasChunkAt(pos)) continue;
                    final BlockState current = level.getBlockState(pos);
                    // Only air and existing proxies are rewritten. Any other block in the envelope
                    // stays as it is.
                    if (!current.isAir() && !(current.getBlock() instanceof FoldingMagazineSpaceBlock)) {
                        continue;
                    }
                    // The candidate encodes this cell as if the changed owner covered it.
                    // reconcile checks that claim before using it.
                    final BlockState candidate = proxy(orientation, localX, localY);
                    final BlockState reconciled = reconcile(level, pos, current, candidate);
                    // BlockStates are shared canonical instances, so a reference check detects no
                    // change. UPDATE_CLIENTS only syncs clients and does not notify neighbours.
                    if (reconciled != current) level.setBlock(pos, reconciled, Block.UPDATE_CLIENTS);
                }
            }
        }
    }

    private static BlockState reconcile(
            final Level level,
            final BlockPos pos,
            final BlockState current,
            final BlockState candidate) {
        // Owner implied by the candidate's encoding, or null when that magazine neither connects
        // in this orientation nor covers the cell.
        final BlockPos directOwner = directOwner(level, pos, candidate);

        // An empty cell becomes a proxy only when the candidate's owner really covers it.
        if (current.isAir()) {
            return directOwner == null ? current : candidate;
        }

        // A shared cell remains shared while it still lies within at least two envelopes. It is
        // restored to an ordinary proxy only when a revalidation finds exactly one owner left.
        final BlockPos existingOwner = current.getValue(SHARED)
                ? null
                : directOwner(level, pos, current);
        // The stored owner is still valid. The cell stays as it is, unless a different owner also
        // covers it now, in which case it becomes shared.
        if (existingOwner != null) {
            return directOwner == null || directOwner.equals(existingOwner)
                    ? current
                    : current.setValue(SHARED, true);
        }

        // The proxy is shared, or its stored owner no longer covers it, so a full scan decides. No
        // owner gives air, two or more give shared.
        final List<BlockPos> owners = findOwners(level, pos);
        if (owners.isEmpty()) return Blocks.AIR.defaultBlockState();
        if (owners.size() > 1) return current.setValue(SHARED, true);

        // With exactly one owner left, the proxy is rebuilt from that owner's own orientation and
        // local cell. Because proxy() starts from the default state, this also clears SHARED.
        final BlockPos owner = owners.getFirst();
        final FoldingMagazineOrientation orientation = FoldingMagazineOrientation.of(
                FoldingMagazineBlock.shapeState(level, owner));
        final BlockPos local = orientation.localCell(owner, pos);
        return proxy(orientation, local.getX(), local.getY());
    }

    private static BlockState proxy(
            final FoldingMagazineOrientation orientation,
            final int localX,
            final int localY) {
        return ModBlocks.FOLDING_MAGAZINE_SPACE.get().defaultBlockState()
                .setValue(FoldingMagazineBlock.FACING, orientation.facing())
                .setValue(FoldingMagazineBlock.MOUNT, orientation.mount())
                .setValue(COLUMN, columnIndex(localX))
                .setValue(HEIGHT, localY);
    }

    /**
     * Maps local X -2..1 to 0..3 and puts the edge columns last: -3 → 4, 2 → 5, 0 → 2.
     */
    private static int columnIndex(final int localX) {
        if (localX == -3) return 4;
        if (localX == 2) return 5;
        return localX + 2;
    }

    private static BlockPos directOwner(
            final BlockGetter level,
            final BlockPos pos,
            final BlockState state) {
        final FoldingMagazineOrientation orientation = FoldingMagazineOrientation.of(state);
        final int column = state.getValue(COLUMN);
        final int localY = state.getValue(HEIGHT);
        // Inverse of columnIndex: column 4 gives -3, column 5 gives 2, column 3 gives 1.
        final int localX = column == 4
                ? -3
                : column == 5
                ? 2
                : column - 2;
        // The owner is found by stepping back from this cell by its stored local X and Y, in the
        // plane of the owner (local Z 0).
        final BlockPos owner = orientation.offset(pos, -localX, -localY, 0);
        // The owner must both connect in the stored orientation and have this cell set in its
        // swept mask. Otherwise the encoding is stale and null is returned.
        return FoldingMagazineBlock.connects(FoldingMagazineBlock.shapeState(level, owner), orientation)
                && covers(level, owner, orientation, localX, localY)
                ? owner : null;
    }

    private static List<BlockPos> owners(
            final BlockGetter level,
            final BlockPos pos,
            final BlockState state) {
        // Shared cells carry no single usable encoding, so they always need a full scan. Plain
        // cells give at most one owner.
        if (state.getValue(SHARED)) return findOwners(level, pos);
        final BlockPos owner = directOwner(level, pos, state);
        return owner == null ? List.of() : List.of(owner);
    }

    private static List<BlockPos> findOwners(final BlockGetter level, final BlockPos pos) {
        final ArrayList<BlockPos> owners = new ArrayList<>();
        // Scans every position that could own this cell in any orientation, so the result does not
        // depend on the stored properties.
        for (final BlockPos offset : OWNER_OFFSETS) {
            final BlockPos owner = pos.offset(offset);
            final BlockState state = FoldingMagazineBlock.shapeState(level, owner);
            // Only magazines, as read through shapeState, count as candidates.
            if (!(state.getBlock() instanceof FoldingMagazineBlock)) continue;

            final FoldingMagazineOrientation orientation = FoldingMagazineOrientation.of(state);
            final BlockPos local = orientation.localCell(owner, pos);
            // The cell must lie in the owner's own plane and be set in its mask. Offsets that only
            // fit some other orientation fail here.
            if (local.getZ() != 0
                    || !covers(level, owner, orientation, local.getX(), local.getY())) continue;
            owners.add(owner);
        }
        return owners;
    }

    private static boolean covers(
            final BlockGetter level,
            final BlockPos owner,
            final FoldingMagazineOrientation orientation,
            final int localX,
            final int localY) {
        // The range check comes first, so cellBit only sees cells inside the 6×2 envelope, and the
        // mask is read from the level only for those.
        return localX >= -3
                && localX <= 2
                && localY >= 0 && localY <= 1
                && (mask(level, owner, orientation)
                & FoldingMagazineGeometry.cellBit(localX, localY, 0)) != 0L;
    }

    private static long mask(
            final BlockGetter level,
            final BlockPos owner,
            final FoldingMagazineOrientation orientation) {
        // Bitmask of the cells the owner occupies in its current part and dimensions. Each cell is
        // tested with cellBit.
        return FoldingMagazineGeometry.sweep(
                FoldingMagazineBlock.part(level, owner, orientation),
                FoldingMagazineBlock.dimensions(level, owner));
    }

    /** Whether any cell covered by the owner receives a redstone signal. */
    static boolean hasSignal(
            final Level level,
            final BlockPos owner,
            final FoldingMagazineOrientation orientation) {
        // The owner's own cell (0,0) is included whenever its bit is set. The loop returns at the
        // first covered cell with a neighbour signal.
        final long mask = mask(level, owner, orientation);
        for (int localY = 0; localY <= 1; ++localY) {
            for (int localX = -3; localX <= 2; ++localX) {
                if ((mask & FoldingMagazineGeometry.cellBit(localX, localY, 0)) == 0L) continue;
                if (level.hasNeighborSignal(orientation.offset(owner, localX, localY, 0))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Schedules a tick for every magazine that covers the given cell. */
    static void scheduleOverlappingOwners(final Level level, final BlockPos proxyPos) {
        // Uses a full scan and ignores the SHARED flag, so every covering magazine is ticked one
        // tick later, even if the proxy's stored state is stale.
        for (final BlockPos owner : findOwners(level, proxyPos)) {
            level.scheduleTick(owner, ModBlocks.FOLDING_MAGAZINE.get(), 1);
        }
    }

    /**
     * Resolves the magazine that owns an expanded cell. With several owners the player's line of
     * sight picks one, falling back to the nearest owner.
     */
    public static BlockPos anchor(
            final BlockGetter level,
            final BlockPos pos,
            final Player player,
            final Vec3 hitPoint) {
        final BlockState state = level.getBlockState(pos);
        // A magazine block anchors itself, and any block that is neither a magazine nor a proxy
        // has no anchor.
        if (state.getBlock() instanceof FoldingMagazineBlock) return pos;
        if (!(state.getBlock() instanceof FoldingMagazineSpaceBlock)) return null;

        final List<BlockPos> owners = owners(level, pos, state);
        if (owners.isEmpty()) return null;
        // Without a player there is no line of sight, so the first owner in scan order is used.
        if (owners.size() == 1 || player == null) return owners.getFirst();

        final Vec3 eye = player.getEyePosition();
        // With no hit point the ray runs one block past the player's reach. With a hit point it
        // goes 0.01 past the hit, along the view ray, so the trace reaches the surface that was
        // struck.
        final Vec3 end = hitPoint == null
                ? eye.add(player.getLookAngle().scale(player.blockInteractionRange() + 1.0))
                : hitPoint.add(hitPoint.subtract(eye).normalize().scale(0.01));
        // The trace is run against the combined outline of every owner, and the block position of
        // the hit is returned.
        final BlockHitResult hit = selection(level, pos, owners).trace(eye, end);
        if (hit != null) return hit.getBlockPos();

        // If the ray misses every outline, the owner whose block centre is nearest to the eye
        // wins. At least two owners exist here, so orElseThrow always finds one.
        return owners.stream()
                .min(Comparator.comparingDouble(owner ->
                        eye.distanceToSqr(Vec3.atCenterOf(owner))))
                .orElseThrow();
    }

    private static FoldingMagazineGeometry.Selection selection(
            final BlockGetter level,
            final BlockPos pos,
            final List<BlockPos> owners) {
        // One target per owner, built from its shape state. The result serves as both outline
        // shape and ray-trace target.
        return new FoldingMagazineGeometry.Selection(pos, owners.stream()
                .map(owner -> FoldingMagazineBlock.target(
                        level, owner, FoldingMagazineBlock.shapeState(level, owner)))
                .toList());
    }

    @Override
    protected void neighborChanged(
            final BlockState state,
            final Level level,
            final BlockPos pos,
            final Block block,
            final BlockPos fromPos,
            final boolean movedByPiston) {
        // Only the server schedules ticks. Each covering magazine re-checks itself one tick after
        // a neighbour change.
        if (level.isClientSide) return;
        for (final BlockPos owner : owners(level, pos, state)) {
            level.scheduleTick(owner, ModBlocks.FOLDING_MAGAZINE.get(), 1);
        }
    }

    @Override
    protected VoxelShape getCollisionShape(
            final BlockState state,
            final BlockGetter level,
            final BlockPos pos,
            final CollisionContext context) {
        // Each owner contributes its collision slice for this cell; several distinct slices are
        // merged by the geometry helper.
        VoxelShape shape = Shapes.empty();
        // The list is made only when a second distinct slice shows up, so the usual single-owner
        // case returns its slice without a union.
        List<VoxelShape> slices = null;
        for (final BlockPos owner : owners(level, pos, state)) {
            final FoldingMagazineGeometry.Target target = FoldingMagazineBlock.target(
                    level, owner, FoldingMagazineBlock.shapeState(level, owner));
            final FoldingMagazineOrientation orientation = target.orientation();
            final VoxelShape slice = target.pose().collision(
                    orientation.localCell(owner, pos), orientation);
            // Empty slices add nothing. A slice that is the same instance as the shape kept so far
            // would only duplicate it.
            if (slice.isEmpty() || slice == shape) continue;

            if (shape.isEmpty()) {
                shape = slice;
                continue;
            }

            if (slices == null) {
                slices = new ArrayList<>();
                slices.add(shape);
            }
            slices.add(slice);
        }
        // For example, two owners with different slices give a two-item list that collisionUnion
        // merges. With one owner the slice is returned directly.
        return slices == null
                ? shape
                : FoldingMagazineGeometry.collisionUnion(List.copyOf(slices));
    }

    @Override
    protected VoxelShape getShape(
            final BlockState state,
            final BlockGetter level,
            final BlockPos pos,
            final CollisionContext context) {
        final List<BlockPos> owners = owners(level, pos, state);
        // A proxy with no valid owner has no outline, so it cannot be targeted.
        return owners.isEmpty() ? Shapes.empty() : selection(level, pos, owners);
    }

    @Override
    protected ItemInteractionResult useItemOn(
            final ItemStack stack,
            final BlockState state,
            final Level level,
            final BlockPos pos,
            final Player player,
            final InteractionHand hand,
            final BlockHitResult hit) {
        final BlockPos anchor = anchor(level, pos, player, hit.getLocation());
        // Without an owner, or where the player may not modify the owner's position, the use
        // passes on to default block handling.
        if (anchor == null || !level.mayInteract(player, anchor)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }

        final BlockState anchorState = level.getBlockState(anchor);
        // The use goes to the magazine with the hit moved to the magazine's position. The hit
        // location and face stay the same.
        return ((FoldingMagazineBlock) anchorState.getBlock()).useItemOn(
                stack, anchorState, level, anchor, player, hand, hit.withPosition(anchor));
    }

    @Override
    public InteractionResult onWrenched(final BlockState state, final UseOnContext context) {
        // Plain and sneaking wrench use call the same helper and differ only in the sign they
        // pass.
        return FoldingMagazineBlock.wrenchFixedSide(context, -1);
    }

    @Override
    public InteractionResult onSneakWrenched(final BlockState state, final UseOnContext context) {
        return FoldingMagazineBlock.wrenchFixedSide(context, 1);
    }

    @Override
    protected float getDestroyProgress(
            final BlockState state,
            final Player player,
            final BlockGetter level,
            final BlockPos pos) {
        // No hit point is given, so with several owners the look ray picks one. Without an owner
        // the progress is 0, and the proxy cannot be mined.
        final BlockPos anchor = anchor(level, pos, player, null);
        return anchor == null ? 0.0F : level.getBlockState(anchor).getDestroyProgress(player, level, anchor);
    }

    @Override
    public boolean onDestroyedByPlayer(
            final BlockState state,
            final Level level,
            final BlockPos pos,
            final Player player,
            final boolean willHarvest,
            final FluidState fluid) {
        final BlockPos anchor = anchor(level, pos, player, null);
        // The result of destroyRow is returned, so the proxy counts as destroyed only when the
        // chosen magazine handles the break. Without an anchor it returns false.
        return anchor != null
                && level.getBlockState(anchor).getBlock() instanceof FoldingMagazineBlock magazine
                && magazine.destroyRow(level, anchor, pos, player);
    }

    @Override
    public ItemStack getCloneItemStack(
            final BlockState state,
            final HitResult target,
            final LevelReader level,
            final BlockPos pos,
            final Player player) {
        final BlockPos anchor = anchor(level, pos, player, target.getLocation());
        // Pick-block gives the covering magazine's item, or nothing when no owner is found.
        return anchor == null
                ? ItemStack.EMPTY
                : level.getBlockState(anchor).getCloneItemStack(target, level, anchor, player);
    }

    @Override
    protected VoxelShape getOcclusionShape(
            final BlockState state,
            final BlockGetter level,
            final BlockPos pos) {
        // With an empty occlusion shape, the proxy never hides the faces of neighbouring blocks.
        return Shapes.empty();
    }

    @Override protected boolean propagatesSkylightDown(
            final BlockState state, final BlockGetter level, final BlockPos pos) { return true; }
    /**
     * Any placement may replace a proxy. The next refresh rebuilds the proxy only if the cell is
     * air again.
     */
    @Override protected boolean canBeReplaced(
            final BlockState state, final BlockPlaceContext context) { return true; }

    @Override
    protected BlockState rotate(final BlockState state, final Rotation rotation) {
        // Vertical directions do not change under a Rotation, so an up or down mount stays as it
        // is. Column and height are local, so they do not change either.
        return state.setValue(FoldingMagazineBlock.FACING, rotation.rotate(state.getValue(FoldingMagazineBlock.FACING)))
                .setValue(FoldingMagazineBlock.MOUNT, rotation.rotate(state.getValue(FoldingMagazineBlock.MOUNT)));
    }
    /**
     * The proxy is not drawn itself. Its look comes from the owning magazine.
     */
    @Override protected RenderShape getRenderShape(final BlockState state) { return RenderShape.INVISIBLE; }
}
