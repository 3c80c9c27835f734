/*
 * Holds a muzzle's world origin, unit bore direction and launch velocity in blocks per tick. from
 * transforms a muzzle frame by a render pose and adds the carrier's velocity. carrierVelocity and
 * carrierVelocityAt estimate how fast the muzzle point moves on its body, either by matching the
 * render pose against motion history or by interpolating that history in time. Both then apply
 * rigid-body motion, linear plus angular cross offset, in pointVelocity. sightDirection picks the
 * bore or a smoothed sight direction.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.content.controller.CannonSightDirection;
import com.ralnevan.stabilizedturret.network.AimGroupSessionPayload;

import dev.ryanhcode.sable.companion.math.Pose3dc;

import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public record CannonRenderFrame(Vec3 origin, Vec3 direction, Vec3 velocity) {

    public record TimedMotion(double tick, AimGroupSessionPayload.BodyMotion motion) {}

    /**
     * Looks up motion at two ticks, then blends their velocities and centre of mass by fraction;
     * history must be non-empty, because List.getFirst throws otherwise.
     */
    public static Vec3 carrierVelocityAt(
            AimGroupSessionPayload.MuzzleFrame frame, Pose3dc renderPose,
            List<TimedMotion> history, double firstTick, double secondTick,
            double fraction) {
        final AimGroupSessionPayload.BodyMotion first = motionAt(history, firstTick);
        final AimGroupSessionPayload.BodyMotion second = motionAt(history, secondTick);
        return pointVelocity(frame, renderPose,
                first.linearVelocity().lerp(second.linearVelocity(), fraction),
                first.angularVelocity().lerp(second.angularVelocity(), fraction),
                first.localCOM().lerp(second.localCOM(), fraction));
    }

    /**
     * Assumes history is ordered by ascending tick: ticks before the first or after the last
     * sample clamp to the ends, and other ticks interpolate inside their segment, e.g. samples at
     * 10 and 12 with tick 11.5 give fraction 0.75.
     */
    private static AimGroupSessionPayload.BodyMotion motionAt(
            List<TimedMotion> history, double tick) {
        if (tick <= history.getFirst().tick()) return history.getFirst().motion();
        for (int index = 1; index < history.size(); index++) {
            final TimedMotion start = history.get(index - 1);
            final TimedMotion end = history.get(index);
            if (!(tick > end.tick())) {
                // The 1e-12 floor stops a division by zero when two samples share a tick.
                final double fraction = Math.clamp(
                        (tick - start.tick()) / Math.max(1.0e-12, end.tick() - start.tick()),
                        0.0, 1.0);
                final var a = start.motion();
                final var b = end.motion();
                return new AimGroupSessionPayload.BodyMotion(
                        a.position().lerp(b.position(), fraction),
                        a.localCOM().lerp(b.localCOM(), fraction),
                        a.linearVelocity().lerp(b.linearVelocity(), fraction),
                        a.angularVelocity().lerp(b.angularVelocity(), fraction),
                        new Quaterniond(a.orientation()).slerp(b.orientation(), fraction));
            }
        }
        return history.getLast().motion();
    }

    /** Chooses the segment between successive history samples whose
     * interpolated pose is nearest to the renderer's current pose. */
    public static Vec3 carrierVelocity(AimGroupSessionPayload.MuzzleFrame frame,
            Pose3dc renderPose, List<AimGroupSessionPayload.BodyMotion> history) {
        if (history.isEmpty()) return Vec3.ZERO;
        AimGroupSessionPayload.BodyMotion selected = history.getLast();
        Vec3 linear = selected.linearVelocity();
        Vec3 angular = selected.angularVelocity();
        Vec3 localCom = selected.localCOM();
        double bestScore = Double.POSITIVE_INFINITY;
        final Vector3d renderPosition = new Vector3d(renderPose.position());
        final Quaterniond renderOrientation = new Quaterniond(renderPose.orientation());
        // Walks segments from newest to oldest, finding on each the point that best matches the
        // current render pose.
        for (int index = history.size() - 1; index > 0; index--) {
            final var start = history.get(index - 1);
            final var end = history.get(index);
            final Vector3d delta = vector(end.position().subtract(start.position()));
            final double fraction;
            // For a moving segment, fraction is the render position projected onto the segment and
            // clamped, e.g. start (0,0,0), end (2,0,0) and render (1.5,1,0) give 0.75.
            if (delta.lengthSquared() > 1.0e-12) {
                fraction = Math.clamp(renderPosition.sub(vector(start.position()), new Vector3d())
                        .dot(delta) / delta.lengthSquared(), 0.0, 1.0);
            } else {
                // A segment that barely moves is matched by rotation instead: the start-to-end
                // rotation is flipped to w ≥ 0 for the short arc, and the render rotation's angle
                // about the same axis is divided by the total angle.
                final Quaterniond startInverse = new Quaterniond(start.orientation()).conjugate();
                final Quaterniond segment =
                        startInverse.mul(end.orientation(), new Quaterniond()).normalize();
                if (segment.w < 0.0) segment.mul(-1.0);
                final Vector3d axis = new Vector3d(segment.x, segment.y, segment.z);
                final double sine = axis.length();
                if (sine < 1.0e-10) {
                    // Neither movement nor rotation, so the end sample is used.
                    fraction = 1.0;
                } else {
                    axis.div(sine);
                    final Quaterniond target =
                            startInverse.mul(renderOrientation, new Quaterniond()).normalize();
                    if (target.w < 0.0) target.mul(-1.0);
                    final double signedAngle =
                            2.0 * Math.atan2(new Vector3d(target.x, target.y, target.z).dot(axis), target.w);
                    final double totalAngle = 2.0 * Math.atan2(sine, segment.w);
                    fraction = Math.clamp(signedAngle / totalAngle, 0.0, 1.0);
                }
            }
            final Vec3 position = start.position().lerp(end.position(), fraction);
            final Quaterniond orientation = new Quaterniond(start.orientation())
                    .slerp(end.orientation(), fraction).normalize();
            // The angle between the interpolated and render orientations; the absolute dot treats
            // q and -q as the same rotation.
            final double rotationGap =
                    2.0 * Math.acos(Math.min(1.0, Math.abs(orientation.dot(renderOrientation))));
            final double positionGap = renderPosition.distanceSquared(vector(position));
            // Squared blocks and squared radians are added with equal weight.
            final double score = positionGap + rotationGap * rotationGap;
            // Only a strictly lower score replaces the best, so on ties the newer segment, visited
            // first, wins.
            if (!(score >= bestScore)) {
                bestScore = score;
                linear = start.linearVelocity().lerp(end.linearVelocity(), fraction);
                angular = start.angularVelocity().lerp(end.angularVelocity(), fraction);
                localCom = start.localCOM().lerp(end.localCOM(), fraction);
            }
        }
        return pointVelocity(frame, renderPose, linear, angular, localCom);
    }

    private static Vec3 pointVelocity(AimGroupSessionPayload.MuzzleFrame frame,
            Pose3dc renderPose, Vec3 linear, Vec3 angular, Vec3 localCom) {
        // Offset from the centre of mass to the muzzle, rotated into world axes by the render
        // pose, used as r in ω × r.
        final Vector3d comOffset =
                renderPose.transformNormal(vector(frame.localOrigin().subtract(localCom)));
        // Per-second velocity converted to blocks per tick.
        final Vector3d pointVelocity = vector(angular).cross(comOffset).add(vector(linear)).div(20.0);
        return new Vec3(pointVelocity.x, pointVelocity.y, pointVelocity.z);
    }

    private static Vector3d vector(Vec3 source) {
        return new Vector3d(source.x, source.y, source.z);
    }

    /** Bore direction, or the smoothed sight direction when the group has a sight aim. */
    public static Vec3 sightDirection(AimGroupSessionPayload.GroupAim group,
            Pose3dc renderPose, CannonSightDirection.History history, double tick) {
        // Calls from with zero carrier velocity only to get the bore direction.
        final Vec3 bore = from(group.frame(), renderPose, Vec3.ZERO).direction();
        return group.sightAim() == null ? bore : history.direction(bore, tick);
    }

    public static CannonRenderFrame from(
            AimGroupSessionPayload.MuzzleFrame frame,
            Pose3dc renderPose,
            Vec3 carrierVelocity
    ) {
        // The origin is transformed as a position; the forward vector is rotated only, then
        // normalized so muzzleSpeed scales a unit vector.
        final Vec3 origin = renderPose.transformPosition(frame.localOrigin());
        final Vec3 localForward = frame.localForward();
        final Vector3d rotatedForward =
                renderPose.transformNormal(new Vector3d(localForward.x, localForward.y, localForward.z));
        final Vec3 direction = new Vec3(rotatedForward.x, rotatedForward.y, rotatedForward.z).normalize();
        return new CannonRenderFrame(origin, direction,
                direction.scale(frame.muzzleSpeed()).add(carrierVelocity));
    }
}
