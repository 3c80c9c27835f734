/*
 * Static geometry helpers for a missile's per-tick flight segment. They check that the segment's
 * chunk columns are already loaded, test whether it passes a target and find the nearest impact.
 * sweep runs four independent checks in order and keeps whichever contact lies closest to the
 * segment start.
 */
package com.ralnevan.stabilizedturret.content.missile.impact;

import com.ralnevan.stabilizedturret.content.controller.SableMissileFuze;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/** Pure segment queries: terrain (and Sable shells), vanilla entities, and optional fuze proximity. */
public final class CollisionDetector {
    /**
     * body is the UUID of the sub-level containing the hit, or null for world terrain, entity hits
     * and proximity bursts.
     */
    public record Impact(Vec3 position, UUID body) {}

    /** True when every chunk column under the segment's AABB is already loaded.
     *  Never loads chunks itself. */
    public static boolean canSweepLoaded(ServerLevel level, Vec3 from, Vec3 to) {
        final var chunks = level.getChunkSource();
        // Shifting floored coordinates right by 4 gives chunk indices, so x from -1 to 17 covers
        // chunk columns -1, 0 and 1.
        final int x0 = Mth.floor(Math.min(from.x, to.x)) >> 4;
        final int x1 = Mth.floor(Math.max(from.x, to.x)) >> 4;
        final int z0 = Mth.floor(Math.min(from.z, to.z)) >> 4;
        final int z1 = Mth.floor(Math.max(from.z, to.z)) >> 4;
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
            if (chunks.getChunkNow(x, z) == null) return false;
        }
        return true;
    }

    /** True when the segment passes within one block of the target. */
    public static boolean crossesTarget(Vec3 from, Vec3 to, Vec3 target) {
        // Compares the squared distance with 1.0, which is a one-block radius.
        return distanceToSegmentSqr(target, from, to) <= 1.0;
    }

    /** The nearest collision along the segment among blocks, entities, Sable contacts and
     *  target proximity; earlier checks win ties. */
    public static Impact sweep(ServerLevel level, Vec3 from, Vec3 to, Vec3 target,
                               double proximityRadius, boolean proximity) {
        if (level == null || from == null || to == null) return null;
        Impact best = null;
        double bestSq = Double.POSITIVE_INFINITY;

        final BlockHitResult block = level.clip(new ClipContext(
                from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                CollisionContext.empty()));
        if (block.getType() != HitResult.Type.MISS) {
            // Maps the hit block to its containing sub-level, if any, so the impact records which
            // body was struck.
            final SubLevel body = Sable.HELPER.getContaining(level, block.getBlockPos());
            best = new Impact(block.getLocation(), body == null ? null : body.getUniqueId());
            bestSq = from.distanceToSqr(best.position());
        }

        // The search box is the segment's bounds grown by the proximity radius, with negative
        // radii treated as 0. Only living, pickable entities qualify.
        final EntityHitResult entity = ProjectileUtil.getEntityHitResult(
                level, null, from, to, new AABB(from, to).inflate(Math.max(0.0, proximityRadius)),
                candidate -> candidate.isAlive() && candidate.isPickable());
        if (entity != null) {
            final double distanceSq = from.distanceToSqr(entity.getLocation());
            // The strict comparison keeps the earlier check's impact when distances are equal.
            if (distanceSq < bestSq) { best = new Impact(entity.getLocation(), null); bestSq = distanceSq; }
        }

        // Fuze contacts come from a separate query and carry their own sub-level id.
        final var terrainFuze = SableMissileFuze.firstBlockContact(level, from, to);
        if (terrainFuze != null) {
            final double distanceSq = from.distanceToSqr(terrainFuze.position());
            if (distanceSq < bestSq) {
                best = new Impact(terrainFuze.position(), terrainFuze.subLevelId());
                bestSq = distanceSq;
            }
        }

        // With proximity enabled, the burst point is the segment point closest to the target. It
        // applies when the target lies within proximityRadius of the segment and that point is
        // nearer than any other contact.
        if (proximity && target != null
                && distanceToSegmentSqr(target, from, to) <= proximityRadius * proximityRadius) {
            final Vec3 point = closest(target, from, to);
            if (from.distanceToSqr(point) < bestSq) best = new Impact(point, null);
        }
        return best;
    }

    private static Vec3 closest(Vec3 point, Vec3 from, Vec3 to) {
        final Vec3 delta = to.subtract(from);
        final double length = delta.lengthSqr();
        // Projects the point onto the segment and clamps the parameter to [0,1], and a
        // near-zero-length segment returns from. For example, from (0,0,0), to (10,0,0) and point
        // (4,3,0) give parameter 40/100 = 0.4 and closest point (4,0,0).
        final double value = length < 1.0E-12 ? 0.0
                : Math.max(0.0, Math.min(1.0, point.subtract(from).dot(delta) / length));
        return from.add(delta.scale(value));
    }

    private static double distanceToSegmentSqr(Vec3 point, Vec3 from, Vec3 to) {
        return point.distanceToSqr(closest(point, from, to));
    }

    private CollisionDetector() {}
}
