/*
 * Advances a projectile one tick at a time under gravity and speed-proportional or speed-squared
 * drag, and traces that path to find where it first hits something. trace calls step repeatedly
 * and hands each old-to-new position segment to the caller's hit test. It gives up on non-finite
 * values, after at most 1200 ticks, below a floor height, or beyond 4096 blocks from the origin.
 */
package com.ralnevan.stabilizedturret.content.controller;

import java.util.function.BiFunction;

import net.minecraft.world.phys.Vec3;

/** Per-tick projectile flight integration with gravity and linear or quadratic drag. */
public final class CannonProjectileFlight {
    private CannonProjectileFlight() {
    }

    public record Step(Vec3 position, Vec3 velocity) {
    }

    public static Step step(Vec3 position, Vec3 velocity, double gravity, double drag, boolean quadratic) {
        double speed = velocity.length();
        double dragMagnitude = Math.max(0.0, drag) * speed;
        if (quadratic) dragMagnitude *= speed;
        // Capping drag at the current speed keeps it from reversing the velocity; e.g. speed 2
        // with quadratic drag 0.01 gives a drag of 0.04.
        dragMagnitude = Math.min(dragMagnitude, speed);
        Vec3 acceleration = speed > 1.0e-10 ? velocity.scale(-dragMagnitude / speed) : Vec3.ZERO;
        acceleration = acceleration.add(0.0, gravity, 0.0);
        // Position moves by the old velocity plus half the tick's acceleration, while velocity
        // takes the whole acceleration.
        return new Step(position.add(velocity).add(acceleration.scale(0.5)), velocity.add(acceleration));
    }

    public static Vec3 trace(Vec3 origin, Vec3 initialVelocity, double gravity, double drag, boolean quadratic,
            int maxTicks, double minimumY, BiFunction<Vec3, Vec3, Vec3> segmentHit) {
        Vec3 position = origin;
        Vec3 velocity = initialVelocity;
        for (int tick = 0; tick < Math.min(1200, maxTicks); tick++) {
            Step next = step(position, velocity, gravity, drag, quadratic);
            if (!finite(next.position()) || !finite(next.velocity())) break;
            Vec3 hit = segmentHit.apply(position, next.position());
            if (hit != null) return hit;
            position = next.position();
            velocity = next.velocity();
            if (position.y < minimumY || position.distanceToSqr(origin) > 16777216.0) break;
        }
        return null;
    }

    private static boolean finite(Vec3 vector) {
        return Double.isFinite(vector.x) && Double.isFinite(vector.y) && Double.isFinite(vector.z);
    }
}
