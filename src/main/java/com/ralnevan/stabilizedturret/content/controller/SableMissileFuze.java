/*
 * Provides fuze geometry for missiles flying among Sable sub-levels. One test sweeps a segment
 * against block collision shapes; the other measures proximity to sub-level centers of mass.
 * firstBlockContact picks candidate sub-levels by the segment's box, moves the segment into each
 * one's local frame, walks the blocks, and maps the nearest hit back to global coordinates. The
 * center-of-mass searches measure the squared distance from each global center to the segment and
 * keep the closest within range, either over every sub-level or over a supplied id set.
 * StructureHit wraps a Contact as a block hit that still carries the struck sub-level's id.
 */
package com.ralnevan.stabilizedturret.content.controller;

import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Sable-aware fuze geometry for missiles crossing sub-levels. Block collision shapes are queried in
 * the sub-level's local frame, while segments, centers of mass, and hit positions are global.
 * Keep those frames separate.
 */
public final class SableMissileFuze {
    /**
     * A global hit position paired with the UUID of the sub-level it lies on.
     */
    public record Contact(Vec3 position, UUID subLevelId) {}
    public static final class StructureHit extends BlockHitResult {
        private final UUID subLevelId;
        public StructureHit(Contact contact, Direction direction) {
            // The block position comes from the global hit point, not from the sub-level's local
            // grid, and the inside flag is always false.
            super(contact.position(), direction, BlockPos.containing(contact.position()), false);
            this.subLevelId = contact.subLevelId();
        }
        public UUID subLevelId() {
            return subLevelId;
        }
    }

    /** Nearest non-air collision voxel on a live Sable sub-level crossed by one swept projectile segment. */
    public static Contact firstBlockContact(ServerLevel level, Vec3 from, Vec3 to) {
        // Delegates with an empty ignore set, so no sub-level is skipped.
        return firstBlockContact(level, from, to, Set.of());
    }

    public static Contact firstBlockContact(ServerLevel level, Vec3 from, Vec3 to, Set<UUID> ignoredSubLevels) {
        if (level == null || from == null || to == null) return null;
        // The box spans the two endpoints, so any sub-level whose bounds miss it is never traced.
        BoundingBox3d bounds = new BoundingBox3d(from, to);
        Contact nearest = null;
        double nearestDistance = Double.POSITIVE_INFINITY;
        for (SubLevel subLevel : SubLevelContainer.getContainer(level).queryIntersecting(bounds)) {
            // Removed sub-levels and ignored ids are skipped; a null ignore set ignores nothing.
            if (subLevel == null || subLevel.isRemoved()
                || ignoredSubLevels != null && ignoredSubLevels.contains(subLevel.getUniqueId())) continue;
            Vec3 candidate = firstNonAirBlockContact(subLevel, from, to);
            if (candidate == null) continue;
            // Squared distance from the segment start orders hits the same as true distance.
            // Because the test is strict, an equal distance keeps the sub-level found first.
            double distance = candidate.distanceToSqr(from);
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = new Contact(candidate, subLevel.getUniqueId());
            }
        }
        return nearest;
    }

    public static boolean anyCenterOfMassWithinRange(ServerLevel level, Vec3 from, Vec3 to, double range) {
        return closestCenterOfMassWithinRange(level, from, to, range) != null;
    }

    /** Closest live sub-level center near one swept missile segment; null means no fuze target. */
    static UUID closestCenterOfMassWithinRange(ServerLevel level, Vec3 from, Vec3 to, double range) {
        // A non-positive range means no fuze target. The threshold starts at range squared, so a
        // center exactly at range still qualifies.
        if (level == null || range <= 0.0) return null;
        UUID closest = null;
        double bestDistanceSq = range * range;
        for (SubLevel subLevel : SubLevelContainer.getContainer(level).getAllSubLevels()) {
            Vec3 center = physicalCenterOfMass(subLevel);
            if (center == null) continue;
            double distanceSq = distanceToSegmentSqr(center, from, to);
            // The <= lets the first center at exactly range squared win. After that, only strictly
            // closer centers replace it, so ties keep the earlier sub-level. Example: range 4
            // gives a threshold of 16; centers at squared distances 16 then 9 end with the second.
            if (distanceSq <= bestDistanceSq && (closest == null || distanceSq < bestDistanceSq)) {
                bestDistanceSq = distanceSq;
                closest = subLevel.getUniqueId();
            }
        }
        return closest;
    }

    /** Checks only the given sub-levels instead of every live one. */
    public static boolean anyCenterOfMassWithinRange(
        ServerLevel level,
        Collection<UUID> subLevels,
        Vec3 from,
        Vec3 to,
        double range
    ) {
        // Delegates with an empty ignore set.
        return anyCenterOfMassWithinRange(level, subLevels, from, to, range, Set.of());
    }

    /** Same test over the given sub-levels, skipping the ignored ones. */
    static boolean anyCenterOfMassWithinRange(
        ServerLevel level,
        Collection<UUID> subLevels,
        Vec3 from,
        Vec3 to,
        double range,
        Set<UUID> ignoredSubLevels
    ) {
        return closestCenterOfMassWithinRange(level, subLevels, from, to, range, ignoredSubLevels) != null;
    }

    /** Closest of the given sub-levels whose center of mass lies within range of the segment, or null. */
    static UUID closestCenterOfMassWithinRange(
        ServerLevel level,
        Collection<UUID> subLevels,
        Vec3 from,
        Vec3 to,
        double range,
        Set<UUID> ignoredSubLevels
    ) {
        // A null or empty id collection returns before the container is fetched. The ignore set is
        // dereferenced directly, so callers must pass a non-null set.
        if (level == null || subLevels == null || subLevels.isEmpty() || range <= 0.0) return null;
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        UUID closest = null;
        double bestDistanceSq = range * range;
        for (UUID subLevelId : subLevels) {
            if (ignoredSubLevels.contains(subLevelId)) continue;
            // If the lookup yields null, physicalCenterOfMass returns null and the id is skipped.
            Vec3 center = physicalCenterOfMass(container.getSubLevel(subLevelId));
            if (center == null) continue;
            double distanceSq = distanceToSegmentSqr(center, from, to);
            if (distanceSq <= bestDistanceSq && (closest == null || distanceSq < bestDistanceSq)) {
                bestDistanceSq = distanceSq;
                closest = subLevelId;
            }
        }
        return closest;
    }

    /** Physical mass-data center, not the bounding-box centroid, in global coordinates. */
    public static Vec3 physicalCenterOfMass(SubLevel subLevel) {
        // Only loaded server sub-levels expose a mass tracker here; null or any other sub-level
        // yields null.
        if (!(subLevel instanceof ServerSubLevel loaded) || subLevel.isRemoved()) return null;
        MassData massData = loaded.getMassTracker();
        if (massData == null) return null;
        Vector3dc local = massData.getCenterOfMass();
        if (local == null) return null;
        Vector3d world = new Vector3d(local);
        // The tracker's center is in the sub-level's local frame; the logical pose maps it into
        // global coordinates.
        subLevel.logicalPose().transformPosition(world);
        return new Vec3(world.x, world.y, world.z);
    }

    /**
     * Both endpoints go through the inverse pose so that traversal and collision shapes use the
     * sub-level's own block grid; only the hit point is mapped back to global coordinates.
     */
    private static Vec3 firstNonAirBlockContact(SubLevel subLevel, Vec3 worldFrom, Vec3 worldTo) {
        Vector3d localFrom = new Vector3d(worldFrom.x, worldFrom.y, worldFrom.z);
        Vector3d localTo = new Vector3d(worldTo.x, worldTo.y, worldTo.z);
        subLevel.logicalPose().transformPositionInverse(localFrom);
        subLevel.logicalPose().transformPositionInverse(localTo);
        Vec3 from = new Vec3(localFrom.x, localFrom.y, localFrom.z);
        Vec3 to = new Vec3(localTo.x, localTo.y, localTo.z);
        BlockGetter blocks = subLevel.getLevel();
        // traverseBlocks visits cells in order from the start and returns the first non-null
        // callback result, so this is the contact nearest to from; a miss yields null.
        Vec3 localHit = BlockGetter.traverseBlocks(from, to, blocks,
            (getter, pos) -> blockContact(getter, pos, from, to), ignored -> null);
        if (localHit == null) return null;
        Vector3d globalHit = new Vector3d(localHit.x, localHit.y, localHit.z);
        subLevel.logicalPose().transformPosition(globalHit);
        return new Vec3(globalHit.x, globalHit.y, globalHit.z);
    }

    private static Vec3 blockContact(BlockGetter blocks, BlockPos pos, Vec3 from, Vec3 to) {
        BlockState state = blocks.getBlockState(pos);
        // Air short-circuits. Non-air blocks with an empty collision shape give no contact either.
        if (state.isAir()) return null;
        // Traversal already enumerates blocks; clip the segment against each block's collision shape directly.
        VoxelShape shape = state.getCollisionShape(blocks, pos, CollisionContext.empty());
        if (shape.isEmpty()) return null;
        // clip offsets the shape by pos and clips the whole local segment against it. A null
        // result lets traversal move on to the next cell.
        BlockHitResult hit = shape.clip(from, to, pos);
        return hit == null ? null : hit.getLocation();
    }

    private static double distanceToSegmentSqr(Vec3 point, Vec3 start, Vec3 end) {
        Vec3 segment = end.subtract(start);
        double lengthSq = segment.lengthSqr();
        // A segment shorter than 1e-6 blocks falls back to point distance, which avoids dividing
        // by nearly zero.
        if (lengthSq < 1.0e-12) return point.distanceToSqr(start);
        // t is the projection parameter clamped to [0,1], so points past either end measure to
        // that endpoint. Example: a segment from (0,0,0) to (10,0,0) and the point (12,3,0) give a
        // raw t of 1.2, which clamps to 1 for a squared distance of 4+9=13.
        double t = Math.max(0.0, Math.min(1.0, point.subtract(start).dot(segment) / lengthSq));
        return point.distanceToSqr(start.add(segment.scale(t)));
    }

    private SableMissileFuze() {}
}
