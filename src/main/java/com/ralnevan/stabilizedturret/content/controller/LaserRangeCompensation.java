/*
 * Measures and applies the elevation offset between a straight sight line and the ballistic launch
 * direction that reaches the same point. measure solves the shot for a stationary carrier and
 * records the distance and the elevation difference. raise tilts any direction by such an angle
 * while keeping its compass heading. launchDirection applies the offset. When the carrier moves,
 * it simulates the raised shot from rest to find where that shot crosses the target's range plane.
 * It then re-solves from the moving frame so that the shot lands on that same point.
 */
package com.ralnevan.stabilizedturret.content.controller;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Longitudinal ballistic elevation pointed identically by a parallel laser ray and coaxial projectile. */
public record LaserRangeCompensation(double distance, double elevationRadians) {

    public static final LaserRangeCompensation ZERO = new LaserRangeCompensation(0, 0);

    public LaserRangeCompensation {
        // Distance must be finite and non-negative, and the elevation must be finite and within
        // plus or minus pi/2.
        if (!Double.isFinite(distance) || distance < 0 || !Double.isFinite(elevationRadians) || Math.abs(elevationRadians) > Math.PI / 2) {
            throw new IllegalArgumentException("Invalid laser range compensation");
        }
    }

    public static @Nullable LaserRangeCompensation measure(CannonBallisticsCompat.ShotProfile profile, Vec3 target) {
        if (profile == null || !finite(target)) return null;
        var geometric = target.subtract(profile.muzzle());
        // A target at the muzzle needs no compensation.
        if (geometric.lengthSqr() < 1.0e-12) return ZERO;
        // Carrier velocity is zeroed, so the offset reflects only the shot's own drop.
        var solved = CannonBallisticsCompat.solveLaunchDirection(CannonBallisticsCompat.withCarrierVelocity(profile, Vec3.ZERO), target);
        if (solved == null) return null;
        // If the sight line rises 0.10 rad and the solved shot 0.13 rad, the stored offset is 0.03
        // rad.
        return new LaserRangeCompensation(geometric.length(), elevation(solved) - elevation(geometric));
    }

    public static Vec3 raise(Vec3 sight, double radians) {
        var forward = sight.normalize();
        // A negligible offset returns the normalised sight unchanged.
        if (Math.abs(radians) < 1.0e-12) return forward;
        var horizontal = Math.hypot(forward.x, forward.z);
        // A vertical sight has no horizontal heading to keep, so it is returned as is.
        if (horizontal < 1.0e-10) return forward;
        // Clamped so the raised direction cannot tip past straight up or down.
        var angle = Math.clamp(elevation(forward) + radians, -Math.PI / 2, Math.PI / 2);
        // Scales the horizontal part to length cos(angle) so the heading stays the same. For
        // example, (1,0,0) raised by 0.1 gives (cos 0.1, sin 0.1, 0).
        var scale = Math.cos(angle) / horizontal;
        return new Vec3(forward.x * scale, Math.sin(angle), forward.z * scale).normalize();
    }

    public static @Nullable Vec3 launchDirection(@Nullable CannonBallisticsCompat.ShotProfile profile, Vec3 muzzle, Vec3 forward,
                                                 Vec3 velocity, Vec3 target, double radians) {
        return launchDirection(profile, muzzle, forward, velocity, target, radians, null);
    }

    public static @Nullable Vec3 launchDirection(@Nullable CannonBallisticsCompat.ShotProfile profile, Vec3 muzzle, Vec3 forward,
                                                 Vec3 velocity, Vec3 target, double radians, @Nullable Vec3 parallelSight) {
        var geometric = target.subtract(muzzle);
        // A parallel sight keeps the target distance but takes its direction from the sight. A
        // target at the muzzle just raises the sight.
        if (parallelSight != null) {
            if (geometric.lengthSqr() < 1.0e-12) return raise(parallelSight, radians);
            geometric = parallelSight.normalize().scale(geometric.length());
        }
        if (geometric.lengthSqr() < 1.0e-12) return null;
        var raised = raise(geometric, radians);
        // Without a profile, or with a carrier at rest, the raised direction already is the launch
        // direction.
        if (profile == null || velocity.lengthSqr() < 1.0e-12) return raised;
        // The range plane is perpendicular to the sight direction and lies at the target distance
        // along it.
        var stationary = stationaryPoint(profile, muzzle, raised, geometric.normalize(), geometric.length());
        if (stationary == null) return null;
        return CannonBallisticsCompat.solveLaunchDirection(CannonBallisticsCompat.withFrame(profile, muzzle, forward, velocity), stationary);
    }

    private static @Nullable Vec3 stationaryPoint(CannonBallisticsCompat.ShotProfile profile, Vec3 muzzle,
                                                  Vec3 raised, Vec3 planeNormal, double range) {
        var position = muzzle;
        var velocity = raised.scale(profile.muzzleSpeed());
        // Simulates at most 1200 ticks, or the profile's limit if that is lower.
        for (var tick = 0; tick < Math.min(1_200, profile.maxFlightTicks()); tick++) {
            var step = CannonProjectileFlight.step(position, velocity, profile.gravity(), profile.drag(),
                    profile.quadraticDrag());
            if (!finite(step.position()) || !finite(step.velocity())) return null;
            var before = position.subtract(muzzle).dot(planeNormal);
            var after = step.position().subtract(muzzle).dot(planeNormal);
            // Linear interpolation across the plane: before 98, after 103 and range 100 give a
            // fraction of 0.4 of the step.
            if (before < range && after >= range) return position.lerp(step.position(), (range - before) / (after - before));
            position = step.position();
            velocity = step.velocity();
        }
        // The shot never reached the range plane within the tick limit.
        return null;
    }

    private static double elevation(Vec3 direction) {
        // Angle above the horizontal plane, in radians.
        return Math.atan2(direction.y, Math.hypot(direction.x, direction.z));
    }

    private static boolean finite(Vec3 v) {
        return v != null && Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
    }
}
