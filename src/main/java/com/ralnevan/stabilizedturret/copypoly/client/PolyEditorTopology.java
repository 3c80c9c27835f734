/*
 * Builds a picking and selection graph over a PolyShape's surface triangles for the editor. The
 * constructor maps vertex ids to list positions and groups each triangle edge by the faces that
 * share it. An edge becomes a wire unless it is an undrawn seam between exactly two coplanar
 * faces; those seams instead link faces into patches found by flood fill. The pick and box methods
 * project wires and faces to screen space, and face selection grows to whole patches.
 */
package com.ralnevan.stabilizedturret.copypoly.client;

import com.ralnevan.stabilizedturret.copypoly.api.PolyShape;
import com.ralnevan.stabilizedturret.copypoly.geometry.Polyhedron;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.world.phys.Vec3;

/** Derived editor graph; drawn B-Rep edges separate faces even when their planes match. */
final class PolyEditorTopology {
    private final PolyShape shape;
    /**
     * Maps each vertex id to its position in shape.vertices(); triangle corners and connections
     * hold ids, so every point lookup goes through this map.
     */
    private final Map<Integer, Integer> indices = new HashMap<>();
    /**
     * Triangles whose corners are vertex ids, or empty when the shape's surface cannot be built.
     */
    final List<Polyhedron.Triangle> faces;
    /**
     * The wires to draw and pick: the shape's own connections first, then the boundary edges found
     * from triangles, without duplicates because each is normalised by edge().
     */
    final List<PolyShape.Connection> edges;
    /**
     * For each face index, the unmodifiable set of faces in its patch; all faces of one patch
     * share the same set instance.
     */
    private final List<Set<Integer>> patches;

    /**
     * Orders the ids so that (5, 2) and (2, 5) give equal Connection keys in the maps and sets
     * below.
     */
    static PolyShape.Connection edge(int first, int second) {
        return new PolyShape.Connection(Math.min(first, second), Math.max(first, second));
    }

    PolyEditorTopology(PolyShape shape) {
        this.shape = shape;
        for (int i = 0; i < shape.vertices().size(); i++) indices.put(shape.vertices().get(i).id(), i);
        List<Polyhedron.Triangle> surface;
        // An invalid shape leaves no faces, so only its connections remain pickable.
        try { surface = shape.surfaceTriangles(); }
        catch (IllegalArgumentException invalid) { surface = List.of(); }
        faces = surface;
        Map<PolyShape.Connection, List<Integer>> incident = new LinkedHashMap<>();
        for (int i = 0; i < faces.size(); i++) {
            int[] ids = faces.get(i).indices();
            for (int j = 0; j < 3; j++) incident.computeIfAbsent(edge(ids[j], ids[(j + 1) % 3]), key -> new ArrayList<>()).add(i);
        }
        Set<PolyShape.Connection> wires = new LinkedHashSet<>();
        for (var connection : shape.connections()) wires.add(edge(connection.source(), connection.target()));
        List<List<Integer>> adjacent = new ArrayList<>();
        for (int i = 0; i < faces.size(); i++) adjacent.add(new ArrayList<>());
        incident.forEach((e, indices) -> {
            // Exactly two faces in one plane, facing the same way, across an undrawn edge form a
            // seam; anything else is a wire, so a drawn edge splits even coplanar faces into
            // separate patches.
            boolean boundary = indices.size() != 2 || !coplanar(indices.get(0), indices.get(1)) || shape.isDrawnEdge(e.source(), e.target());
            if (boundary) wires.add(e);
            else {
                adjacent.get(indices.get(0)).add(indices.get(1));
                adjacent.get(indices.get(1)).add(indices.get(0));
            }
        });
        edges = List.copyOf(wires);
        // Null marks a face not yet reached by the flood fill.
        patches = new ArrayList<>(Collections.nCopies(faces.size(), null));
        for (int i = 0; i < faces.size(); i++) {
            if (patches.get(i) != null) continue;
            Set<Integer> group = new LinkedHashSet<>();
            ArrayDeque<Integer> queue = new ArrayDeque<>();
            queue.add(i);
            // Breadth-first fill over seam adjacency; group.add rejects faces already seen, so
            // cycles in the adjacency end the loop.
            while (!queue.isEmpty()) {
                int face = queue.removeFirst();
                if (group.add(face)) queue.addAll(adjacent.get(face));
            }
            Set<Integer> immutable = Collections.unmodifiableSet(group);
            for (int face : group) patches.set(face, immutable);
        }
    }

    /**
     * Compares by reference, so a new PolyShape, even an equal one, needs a new topology.
     */
    boolean matches(PolyShape document) { return shape == document; }

    List<Polyhedron.Triangle> indexedFaces() {
        return faces.stream()
                .map(t -> new Polyhedron.Triangle(indices.get(t.a()), indices.get(t.b()), indices.get(t.c()))).toList();
    }

    Vec3 point(int id) { return point(id, null); }

    /**
     * The id resolves to a list position that also indexes draftPoints, so a draft list must
     * follow the order of shape.vertices().
     */
    Vec3 point(int id, List<Polyhedron.Point> draftPoints) {
        int index = indices.get(id);
        return PolyGizmo.position(draftPoints == null ? shape.vertices().get(index).position() : draftPoints.get(index));
    }

    private Vec3 normal(int i) {
        Polyhedron.Triangle t = faces.get(i);
        // The cross product (b-a)×(c-a) makes the normal's sign follow the triangle's winding.
        return point(t.b()).subtract(point(t.a())).cross(point(t.c()).subtract(point(t.a()))).normalize();
    }

    private boolean coplanar(int a, int b) {
        Vec3 n = normal(a);
        // Faces with opposite normals, whose dot is near -1, are never merged.
        if (n.dot(normal(b)) < 1.0 - 1e-8) return false;
        // Parallel but offset planes also pass the normal test, so b's first corner must lie
        // within 1e-7 of a's plane.
        return Math.abs(n.dot(point(faces.get(b).a()).subtract(point(faces.get(a).a())))) < 1e-7;
    }

    Set<Integer> patch(int face) { return patches.get(face); }

    PolyShape.Connection pickEdge(double x, double y, Function<Vec3, Vec3> project, Predicate<Vec3> visible, double radius) {
        PolyShape.Connection best = null; double distance = radius, depth = Double.POSITIVE_INFINITY;
        for (var e : edges) {
            Vec3 a = project.apply(point(e.source())), b = project.apply(point(e.target()));
            if (a == null || b == null) continue;
            double dx = b.x - a.x, dy = b.y - a.y, n = dx * dx + dy * dy;
            if (n < 1e-12) continue;
            // Foot of the cursor on the segment, clamped to the ends: for a=(0,0), b=(10,0) and
            // cursor (15,3), t is 1.5 clamped to 1, giving distance hypot(5,3) ≈ 5.83.
            double t = Math.clamp(((x - a.x) * dx + (y - a.y) * dy) / n, 0, 1);
            Vec3 p = a.lerp(b, t);
            double d = Math.hypot(x - p.x, y - p.y);
            // Distances within 0.25 of the best are ties won by the smaller projected z, so a best
            // at d=3, z=5 gives way to d=3.2, z=2; visible is only asked of candidates that would
            // win.
            if (d <= radius && (best == null || d < distance - .25 || Math.abs(d - distance) <= .25 && p.z < depth)
                    && visible.test(p)) { best = e; distance = d; depth = p.z; }
        }
        return best;
    }

    record Box(double minX, double minY, double maxX, double maxY) {
        boolean contains(Vec3 p) { return p != null && p.x >= minX && p.x <= maxX && p.y >= minY && p.y <= maxY; }
        boolean line(Vec3 a, Vec3 b) {
            if (a == null || b == null) return false;
            if (contains(a) || contains(b)) return true;
            // Liang–Barsky clipping: lo and hi narrow the part of the segment inside each of the
            // four sides, and an empty interval means the segment misses.
            double lo = 0, hi = 1, dx = b.x - a.x, dy = b.y - a.y;
            double[] p = {-dx, dx, -dy, dy}, q = {a.x - minX, maxX - a.x, a.y - minY, maxY - a.y};
            for (int i = 0; i < 4; i++) {
                // A segment parallel to a side is wholly outside when its start lies past that
                // side.
                if (Math.abs(p[i]) < 1e-12) { if (q[i] < 0) return false; }
                else if (p[i] < 0) lo = Math.max(lo, q[i] / p[i]); else hi = Math.min(hi, q[i] / p[i]);
            }
            return lo <= hi;
        }
        boolean triangle(Vec3 a, Vec3 b, Vec3 c) {
            if (a == null || b == null || c == null) return false;
            if (line(a, b) || line(b, c) || line(c, a)) return true;
            // With all edges missing the box, the box is either inside the triangle or apart from
            // it, and a zero-area triangle cannot contain it.
            if (Math.abs(cross(a, b, c)) < 1e-12) return false;
            Vec3 p = new Vec3((minX + maxX) / 2, (minY + maxY) / 2, 0);
            double u = cross(a, b, p), v = cross(b, c, p), w = cross(c, a, p);
            // The box centre is inside when all three signed areas share a sign, whichever way the
            // triangle winds.
            return u >= 0 && v >= 0 && w >= 0 || u <= 0 && v <= 0 && w <= 0;
        }
        private static double cross(Vec3 a, Vec3 b, Vec3 c) {
            return (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x);
        }
    }

    Set<PolyShape.Connection> edgesIn(Box box, Function<Vec3, Vec3> project) {
        Set<PolyShape.Connection> result = new LinkedHashSet<>();
        for (var e : edges) if (box.line(project.apply(point(e.source())), project.apply(point(e.target())))) result.add(e);
        return result;
    }

    Set<Integer> facesIn(Box box, Function<Vec3, Vec3> project) {
        Set<Integer> result = new LinkedHashSet<>();
        for (int i = 0; i < faces.size(); i++) {
            Polyhedron.Triangle t = faces.get(i);
            // Faces already added through an earlier patch are skipped, and any hit adds its whole
            // patch.
            if (!result.contains(i) && box.triangle(project.apply(point(t.a())), project.apply(point(t.b())),
                    project.apply(point(t.c())))) result.addAll(patch(i));
        }
        return result;
    }
}
