/*
 * Reduces a line's crossings with an armor mesh or a set of boxes to one interval, in units of
 * direction, from the earliest crossing to the latest. result turns empty or degenerate input into
 * (0, 0), so length is then zero.
 */
package com.ralnevan.stabilizedturret.content.armor;

import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/// Fraction interval between a straight ray's first and last crossing of a polyhedron or a
/// union of boxes.
public record ArmorRayEnvelope(double entry, double exit) {
    public double length() { return Math.max(0, exit - entry); }

    public static ArmorRayEnvelope mesh(ArmorMesh mesh, Vec3 origin, Vec3 direction) {
        double first = Double.POSITIVE_INFINITY, last = Double.NEGATIVE_INFINITY;
        for (ArmorMesh.Face face : mesh.faces()) {
            Vec3 n = face.normal();
            double denominator = n.dot(direction);
            if (Math.abs(denominator) < 1e-10) continue;
            // t is not clamped, so crossings behind origin count too.
            double t = n.dot(face.vertices().getFirst().subtract(origin)) / denominator;
            // A crossing already inside [first, last] cannot widen it, so the inside test is
            // skipped.
            if (!(t >= first && t <= last)) {
                Vec3 p = new Vec3(origin.x + direction.x * t, origin.y + direction.y * t, origin.z + direction.z * t);
                boolean inside = true;
                for (int i = 0; i < face.vertices().size() && inside; i++) {
                    Vec3 a = face.vertices().get(i), b = face.vertices().get((i + 1) % face.vertices().size());
                    double x = b.x - a.x, y = b.y - a.y, z = b.z - a.z;
                    double px = p.x - a.x, py = p.y - a.y, pz = p.z - a.z;
                    // p is inside when it lies left of every edge about the normal, which holds
                    // for vertices wound counterclockwise as seen from the normal side.
                    inside = !((y * pz - z * py) * n.x + (z * px - x * pz) * n.y + (x * py - y * px) * n.z < -1e-8);
                }
                if (inside) {
                    first = Math.min(first, t);
                    last = Math.max(last, t);
                }
            }
        }
        return result(first, last);
    }

    public static ArmorRayEnvelope boxes(List<AABB> boxes, Vec3 origin, Vec3 direction) {
        double first = Double.POSITIVE_INFINITY, last = Double.NEGATIVE_INFINITY;
        for (AABB box : boxes) {
            double low = Double.NEGATIVE_INFINITY, high = Double.POSITIVE_INFINITY;
            for (int axis = 0; axis < 3; axis++) {
                double p = coord(origin, axis), d = coord(direction, axis);
                double min = axis == 0 ? box.minX : axis == 1 ? box.minY : box.minZ;
                double max = axis == 0 ? box.maxX : axis == 1 ? box.maxY : box.maxZ;
                if (Math.abs(d) < 1e-12) {
                    // Moving parallel to this slab while outside it misses the box; low = 1, high
                    // = 0 marks the box empty.
                    if (p < min - 1e-8 || p > max + 1e-8) { low = 1; high = 0; break; }
                    continue;
                }
                // Slab entry and exit: e.g. x from 0 to 1, origin x -1 and direction x 2 give a =
                // 0.5, b = 1.
                double a = (min - p) / d, b = (max - p) / d;
                low = Math.max(low, Math.min(a, b));
                high = Math.min(high, Math.max(a, b));
                if (high < low) break;
            }
            // Grazing contacts shorter than 1e-9 are dropped; gaps between boxes still fall inside
            // the combined interval.
            if (high - low > 1e-9) {
                first = Math.min(first, low);
                last = Math.max(last, high);
            }
        }
        return result(first, last);
    }

    private static ArmorRayEnvelope result(double first, double last) {
        return Double.isFinite(first) && Double.isFinite(last) && last - first > 1e-9
            ? new ArmorRayEnvelope(first, last)
            : new ArmorRayEnvelope(0, 0);
    }

    private static double coord(Vec3 p, int a) { return a == 0 ? p.x : a == 1 ? p.y : p.z; }
}
