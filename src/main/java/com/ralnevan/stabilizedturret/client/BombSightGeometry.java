/*
 * Produces line segments for a bombsight marker: a 64-segment circle around the centre and two
 * crosshair arms along X and Z, each 0.56 of the radius long and split into four pieces. Every
 * point is laid out at the centre's height and passed to the caller's sampler, which returns the
 * surface point to draw. The result is an immutable list, and it is empty when the centre or
 * radius is not finite or the radius is not above zero.
 */
package com.ralnevan.stabilizedturret.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.world.phys.Vec3;

/**
 * Builds a bombsight ring with a crosshair projected onto a surface. Each
 * point is placed by the sampler; points the sampler moves sideways or too
 * far vertically are dropped, as are segments with a large height step.
 */
public final class BombSightGeometry {
    /**
     * Radius used by the two-argument create.
     */
    public static final double RADIUS = 5D;

    public record Segment(Vec3 from, Vec3 to) {}

    /**
     * The vertical limit in sample, 8.0801, equals SAMPLE_DEPTH plus SURFACE_LIFT with a 0.0001
     * margin.
     */
    static final double SAMPLE_DEPTH = 8D;
    static final double SURFACE_LIFT = 0.08D;

    private static final int SEGMENTS = 64;

    public static List<Segment> create(Vec3 center, UnaryOperator<Vec3> sampler) {
        return create(center, RADIUS, sampler);
    }

    public static List<Segment> create(Vec3 center, double radius, UnaryOperator<Vec3> sampler) {
        List<Segment> segments = new ArrayList<>(SEGMENTS + 8);
        if (!finite(center) || !Double.isFinite(radius) || radius <= 0D) {
            return List.of();
        }
        // The circle starts at angle 0, +radius on X, and index 64 lands on 2π, closing the loop;
        // a dropped point removes both segments that touch it.
        Vec3 previous = sample(center.add(radius, 0D, 0D), sampler);
        for (int index = 1; index <= SEGMENTS; index++) {
            double angle = Math.PI * 2D * index / SEGMENTS;
            Vec3 next = sample(center.add(
                Math.cos(angle) * radius, 0D, Math.sin(angle) * radius), sampler);
            addSegment(segments, previous, next);
            previous = next;
        }

        // Crosshair arms along X and Z, each split into four sampled segments.
        double cross = radius * 0.28D;
        for (int axis = 0; axis < 2; axis++) {
            for (int segmentIndex = 0; segmentIndex < 4; segmentIndex++) {
                double start = -cross + cross * 2D * segmentIndex / 4D;
                double end = -cross + cross * 2D * (segmentIndex + 1) / 4D;
                Vec3 from = sample(center.add(
                    axis == 0 ? start : 0D, 0D, axis == 1 ? start : 0D), sampler);
                Vec3 to = sample(center.add(
                    axis == 0 ? end : 0D, 0D, axis == 1 ? end : 0D), sampler);
                addSegment(segments, from, to);
            }
        }
        return List.copyOf(segments);
    }

    private static Vec3 sample(Vec3 elevated, UnaryOperator<Vec3> sampler) {
        Vec3 base = sampler.apply(elevated);
        // A point is rejected when it is null or non-finite, when X or Z moved more than 0.0001,
        // or when Y moved more than 8.0801 up or down.
        return base == null || !finite(base)
                || Math.abs(base.x - elevated.x) > 0.0001D
                || Math.abs(base.z - elevated.z) > 0.0001D
                || Math.abs(base.y - elevated.y) > 8.0801D ? null : base;
    }

    private static void addSegment(List<Segment> segments, Vec3 from, Vec3 to) {
        // Segments whose endpoints differ by more than 1.25 in height are left out.
        if (from != null && to != null && Math.abs(from.y - to.y) <= 1.25D) {
            segments.add(new Segment(from, to));
        }
    }

    private static boolean finite(Vec3 vec) {
        return vec != null && Double.isFinite(vec.x)
            && Double.isFinite(vec.y) && Double.isFinite(vec.z);
    }

    private BombSightGeometry() {
    }
}
