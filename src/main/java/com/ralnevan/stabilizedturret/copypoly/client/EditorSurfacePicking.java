/*
 * Casts a block-local ray against a polyhedron's surface. triangle reports which indexed triangle
 * the ray meets first and how far away; hit fans each face into triangles, finds the nearest
 * crossing and turns that point into a snapped edit coordinate inside the shape's edit bounds.
 */
package com.ralnevan.stabilizedturret.copypoly.client;

import com.ralnevan.stabilizedturret.copypoly.geometry.Polyhedron;
import com.ralnevan.stabilizedturret.copypoly.geometry.ShapeBounds;

import net.minecraft.world.phys.Vec3;

final class EditorSurfacePicking {
    record TriangleHit(int index, double distance) {
    }

    /**
     * index counts every triangle in list order, misses included, so it matches the triangle's
     * position in triangles().
     */
    static TriangleHit triangle(Polyhedron shape, Vec3 origin, Vec3 direction) {
        double nearest = Double.POSITIVE_INFINITY;
        int hit = -1;
        int index = 0;
        for (Polyhedron.Triangle t : shape.triangles()) {
            Vec3 a = PolyGizmo.position(shape.points().get(t.a()));
            Vec3 b = PolyGizmo.position(shape.points().get(t.b()));
            Vec3 c = PolyGizmo.position(shape.points().get(t.c()));
            double distance = distance(origin, direction, a, b, c);
            if (distance >= 0 && distance < nearest) {
                nearest = distance;
                hit = index;
            }
            index++;
        }
        return hit < 0 ? null : new TriangleHit(hit, nearest);
    }

    /**
     * Ray-triangle test through barycentric coordinates u and v; returns the distance along
     * direction, in multiples of its length, or -1 when the ray is parallel to the plane or
     * misses.
     */
    private static double distance(Vec3 origin, Vec3 direction, Vec3 a, Vec3 b, Vec3 c) {
        Vec3 e = b.subtract(a);
        Vec3 f = c.subtract(a);
        Vec3 h = direction.cross(f);
        double det = e.dot(h);
        if (Math.abs(det) < 1.0E-10) {
            return -1;
        }

        Vec3 s = origin.subtract(a);
        double u = s.dot(h) / det;
        // The small tolerances accept hits lying exactly on an edge, so a ray along an edge shared
        // by two triangles still hits.
        if (u < -1.0E-8 || u > 1.00000001) {
            return -1;
        }

        Vec3 q = s.cross(e);
        double v = direction.dot(q) / det;
        if (v < -1.0E-8 || u + v > 1.00000001) {
            return -1;
        }

        return f.dot(q) / det;
    }

    static Polyhedron.Point hit(Polyhedron shape, Vec3 origin, Vec3 direction, boolean fine) {
        double nearest = Double.POSITIVE_INFINITY;
        for (Polyhedron.Face face : shape.faces()) {
            // Fans each face from its first vertex: a quad gives triangles (0,1,2) and (0,2,3).
            for (int i = 1; i < face.vertices().size() - 1; i++) {
                Vec3 a = PolyGizmo.position(face.vertices().getFirst());
                Vec3 b = PolyGizmo.position(face.vertices().get(i));
                Vec3 c = PolyGizmo.position(face.vertices().get(i + 1));
                double t = distance(origin, direction, a, b, c);
                if (t >= 0 && t < nearest) {
                    nearest = t;
                }
            }
        }
        if (!Double.isFinite(nearest)) {
            return null;
        }

        Vec3 p = origin.add(direction.scale(nearest));
        double step = fine ? 0.1 : 1.0;
        ShapeBounds bounds = shape.editBounds();
        return bounds.point(snap(p.x * 16.0, step, bounds.x()),
                snap(p.y * 16.0, step, bounds.y()),
                snap(p.z * 16.0, step, bounds.z()));
    }

    /**
     * Rounds to the step, then clamps to [0, limit]: 0.53 blocks is 8.48 sixteenths, giving 8 with
     * step 1 or 8.5 with step 0.1.
     */
    private static double snap(double p, double step, int limit) {
        return Math.clamp(Math.round(p / step) * step, 0.0, limit);
    }

    private EditorSurfacePicking() {
    }
}
