/*
 * Random offsets and velocities for aircraft explosion particles. Both are multiplied by a scale
 * equal to the explosion strength divided by the native strength.
 */
package com.ralnevan.stabilizedturret.client;

import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * Particle spread for an aircraft explosion, scaled by its strength relative to the native explosion.
 */
record AircraftExplosionParticles(float scale) {
    private static final float NATIVE_STRENGTH = 6.0f;
    static final int PARTICLE_COUNT = 84;
    private static final double NATIVE_RADIUS = 4.5;

    static AircraftExplosionParticles forStrength(float strength) {
        // A strength of 6 gives scale 1, and a strength of 3 gives 0.5.
        return new AircraftExplosionParticles(strength / NATIVE_STRENGTH);
    }

    Vec3 offset(RandomSource random) {
        double angle = random.nextDouble() * Math.PI * 2.0;
        // The square root spreads points evenly over a disc of radius 4.5, and the height is
        // uniform within ±3.825 before scaling.
        double radial = Math.sqrt(random.nextDouble()) * NATIVE_RADIUS;
        double height = (random.nextDouble() - 0.5) * NATIVE_RADIUS * 1.7;
        return new Vec3(Math.cos(angle) * radial, height,
                Math.sin(angle) * radial).scale(scale);
    }

    Vec3 velocity(RandomSource random) {
        // Each velocity component is uniform within ±0.125 before scaling.
        return new Vec3((random.nextDouble() - 0.5) * 0.25, (random.nextDouble() - 0.5) * 0.25,
                (random.nextDouble() - 0.5) * 0.25).scale(scale);
    }
}
