/*
 * Checks a triangle mesh for defects and builds triangles that close its holes or fill a chosen
 * polygon. inspect merges equal points and remaps faces. It flags faces that repeat a vertex set,
 * repeat a vertex, sit on an edge used by more than two faces, or cross another face, and it
 * collects edges used by one face. boundaryLoops chains those one-face edges into vertex loops.
 * triangulateLoops nests coplanar loops, splices holes into their enclosing loop with bridge, and
 * ear-clips the result in a 2D projection chosen from the loop's normal. orderFace and
 * triangulateFace apply the same projection and ear clipping to a caller-selected vertex set.
 */
package com.ralnevan.stabilizedturret.copypoly.geometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

public final class MeshOpenings {
    /**
     * Shared tolerance for box overlap, sweep cut-offs, normal detection and ear convexity; the
     * plane-distance and segment-crossing tests use their own tighter constants instead.
     */
    private static final double EPS = 1.0e-8;

    private MeshOpenings() {
    }

    /**
     * Result of inspect: the merged points that face indices refer to, the flagged faces (which
     * can include cap triangles absent from the input), the open edges as point pairs, and whether
     * the input mesh itself showed a defect.
     */
    public record Issues(List<Polyhedron.Point> points, List<Polyhedron.Triangle> faces,
                         List<Polyhedron.Edge> edges, boolean abnormal) {
    }

    /**
     * Axis-aligned box of one triangle, kept with the triangle so a list of boxes sorted by x0 can
     * drive a sweep along x.
     */
    private record Bounds(Polyhedron.Triangle triangle, double x0, double y0, double z0,
                          double x1, double y1, double z1) {
        /**
         * Takes the min and max of each coordinate over the referenced points; orElseThrow only
         * fires on an empty index array.
         */
        Bounds(Polyhedron.Triangle t, List<Polyhedron.Point> p) {
            this(t, Arrays.stream(t.indices()).mapToDouble(i -> p.get(i).x()).min().orElseThrow(),
                    Arrays.stream(t.indices()).mapToDouble(i -> p.get(i).y()).min().orElseThrow(),
                    Arrays.stream(t.indices()).mapToDouble(i -> p.get(i).z()).min().orElseThrow(),
                    Arrays.stream(t.indices()).mapToDouble(i -> p.get(i).x()).max().orElseThrow(),
                    Arrays.stream(t.indices()).mapToDouble(i -> p.get(i).y()).max().orElseThrow(),
                    Arrays.stream(t.indices()).mapToDouble(i -> p.get(i).z()).max().orElseThrow());
        }

        /**
         * Boxes overlap on all three axes, with EPS slack so triangles that merely share a vertex
         * or edge still count as touching and reach the exact test.
         */
        boolean touches(Bounds o) {
            return o.x0 <= x1 + EPS && x0 <= o.x1 + EPS && o.y0 <= y1 + EPS && y0 <= o.y1 + EPS
                    && o.z0 <= z1 + EPS && z0 <= o.z1 + EPS;
        }
    }

    /**
     * Returns defects after merging points that compare equal; all index-based output refers to
     * the merged list, not rawPoints.
     */
    public static Issues inspect(List<Polyhedron.Point> rawPoints, List<Polyhedron.Triangle> rawFaces) {
        var map = new LinkedHashMap<Polyhedron.Point, Integer>();
        int[] remap = new int[rawPoints.size()];
        for (int i = 0; i < rawPoints.size(); i++) {
            // Each distinct point gets the next index in first-seen order, so with points A, B, A
            // the remap is [0, 1, 0] and the merged list is [A, B].
            remap[i] = map.computeIfAbsent(rawPoints.get(i), p -> map.size());
        }
        var points = List.copyOf(map.keySet());
        // Faces keep their vertex order but switch to merged indices, so faces that differed only
        // by duplicate points now compare equal below.
        var faces = rawFaces.stream()
                .map(face -> new Polyhedron.Triangle(remap[face.a()], remap[face.b()], remap[face.c()]))
                .toList();
        var bad = new LinkedHashSet<Polyhedron.Triangle>();
        // Maps each undirected edge key to the indices of the faces using it, in insertion order.
        var edges = new LinkedHashMap<Long, List<Integer>>();
        var keys = new HashMap<List<Integer>, Integer>();
        for (int i = 0; i < faces.size(); i++) {
            var f = faces.get(i);
            // Sorting the vertex ids makes the key independent of winding, so (1, 2, 3) and (3, 2,
            // 1) collide; both the first holder and the later face are flagged.
            var key = Arrays.stream(f.indices()).sorted().boxed().toList();
            var duplicate = keys.putIfAbsent(key, i);
            if (duplicate != null) {
                bad.add(faces.get(duplicate));
                bad.add(f);
            }
            // A vertex appearing twice in the key marks a collapsed face; the face can be added
            // more than once, which the set absorbs.
            for (int id : f.indices()) {
                if (Collections.frequency(key, id) > 1) {
                    bad.add(f);
                }
            }
            for (int j = 0; j < 3; j++) {
                var idx = f.indices();
                // Edges are keyed without direction, so two faces sharing an edge with opposite
                // windings land in the same list.
                edges.computeIfAbsent(edge(idx[j], idx[(j + 1) % 3]), x -> new ArrayList<>()).add(i);
            }
        }
        var open = new ArrayList<Polyhedron.Edge>();
        edges.forEach((e, owners) -> {
            // An edge with a single owner is open; the key is unpacked back into its smaller and
            // larger point indices.
            if (owners.size() == 1) {
                open.add(new Polyhedron.Edge(points.get((int) (e >> 32)), points.get((int) e.longValue())));
            } else if (owners.size() > 2) {
                for (int id : owners) {
                    bad.add(faces.get(id));
                }
            }
        });
        // Sorting boxes by x0 lets the inner loop stop at the first box starting past a's right
        // side, since every later box starts at least as far right.
        var bounds = faces.stream().map(t -> new Bounds(t, points))
                .sorted(Comparator.comparingDouble(Bounds::x0)).toList();
        for (int i = 0; i < bounds.size(); i++) {
            for (int j = i + 1; j < bounds.size(); j++) {
                var a = bounds.get(i);
                var b = bounds.get(j);
                if (b.x0 > a.x1 + EPS) {
                    break;
                }
                // The cheap box test screens pairs before MeshGeometry.crosses runs the triangle
                // test; both faces of a crossing pair are flagged.
                if (a.touches(b) && MeshGeometry.crosses(points, a.triangle, b.triangle)) {
                    bad.add(a.triangle);
                    bad.add(b.triangle);
                }
            }
        }
        // Computed before the cap check, so cap triangles flagged below appear in faces without
        // setting abnormal; an empty mesh is abnormal even with nothing flagged.
        boolean abnormal = !bad.isEmpty() || !open.isEmpty() || faces.isEmpty();
        // Each cap triangle that would fill an open loop is flagged when it intersects no surface
        // triangle, reusing the x-sorted boxes.
        for (var cap : previewCaps(points, faces)) {
            var c = new Bounds(cap, points);
            if (!intersectsSurface(points, c, bounds)) {
                bad.add(cap);
            }
        }
        return new Issues(points, List.copyOf(bad), List.copyOf(open), abnormal);
    }

    /**
     * Walks the x-sorted surface boxes, stops at the first one starting past the cap's right side,
     * and returns true on the first crossing found.
     */
    private static boolean intersectsSurface(List<Polyhedron.Point> p, Bounds cap, List<Bounds> surface) {
        for (var b : surface) {
            if (b.x0 > cap.x1 + EPS) {
                break;
            }
            if (cap.touches(b) && MeshGeometry.crosses(p, cap.triangle, b.triangle)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Packs an undirected edge into one long: smaller index in the high 32 bits, larger in the low
     * 32, so edge(5, 2) and edge(2, 5) both give (2 << 32) | 5. Unpacking with >> 32 and an int
     * cast relies on non-negative indices.
     */
    private static long edge(int a, int b) {
        return ((long) Math.min(a, b) << 32) | (Math.max(a, b) & 0xFFFFFFFFL);
    }

    /**
     * Chains edges used by exactly one face into closed vertex loops. A loop is kept only when
     * each vertex after the start has two boundary neighbours and the walk returns to the start
     * without revisiting a vertex; a failed walk drops its loop, and the edges it already consumed
     * are not retried.
     */
    public static List<List<Integer>> boundaryLoops(List<Polyhedron.Triangle> faces) {
        var counts = new LinkedHashMap<Long, Integer>();
        for (var t : faces) {
            var p = t.indices();
            for (int i = 0; i < 3; i++) {
                counts.merge(edge(p[i], p[(i + 1) % 3]), 1, Integer::sum);
            }
        }
        // Each boundary vertex lists its boundary neighbours; unused holds the boundary edges not
        // yet claimed by a walk.
        var adjacency = new LinkedHashMap<Integer, List<Integer>>();
        var unused = new LinkedHashSet<Long>();
        counts.forEach((edge, count) -> {
            if (count == 1) {
                int a = (int) (edge >> 32);
                int b = (int) edge.longValue();
                adjacency.computeIfAbsent(a, x -> new ArrayList<>()).add(b);
                adjacency.computeIfAbsent(b, x -> new ArrayList<>()).add(a);
                unused.add(edge);
            }
        });
        var loops = new ArrayList<List<Integer>>();
        while (!unused.isEmpty()) {
            // The walk starts at the seed's smaller vertex and moves toward its larger one, so
            // loop direction comes from index order, not face winding.
            long seed = unused.iterator().next();
            int start = (int) (seed >> 32);
            int prev = start;
            int cur = (int) seed;
            var loop = new ArrayList<Integer>();
            loop.add(start);
            unused.remove(seed);
            boolean ok = true;
            while (cur != start) {
                // A repeated vertex, or a vertex with other than two boundary neighbours such as a
                // pinch point, ends the walk as a failure.
                if (loop.contains(cur) || adjacency.get(cur).size() != 2) {
                    ok = false;
                    break;
                }
                loop.add(cur);
                int p = prev;
                // Stepping to the neighbour that is not prev continues around the loop; the edge
                // must still be unused, which stops two walks from sharing an edge.
                var next = adjacency.get(cur).stream().filter(id -> id != p).findFirst();
                if (next.isEmpty() || !unused.remove(edge(cur, next.get()))) {
                    ok = false;
                    break;
                }
                prev = cur;
                cur = next.get();
            }
            // Fewer than three vertices enclose no area and are discarded.
            if (ok && loop.size() >= 3) {
                loops.add(List.copyOf(loop));
            }
        }
        return List.copyOf(loops);
    }

    /**
     * Newell's method sums the normal of the loop's plane; the axis of its largest component is
     * dropped so the 2D projection keeps the most area. Results 0, 1, 2 mean x, y, z, and ties
     * favour the earlier axis.
     */
    private static int drop(List<Polyhedron.Point> p, List<Integer> loop) {
        double x = 0;
        double y = 0;
        double z = 0;
        for (int i = 0; i < loop.size(); i++) {
            var a = p.get(loop.get(i));
            var b = p.get(loop.get((i + 1) % loop.size()));
            x += (a.y() - b.y()) * (a.z() + b.z());
            y += (a.z() - b.z()) * (a.x() + b.x());
            z += (a.x() - b.x()) * (a.y() + b.y());
        }
        return Math.abs(x) >= Math.abs(y) && Math.abs(x) >= Math.abs(z) ? 0 : Math.abs(y) >= Math.abs(z) ? 1 : 2;
    }

    private record P(double x, double y) {
    }

    /**
     * Drops one coordinate: axis 0 keeps (y, z), 1 keeps (x, z), 2 keeps (x, y).
     */
    private static P p(Polyhedron.Point p, int drop) {
        return drop == 0 ? new P(p.y(), p.z()) : drop == 1 ? new P(p.x(), p.z()) : new P(p.x(), p.y());
    }

    /**
     * Twice the signed area of triangle a, b, c, positive when the points turn counter-clockwise;
     * for (0,0), (1,0), (0,1) it is 1.
     */
    private static double cross(P a, P b, P c) {
        return (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x);
    }

    /**
     * Shoelace formula in the projected plane; the sign gives the loop's orientation there, so a
     * unit square listed counter-clockwise gives 1 and clockwise gives -1.
     */
    private static double area(List<Integer> loop, List<Polyhedron.Point> points, int drop) {
        double a = 0;
        for (int i = 0; i < loop.size(); i++) {
            var p = p(points.get(loop.get(i)), drop);
            var q = p(points.get(loop.get((i + 1) % loop.size())), drop);
            a += p.x * q.y - p.y * q.x;
        }
        return a / 2;
    }

    /**
     * Even-odd test counting how many loop edges a ray from the point toward +x crosses; points
     * exactly on an edge may land either way.
     */
    private static boolean inside(P point, List<Integer> loop, List<Polyhedron.Point> points, int drop) {
        boolean inside = false;
        for (int i = 0, j = loop.size() - 1; i < loop.size(); j = i++) {
            var a = p(points.get(loop.get(i)), drop);
            var b = p(points.get(loop.get(j)), drop);
            // The first condition keeps only edges that straddle the ray's y, which also excludes
            // horizontal edges and so the division by zero.
            if ((a.y > point.y) != (b.y > point.y)
                    && point.x < (b.x - a.x) * (point.y - a.y) / (b.y - a.y) + a.x) {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * True when every vertex of both loops lies within 1.0e-7 of the plane through outer's first
     * vertex. The normal comes from the first non-degenerate fan triangle of outer; a fully
     * collinear outer loop has none and counts as not coplanar.
     */
    private static boolean coplanar(List<Polyhedron.Point> points, List<Integer> outer, List<Integer> hole) {
        var a = points.get(outer.getFirst());
        double[] n = null;
        for (int i = 1; i < outer.size() - 1; i++) {
            var b = points.get(outer.get(i));
            var c = points.get(outer.get(i + 1));
            double ux = b.x() - a.x();
            double uy = b.y() - a.y();
            double uz = b.z() - a.z();
            double vx = c.x() - a.x();
            double vy = c.y() - a.y();
            double vz = c.z() - a.z();
            var candidate = new double[]{uy * vz - uz * vy, uz * vx - ux * vz, ux * vy - uy * vx};
            if (Math.abs(candidate[0]) + Math.abs(candidate[1]) + Math.abs(candidate[2]) > EPS) {
                n = candidate;
                break;
            }
        }
        if (n == null) {
            return false;
        }
        // Scaling the tolerance by the normal's length turns the test into a true distance,
        // independent of the fan triangle's size.
        double scale = Math.sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]);
        for (var loop : List.of(outer, hole)) {
            for (int id : loop) {
                var p = points.get(id);
                if (Math.abs(n[0] * (p.x() - a.x()) + n[1] * (p.y() - a.y()) + n[2] * (p.z() - a.z()))
                        > 1.0e-7 * scale) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Triangles that would close every boundary loop of the faces, indexed into points.
     */
    public static List<Polyhedron.Triangle> previewCaps(List<Polyhedron.Point> points,
                                                        List<Polyhedron.Triangle> faces) {
        return triangulateLoops(points, boundaryLoops(faces));
    }

    /**
     * Fills loops, treating loops nested inside others as holes. parent[i] is the smallest
     * coplanar loop with larger projected area that contains i's first vertex, or -1. Loops at
     * even depth are filled with their direct children cut out; loops at odd depth are only holes.
     * A loop whose bridging or ear clipping throws contributes no triangles, and the rest are
     * still returned.
     */
    static List<Polyhedron.Triangle> triangulateLoops(List<Polyhedron.Point> points, List<List<Integer>> loops) {
        var out = new ArrayList<Polyhedron.Triangle>();
        var parent = new int[loops.size()];
        Arrays.fill(parent, -1);
        for (int i = 0; i < loops.size(); i++) {
            double best = Double.POSITIVE_INFINITY;
            for (int j = 0; j < loops.size(); j++) {
                if (i == j || !coplanar(points, loops.get(i), loops.get(j))) {
                    continue;
                }
                int d = drop(points, loops.get(j));
                double outer = Math.abs(area(loops.get(j), points, d));
                double inner = Math.abs(area(loops.get(i), points, d));
                // Both areas use j's projection so they are comparable; containment is judged from
                // i's first vertex alone.
                if (outer > inner + EPS && outer < best
                        && inside(p(points.get(loops.get(i).getFirst()), d), loops.get(j), points, d)) {
                    best = outer;
                    parent[i] = j;
                }
            }
        }
        for (int i = 0; i < loops.size(); i++) {
            int depth = 0;
            // Counts ancestors: for an island inside a hole inside an outer loop the depths are 0,
            // 1, 2, so the island is filled again.
            for (int p = parent[i]; p >= 0; p = parent[p]) {
                depth++;
            }
            if (depth % 2 != 0) {
                continue;
            }
            int d = drop(points, loops.get(i));
            List<Integer> outer = new ArrayList<>(loops.get(i));
            // The outer boundary is made counter-clockwise in the projection, as ears requires.
            if (area(outer, points, d) < 0) {
                Collections.reverse(outer);
            }
            var holes = new ArrayList<List<Integer>>();
            for (int j = 0; j < loops.size(); j++) {
                if (parent[j] == i) {
                    var h = new ArrayList<>(loops.get(j));
                    // Holes are made clockwise, opposite the outer loop, so after bridging the
                    // combined boundary keeps the filled region on its left.
                    if (area(h, points, d) > 0) {
                        Collections.reverse(h);
                    }
                    holes.add(h);
                }
            }
            // Holes are spliced in turn, so later holes bridge to a boundary that already includes
            // earlier ones.
            try {
                for (var h : holes) {
                    outer = bridge(outer, h, holes, points, d);
                }
                out.addAll(ears(outer, points, d));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return List.copyOf(out);
    }

    /**
     * Proper crossing of segments ab and cd: each segment's ends lie strictly on opposite sides of
     * the other; shared endpoints and collinear overlap do not count.
     */
    private static boolean crosses(P a, P b, P c, P d) {
        return cross(a, b, c) * cross(a, b, d) < -1.0e-9 && cross(c, d, a) * cross(c, d, b) < -1.0e-9;
    }

    /**
     * Joins a hole to the outer boundary with a two-way slit from the hole's rightmost projected
     * vertex to the nearest outer vertex it can reach. A candidate is rejected when the slit's
     * midpoint is outside outer or inside any hole, or when the slit properly crosses an edge of
     * any loop; with no candidate it throws.
     */
    private static List<Integer> bridge(List<Integer> outer, List<Integer> hole,
                                        List<List<Integer>> holes, List<Polyhedron.Point> points, int d) {
        int hi = 0;
        for (int i = 1; i < hole.size(); i++) {
            if (p(points.get(hole.get(i)), d).x > p(points.get(hole.get(hi)), d).x) {
                hi = i;
            }
        }
        var h = p(points.get(hole.get(hi)), d);
        int oi = -1;
        double best = Double.POSITIVE_INFINITY;
        for (int i = 0; i < outer.size(); i++) {
            var o = p(points.get(outer.get(i)), d);
            var mid = new P((h.x + o.x) / 2, (h.y + o.y) / 2);
            double length = Math.pow(h.x - o.x, 2) + Math.pow(h.y - o.y, 2);
            // Squared lengths are compared, which keeps the same ordering as true lengths without
            // a square root.
            if (length >= best || !inside(mid, outer, points, d)
                    || holes.stream().anyMatch(x -> inside(mid, x, points, d))) {
                continue;
            }
            boolean blocked = false;
            var loops = new ArrayList<>(holes);
            loops.add(outer);
            for (var loop : loops) {
                for (int j = 0; j < loop.size(); j++) {
                    if (crosses(h, o, p(points.get(loop.get(j)), d),
                            p(points.get(loop.get((j + 1) % loop.size())), d))) {
                        blocked = true;
                    }
                }
            }
            if (!blocked) {
                best = length;
                oi = i;
            }
        }
        if (oi < 0) {
            throw new IllegalArgumentException("mesh");
        }
        // The result is outer up to o, the whole hole from its rightmost vertex back to it, then o
        // again and the rest of outer. For outer [0,1,2,3], oi = 1, hole [4,5,6] and hi = 2 this
        // gives [0,1,6,4,5,6,1,2,3].
        var joined = new ArrayList<Integer>(outer.subList(0, oi + 1));
        for (int i = 0; i <= hole.size(); i++) {
            joined.add(hole.get((hi + i) % hole.size()));
        }
        joined.add(outer.get(oi));
        joined.addAll(outer.subList(oi + 1, outer.size()));
        return joined;
    }

    /**
     * Ear clipping on a counter-clockwise loop: repeatedly removes the first vertex whose corner
     * is convex and whose triangle holds no other loop vertex, emitting that triangle. Throws when
     * no ear exists; a final three-vertex remainder is emitted only if strictly counter-clockwise.
     */
    private static List<Polyhedron.Triangle> ears(List<Integer> source, List<Polyhedron.Point> points, int d) {
        var loop = new ArrayList<>(source);
        var out = new ArrayList<Polyhedron.Triangle>();
        while (loop.size() > 3) {
            boolean cut = false;
            for (int i = 0; i < loop.size(); i++) {
                int a = loop.get((i + loop.size() - 1) % loop.size());
                int b = loop.get(i);
                int c = loop.get((i + 1) % loop.size());
                var A = p(points.get(a), d);
                var B = p(points.get(b), d);
                var C = p(points.get(c), d);
                // Reflex and nearly straight corners are skipped, which relies on the loop being
                // counter-clockwise.
                if (cross(A, B, C) <= EPS) {
                    continue;
                }
                boolean blocked = false;
                for (int id : loop) {
                    // Skipping by id also skips the repeated copies of a, b and c that bridge
                    // places along a slit, which would otherwise sit on the triangle's corners and
                    // block it.
                    if (id == a || id == b || id == c) {
                        continue;
                    }
                    var q = p(points.get(id), d);
                    // The -EPS slack counts points on the triangle's edges as inside, so a vertex
                    // touching an ear blocks it.
                    if (cross(A, B, q) >= -EPS && cross(B, C, q) >= -EPS && cross(C, A, q) >= -EPS) {
                        blocked = true;
                        break;
                    }
                }
                if (!blocked) {
                    out.add(new Polyhedron.Triangle(a, b, c));
                    // Removing the middle vertex shortens the loop by one, and the scan restarts
                    // from the beginning of the shortened loop.
                    loop.remove(i);
                    cut = true;
                    break;
                }
            }
            if (!cut) {
                throw new IllegalArgumentException("mesh");
            }
        }
        if (loop.size() == 3
                && cross(p(points.get(loop.get(0)), d), p(points.get(loop.get(1)), d),
                p(points.get(loop.get(2)), d)) > EPS) {
            out.add(new Polyhedron.Triangle(loop.get(0), loop.get(1), loop.get(2)));
        }
        return out;
    }

    /**
     * Returns the selected vertices in polygon order. A boundary loop with exactly the same vertex
     * set is returned in walk order, and three vertices are returned as given. Otherwise the
     * points are projected and sorted by increasing angle around their projected centroid, giving
     * a counter-clockwise order in that projection.
     */
    public static List<Integer> orderFace(List<Polyhedron.Point> points, List<Polyhedron.Triangle> faces,
                                          Collection<Integer> selected) {
        // Duplicates are dropped while keeping the caller's order; fewer than three distinct
        // vertices cannot form a face.
        var selectedSet = new LinkedHashSet<>(selected);
        if (selectedSet.size() < 3) {
            throw new IllegalArgumentException("face_polygon");
        }
        for (var loop : boundaryLoops(faces)) {
            if (new HashSet<>(loop).equals(selectedSet)) {
                return loop;
            }
        }
        var result = new ArrayList<>(selectedSet);
        if (result.size() == 3) {
            return result;
        }
        int drop = projectionAxis(points, result);
        double ox = 0;
        double oy = 0;
        for (int id : result) {
            var p = p(points.get(id), drop);
            ox += p.x;
            oy += p.y;
        }
        double cx = ox / result.size();
        double cy = oy / result.size();
        result.sort(Comparator.comparingDouble(id -> {
            var pr = p(points.get(id), drop);
            return Math.atan2(pr.y - cy, pr.x - cx);
        }));
        return result;
    }

    /**
     * Chooses the projection axis from the largest-area triangle among all vertex triples, at
     * cubic cost in the vertex count. Throws when every triple is collinear, since no normal
     * exists then.
     */
    private static int projectionAxis(List<Polyhedron.Point> points, List<Integer> ordered) {
        double bestLength = 0;
        int drop = -1;
        for (int i = 0; i < ordered.size(); i++) {
            for (int j = i + 1; j < ordered.size(); j++) {
                for (int k = j + 1; k < ordered.size(); k++) {
                    var a = points.get(ordered.get(i));
                    var b = points.get(ordered.get(j));
                    var c = points.get(ordered.get(k));
                    double ux = b.x() - a.x();
                    double uy = b.y() - a.y();
                    double uz = b.z() - a.z();
                    double vx = c.x() - a.x();
                    double vy = c.y() - a.y();
                    double vz = c.z() - a.z();
                    double nx = uy * vz - uz * vy;
                    double ny = uz * vx - ux * vz;
                    double nz = ux * vy - uy * vx;
                    double length = nx * nx + ny * ny + nz * nz;
                    if (length > bestLength) {
                        bestLength = length;
                        // Same dominant-axis rule as drop, with ties favouring x and then y.
                        drop = Math.abs(nx) >= Math.abs(ny) && Math.abs(nx) >= Math.abs(nz) ? 0
                                : Math.abs(ny) >= Math.abs(nz) ? 1 : 2;
                    }
                }
            }
        }
        if (drop < 0) {
            throw new IllegalArgumentException("face_polygon");
        }
        return drop;
    }

    /**
     * Orders the selected vertices, makes them counter-clockwise in the chosen projection, and
     * ear-clips them. Unlike triangulateLoops, failures from projectionAxis or ears reach the
     * caller as IllegalArgumentException.
     */
    public static List<Polyhedron.Triangle> triangulateFace(List<Polyhedron.Point> points,
                                                            List<Polyhedron.Triangle> faces,
                                                            Collection<Integer> selected) {
        var ordered = new ArrayList<>(orderFace(points, faces, selected));
        int drop = projectionAxis(points, ordered);
        if (area(ordered, points, drop) < 0) {
            Collections.reverse(ordered);
        }
        return List.copyOf(ears(ordered, points, drop));
    }
}
