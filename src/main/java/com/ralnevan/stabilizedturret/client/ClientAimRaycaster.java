/*
 * Casts a block-collision ray through every sub-level, except removed or ignored ones, and then
 * through the main level, keeping the nearest hit. Each sub-level is tested in its own local space
 * via its pose, with the segment cropped to its plot bounds first. Every accepted hit pulls the
 * ray end in, so later levels only need to beat it. The result holds the world hit point, or the
 * requested end on a miss, plus the raw hit.
 */
package com.ralnevan.stabilizedturret.client;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.mixinterface.clip_overwrite.ClipContextExtension;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Set;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ClientAimRaycaster {

    private ClientAimRaycaster() {}

    /**
     * rawHit is null on a miss; for sub-level hits its location is in that sub-level's local
     * coordinates, while point is always in world space.
     */
    public record Result(Vec3 point, BlockHitResult rawHit) {

        public boolean hit() {
            return rawHit != null;
        }
    }

    public static Result clip(
            Level level,
            Entity viewer,
            Vec3 start,
            Vec3 requestedEnd,
            Set<SubLevel> ignored,
            float partialTick
    ) {
        Vec3 end = requestedEnd;
        BlockHitResult bestHit = null;
        // Starts at the full segment length so any hit on the segment qualifies.
        double bestSq = start.distanceToSqr(end);
        for (final SubLevel subLevel : SubLevelContainer.getContainer(level).getAllSubLevels()) {
            if (subLevel.isRemoved() || ignored.contains(subLevel)) continue;
            // Client sub-levels use the pose interpolated for partialTick so the ray matches what
            // is drawn.
            final Pose3dc pose = subLevel instanceof ClientSubLevel clientSubLevel
                    ? clientSubLevel.renderPose(partialTick)
                    : subLevel.logicalPose();
            final var localA = pose.transformPositionInverse(start);
            // end may already be shortened by a nearer hit from an earlier sub-level.
            final var localB = pose.transformPositionInverse(end);
            final BoundingBox3ic bounds = subLevel.getPlot().getBoundingBox();
            // Inverted bounds mean an empty plot with no blocks to hit.
            if (bounds.minX() > bounds.maxX()
                    || bounds.minY() > bounds.maxY()
                    || bounds.minZ() > bounds.maxZ()) continue;
            // Block bounds are inclusive block coordinates, so +1 covers the far faces; crop
            // returns null when the segment misses the box.
            final var cropped = AimRaycastGeometry.crop(localA, localB, new AABB(
                    bounds.minX(), bounds.minY(), bounds.minZ(),
                    bounds.maxX() + 1.0, bounds.maxY() + 1.0, bounds.maxZ() + 1.0));
            if (cropped == null) continue;
            final BlockHitResult hit = rawClip(subLevel.getLevel(), viewer, cropped.from(), cropped.to());
            if (hit.getType() == HitResult.Type.MISS) continue;
            final Vec3 world = pose.transformPosition(hit.getLocation());
            final double sq = start.distanceToSqr(world);
            if (sq <= bestSq) {
                bestSq = sq;
                end = world;
                bestHit = hit;
            }
        }

        // Crops the world ray to the build height, inside an xz box padded by one block, before
        // clipping.
        final var verticalBounds = new AABB(
                Math.min(start.x, end.x) - 1, level.getMinBuildHeight(), Math.min(start.z, end.z) - 1,
                Math.max(start.x, end.x) + 1, level.getMaxBuildHeight(), Math.max(start.z, end.z) + 1);
        final var cropped = AimRaycastGeometry.crop(start, end, verticalBounds);
        if (cropped != null) {
            final BlockHitResult hit = rawClip(level, viewer, cropped.from(), cropped.to());
            if (hit.getType() != HitResult.Type.MISS && start.distanceToSqr(hit.getLocation()) <= bestSq) {
                end = hit.getLocation();
                bestHit = hit;
            }
        }
        return new Result(bestHit == null ? requestedEnd : end, bestHit);
    }

    /**
     * Clips against collision shapes only, ignoring fluids, with the viewer as the context entity.
     */
    private static BlockHitResult rawClip(Level level, Entity viewer, Vec3 start, Vec3 end) {
        final var context = new ClipContext(
                start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, viewer);
        ((ClipContextExtension) context).sable$setDoNotProject(true);
        return level.clip(context);
    }
}
