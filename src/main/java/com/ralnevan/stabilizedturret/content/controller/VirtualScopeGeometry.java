package com.ralnevan.stabilizedturret.content.controller;

import java.util.Comparator;
import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Axis geometry for placing the virtual scope camera along a gun barrel.
 */
public final class VirtualScopeGeometry {
    /** One Minecraft pixel (1/16 block). */
    private static final double AXIS_TOLERANCE = 0.0625;

    private VirtualScopeGeometry() {}

    public record Axis(Vec3 pivot, Vec3 direction) {
        public Axis {
            // finite() accepts only a unit direction, so an axis whose direction could not be
            // normalized is rejected there.
            direction = direction.normalize();
        }
    }

    /**
     * The axes must be parallel or opposite within about 0.81 degrees. The second pivot must also
     * lie within one pixel of the first axis's line; only the second pivot is checked.
     */
    public static boolean coaxial(Axis first, Axis second) {
        return finite(first) && finite(second)
                && Math.abs(first.direction().dot(second.direction())) >= 0.9999
                && distanceSquared(first, second.pivot()) <= AXIS_TOLERANCE * AXIS_TOLERANCE;
    }

    private static boolean finite(Axis axis) {
        return Double.isFinite(axis.pivot().x) && Double.isFinite(axis.pivot().y)
                && Double.isFinite(axis.pivot().z) && Double.isFinite(axis.direction().x)
                && Double.isFinite(axis.direction().y) && Double.isFinite(axis.direction().z)
                && axis.direction().lengthSqr() > 0.99;
    }

    public static double distanceSquared(Axis axis, Vec3 point) {
        // This is the squared perpendicular distance to the infinite line, since direction is
        // unit. For an axis through the origin along +X and the point (5, 0.03, 0), it gives
        // 0.0009.
        return point.subtract(axis.pivot()).cross(axis.direction()).lengthSqr();
    }

    /** Finds the barrel axis nearest the bearing and returns the midpoint of all barrels coaxial with it. */
    @Nullable
    public static Axis nearestCannonAxis(Vec3 bearingOrigin, List<Axis> barrels) {
        // Ranks axes by the bearing's distance to each axis line, not to the pivot. Non-finite
        // axes are skipped, so the result is null when none remain.
        Axis nearest = barrels.stream().filter(VirtualScopeGeometry::finite)
                .min(Comparator.comparingDouble(axis -> distanceSquared(axis, bearingOrigin))).orElse(null);
        if (nearest == null) return null;
        return midpoint(barrels.stream().filter(axis -> coaxial(nearest, axis)).toList());
    }

    /** Moves the bearing pivot along its own axis to the projection of the cannon pivot. */
    public static Axis cameraAxis(Axis bearingAxis, @Nullable Axis cannonAxis) {
        if (cannonAxis == null) return bearingAxis;
        // This is a signed distance along the bearing axis, so the camera may sit on either side
        // of the pivot but always on the bearing's line.
        double projection = cannonAxis.pivot().subtract(bearingAxis.pivot()).dot(bearingAxis.direction());
        return new Axis(bearingAxis.pivot().add(bearingAxis.direction().scale(projection)), bearingAxis.direction());
    }

    /**
     * Project coaxial barrel pivots onto their common gun axis and return their parallel midpoint.
     * Returns null for an empty or non-coaxial set.
     */
    @Nullable
    public static Axis midpoint(List<Axis> barrels) {
        if (barrels.isEmpty()) return null;
        Axis reference = barrels.getFirst();
        if (!barrels.stream().allMatch(axis -> coaxial(reference, axis))) return null;
        // Starting at 0 keeps the reference pivot inside the span. Projections 0, 2 and -1 give
        // min -1 and max 2, so the centre is 0.5 along the axis.
        double min = 0.0;
        double max = 0.0;
        for (Axis barrel : barrels) {
            double projection = barrel.pivot().subtract(reference.pivot()).dot(reference.direction());
            min = Math.min(min, projection);
            max = Math.max(max, projection);
        }
        return new Axis(reference.pivot().add(reference.direction().scale((min + max) * 0.5)), reference.direction());
    }
}
