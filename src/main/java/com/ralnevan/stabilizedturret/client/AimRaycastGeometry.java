/*
 * Geometry helper for aim raycasts that shortens a world-space segment to the part lying inside a
 * bounding box.
 */
package com.ralnevan.stabilizedturret.client;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class AimRaycastGeometry {
    private AimRaycastGeometry() {
    }

    public record Segment(Vec3 from, Vec3 to) {
    }

    /**
     * Liang-Barsky clip of the segment against the box, widened slightly on both ends
     * and kept within the original segment. Returns null when the segment misses the box.
     */
    public static Segment crop(Vec3 from, Vec3 to, AABB bounds) {
        Vec3 delta = to.subtract(from);
        double enter = 0.0;
        double exit = 1.0;
        for (int axis = 0; axis < 3; axis++) {
            double start = axis == 0 ? from.x : axis == 1 ? from.y : from.z;
            double step = axis == 0 ? delta.x : axis == 1 ? delta.y : delta.z;
            double min = axis == 0 ? bounds.minX : axis == 1 ? bounds.minY : bounds.minZ;
            double max = axis == 0 ? bounds.maxX : axis == 1 ? bounds.maxY : bounds.maxZ;
            // A segment parallel to this axis either misses the slab entirely or places no limit
            // on t along this axis.
            if (Math.abs(step) < 1.0e-12) {
                if (start < min || start > max) return null;
                continue;
            }

            double a = (min - start) / step;
            double b = (max - start) / step;
            // Taking min and max of a and b handles negative steps, where the max plane is crossed
            // first.
            enter = Math.max(enter, Math.min(a, b));
            exit = Math.min(exit, Math.max(a, b));
            if (enter > exit) return null;
        }

        // Padding is the larger of an absolute margin and 0.2% of the clipped span. For a
        // length-10 segment clipped to t 0.2..0.6, padding is max(0.00001, 0.0008) = 0.0008, which
        // gives 0.1992..0.6008.
        double padding = Math.max(1.0e-4 / Math.max(1.0, delta.length()),
                (exit - enter) * 0.002);
        return new Segment(from.lerp(to, Math.max(0.0, enter - padding)),
                from.lerp(to, Math.min(1.0, exit + padding)));
    }
}
