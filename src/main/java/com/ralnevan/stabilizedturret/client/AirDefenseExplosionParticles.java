/*
 * Shapes one air-defense explosion as a fixed set of lattice cells in an upper half-ellipsoid.
 * Each cell yields one particle whose offset and velocity are randomized and then multiplied by
 * the record's scale.
 */
package com.ralnevan.stabilizedturret.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

record AirDefenseExplosionParticles(float scale) {
    static final String PARTICLE = "explosionsmall";
    static final float ADOPTED_SCALE = 3.0f;

    /**
     * Lattice points with y from 0 to 3 and x, z from -3 to 3 that lie inside the ellipsoid x²/9 +
     * y²/16 + z²/9 ≤ 1.
     */
    private static final List<Vec3> CELLS = nativeCells();
    /**
     * This must stay below CELLS, because static fields initialize in order and an earlier
     * position would read a null list.
     */
    static final int PARTICLE_COUNT = CELLS.size();

    record Sample(Vec3 offset, Vec3 velocity) {
    }

    /**
     * index must be in 0..PARTICLE_COUNT-1. The offset adds uniform jitter of ±1 per axis and
     * Gaussian scatter with deviation 0.5 to the cell, and the velocity is Gaussian with deviation
     * 0.25; scale multiplies both.
     */
    Sample sample(int index, RandomSource random) {
        Vec3 cell = CELLS.get(index);
        Vec3 jitter = new Vec3(
                random.nextDouble() * 2.0 - 1.0,
                random.nextDouble() * 2.0 - 1.0,
                random.nextDouble() * 2.0 - 1.0);
        Vec3 scatter = new Vec3(
                random.nextGaussian(), random.nextGaussian(), random.nextGaussian())
                .scale(0.5);
        Vec3 velocity = new Vec3(
                random.nextGaussian(), random.nextGaussian(), random.nextGaussian())
                .scale(0.25);
        return new Sample(
                cell.add(jitter).add(scatter).scale(scale),
                velocity.scale(scale));
    }

    private static List<Vec3> nativeCells() {
        var cells = new ArrayList<Vec3>();
        for (int y = 0; y < 4; y++) {
            for (int x = -3; x <= 3; x++) {
                for (int z = -3; z <= 3; z++) {
                    if (x * x / 9.0d + y * y / 16.0d + z * z / 9.0d <= 1.0d) {
                        cells.add(new Vec3(x, y, z));
                    }
                }
            }
        }
        return List.copyOf(cells);
    }
}
