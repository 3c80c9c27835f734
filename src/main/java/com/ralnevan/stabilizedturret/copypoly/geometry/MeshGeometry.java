/*
 * Provides static triangle-mesh geometry for `Polyhedron`: fan triangulation of hull faces, signed
 * volume, building plane-carrying faces, welding and orienting triangle soups, validating closed
 * shells, ear-clipping polygons and vertex holes, triangle–triangle contact tests, point
 * containment, and voxel occupancy on a 16-unit grid. Most public operations are built from the
 * same private pieces: `edge` keys feed `incidents`, `components` and `direction`; `inTriangle`
 * serves `contains` and `badSegment`; `dominant` and `cross2` project to 2D. Orientation
 * conventions are shared: `orient` produces the winding that `validate` accepts, positive volume
 * for outer shells and negative for cavities, and `contains` and `voxelOccupancy` then use those
 * faces.
 */
package com.ralnevan.stabilizedturret.copypoly.geometry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class MeshGeometry {
    /**
     * Absolute tolerance in length units; plane and area tests multiply it by a normal's length so
     * that the comparison still measures a distance.
     */
    private static final double EPS = 1e-8;

    /**
     * Immutable 3D vector used for all arithmetic here; every operation returns a new instance.
     */
    private record V(double x, double y, double z) {
        V add(V b) { return new V(x + b.x, y + b.y, z + b.z); }
        V sub(V b) { return new V(x - b.x, y - b.y, z - b.z); }
        V mul(double n) { return new V(x * n, y * n, z * n); }
        double dot(V b) { return x * b.x + y * b.y + z * b.z; }
        V cross(V b) { return new V(y * b.z - z * b.y, z * b.x - x * b.z, x * b.y - y * b.x); }
        double length() { return Math.sqrt(dot(this)); }
        /**
         * Maps 0 to x and 1 to y; any other value gives z.
         */
        double axis(int i) { return i == 0 ? x : i == 1 ? y : z; }
    }

    private static V v(Polyhedron.Point p) { return new V(p.x(), p.y(), p.z()); }
    /**
     * Order-independent key for an undirected edge: smaller index in the high 32 bits, larger in
     * the low 32. For example, edge(7, 3) and edge(3, 7) both give (3 << 32) | 7. The mask stops a
     * negative index from sign-extending over the high half.
     */
    private static long edge(int a, int b) { return ((long) Math.min(a, b) << 32) | (Math.max(a, b) & 0xffffffffL); }
    /**
     * Returns the exception rather than throwing it, so callers write `throw invalid()` and the
     * compiler sees the branch end.
     */
    private static IllegalArgumentException invalid() { return new IllegalArgumentException("mesh"); }

    /**
     * Fans each hull face from its first vertex: a face with k vertices yields k-2 triangles
     * (0,i,i+1) in face order. Vertex positions are turned into indices by a linear `indexOf`
     * search in `ordered`, which gives -1 for a point that is absent.
     */
    static List<Polyhedron.Triangle> triangulateHull(Polyhedron hull, List<Polyhedron.Point> ordered) {
        List<Polyhedron.Triangle> result = new ArrayList<>();
        for (Polyhedron.Face face : hull.faces()) {
            for (int i = 1; i < face.vertices().size() - 1; i++) {
                result.add(new Polyhedron.Triangle(
                        ordered.indexOf(face.vertices().getFirst()),
                        ordered.indexOf(face.vertices().get(i)),
                        ordered.indexOf(face.vertices().get(i + 1))));
            }
        }
        return result;
    }

    /**
     * Sums the signed volumes of the tetrahedra formed by the origin and each triangle, a·(b×c)/6.
     * For a closed shell the origin cancels out, and the sum is positive when the triangles wind
     * counter-clockwise seen from outside. Example: (1,0,0),(0,1,0),(0,0,1) gives
     * (1,0,0)·(1,0,0)/6 = 1/6.
     */
    static double signedVolume(List<Polyhedron.Point> points, List<Polyhedron.Triangle> triangles) {
        double volume = 0.0;
        for (Polyhedron.Triangle t : triangles) {
            volume += v(points.get(t.a())).dot(v(points.get(t.b())).cross(v(points.get(t.c())))) / 6.0;
        }
        return volume;
    }

    /**
     * Range-checks every index, then builds one face per triangle in input order with the plane
     * from `trianglePlane`. `orient` and `polygon` also call it only for the index check and
     * discard the list.
     */
    static List<Polyhedron.Face> surfaceFaces(List<Polyhedron.Point> points, List<Polyhedron.Triangle> triangles) {
        List<Polyhedron.Face> faces = new ArrayList<>();
        for (Polyhedron.Triangle t : triangles) {
            for (int id : t.indices()) {
                if (id < 0 || id >= points.size()) {
                    throw invalid();
                }
            }
            Polyhedron.Point a = points.get(t.a());
            Polyhedron.Point b = points.get(t.b());
            Polyhedron.Point c = points.get(t.c());
            faces.add(new Polyhedron.Face(Polyhedron.trianglePlane(a, b, c), List.of(a, b, c)));
        }
        return List.copyOf(faces);
    }

    /**
     * Welds points that are equal into one index, then keeps one triangle per vertex set and tries
     * to orient the result. Example: points [A,B,A] give remap [0,1,0] and welded [A,B]; triangles
     * (0,1,2) and (2,1,0) both become the key [0,0,1], and only the first winding survives.
     */
    static List<Polyhedron.Face> collisionFaces(List<Polyhedron.Point> points, List<Polyhedron.Triangle> triangles) {
        LinkedHashMap<Polyhedron.Point, Integer> ids = new LinkedHashMap<>();
        int[] remap = new int[points.size()];
        for (int i = 0; i < points.size(); i++) {
            // The lambda reads the map size before insertion, so each new point gets the next
            // dense index in first-seen order.
            remap[i] = ids.computeIfAbsent(points.get(i), p -> ids.size());
        }
        List<Polyhedron.Point> welded = List.copyOf(ids.keySet());
        LinkedHashMap<List<Integer>, Polyhedron.Triangle> unique = new LinkedHashMap<>();
        for (Polyhedron.Triangle t : triangles) {
            Polyhedron.Triangle face = new Polyhedron.Triangle(remap[t.a()], remap[t.b()], remap[t.c()]);
            // The key is the sorted index list, so the same three vertices in any winding count as
            // a duplicate; `putIfAbsent` keeps the first one seen.
            unique.putIfAbsent(Arrays.stream(face.indices()).sorted().boxed().toList(), face);
        }
        List<Polyhedron.Triangle> faces = List.copyOf(unique.values());
        try {
            faces = orient(welded, faces);
        } catch (IllegalArgumentException ignored) {
            // Meshes that cannot be oriented keep their original winding.
        }
        return surfaceFaces(welded, faces);
    }

    /**
     * Maps each undirected edge key to the indices of the triangles that use it, in triangle
     * order; in a closed manifold every list has exactly two entries.
     */
    private static Map<Long, List<Integer>> incidents(List<Polyhedron.Triangle> triangles) {
        Map<Long, List<Integer>> edges = new HashMap<>();
        for (int i = 0; i < triangles.size(); i++) {
            int[] p = triangles.get(i).indices();
            for (int j = 0; j < 3; j++) {
                edges.computeIfAbsent(edge(p[j], p[(j + 1) % 3]), k -> new ArrayList<>()).add(i);
            }
        }
        return edges;
    }

    /**
     * Groups triangles into edge-connected shells by breadth-first search, seeding from the lowest
     * unvisited index. Each component lists its triangles in visit order, so its first entry is
     * its lowest index. `edges` must contain every edge of every triangle, as `incidents` on the
     * same list does, or `addAll` receives null.
     */
    private static List<List<Integer>> components(List<Polyhedron.Triangle> triangles, Map<Long, List<Integer>> edges) {
        Set<Integer> seen = new HashSet<>();
        List<List<Integer>> result = new ArrayList<>();
        for (int start = 0; start < triangles.size(); start++) {
            if (seen.contains(start)) {
                continue;
            }
            List<Integer> component = new ArrayList<>();
            ArrayDeque<Integer> queue = new ArrayDeque<>();
            queue.add(start);
            while (!queue.isEmpty()) {
                int i = queue.remove();
                // Triangles can be queued several times through different edges; this check
                // processes each one only once.
                if (!seen.add(i)) {
                    continue;
                }
                component.add(i);
                int[] p = triangles.get(i).indices();
                for (int j = 0; j < 3; j++) {
                    queue.addAll(edges.get(edge(p[j], p[(j + 1) % 3])));
                }
            }
            result.add(component);
        }
        return result;
    }

    /**
     * Returns +1 if the triangle walks edge e from its lower to its higher index, and -1
     * otherwise. Two consistently wound neighbours walk their shared edge in opposite directions.
     * Throws if the triangle lacks the edge.
     */
    private static int direction(Polyhedron.Triangle t, long e) {
        int[] p = t.indices();
        for (int i = 0; i < 3; i++) {
            if (edge(p[i], p[(i + 1) % 3]) == e) {
                return p[i] < p[(i + 1) % 3] ? 1 : -1;
            }
        }
        throw invalid();
    }

    /**
     * Makes winding consistent within each shell, turns each shell outward, and reverses shells
     * that sit inside an odd number of other shells so that cavities face into the void. Throws if
     * an index is out of range, there are fewer than four triangles, any edge is not shared by
     * exactly two triangles, or the flip constraints conflict, which happens with a one-sided
     * surface. Returns an unmodifiable list in input order.
     */
    static List<Polyhedron.Triangle> orient(List<Polyhedron.Point> points, List<Polyhedron.Triangle> input) {
        surfaceFaces(points, input);
        Map<Long, List<Integer>> edges = incidents(input);
        // Four triangles is the smallest closed surface, a tetrahedron; an edge count other than
        // two means an open boundary or a non-manifold fan.
        if (input.size() < 4 || edges.values().stream().anyMatch(l -> l.size() != 2)) {
            throw invalid();
        }
        List<Polyhedron.Triangle> result = new ArrayList<>(input);
        Map<Integer, Boolean> flipped = new HashMap<>();
        List<List<Integer>> shells = components(input, edges);
        for (List<Integer> shell : shells) {
            ArrayDeque<Integer> queue = new ArrayDeque<>();
            // Each shell's first triangle is the reference and stays unflipped; the others are
            // flipped relative to it.
            queue.add(shell.getFirst());
            flipped.put(shell.getFirst(), false);
            while (!queue.isEmpty()) {
                int i = queue.remove();
                int[] p = input.get(i).indices();
                for (int j = 0; j < 3; j++) {
                    long e = edge(p[j], p[(j + 1) % 3]);
                    for (int other : edges.get(e)) {
                        if (other == i) {
                            continue;
                        }
                        // `==` binds tighter than `^`: the neighbour needs the opposite flip state
                        // from i when both traverse e in the same direction, and the same state
                        // otherwise.
                        boolean flip = flipped.get(i) ^ direction(input.get(i), e) == direction(input.get(other), e);
                        if (flipped.containsKey(other)) {
                            if (flipped.get(other) != flip) {
                                throw invalid();
                            }
                        } else {
                            flipped.put(other, flip);
                            queue.add(other);
                        }
                    }
                }
            }
            for (int i : shell) {
                if (flipped.get(i)) {
                    result.set(i, result.get(i).reversed());
                }
            }
            // After the relative flips, the whole shell may still face inward; a negative volume
            // reverses every triangle so that the shell's volume becomes positive.
            if (signedVolume(points, shell.stream().map(result::get).toList()) < 0) {
                for (int i : shell) {
                    result.set(i, result.get(i).reversed());
                }
            }
        }
        // Computed once, before the nesting flips. `contains` uses the absolute winding, so later
        // reversal of a shell does not change containment results, and face indices still match
        // `result` indices.
        List<Polyhedron.Face> faces = surfaceFaces(points, result);
        for (List<Integer> shell : shells) {
            // Depth 0 is an outer surface and stays positive. Depth 1 is a cavity inside a solid
            // and is reversed to negative volume. Depth 2 is a solid inside that cavity and is
            // positive again.
            if (nestingDepth(points, result, faces, shell, shells) % 2 == 1) {
                for (int i : shell) {
                    result.set(i, result.get(i).reversed());
                }
            }
        }
        return List.copyOf(result);
    }

    /**
     * Counts how many other shells contain the centroid of this shell's first triangle. One sample
     * point stands for the whole shell.
     */
    private static int nestingDepth(List<Polyhedron.Point> points, List<Polyhedron.Triangle> triangles,
            List<Polyhedron.Face> faces, List<Integer> shell, List<List<Integer>> shells) {
        Polyhedron.Triangle t = triangles.get(shell.getFirst());
        V sample = v(points.get(t.a())).add(v(points.get(t.b()))).add(v(points.get(t.c()))).mul(1.0 / 3.0);
        int depth = 0;
        for (List<Integer> other : shells) {
            // `other != shell` compares list identity, which works because both come from the same
            // `shells` list.
            if (other != shell && contains(other.stream().map(faces::get).toList(), sample.x, sample.y, sample.z)) {
                depth++;
            }
        }
        return depth;
    }

    /**
     * Triangulates a planar boundary loop of point indices by ear clipping, keeping the loop's
     * winding in every output triangle. Rejects fewer than three vertices, bad indices, repeated
     * positions, zero area, vertices off the plane by more than EPS, no clippable ear, and any
     * pair of output triangles that `crosses` reports as touching improperly.
     */
    static List<Polyhedron.Triangle> polygon(List<Polyhedron.Point> points, List<Integer> boundary) {
        if (boundary.size() < 3) {
            throw new IllegalArgumentException("face_polygon");
        }
        for (int id : boundary) {
            if (id < 0 || id >= points.size()) {
                throw invalid();
            }
        }
        // Compares positions, not indices, so two different indices at the same point are also
        // rejected.
        if (boundary.stream().map(points::get).distinct().count() != boundary.size()) {
            throw new IllegalArgumentException("face_polygon");
        }
        List<Integer> ring = new ArrayList<>(boundary);
        // The sum of p_i × p_(i+1) is twice the vector area and does not depend on the origin.
        // Unit square (0,0,0),(1,0,0),(1,1,0),(0,1,0): the terms are 0, (0,0,1), (0,0,1), 0, so
        // the normal is (0,0,2) with length 2.
        V normal = new V(0, 0, 0);
        for (int i = 0; i < ring.size(); i++) {
            normal = normal.add(v(points.get(ring.get(i))).cross(v(points.get(ring.get((i + 1) % ring.size())))));
        }
        if (normal.length() < EPS) {
            throw new IllegalArgumentException("face_polygon");
        }
        V first = v(points.get(ring.getFirst()));
        for (int id : ring) {
            // Dividing by |normal| makes this test a distance check: each vertex must lie within
            // EPS of the plane through the first vertex.
            if (Math.abs(v(points.get(id)).sub(first).dot(normal)) > EPS * normal.length()) {
                throw new IllegalArgumentException("face_nonplanar");
            }
        }
        // Dropping the largest normal component projects onto the coordinate plane where the
        // polygon keeps the most area. For the square above, drop is 2 and the square is kept in
        // x,y.
        int drop = dominant(normal);
        double sign = 0.0;
        for (int i = 0; i < ring.size(); i++) {
            sign += cross2(v(points.get(ring.get(i))), v(points.get(ring.get((i + 1) % ring.size()))), drop);
        }
        // The sign of the projected area records the loop's turning direction in this projection,
        // +1 for the square. Ear and containment tests multiply by it so that they work for either
        // winding. A zero sign makes every ear test fail, so the loop later throws.
        sign = Math.signum(sign);
        List<Polyhedron.Triangle> result = new ArrayList<>();
        while (ring.size() > 3) {
            boolean clipped = false;
            for (int i = 0; i < ring.size(); i++) {
                int a = ring.get((i + ring.size() - 1) % ring.size());
                int b = ring.get(i);
                int c = ring.get((i + 1) % ring.size());
                V av = v(points.get(a));
                V bv = v(points.get(b));
                V cv = v(points.get(c));
                // Skips reflex or nearly collinear corners at b: an ear must turn the same way as
                // the whole loop by more than EPS.
                if (sign * cross2(bv.sub(av), cv.sub(av), drop) <= EPS) {
                    continue;
                }
                boolean inside = false;
                // Another ring vertex inside the candidate ear or on its edge would be cut off by
                // the new diagonal, so b is not an ear.
                for (int other : ring) {
                    if (other == a || other == b || other == c) {
                        continue;
                    }
                    V p = v(points.get(other));
                    if (sign * cross2(bv.sub(av), p.sub(av), drop) >= -EPS
                            && sign * cross2(cv.sub(bv), p.sub(bv), drop) >= -EPS
                            && sign * cross2(av.sub(cv), p.sub(cv), drop) >= -EPS) {
                        inside = true;
                        break;
                    }
                }
                if (!inside) {
                    result.add(new Polyhedron.Triangle(a, b, c));
                    // `remove(int)` removes by position, so this drops b from the ring, not the
                    // value i.
                    ring.remove(i);
                    clipped = true;
                    break;
                }
            }
            // A full pass without an ear happens for degenerate or self-overlapping loops; without
            // this check the while loop would never end.
            if (!clipped) {
                throw new IllegalArgumentException("face_polygon");
            }
        }
        result.add(new Polyhedron.Triangle(ring.get(0), ring.get(1), ring.get(2)));
        // Only the range check and plane construction matter here; the returned faces are not
        // used.
        surfaceFaces(points, result);
        // Ear clipping on a self-intersecting loop can still produce overlapping triangles; this
        // pairwise test catches that case.
        for (int i = 0; i < result.size(); i++) {
            for (int j = i + 1; j < result.size(); j++) {
                if (crosses(points, result.get(i), result.get(j))) {
                    throw new IllegalArgumentException("face_polygon");
                }
            }
        }
        return List.copyOf(result);
    }

    /**
     * Accepts only closed, consistently wound meshes without self-intersections. It requires at
     * least four points and triangles, indices in range, three distinct indices per triangle,
     * unique vertex sets, every edge shared by exactly two triangles walking it oppositely,
     * positive volume above EPS for outer shells and negative for cavities, and no improper
     * contact between any two triangles. Returns one face per triangle in input order.
     */
    static List<Polyhedron.Face> validate(List<Polyhedron.Point> points, List<Polyhedron.Triangle> triangles) {
        if (points.size() < 4 || triangles.size() < 4) {
            throw invalid();
        }
        Map<Long, List<Integer>> incidents = new HashMap<>();
        Map<Long, Integer> directions = new HashMap<>();
        Set<List<Integer>> unique = new HashSet<>();
        List<Polyhedron.Face> faces = new ArrayList<>();
        for (int i = 0; i < triangles.size(); i++) {
            Polyhedron.Triangle t = triangles.get(i);
            int[] ids = t.indices();
            for (int id : ids) {
                if (id < 0 || id >= points.size()) {
                    throw invalid();
                }
            }
            if (t.a() == t.b() || t.b() == t.c() || t.a() == t.c()) {
                throw invalid();
            }
            // Sorting makes (0,1,2) and (2,1,0) the same key, so a triangle repeated with opposite
            // winding is also rejected.
            List<Integer> sorted = Arrays.stream(ids).sorted().boxed().toList();
            if (!unique.add(sorted)) {
                throw invalid();
            }
            Polyhedron.Point a = points.get(t.a());
            Polyhedron.Point b = points.get(t.b());
            Polyhedron.Point c = points.get(t.c());
            faces.add(new Polyhedron.Face(Polyhedron.trianglePlane(a, b, c), List.of(a, b, c)));
            for (int j = 0; j < 3; j++) {
                int from = ids[j];
                int to = ids[(j + 1) % 3];
                long key = edge(from, to);
                incidents.computeIfAbsent(key, k -> new ArrayList<>()).add(i);
                // Each traversal adds +1 or -1 per edge. Edge 2–5 walked 2→5 by one triangle and
                // 5→2 by the other sums to 0; both walking 2→5 sums to +2 and fails below.
                directions.merge(key, from < to ? 1 : -1, Integer::sum);
            }
        }
        if (incidents.values().stream().anyMatch(l -> l.size() != 2)
                || directions.values().stream().anyMatch(n -> n != 0)) {
            throw invalid();
        }
        List<List<Integer>> shells = components(triangles, incidents);
        for (List<Integer> shell : shells) {
            double volume = signedVolume(points, shell.stream().map(triangles::get).toList());
            int depth = nestingDepth(points, triangles, faces, shell, shells);
            // Flips the sign for odd depth, so a cavity needs a volume below -EPS and an outer
            // shell a volume above EPS. This also rejects shells of near-zero volume.
            if ((depth % 2 == 0 ? volume : -volume) <= EPS) {
                throw invalid();
            }
        }
        // Checks all T(T-1)/2 pairs, so the cost grows quadratically with the triangle count.
        for (int a = 0; a < triangles.size(); a++) {
            for (int b = a + 1; b < triangles.size(); b++) {
                if (crosses(points, triangles.get(a), triangles.get(b))) {
                    throw invalid();
                }
            }
        }
        return List.copyOf(faces);
    }

    /**
     * True when p lies within EPS of the triangle's plane and on the inner side of all three edges
     * within tolerance, so points on edges and vertices count. Triangles whose normal is shorter
     * than EPS always give false.
     */
    private static boolean inTriangle(V p, V a, V b, V c) {
        V n = b.sub(a).cross(c.sub(a));
        double length = n.length();
        if (length < EPS || Math.abs(p.sub(a).dot(n)) > EPS * length) {
            return false;
        }
        double tolerance = -EPS * length;
        return b.sub(a).cross(p.sub(a)).dot(n) >= tolerance
                && c.sub(b).cross(p.sub(b)).dot(n) >= tolerance
                && a.sub(c).cross(p.sub(c)).dot(n) >= tolerance;
    }

    /**
     * A contact point between two triangles is allowed if it is within EPS of a shared vertex or,
     * when they share an edge, if it lies on that edge's segment.
     */
    private static boolean allowed(V p, List<V> shared, boolean sharedEdge) {
        for (V allowed : shared) {
            if (p.sub(allowed).length() < EPS) {
                return true;
            }
        }
        if (!sharedEdge) {
            return false;
        }
        // With a shared edge, the first and last shared points are its two endpoints. The point
        // must be collinear within tolerance, and its projection r·d must fall in [0, |d|²] with
        // EPS slack.
        V a = shared.getFirst();
        V d = shared.getLast().sub(a);
        V r = p.sub(a);
        return d.cross(r).length() < EPS * d.length() && r.dot(d) >= -EPS && r.dot(d) <= d.dot(d) + EPS;
    }

    /**
     * True when segment a–b meets the triangle at a point that `allowed` does not permit. The
     * segment is handled either as crossing the triangle's plane or as lying in it.
     */
    private static boolean badSegment(V a, V b, V[] triangle, List<V> shared, boolean sharedEdge) {
        V p = triangle[0], q = triangle[1], r = triangle[2];
        V normal = q.sub(p).cross(r.sub(p));
        double da = a.sub(p).dot(normal);
        double db = b.sub(p).dot(normal);
        double tol = EPS * normal.length();
        // Both endpoints strictly on the same side of the plane means no contact is possible.
        if ((da > tol && db > tol) || (da < -tol && db < -tol)) {
            return false;
        }

        // In the coplanar case a contact region can be a whole interval, so candidate probe points
        // are gathered: the endpoints, the midpoint, and where the segment meets or overlaps each
        // triangle edge. Each probe is then filtered.
        if (Math.abs(da) <= tol && Math.abs(db) <= tol) {
            List<V> probes = new ArrayList<>(List.of(a, b, a.add(b).mul(0.5)));
            int axis = dominant(normal);
            for (int i = 0; i < 3; i++) {
                V c = triangle[i], d = triangle[(i + 1) % 3];
                V ab = b.sub(a), cd = d.sub(c), ac = c.sub(a);
                // The 2D determinant of the segment and edge directions in the projected plane; t
                // parametrises a–b and u parametrises c–d, and both must lie in [0,1] for the
                // lines to meet within both segments.
                double det = cross2(ab, cd, axis);
                if (Math.abs(det) > EPS) {
                    double t = cross2(ac, cd, axis) / det;
                    double u = cross2(ac, ab, axis) / det;
                    if (t >= -EPS && t <= 1 + EPS && u >= -EPS && u <= 1 + EPS) {
                        probes.add(a.add(ab.mul(t)));
                    }
                } else {
                    // For parallel edges no single intersection exists, so the edge endpoints and
                    // their projections onto a–b are used instead. Probes that are not on the
                    // segment are removed below.
                    probes.add(c);
                    probes.add(d);
                    double length = ab.dot(ab);
                    if (length > EPS) {
                        for (V endpoint : new V[]{c, d}) {
                            double t = endpoint.sub(a).dot(ab) / length;
                            if (t >= 0 && t <= 1) {
                                probes.add(a.add(ab.mul(t)));
                            }
                        }
                    }
                }
            }
            V ab = b.sub(a);
            double length = ab.dot(ab);
            // A probe counts only if it lies in the triangle, on the line of a–b, between a and b,
            // and is not an allowed shared point.
            for (V hit : probes) {
                if (inTriangle(hit, p, q, r)
                        && ab.cross(hit.sub(a)).length() < EPS * Math.max(1, ab.length())
                        && hit.sub(a).dot(ab) >= -EPS && hit.sub(a).dot(ab) <= length + EPS
                        && !allowed(hit, shared, sharedEdge)) {
                    return true;
                }
            }
            return false;
        }
        // Linear interpolation of the signed plane distances to the zero crossing, for example
        // da=2 and db=-6 give t=0.25. The checks above guarantee da ≠ db here, so the division is
        // defined.
        double t = da / (da - db);
        if (t < -EPS || t > 1 + EPS) {
            return false;
        }
        V hit = a.add(b.sub(a).mul(t));
        return inTriangle(hit, p, q, r) && !allowed(hit, shared, sharedEdge);
    }

    /**
     * Index of the largest absolute component; ties prefer x, then y.
     */
    private static int dominant(V v) {
        return Math.abs(v.x) >= Math.abs(v.y) && Math.abs(v.x) >= Math.abs(v.z) ? 0
                : Math.abs(v.y) >= Math.abs(v.z) ? 1 : 2;
    }

    /**
     * The 2D cross product after removing axis `drop`. Drop 1 uses (x,z) order, which flips
     * handedness relative to (z,x). Callers only compare results with signs computed by this same
     * function, so the choice is consistent.
     */
    private static double cross2(V a, V b, int drop) {
        return drop == 0 ? a.y * b.z - a.z * b.y
                : drop == 1 ? a.x * b.z - a.z * b.x
                : a.x * b.y - a.y * b.x;
    }

    /**
     * Reports whether two triangles touch anywhere other than at their shared vertices or along
     * their shared edge, by testing each edge of each triangle against the other triangle with
     * `badSegment`.
     */
    static boolean crosses(List<Polyhedron.Point> points, Polyhedron.Triangle one, Polyhedron.Triangle two) {
        V[] a = Arrays.stream(one.indices()).mapToObj(id -> v(points.get(id))).toArray(V[]::new);
        V[] b = Arrays.stream(two.indices()).mapToObj(id -> v(points.get(id))).toArray(V[]::new);
        // Axis-aligned box rejection with EPS slack per axis; `k` copies the loop variable because
        // lambdas need an effectively final value.
        for (int axis = 0; axis < 3; axis++) {
            int k = axis;
            if (Arrays.stream(a).mapToDouble(p -> p.axis(k)).max().orElseThrow() < Arrays.stream(b)
                    .mapToDouble(p -> p.axis(k)).min().orElseThrow() - EPS
                    || Arrays.stream(b).mapToDouble(p -> p.axis(k)).max().orElseThrow()
                    < Arrays.stream(a).mapToDouble(p -> p.axis(k)).min().orElseThrow() - EPS) {
                return false;
            }
        }
        // Shared corners are found by exact coordinate equality of the records, not by index.
        ArrayList<V> shared = new ArrayList<>(3);
        for (V point : a) {
            if (point.equals(b[0]) || point.equals(b[1]) || point.equals(b[2])) {
                shared.add(point);
            }
        }
        // Two equal positions count as a shared edge only if the triangles also share two indices;
        // equal points under different indices are treated as shared vertices only.
        boolean sharedEdge = shared.size() == 2 && Arrays.stream(one.indices()).filter(two::uses).count() == 2;
        for (int i = 0; i < 3; i++) {
            if (badSegment(a[i], a[(i + 1) % 3], b, shared, sharedEdge)
                    || badSegment(b[i], b[(i + 1) % 3], a, shared, sharedEdge)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Treats any point on a face as inside. Otherwise it sums the solid angle each triangle
     * subtends from the point, which totals about ±4π inside a closed shell and about 0 outside.
     * Abs and the 2π threshold make the result independent of winding direction. When a cavity
     * shell is wound opposite to its enclosing shell, the two totals cancel and a point in the
     * cavity counts as outside.
     */
    static boolean contains(List<Polyhedron.Face> faces, double x, double y, double z) {
        V point = new V(x, y, z);
        double winding = 0.0;
        for (Polyhedron.Face face : faces) {
            V a = v(face.vertices().get(0));
            V b = v(face.vertices().get(1));
            V c = v(face.vertices().get(2));
            if (inTriangle(point, a, b, c)) {
                return true;
            }
            a = a.sub(point);
            b = b.sub(point);
            c = c.sub(point);
            double la = a.length(), lb = b.length(), lc = c.length();
            // The standard triangle solid-angle formula: tan(Ω/2) equals the triple product over
            // |a||b||c| + (a·b)|c| + (b·c)|a| + (c·a)|b|. `atan2` keeps the correct quadrant when
            // the denominator is negative.
            winding += 2 * Math.atan2(a.dot(b.cross(c)),
                    la * lb * lc + a.dot(b) * lc + b.dot(c) * la + c.dot(a) * lb);
        }
        return Math.abs(winding) > 2 * Math.PI;
    }

    /**
     * A grid cell's extent on one axis, clipped to the bounds, as center and half-width.
     */
    private record CellSpan(double center, double half) {}

    /**
     * Cell i covers [i·step, (i+1)·step] clipped to [min,max] and is null if nothing remains.
     * Example: step 1 and min 2.5 make cells 0 and 1 null and cell 2 span [2.5,3] (center 2.75,
     * half 0.25). The half-width grows by EPS when mere surface contact should count and shrinks
     * by EPS when it should not.
     */
    private static CellSpan[] cellSpans(double min, double max, int n, double step, boolean surfaceContact) {
        CellSpan[] spans = new CellSpan[n];
        for (int i = 0; i < n; i++) {
            double lo = Math.max(i * step, min);
            double hi = Math.min((i + 1) * step, max);
            if (lo < hi) {
                spans[i] = new CellSpan((lo + hi) * 0.5,
                        (hi - lo) * 0.5 + (surfaceContact ? EPS : -EPS));
            }
        }
        return spans;
    }

    /**
     * One separating-axis interval: the triangle's projection [min,max] onto `axis`.
     */
    private record Projection(V axis, double min, double max) {
        boolean separates(CellSpan x, CellSpan y, CellSpan z) {
            double center = axis.x * x.center + axis.y * y.center + axis.z * z.center;
            double radius = Math.abs(axis.x) * x.half
                    + Math.abs(axis.y) * y.half
                    + Math.abs(axis.z) * z.half;
            // Projects the box as center ± radius, where radius is the sum of |axis_i|·half_i; the
            // box and triangle are separated when the intervals do not overlap.
            return min - center > radius || max - center < -radius;
        }
    }

    /**
     * Builds the 13 candidate separating axes for a triangle against an axis-aligned box: three
     * box axes, the triangle normal, and the nine edge-by-axis cross products. They are computed
     * once per face and reused for every cell.
     */
    private static List<Projection> triangleProjections(V a, V b, V c, V normal) {
        List<V> axes = List.of(new V(1, 0, 0), new V(0, 1, 0), new V(0, 0, 1));
        ArrayList<V> tests = new ArrayList<>(axes);
        tests.add(normal);
        for (V edge : List.of(b.sub(a), c.sub(b), a.sub(c))) {
            for (V axis : axes) {
                tests.add(edge.cross(axis));
            }
        }
        ArrayList<Projection> projections = new ArrayList<>(tests.size());
        for (V axis : tests) {
            // An edge parallel to a box axis gives a zero cross product, which cannot separate
            // anything, so it is skipped.
            if (axis.dot(axis) < 1e-20) continue;
            double p = a.dot(axis);
            double q = b.dot(axis);
            double r = c.dot(axis);
            projections.add(new Projection(axis, Math.min(p, Math.min(q, r)), Math.max(p, Math.max(q, r))));
        }
        return projections;
    }

    private static boolean triangleOverlaps(List<Projection> projections,
            CellSpan x, CellSpan y, CellSpan z) {
        for (Projection projection : projections) {
            if (projection.separates(x, y, z)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Uses a grid origin at zero and counts surface contact as occupied only beyond the EPS-shrunk
     * cell.
     */
    static boolean[][][] voxelOccupancy(List<Polyhedron.Face> faces, Polyhedron.Box bounds, int n) {
        return voxelOccupancy(faces, bounds, n, 0, 0, 0);
    }

    /**
     * Same as above with a grid origin, still without the surface-contact inflation.
     */
    static boolean[][][] voxelOccupancy(List<Polyhedron.Face> faces, Polyhedron.Box bounds, int n,
            double ox, double oy, double oz) {
        return voxelOccupancy(faces, bounds, n, ox, oy, oz, false);
    }

    /**
     * Marks cells of an n³ grid spanning 16 units per axis whose origin is (ox,oy,oz) in world
     * coordinates. Cells are marked if any face overlaps them (separating-axis test) or if their
     * center lies inside the mesh. Inside tests are shared along x rows: `contains` is rerun only
     * after a face might cross the row.
     */
    static boolean[][][] voxelOccupancy(List<Polyhedron.Face> faces, Polyhedron.Box bounds, int n,
            double ox, double oy, double oz, boolean surfaceContact) {
        // n=16 gives 1-unit cells and n=32 gives 0.5-unit cells; bounds outside [0,16] produce
        // null cells that are never filled.
        double step = 16.0 / n;
        CellSpan[] xs = cellSpans(bounds.x0(), bounds.x1(), n, step, surfaceContact);
        CellSpan[] ys = cellSpans(bounds.y0(), bounds.y1(), n, step, surfaceContact);
        CellSpan[] zs = cellSpans(bounds.z0(), bounds.z1(), n, step, surfaceContact);
        boolean[][][] occupied = new boolean[n][n][n];
        boolean[][][] possibleCrossing = new boolean[n][n][n];

        for (Polyhedron.Face face : faces) {
            // Faces are moved into grid-local coordinates here, and cell centers are moved back by
            // the same offset before `contains`, which works on world positions.
            V offset = new V(ox, oy, oz);
            V a = v(face.vertices().get(0)).sub(offset);
            V b = v(face.vertices().get(1)).sub(offset);
            V c = v(face.vertices().get(2)).sub(offset);
            V normal = b.sub(a).cross(c.sub(b));
            List<Projection> projections = triangleProjections(a, b, c, normal);
            double normalLength = normal.length();
            double minX = Math.min(a.x, Math.min(b.x, c.x));
            double maxX = Math.max(a.x, Math.max(b.x, c.x));
            double minY = Math.min(a.y, Math.min(b.y, c.y));
            double maxY = Math.max(a.y, Math.max(b.y, c.y));
            double minZ = Math.min(a.z, Math.min(b.z, c.z));
            double maxZ = Math.max(a.z, Math.max(b.z, c.z));
            // Padding grows with the triangle's extent relative to its normal length, so thin
            // triangles get a wider margin around their bounding box.
            double padding = EPS * (1.0 + 2.0
                    * Math.max(maxX - minX, Math.max(maxY - minY, maxZ - minZ))
                    / normalLength);
            double lowX = minX - padding;
            double highX = maxX + padding;
            double lowY = minY - padding;
            double highY = maxY + padding;
            double lowZ = minZ - padding;
            double highZ = maxZ + padding;
            // Converts the padded box to clamped cell indices. A box entirely outside the grid
            // gives first > last, so the loops do nothing.
            int firstX = Math.max(0, (int) Math.floor(lowX / step));
            int lastX = Math.min(n - 1, (int) Math.floor(highX / step));
            int firstY = Math.max(0, (int) Math.floor(lowY / step));
            int lastY = Math.min(n - 1, (int) Math.floor(highY / step));
            int firstZ = Math.max(0, (int) Math.floor(lowZ / step));
            int lastZ = Math.min(n - 1, (int) Math.floor(highZ / step));
            double tolerance = EPS * normalLength;

            for (int y = firstY; y <= lastY; y++) {
                for (int z = firstZ; z <= lastZ; z++) {
                    CellSpan cy = ys[y];
                    CellSpan cz = zs[z];
                    if (cy == null || cz == null) continue;
                    for (int x = firstX; x <= lastX; x++) {
                        if (xs[x] == null || occupied[x][y][z]) continue;
                        if (triangleOverlaps(projections, xs[x], cy, cz)) {
                            occupied[x][y][z] = true;
                        }
                    }
                    // A face can change the inside status between two centers on this row only if
                    // the row's y,z lie within its padded box; other rows skip the crossing scan.
                    if (cy.center < lowY || cy.center > highY
                            || cz.center < lowZ || cz.center > highZ) {
                        continue;
                    }
                    // The plane function n·(p − a) with y,z fixed at the row; only the x term
                    // changes along the row.
                    double row = normal.y * (cy.center - a.y) + normal.z * (cz.center - a.z);
                    // Examines each pair of neighbouring cell centers (x-1, x), including the pair
                    // just past the face's range. A sign change or near-zero value means the plane
                    // may pass between them, and the flag is set on cell x.
                    for (int x = Math.max(1, firstX); x <= Math.min(n - 1, lastX + 1); x++) {
                        CellSpan before = xs[x - 1], after = xs[x];
                        if (before == null || after == null || before.center > highX
                                || after.center < lowX || possibleCrossing[x][y][z]) continue;
                        double from = normal.x * (before.center - a.x) + row;
                        double to = normal.x * (after.center - a.x) + row;
                        if (Math.min(from, to) <= tolerance && Math.max(from, to) >= -tolerance) {
                            possibleCrossing[x][y][z] = true;
                        }
                    }
                }
            }
        }

        // Walks each row and calls `contains` only at the first unoccupied cell and again after
        // each flagged cell; all other empty cells inherit the last result.
        for (int y = 0; y < n; y++) {
            for (int z = 0; z < n; z++) {
                if (ys[y] == null || zs[z] == null) continue;
                boolean known = false;
                boolean inside = false;
                for (int x = 0; x < n; x++) {
                    if (xs[x] == null) continue;
                    // The reset is checked before the occupied skip, so a crossing inside a run of
                    // surface cells still forces a fresh test for the next empty cell.
                    if (possibleCrossing[x][y][z]) known = false;
                    if (occupied[x][y][z]) continue;
                    if (!known) {
                        inside = contains(faces, xs[x].center + ox, ys[y].center + oy, zs[z].center + oz);
                        known = true;
                    }
                    occupied[x][y][z] = inside;
                }
            }
        }
        return occupied;
    }

    /**
     * The closest point on a triangle together with its barycentric weights for a, b, c.
     */
    private record Closest(V point, double a, double b, double c) {}

    /**
     * Finds the closest point by testing the Voronoi regions in turn: vertex a, vertex b, edge ab,
     * vertex c, edge ac, edge bc, then the interior. Example: a=(0,0,0), b=(1,0,0), c=(0,1,0),
     * p=(0.5,-1,0) gives d1=0.5, d3=-0.5, vc=-1, so edge ab with t=0.5, point (0.5,0,0) and
     * weights (0.5,0.5,0).
     */
    private static Closest closest(V p, V a, V b, V c) {
        V ab = b.sub(a), ac = c.sub(a), ap = p.sub(a);
        double d1 = ab.dot(ap), d2 = ac.dot(ap);
        if (d1 <= 0 && d2 <= 0) return new Closest(a, 1, 0, 0);
        V bp = p.sub(b);
        double d3 = ab.dot(bp), d4 = ac.dot(bp);
        if (d3 >= 0 && d4 <= d3) return new Closest(b, 0, 1, 0);
        double vc = d1 * d4 - d3 * d2;
        if (vc <= 0 && d1 >= 0 && d3 <= 0) {
            double t = d1 / (d1 - d3);
            return new Closest(a.add(ab.mul(t)), 1 - t, t, 0);
        }
        V cp = p.sub(c);
        double d5 = ab.dot(cp), d6 = ac.dot(cp);
        if (d6 >= 0 && d5 <= d6) return new Closest(c, 0, 0, 1);
        double vb = d5 * d2 - d1 * d6;
        if (vb <= 0 && d2 >= 0 && d6 <= 0) {
            double t = d2 / (d2 - d6);
            return new Closest(a.add(ac.mul(t)), 1 - t, 0, t);
        }
        double va = d3 * d6 - d5 * d4;
        if (va <= 0 && d4 - d3 >= 0 && d5 - d6 >= 0) {
            double t = (d4 - d3) / ((d4 - d3) + (d5 - d6));
            return new Closest(b.add(c.sub(b).mul(t)), 0, 1 - t, t);
        }
        double inv = 1 / (va + vb + vc);
        double v = vb * inv, w = vc * inv;
        return new Closest(a.add(ab.mul(v)).add(ac.mul(w)), 1 - v - w, v, w);
    }

    /**
     * Adds each point that no triangle uses, and whose position equals no used point, into the
     * surface. The point goes into its nearest triangle, or into the edge it projects onto,
     * splitting neighbours so the winding is kept. Points are processed in index order against the
     * growing list, so later points can land on triangles made for earlier ones. Throws if there
     * are no triangles to attach to.
     */
    static List<Polyhedron.Triangle> attachUnused(List<Polyhedron.Point> points,
            List<Polyhedron.Triangle> initial) {
        List<Polyhedron.Triangle> faces = new ArrayList<>(initial);
        for (int index = 0; index < points.size(); index++) {
            int vertex = index;
            if (faces.stream().anyMatch(tri -> tri.uses(vertex))
                    || faces.stream().flatMapToInt(tri -> Arrays.stream(tri.indices()))
                    .anyMatch(id -> points.get(id).equals(points.get(vertex)))) {
                continue;
            }
            int best = -1;
            double distance = Double.POSITIVE_INFINITY;
            Closest location = null;
            for (int i = 0; i < faces.size(); i++) {
                Polyhedron.Triangle t = faces.get(i);
                Closest hit = closest(v(points.get(index)), v(points.get(t.a())),
                        v(points.get(t.b())), v(points.get(t.c())));
                double d = hit.point.sub(v(points.get(index))).length();
                // A new triangle must be closer by more than EPS, so near-ties keep the earliest
                // triangle.
                if (d < distance - EPS) {
                    distance = d;
                    best = i;
                    location = hit;
                }
            }
            if (best < 0) {
                throw invalid();
            }
            Polyhedron.Triangle selected = faces.get(best);
            int from = -1, to = -1;
            // A near-zero weight means the closest point lies on the opposite edge: a≈0 selects
            // b–c. A point nearest a vertex has two zero weights, and the first one tested decides
            // the edge.
            if (location.a < EPS) {
                from = selected.b();
                to = selected.c();
            } else if (location.b < EPS) {
                from = selected.c();
                to = selected.a();
            } else if (location.c < EPS) {
                from = selected.a();
                to = selected.b();
            }
            // Every triangle using the chosen edge is split, in both neighbouring triangles, so
            // the new vertex joins the mesh without a crack.
            if (from >= 0) {
                List<Polyhedron.Triangle> changed = new ArrayList<>();
                for (Polyhedron.Triangle t : faces) {
                    if (!t.uses(from) || !t.uses(to)) {
                        changed.add(t);
                        continue;
                    }
                    int[] ids = t.indices();
                    for (int j = 0; j < 3; j++) {
                        if (edge(ids[j], ids[(j + 1) % 3]) == edge(from, to)) {
                            // Triangle (i,j,k) with edge i→j becomes (i,new,k) and (new,j,k); both
                            // keep the original turning direction.
                            changed.add(new Polyhedron.Triangle(ids[j], index, ids[(j + 2) % 3]));
                            changed.add(new Polyhedron.Triangle(index, ids[(j + 1) % 3], ids[(j + 2) % 3]));
                            break;
                        }
                    }
                }
                faces = changed;
            } else {
                // An interior hit replaces the triangle with a fan of three around the new vertex,
                // each keeping the original winding.
                faces.remove(best);
                faces.add(new Polyhedron.Triangle(selected.a(), selected.b(), index));
                faces.add(new Polyhedron.Triangle(selected.b(), selected.c(), index));
                faces.add(new Polyhedron.Triangle(selected.c(), selected.a(), index));
            }
        }
        return List.copyOf(faces);
    }

    /**
     * Deletes a vertex and the triangles around it, then fills the hole by ear clipping the ring
     * of their opposite edges. Indices above the removed one are shifted down, and the result is
     * built with `Polyhedron.mesh`. An unused vertex only removes the point and shifts indices.
     * Throws if the index is out of range or the ring is not one simple cycle or cannot be
     * clipped.
     */
    static Polyhedron removeVertex(List<Polyhedron.Point> vertices, List<Polyhedron.Triangle> triangles,
            int index, ShapeBounds bounds) {
        if (index < 0 || index >= vertices.size()) {
            throw invalid();
        }
        List<Polyhedron.Triangle> result = new ArrayList<>();
        Map<Integer, Integer> next = new LinkedHashMap<>();
        for (Polyhedron.Triangle t : triangles) {
            if (!t.uses(index)) {
                result.add(t);
                continue;
            }
            int[] ids = t.indices();
            for (int j = 0; j < 3; j++) {
                if (ids[j] == index) {
                    // For triangle (index,u,w) this records the link u→w. The links follow each
                    // triangle's winding, so the ring keeps the orientation of the surrounding
                    // surface.
                    next.put(ids[(j + 1) % 3], ids[(j + 2) % 3]);
                }
            }
        }
        if (!next.isEmpty()) {
            List<Integer> ring = new ArrayList<>();
            int start = next.keySet().iterator().next();
            // Follows links from the first key; revisiting a vertex before returning to start, or
            // reaching a vertex without a link, means the neighbourhood is not a single disc.
            for (int current = start; true; current = next.get(current)) {
                if (ring.contains(current) || !next.containsKey(current)) {
                    throw invalid();
                }
                ring.add(current);
                if (next.get(current) == start) {
                    break;
                }
            }
            // A walk that closes early leaves links unvisited, which means the removed triangles
            // formed more than one loop.
            if (ring.size() != next.size()) {
                throw invalid();
            }
            // Same vector-area normal as in `polygon`; no planarity check is made here because the
            // hole need not be flat.
            V normal = new V(0, 0, 0);
            for (int i = 0; i < ring.size(); i++) {
                normal = normal.add(v(vertices.get(ring.get(i))).cross(v(vertices.get(ring.get((i + 1) % ring.size())))));
            }
            int drop = dominant(normal);
            double sign = 0;
            for (int i = 0; i < ring.size(); i++) {
                sign += cross2(v(vertices.get(ring.get(i))), v(vertices.get(ring.get((i + 1) % ring.size()))), drop);
            }
            sign = Math.signum(sign);
            // A ring whose projection has zero area has no ear orientation to test against.
            if (sign == 0) {
                throw invalid();
            }
            // The same ear clipping as `polygon` on the projected ring; new triangles follow the
            // ring order, so they keep the winding of the removed fan.
            while (ring.size() > 3) {
                boolean clipped = false;
                for (int i = 0; i < ring.size(); i++) {
                    int a = ring.get((i + ring.size() - 1) % ring.size());
                    int b = ring.get(i);
                    int c = ring.get((i + 1) % ring.size());
                    V av = v(vertices.get(a));
                    V bv = v(vertices.get(b));
                    V cv = v(vertices.get(c));
                    if (sign * cross2(bv.sub(av), cv.sub(av), drop) <= EPS) {
                        continue;
                    }
                    boolean inside = false;
                    for (int other : ring) {
                        if (other == a || other == b || other == c) continue;
                        V p = v(vertices.get(other));
                        if (sign * cross2(bv.sub(av), p.sub(av), drop) >= -EPS
                                && sign * cross2(cv.sub(bv), p.sub(bv), drop) >= -EPS
                                && sign * cross2(av.sub(cv), p.sub(cv), drop) >= -EPS) {
                            inside = true;
                            break;
                        }
                    }
                    if (!inside) {
                        result.add(new Polyhedron.Triangle(a, b, c));
                        ring.remove(i);
                        clipped = true;
                        break;
                    }
                }
                if (!clipped) {
                    throw invalid();
                }
            }
            result.add(new Polyhedron.Triangle(ring.get(0), ring.get(1), ring.get(2)));
        }
        // Removing the point shifts every later index down by one, for example (0,3,4) becomes
        // (0,2,3) when index 2 is removed. No triangle still refers to `index` at this point.
        List<Polyhedron.Point> points = new ArrayList<>(vertices);
        points.remove(index);
        return Polyhedron.mesh(points, result.stream().map(tri ->
                new Polyhedron.Triangle(tri.a() > index ? tri.a() - 1 : tri.a(),
                        tri.b() > index ? tri.b() - 1 : tri.b(),
                        tri.c() > index ? tri.c() - 1 : tri.c())).toList(), bounds);
    }
}
