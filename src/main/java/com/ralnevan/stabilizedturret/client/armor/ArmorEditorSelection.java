/*
 * Picks vertices, edges and triangles of an EditableArmorMesh from a cursor position or a dragged
 * rectangle. Callers supply a projection that maps a mesh point to screen x and y, with depth in
 * z, or returns null when the point cannot be shown. A visibility predicate is also supplied.
 * Edges and face patches are computed once in the constructor, so they follow the mesh's topology
 * at that time. Face picking works differently: it casts a 3D ray against the mesh's triangles.
 * Rectangle face queries grow each hit to its whole patch.
 */
package com.ralnevan.stabilizedturret.client.armor;

import com.ralnevan.stabilizedturret.content.armor.EditableArmorMesh;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.world.phys.Vec3;

/** Camera picking and rectangle queries for editable armor topology. */
final class ArmorEditorSelection {
    enum Mode { VERTEX, EDGE, FACE }

    /**
     * The screen distance from the cursor to the nearest point of a projected segment, and that
     * point, whose z is interpolated between the ends.
     */
    record SegmentPoint(double distance, Vec3 projected) {
    }

    private final EditableArmorMesh mesh;
    private final List<EditableArmorMesh.Edge> edges;
    /**
     * One entry per triangle index. Every triangle of a patch holds the same unmodifiable set,
     * which includes the triangle itself.
     */
    private final List<Set<Integer>> patches;

    ArmorEditorSelection(EditableArmorMesh mesh) {
        this.mesh = mesh;
        edges = mesh.edges();
        // The mesh's own edge list is used as the cut set. Triangles stay in one patch only across
        // shared edges that are not in that list.
        patches = patches(mesh, edges);
    }

    List<EditableArmorMesh.Edge> edges() { return edges; }
    Set<Integer> patch(int triangle) { return patches.get(triangle); }

    /**
     * Returns the index of the nearest projected vertex within radius, or -1. Distances within 0.5
     * of the current best count as a tie, and the smaller z wins. Example: best 3.0 at z 0.8, then
     * d 3.3 at z 0.4 replaces it; d 2.4 replaces it regardless of z. Visibility is tested only for
     * a candidate that would win.
     */
    int vertex(double x, double y, Function<Vec3, Vec3> project,
               Predicate<Vec3> visible, double radius) {
        int hit = -1; double best = radius; double depth = Double.POSITIVE_INFINITY;
        for (int i = 0; i < mesh.vertices().size(); i++) {
            Vec3 p = project.apply(mesh.vertices().get(i));
            if (p == null) continue;
            double d = Math.hypot(x - p.x, y - p.y);
            // Writing !(d <= radius) also rejects a NaN distance.
            if (!(d <= radius) || (hit >= 0
                    && !(d < best - 0.5
                    || (Math.abs(d - best) <= 0.5 && p.z < depth)))
                    || !visible.test(p)) continue;
            hit = i;
            best = d;
            depth = p.z;
        }
        return hit;
    }

    /**
     * Same rule as vertex picking, but with a tie band of 0.25. It returns null when nothing
     * qualifies, and segments whose ends cannot be projected are skipped.
     */
    EditableArmorMesh.Edge edge(double x, double y, Function<Vec3, Vec3> project,
                                Predicate<Vec3> visible, double radius) {
        EditableArmorMesh.Edge hit = null; double best = radius;
        double depth = Double.POSITIVE_INFINITY;
        for (EditableArmorMesh.Edge edge : edges) {
            SegmentPoint p = segmentPoint(
                    x, y, project.apply(mesh.vertices().get(edge.a())),
                    project.apply(mesh.vertices().get(edge.b())));
            if (p == null || p.distance() > radius) continue;
            // Visibility is tested at the segment's closest point, not at its endpoints.
            if (p.distance() <= radius
                    && (hit == null
                    || p.distance() < best - 0.25
                    || (Math.abs(p.distance() - best) <= 0.25
                    && p.projected().z < depth))
                    && visible.test(p.projected())) {
                hit = edge; best = p.distance(); depth = p.projected().z;
            }
        }
        return hit;
    }

    record FaceHit(int triangle, Vec3 point, double distance) { }

    /**
     * Möller–Trumbore ray test against every triangle, both sides, keeping the smallest positive
     * ray parameter. That parameter is a world distance only if direction has unit length. Null
     * inputs or no hit give null.
     */
    FaceHit face(Vec3 origin, Vec3 direction) {
        if (origin == null || direction == null) return null;
        FaceHit hit = null;
        for (int i = 0; i < mesh.triangles().size(); i++) {
            EditableArmorMesh.Triangle t = mesh.triangles().get(i);
            Vec3 a = mesh.vertices().get(t.a()), b = mesh.vertices().get(t.b()),
                    c = mesh.vertices().get(t.c());
            Vec3 e = b.subtract(a), f = c.subtract(a), p = direction.cross(f);
            double det = e.dot(p);
            // The ray is parallel to the triangle's plane, so there is no single crossing point.
            if (Math.abs(det) < 1.0E-12) continue;
            Vec3 delta = origin.subtract(a);
            double u = delta.dot(p) / det;
            // u and v are barycentric coordinates. The 1e-8 slack keeps hits that land exactly on
            // a shared edge.
            if (u < -1.0E-8 || u > 1.0 + 1.0E-8) continue;
            Vec3 q = delta.cross(e);
            double v = direction.dot(q) / det;
            if (v < -1.0E-8 || u + v > 1.0 + 1.0E-8) continue;
            double distance = f.dot(q) / det;
            // Only hits in front of the origin count.
            if (distance > 1.0E-8 && (hit == null || distance < hit.distance())) {
                hit = new FaceHit(i, origin.add(direction.scale(distance)), distance);
            }
        }
        return hit;
    }

    /**
     * Projects the cursor onto the 2D segment, with t clamped to 0..1. Example: a=(0,0), b=(10,0),
     * cursor (4,3) gives t=0.4, point (4,0), distance 3. Cursor (-2,1) clamps to a, giving
     * distance 2.236.
     */
    static SegmentPoint segmentPoint(double x, double y, Vec3 a, Vec3 b) {
        if (a == null || b == null) return null;
        double dx = b.x - a.x;
        double dy = b.y - a.y;
        double n = dx * dx + dy * dy;
        // A zero-length or non-finite projected segment returns null, so edge picking skips it.
        if (!Double.isFinite(n) || n < 1.0E-16) return null;
        double t = Math.clamp(
                ((x - a.x) * dx + (y - a.y) * dy) / n, 0.0, 1.0);
        Vec3 p = a.lerp(b, t);
        return new SegmentPoint(Math.hypot(x - p.x, y - p.y), p);
    }

    /**
     * The z part of the 2D cross product (b−a)×(c−a). Its sign tells which side of ab point c lies
     * on.
     */
    private static double cross(Vec3 a, Vec3 b, Vec3 c) {
        return (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x);
    }

    /**
     * An axis-aligned screen rectangle with inclusive bounds. z is ignored.
     */
    record Box(double minX, double minY, double maxX, double maxY) {
        /**
         * Sorts the corners, so a drag in any direction gives a valid box.
         */
        static Box between(double x0, double y0, double x1, double y1) {
            return new Box(Math.min(x0, x1), Math.min(y0, y1), Math.max(x0, x1), Math.max(y0, y1));
        }

        boolean contains(Vec3 p) {
            return p != null && p.x >= minX && p.x <= maxX && p.y >= minY && p.y <= maxY;
        }

        /**
         * Liang–Barsky clipping: each side narrows the range lo..hi of t, and the segment touches
         * the box if the range stays non-empty. Example: box 0..10, segment (-5,5)→(15,5) gives
         * lo=0.25 and hi=0.75, so true.
         */
        boolean intersects(Vec3 a, Vec3 b) {
            if (a == null || b == null) return false;
            if (contains(a) || contains(b)) return true;
            double lo = 0.0;
            double hi = 1.0;
            double dx = b.x - a.x;
            double dy = b.y - a.y;
            double[] p = {-dx, dx, -dy, dy};
            double[] q = {a.x - minX, maxX - a.x,
                    a.y - minY, maxY - a.y};

            for (int i = 0; i < 4; i++) {
                // This axis has no movement, so the segment is inside or outside that side for its
                // whole length.
                if (Math.abs(p[i]) < 1.0E-12) {
                    if (q[i] < 0) return false;
                } else if (p[i] < 0) {
                    lo = Math.max(lo, q[i] / p[i]);
                } else {
                    hi = Math.min(hi, q[i] / p[i]);
                }
            }

            return lo <= hi;
        }

        /**
         * A triangle meets the box if one of its edges touches the box, or if the box lies wholly
         * inside it. The second case is tested at the box centre. Equal signs of all three cross
         * products mean inside for either winding. Degenerate triangles count only through their
         * edges.
         */
        boolean intersects(Vec3 a, Vec3 b, Vec3 c) {
            if (a == null || b == null || c == null) return false;

            if (intersects(a, b)
                    || intersects(b, c)
                    || intersects(c, a)) {
                return true;
            }

            double area = cross(a, b, c);
            if (Math.abs(area) < 1.0E-10) return false;

            Vec3 p = new Vec3((minX + maxX) / 2.0,
                    (minY + maxY) / 2.0, 0.0);

            double u = cross(a, b, p);
            double v = cross(b, c, p);
            double w = cross(c, a, p);

            return (u >= 0.0 && v >= 0.0 && w >= 0.0)
                    || (u <= 0.0 && v <= 0.0 && w <= 0.0);
        }
    }

    /**
     * Vertices that cannot be projected give null and are never contained. Results keep index
     * order.
     */
    Set<Integer> verticesIn(Box box, Function<Vec3, Vec3> project) {
        Set<Integer> result = new LinkedHashSet<>();
        for (int i = 0; i < mesh.vertices().size(); i++) {
            if (box.contains(project.apply(mesh.vertices().get(i)))) {
                result.add(i);
            }
        }
        return result;
    }

    Set<EditableArmorMesh.Edge> edgesIn(Box box, Function<Vec3, Vec3> project) {
        Set<EditableArmorMesh.Edge> result = new LinkedHashSet<>();
        for (EditableArmorMesh.Edge e : edges) {
            if (box.intersects(
                    project.apply(mesh.vertices().get(e.a())),
                    project.apply(mesh.vertices().get(e.b())))) {
                result.add(e);
            }
        }
        return result;
    }

    /**
     * Each hit adds its whole patch. Later triangles already added are skipped without retesting.
     */
    Set<Integer> facesIn(Box box, Function<Vec3, Vec3> project) {
        Set<Integer> result = new LinkedHashSet<>();
        for (int i = 0; i < mesh.triangles().size(); i++) {
            if (result.contains(i)) continue;
            EditableArmorMesh.Triangle t = mesh.triangles().get(i);
            if (box.intersects(
                    project.apply(mesh.vertices().get(t.a())),
                    project.apply(mesh.vertices().get(t.b())),
                    project.apply(mesh.vertices().get(t.c())))) {
                result.addAll(patch(i));
            }
        }
        return result;
    }

    /**
     * Maps each triangle edge to the triangles that use it, links pairs across uncut edges, and
     * flood-fills connected groups. An edge used by one triangle, or by three or more, never links
     * anything. A triangle with no links forms a patch of its own.
     */
    private static List<Set<Integer>> patches(
            EditableArmorMesh mesh,
            List<EditableArmorMesh.Edge> boundaries) {
        Set<EditableArmorMesh.Edge> cuts = new HashSet<>(boundaries);
        Map<EditableArmorMesh.Edge, List<Integer>> incident =
                new HashMap<>();

        for (int i = 0; i < mesh.triangles().size(); i++) {
            int[] t = mesh.triangles().get(i).indices();
            for (int j = 0; j < 3; j++) {
                incident.computeIfAbsent(
                        new EditableArmorMesh.Edge(t[j], t[(j + 1) % 3]),
                        key -> new ArrayList<>()).add(i);
            }
        }

        List<List<Integer>> adjacent = new ArrayList<>();
        for (int i = 0; i < mesh.triangles().size(); i++) {
            adjacent.add(new ArrayList<>());
        }

        incident.forEach((edge, faces) -> {
            if (cuts.contains(edge) || faces.size() != 2) return;
            adjacent.get(faces.get(0)).add(faces.get(1));
            adjacent.get(faces.get(1)).add(faces.get(0));
        });

        List<Set<Integer>> patches = new ArrayList<>(
                Collections.nCopies(mesh.triangles().size(), null));
        for (int i = 0; i < patches.size(); i++) {
            if (patches.get(i) != null) continue;
            Set<Integer> group = new LinkedHashSet<>();
            ArrayDeque<Integer> pending = new ArrayDeque<>();
            pending.add(i);
            while (!pending.isEmpty()) {
                int face = pending.removeFirst();
                // add returns false for a face already reached, which stops the walk from cycling.
                if (!group.add(face)) continue;
                pending.addAll(adjacent.get(face));
            }
            Set<Integer> immutable = Collections.unmodifiableSet(group);
            // Every member gets the same instance, so later indices in the group are skipped by
            // the null check.
            for (int face : group) patches.set(face, immutable);
        }
        return patches;
    }
}
