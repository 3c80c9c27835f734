/*
 * Tests line of sight between two world points against loaded terrain and sub-levels. clip
 * ray-traces the root level first, then for each intersecting sub-level it moves the segment into
 * the body's local space, crops it to the plot's block bounds, traces there and maps any hit back
 * to world space, keeping the nearest one. loadedView gives both traces a block reader that reads
 * only chunks already loaded and treats the rest as air. isClear turns the nearest hit into a yes
 * or no.
 */
package com.ralnevan.stabilizedturret.content.controller;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jetbrains.annotations.Nullable;

/** Line-of-sight raycast over loaded terrain and Sable sub-levels. */
final class OpticalVisibilityRaycast {
    private OpticalVisibilityRaycast() {}

    /**
     * subLevelId is null for a terrain hit.
     */
    record Hit(@Nullable UUID subLevelId, Vec3 location) {}

    static boolean isClear(Level level, Vec3 from, Vec3 to, @Nullable UUID target,
                           Set<UUID> ignoredSubLevels) {
        Hit hit = clip(level, from, to, ignoredSubLevels);
        // The line is clear when nothing is hit, when the hit belongs to the target body, or when
        // the hit is within 0.2 blocks of the destination; with a target 50 blocks away, a hit at
        // 49.85 still counts as clear.
        return hit == null
                || (target != null && target.equals(hit.subLevelId()))
                || from.distanceTo(hit.location()) + 0.2 >= from.distanceTo(to);
    }

    @Nullable
    static Hit clip(Level level, Vec3 from, Vec3 to, Set<UUID> ignoredSubLevels) {
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        // Without a server root level there is nothing to trace, which callers of isClear read as
        // clear.
        if (!(container.getLevel() instanceof ServerLevel root)) return null;
        Vec3 terrain = clipBlocks(loadedView(root, null), from, to);
        Hit nearest = terrain == null
                ? null
                : new Hit(null, terrain);
        // The sub-level query box ends at the terrain hit, since bodies beyond it cannot be
        // nearer; distances are compared squared.
        double distance = from.distanceToSqr(terrain != null ? terrain : to);
        for (SubLevel body : container.queryIntersecting(new BoundingBox3d(from,
                terrain != null ? terrain : to))) {
            if (body == null || body.isRemoved() || ignoredSubLevels.contains(body.getUniqueId())) continue;
            BoundingBox3ic bounds = body.getPlot().getBoundingBox();
            // Plots whose minimum exceeds their maximum on any axis hold no blocks.
            if (bounds.minX() > bounds.maxX() || bounds.minY() > bounds.maxY()
                    || bounds.minZ() > bounds.maxZ()) continue;
            Pose3d pose = body.logicalPose();
            Vec3 a = pose.transformPositionInverse(from);
            Vec3 b = pose.transformPositionInverse(to);
            // Bounds are inclusive block coordinates, so 1 is added to cover the far face of the
            // last block.
            Vec3[] segment = crop(a, b, new AABB(bounds.minX(), bounds.minY(), bounds.minZ(),
                    bounds.maxX() + 1.0, bounds.maxY() + 1.0, bounds.maxZ() + 1.0));
            if (segment == null) continue;
            Vec3 localHit = clipBlocks(loadedView(root, body.getPlot()), segment[0], segment[1]);
            if (localHit == null) continue;
            Vec3 worldHit = pose.transformPosition(localHit);
            double hitDistance = from.distanceToSqr(worldHit);
            // Ties replace the current nearest, so a body hit at the same distance wins over
            // terrain or an earlier body.
            if (hitDistance <= distance) {
                distance = hitDistance;
                nearest = new Hit(body.getUniqueId(), worldHit);
            }
        }
        return nearest;
    }

    static BlockGetter loadedView(ServerLevel root, @Nullable LevelPlot plot) {
        return new BlockGetter() {
            // One-chunk cache per returned getter; the MIN_VALUE sentinel forces a lookup on the
            // first read.
            private int chunkX = Integer.MIN_VALUE;
            private int chunkZ = Integer.MIN_VALUE;
            @Nullable private LevelChunk chunk;

            @Override public BlockState getBlockState(BlockPos pos) {
                // Positions outside the root level's build height read as air.
                if (pos.getY() < getMinBuildHeight()
                        || pos.getY() >= getMinBuildHeight() + getHeight()) return Blocks.AIR.defaultBlockState();
                // An arithmetic shift by 4 converts block to chunk coordinates, rounding down for
                // negatives.
                int x = pos.getX() >> 4;
                int z = pos.getZ() >> 4;
                if (x != chunkX || z != chunkZ) {
                    chunkX = x;
                    chunkZ = z;
                    // getChunkNow returns only an already loaded chunk, so the trace never loads
                    // terrain; plot chunks are looked up through the plot's own local coordinates.
                    chunk = plot == null
                            ? root.getChunkSource().getChunkNow(x, z)
                            : plot.getChunk(plot.toLocal(new ChunkPos(x, z)));
                }
                return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
            }

            // Block entities are never reported.
            @Override public @Nullable BlockEntity getBlockEntity(BlockPos pos) { return null; }

            @Override public FluidState getFluidState(BlockPos pos) {
                // Fluids come from the block state, though clipBlocks ignores them.
                return getBlockState(pos).getFluidState();
            }

            @Override public int getHeight() { return root.getHeight(); }

            @Override public int getMinBuildHeight() { return root.getMinBuildHeight(); }
        };
    }

    @Nullable
    private static Vec3 clipBlocks(BlockGetter blocks, Vec3 from, Vec3 to) {
        // Traces collision shapes only, skips fluids and uses an empty collision context.
        BlockHitResult hit = blocks.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, CollisionContext.empty()));
        return hit.getType() == HitResult.Type.MISS ? null : hit.getLocation();
    }

    @Nullable
    static Vec3[] crop(Vec3 from, Vec3 to, AABB box) {
        Vec3 delta = to.subtract(from);
        double enter = 0.0;
        double exit = 1.0;
        double[] start = {from.x, from.y, from.z};
        double[] step = {delta.x, delta.y, delta.z};
        double[] min = {box.minX, box.minY, box.minZ};
        double[] max = {box.maxX, box.maxY, box.maxZ};
        for (int axis = 0; axis < 3; axis++) {
            // An axis with no movement either lies inside the slab for the whole segment or misses
            // the box.
            if (Math.abs(step[axis]) < 1.0E-12) {
                if (start[axis] < min[axis] || start[axis] > max[axis]) return null;
                continue;
            }
            double a = (min[axis] - start[axis]) / step[axis];
            double b = (max[axis] - start[axis]) / step[axis];
            enter = Math.max(enter, Math.min(a, b));
            exit = Math.min(exit, Math.max(a, b));
            if (enter > exit) return null;
        }
        // The clipped ends are pushed outward by about 1e-4 blocks, expressed as a fraction of the
        // segment and clamped to 0..1, so blocks on the box faces are not missed.
        double padding = 1.0E-4 / Math.max(1.0, delta.length());
        return new Vec3[]{from.lerp(to, Math.max(0.0, enter - padding)),
                from.lerp(to, Math.min(1.0, exit + padding))};
    }
}
