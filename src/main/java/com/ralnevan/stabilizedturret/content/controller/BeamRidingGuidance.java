/*
 * Steers a missile to ride a beam: the desired heading runs along the beam plus a capped pull back
 * onto it, and the current heading turns toward it by a bounded angle, returning a velocity of the
 * given speed.
 */
package com.ralnevan.stabilizedturret.content.controller;

import net.minecraft.world.phys.Vec3;

public final class BeamRidingGuidance {
    private static final double CROSS_TRACK_GAIN = 0.08D;
    private static final double MAX_LATERAL_SPEED_RATIO = 0.22D;
    /**
     * At most 4 degrees of heading change per call, scaled by maneuverability.
     */
    static final double MAX_TURN_RADIANS = Math.toRadians(4D);

    private BeamRidingGuidance() {
    }

    public static Vec3 guide(
        Vec3 position,
        Vec3 velocity,
        Vec3 origin,
        Vec3 direction,
        double speed
    ) {
        return guide(position, velocity, origin, direction, speed, 1D);
    }

    static Vec3 guide(
        Vec3 position,
        Vec3 velocity,
        Vec3 origin,
        Vec3 direction,
        double speed,
        double maneuverability
    ) {
        Vec3 beam = direction.normalize();
        // Clamping at zero makes a missile behind the beam origin steer toward the origin itself.
        double along = Math.max(0D, position.subtract(origin).dot(beam));
        Vec3 correction = origin.add(beam.scale(along)).subtract(position);
        double distance = correction.length();
        // Cross-track speed is the smaller of two caps; with speed 10, distance 5 and
        // maneuverability 1 it is min(2.2, 0.4) = 0.4.
        double lateral = Math.min(
            speed * MAX_LATERAL_SPEED_RATIO * maneuverability,
            distance * CROSS_TRACK_GAIN * maneuverability
        );
        Vec3 desired = beam.scale(speed);
        if (distance > 1E-6D) {
            desired = desired.add(correction.scale(lateral / distance));
        }
        // A near-zero velocity has no heading, so the beam direction is used instead.
        Vec3 current = velocity.lengthSqr() < 1E-8D ? beam : velocity.normalize();
        return AcceleratingMissileIntercept.rotateTowards(
            current,
            desired.normalize(),
            MAX_TURN_RADIANS * maneuverability
        ).scale(speed);
    }
}
