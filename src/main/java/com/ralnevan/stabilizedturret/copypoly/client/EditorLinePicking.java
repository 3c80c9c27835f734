/*
 * Finds the shape connection whose on-screen segment passes closest to a cursor point, within a
 * radius in the same units as the projected coordinates. Each endpoint goes through the caller's
 * projection, the cursor's squared distance to the clamped segment is compared, and near ties go
 * to the smaller interpolated z.
 */
package com.ralnevan.stabilizedturret.copypoly.client;

import com.ralnevan.stabilizedturret.copypoly.api.PolyShape;

import java.util.function.Function;

import net.minecraft.world.phys.Vec3;

final class EditorLinePicking {
    private EditorLinePicking() {
    }

    static PolyShape.Connection pick(PolyShape shape, double x, double y, Function<Vec3, Vec3> project, double radius) {
        PolyShape.Connection closest = null;
        // Distances stay squared throughout, so the radius is squared once here instead of taking
        // a root per link.
        double best = radius * radius;
        double depth = Double.POSITIVE_INFINITY;
        for (PolyShape.Connection link : shape.connections()) {
            Vec3 a = project.apply(PolyGizmo.position(shape.vertex(link.source()).position()));
            Vec3 b = project.apply(PolyGizmo.position(shape.vertex(link.target()).position()));
            if (a == null || b == null) {
                continue;
            }

            double dx = b.x - a.x;
            double dy = b.y - a.y;
            double length = dx * dx + dy * dy;
            if (!Double.isFinite(length) || length < 1.0e-12) {
                continue;
            }

            // t is the cursor's projection onto the segment, clamped to its ends: from (0,0) to
            // (10,0) with the cursor at (4,3), t = 40/100 = 0.4 and the squared distance is 9.
            double t = Math.clamp(((x - a.x) * dx + (y - a.y) * dy) / length, 0.0, 1.0);
            double distance = (x - a.x - t * dx) * (x - a.x - t * dx)
                    + (y - a.y - t * dy) * (y - a.y - t * dy);
            double z = a.z + t * (b.z - a.z);
            if (distance <= radius * radius
                    && (closest == null
                    || distance < best - 1.0e-6
                    || Math.abs(distance - best) <= 1.0e-6 && z < depth)) {
                closest = link;
                best = distance;
                depth = z;
            }
        }
        return closest;
    }
}
