/*
 * Steers a missile one tick at a time. The constructor fixes the launch height and the starting
 * heading. Each step call turns the stored heading toward the sensed target, limited by speed and
 * a turn radius. It then picks a climb or dive rate and eases the flight-path angle toward it.
 * Before the terminal phase the missile dives at a fixed fraction of speed, but ground heights
 * sampled along the track from prefetchOffset raise the rate to keep clearance. prefetchOffset
 * reads the residual turn and curvature stored by the latest step call.
 */
package com.ralnevan.stabilizedturret.content.display;

import net.minecraft.world.phys.Vec3;

/** Low-altitude cruise missile guidance with terrain avoidance. */
public final class LowAltitudeCruiseFlight {
    /** Horizontal turn radius of the guidance loop. */
    public static final double GUIDANCE_RADIUS = 17.015 / Math.toRadians(2.25);
    /** Terrain-avoidance pitch manoeuvres use a sharper radius. */
    public static final double TERRAIN_RADIUS = 120.0;
    private static final double RELEASE_RADIUS = 24.0;
    private static final double CLEARANCE = 30.0;
    public static final double PREFETCH_DISTANCE = 256.0;
    private static final double MAX_PITCH = Math.toRadians(35.0);

    private final double launchY;
    private final boolean verticalLaunch;
    private boolean released;
    private double heading;
    private double plannedCurvature;
    private double plannedTurn;

    public LowAltitudeCruiseFlight(Vec3 launch, Vec3 initialVelocity,
                                   Vec3 firstTarget) {
        this.launchY = launch.y;
        Vec3 direction = initialVelocity.normalize();
        // A launch direction whose unit vector has y of at least 0.75, which is about 48.6 degrees
        // above horizontal, counts as a vertical launch.
        this.verticalLaunch = direction.y >= .75;
        Vec3 heading = initialVelocity.horizontalDistanceSqr() > 1.0e-8
                ? initialVelocity
                : firstTarget.subtract(launch);
        this.heading = Math.atan2(heading.z, heading.x);
    }

    /** Plans the next velocity from the current state. */
    public Vec3 step(Vec3 position, Vec3 velocity, Vec3 sensedTarget, double speed,
                     int tick, Ground ground) {
        speed = Math.max(0, speed);
        double flightPath = Math.atan2(velocity.y, velocity.horizontalDistance());
        if (velocity.horizontalDistanceSqr() > 1.0e-8) {
            heading = Math.atan2(velocity.z, velocity.x);
        }
        if (verticalLaunch && !released) {
            // Release needs both 10 ticks and 16 blocks of climb above the launch height. Once
            // released is true it never resets, so this check stops running after release.
            released = tick >= 10 && position.y - launchY >= 16.0;
            if (!released) return velocity.normalize().scale(speed);
        }

        Vec3 error = sensedTarget.subtract(position);
        double range = error.horizontalDistance();
        double cos = speed * Math.cos(flightPath);
        double bearingError = wrap(Math.atan2(error.z, error.x) - heading);
        // GUIDANCE_RADIUS is about 433 blocks. A horizontal speed of 8 therefore allows about 1.06
        // degrees of turn a tick. At 17.015 and above, the 2.25-degree cap is the tighter limit.
        double maxTurn = Math.min(Math.toRadians(2.25), cos / GUIDANCE_RADIUS);
        double turn = range > 1.0e-6 ? clamp(bearingError, -maxTurn, maxTurn) : 0;
        heading += turn;
        bearingError -= turn;

        // At speed 10 the terminal phase begins inside 200 blocks of horizontal range. In that
        // phase the height error is spread over the estimated ticks to go, never fewer than 4.
        boolean terminal = range < Math.max(160.0, speed * 20.0);
        double desiredVertical = terminal
                ? error.y / Math.max(4.0, range / Math.max(.5, speed))
                : -speed * .35;
        boolean sawTerrain = false;
        boolean terminalAvoidance = false;
        double horizon = Math.max(96.0, speed * 12.0);
        // Without the clamp, this curvature spends the residual bearing error over one tick of
        // horizontal travel. prefetchOffset follows this arc until plannedTurn is used up.
        plannedCurvature = cos < 1.0e-8
                ? 0.0
                : clamp(bearingError / cos, -1 / GUIDANCE_RADIUS, 1 / GUIDANCE_RADIUS);
        plannedTurn = bearingError;
        // Samples every 8 blocks along the predicted track. In the terminal phase the loop stops
        // 16 blocks short of the target's horizontal range.
        for (double distance = 0; distance <= horizon
                && (!terminal || distance < Math.max(0, range - 16)); distance += 8) {
            Vec3 offset = prefetchOffset(distance);
            double groundY = ground.height(position.x + offset.x, position.z + offset.z);
            // Non-finite heights are skipped and do not count as seen terrain.
            if (!Double.isFinite(groundY)) continue;
            sawTerrain = true;
            double needed = groundY + (terminal ? 2 : CLEARANCE);
            double time = distance / Math.max(.5, speed);
            // This is the climb rate that reaches the needed height 8 ticks after reaching the
            // sample. The largest rate over all samples wins. Any win sets terminalAvoidance, even
            // outside the terminal phase.
            double vertical = (needed - position.y) / (time + 8);
            if (vertical > desiredVertical) {
                desiredVertical = vertical;
                terminalAvoidance = true;
            }
        }
        // With no finite sample, the cruise dive is cancelled and the missile holds level.
        if (!terminal && !sawTerrain) desiredVertical = 0;
        double desiredPitch = Math.asin(clamp(
                desiredVertical / Math.max(.5, speed), -Math.sin(MAX_PITCH), Math.sin(MAX_PITCH)));
        double pitchRadius = terminal && !terminalAvoidance ? GUIDANCE_RADIUS : TERRAIN_RADIUS;
        // At speed 10, TERRAIN_RADIUS allows about 4.8 degrees of pitch change a tick.
        // RELEASE_RADIUS would allow about 24 degrees, so the 6-degree cap applies during
        // pushover.
        if (verticalLaunch && flightPath > MAX_PITCH) pitchRadius = RELEASE_RADIUS;
        double maxPitchChange = Math.min(Math.toRadians(6), speed / pitchRadius);
        flightPath += clamp(desiredPitch - flightPath, -maxPitchChange, maxPitchChange);
        double level = speed * Math.cos(flightPath);
        return new Vec3(level * Math.cos(heading), speed * Math.sin(flightPath),
                level * Math.sin(heading));
    }

    /** Integrates a circular arc of the given curvature. */
    static Vec3 arcOffset(double heading, double curvature, double distance) {
        if (Math.abs(curvature) < 1.0e-8) {
            return new Vec3(Math.cos(heading) * distance, 0, Math.sin(heading) * distance);
        }
        // This is the closed-form integral of (cos, sin) of a heading that changes by curvature
        // per block.
        double endHeading = heading + curvature * distance;
        return new Vec3((Math.sin(endHeading) - Math.sin(heading)) / curvature, 0,
                (Math.cos(heading) - Math.cos(endHeading)) / curvature);
    }

    public Vec3 prefetchOffset(double distance) {
        // This is the arc length that spends plannedTurn at plannedCurvature; past it the track
        // runs straight along the end heading. For example, a turn of 0.1 rad at curvature 1/433
        // curves for about 43 blocks. Before any step call the curvature is 0, so the track is a
        // straight line.
        double arc = Math.abs(plannedCurvature) < 1.0e-8
                ? 0.0
                : Math.min(distance, Math.abs(plannedTurn / plannedCurvature));
        Vec3 curved = arcOffset(heading, plannedCurvature, arc);
        double endHeading = heading + plannedCurvature * arc;
        return curved.add(Math.cos(endHeading) * (distance - arc),
                0, Math.sin(endHeading) * (distance - arc));
    }

    private static double wrap(double angle) {
        return Math.atan2(Math.sin(angle), Math.cos(angle));
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    @FunctionalInterface
    public interface Ground {
        double height(double x, double z);
    }
}
