/*
 * Cuts connection lines into a triangle surface. compile treats every vertex id used by the base
 * faces as a pin and prunes free vertices with fewer than two links. It groups the remaining free
 * vertices with the pins they touch and assigns each group to the best flat region of
 * edge-connected coplanar faces. For each region that receives links, it inserts the new vertices
 * and flips edges until every link segment is a mesh edge. If any IllegalArgumentException is
 * thrown, that region keeps its original faces and the link vertices are marked INVALID_BOUNDARY.
 * Finally, triangles whose edges pass through an inserted vertex are split so the surface stays
 * joined.
 */
package com.ralnevan.stabilizedturret.copypoly.api;

import com.ralnevan.stabilizedturret.copypoly.geometry.Polyhedron;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

final class SurfaceNetwork {
    /**
     * active holds the pins plus vertices inserted by regions that succeeded, pending maps each
     * unplaced vertex id to its reason, pendingLinks are connections not cut into any region, and
     * cutSegments are packed edge keys of recovered constraint edges.
     */
    record Result(List<Polyhedron.Triangle> triangles, Set<Integer> active, Map<Integer, PolyShape.PendingReason> pending, Set<PolyShape.Connection> pendingLinks, Set<Long> cutSegments) { }
    private record Point2(double x, double y) { }
    private record Region(Polyhedron.Plane plane, List<Polyhedron.Triangle> faces, Set<Integer> used) { }
    /**
     * free holds non-pin vertices, anchors holds the pins linked to them, and links holds the
     * surviving connections touching free vertices; groups built from a pin-to-pin connection have
     * no free vertices.
     */
    private record Group(Set<Integer> free, Set<Integer> anchors, List<PolyShape.Connection> links) { }

    /** Packs an undirected edge into a single key, smaller vertex id in the high half. */
    private static long edge(int a, int b) {
        return ((long) Math.min(a, b) << 32) | (Math.max(a, b) & 0xffff_ffffL);
    }
    static PolyShape.Connection connection(int a, int b) { return new PolyShape.Connection(Math.min(a, b), Math.max(a, b)); }
    /** Plane of a triangle with a canonical orientation so coplanar faces compare equal. */
    private static Polyhedron.Plane plane(Polyhedron.Point a, Polyhedron.Point b, Polyhedron.Point c) {
        Polyhedron.Plane value = Polyhedron.trianglePlane(a, b, c);
        long x = value.x(), y = value.y(), z = value.z();
        // The plane is reversed whenever its first nonzero normal component is negative, so a
        // normal like (0,-2,5) takes the other orientation.
        return x < 0 || x == 0 && y < 0 || x == 0 && y == 0 && z < 0 ? value.reversed() : value;
    }
    /** Axis to drop when projecting onto the plane: the one with the largest normal component. */
    private static int projectionAxis(Polyhedron.Plane plane) {
        long x = Math.abs(plane.x()), y = Math.abs(plane.y()), z = Math.abs(plane.z());
        // Ties favour x, then y, so normal (3,-3,1) drops x; dropping the largest component keeps
        // faces of the plane from collapsing in the projection.
        return x >= y && x >= z ? 0 : y >= z ? 1 : 2;
    }
    private static double distance(Polyhedron.Plane plane, Polyhedron.Point point) {
        double x = plane.x(), y = plane.y(), z = plane.z();
        // Dividing by the normal's length keeps distances comparable between planes whose
        // coefficients differ in scale.
        return Math.abs(plane.distance(point.x(), point.y(), point.z())) * 1000 / Math.sqrt(x * x + y * y + z * z);
    }
    private static Point2 project(Polyhedron.Point p, int drop) {
        return drop == 0 ? new Point2(p.ty(), p.tz()) : drop == 1 ? new Point2(p.tx(), p.tz()) : new Point2(p.tx(), p.ty());
    }
    private static double cross(Point2 a, Point2 b, Point2 c) { return (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x); }
    private static boolean on(Point2 p, Point2 a, Point2 b) {
        // Endpoints count, and a point within 1e-7 of the line and of the segment's padded
        // bounding box passes.
        return Math.abs(cross(a, b, p)) < 1e-7 && p.x >= Math.min(a.x, b.x) - 1e-7 && p.x <= Math.max(a.x, b.x) + 1e-7 && p.y >= Math.min(a.y, b.y) - 1e-7 && p.y <= Math.max(a.y, b.y) + 1e-7;
    }
    private static boolean inside(Point2 p, Point2 a, Point2 b, Point2 c) {
        double x = cross(a, b, p), y = cross(b, c, p), z = cross(c, a, p);
        // Either winding is accepted, and points on the boundary count as inside.
        return x >= -1e-7 && y >= -1e-7 && z >= -1e-7 || (x <= 1e-7 && y <= 1e-7 && z <= 1e-7);
    }
    private static boolean crosses(Point2 a, Point2 b, Point2 c, Point2 d) {
        // Both pairs must lie strictly on opposite sides, so touching at an endpoint or collinear
        // overlap returns false.
        return cross(a, b, c) * cross(a, b, d) < -1e-7 && cross(c, d, a) * cross(c, d, b) < -1e-7;
    }
    private static boolean contains(Region region, Point2 p, Map<Integer, Point2> uv) {
        return region.faces.stream().anyMatch(t -> inside(p, uv.get(t.a()), uv.get(t.b()), uv.get(t.c())));
    }

    /** Groups edge-connected faces that share the same plane into flat regions. */
    private static List<Region> regions(List<Polyhedron.Triangle> faces, Map<Integer, Polyhedron.Point> rest) {
        Map<Long, List<Integer>> neighbors = new HashMap<>();
        List<Polyhedron.Plane> planes = new ArrayList<>();
        for (int i = 0; i < faces.size(); i++) {
            Polyhedron.Triangle t = faces.get(i); planes.add(plane(rest.get(t.a()), rest.get(t.b()), rest.get(t.c())));
            for (int p[] = t.indices(), j = 0; j < 3; j++) neighbors.computeIfAbsent(edge(p[j], p[(j + 1) % 3]), k -> new ArrayList<>()).add(i);
        }
        Set<Integer> seen = new HashSet<>(); List<Region> result = new ArrayList<>();
        for (int start = 0; start < faces.size(); start++) if (!seen.contains(start)) {
            ArrayDeque<Integer> queue = new ArrayDeque<>(); queue.add(start); List<Polyhedron.Triangle> patch = new ArrayList<>(); Set<Integer> used = new LinkedHashSet<>();
            // Only faces equal to the start face's plane are accepted, and seen is marked after
            // that check, so a neighbouring face on another plane stays unseen and later starts
            // its own region.
            while (!queue.isEmpty()) { int i = queue.remove(); if (!planes.get(i).equals(planes.get(start)) || !seen.add(i)) continue; Polyhedron.Triangle t = faces.get(i); patch.add(t); for (int p[] = t.indices(), j = 0; j < 3; j++) { used.add(p[j]); queue.addAll(neighbors.get(edge(p[j], p[(j + 1) % 3]))); } }
            result.add(new Region(planes.get(start), List.copyOf(patch), Set.copyOf(used)));
        }
        return result;
    }

    static Result compile(List<PolyShape.Vertex> vertices, List<Polyhedron.Triangle> base, Map<Integer, Polyhedron.Point> rest, List<PolyShape.Connection> connections) {
        // Pins are never pruned and never enter pending.
        Set<Integer> pins = new HashSet<>(); for (Polyhedron.Triangle t : base) for (int id : t.indices()) pins.add(id);
        Map<Integer, Set<Integer>> graph = new LinkedHashMap<>();
        for (PolyShape.Connection c : connections) { graph.computeIfAbsent(c.source(), key -> new LinkedHashSet<>()).add(c.target()); graph.computeIfAbsent(c.target(), key -> new LinkedHashSet<>()).add(c.source()); }
        // Repeatedly drop free vertices with fewer than two links (dangling chains).
        boolean pruned = true; while (pruned) { pruned = false; for (int id : new ArrayList<>(graph.keySet())) if (!pins.contains(id) && graph.get(id).size() < 2) { for (int target : graph.remove(id)) graph.get(target).remove(id); pruned = true; } }
        List<Group> groups = new ArrayList<>(); Set<Integer> visited = new HashSet<>();
        for (int id : graph.keySet()) if (!pins.contains(id) && visited.add(id)) {
            Set<Integer> free = new LinkedHashSet<>(), anchors = new LinkedHashSet<>(); ArrayDeque<Integer> queue = new ArrayDeque<>(); queue.add(id);
            // The breadth-first walk stops at pins, which are collected as anchors instead of
            // being expanded, so one pin can anchor several groups.
            while (!queue.isEmpty()) { int p = queue.remove(); free.add(p); for (int target : graph.get(p)) if (pins.contains(target)) anchors.add(target); else if (visited.add(target)) queue.add(target); }
            // Links must touch the group and still exist in the pruned graph; duplicates in
            // connections stay duplicated.
            groups.add(new Group(free, anchors, connections.stream().filter(c -> free.contains(c.source()) || free.contains(c.target())).filter(c -> graph.containsKey(c.source()) && graph.get(c.source()).contains(c.target())).toList()));
        }
        // Each pin-to-pin connection becomes its own group with no free vertices.
        for (PolyShape.Connection c : connections) if (pins.contains(c.source()) && pins.contains(c.target())) groups.add(new Group(Set.of(), Set.of(c.source(), c.target()), List.of(c)));

        List<Region> regions = regions(base, rest);
        Map<Region, List<PolyShape.Connection>> assigned = new LinkedHashMap<>(); Map<Region, Map<Point2, Integer>> occupied = new HashMap<>();
        // pending starts with every non-pin vertex as NEEDS_CONNECTIONS; pruned vertices keep that
        // reason, and links leave pendingLinks only when their region succeeds.
        Map<Integer, PolyShape.PendingReason> pending = new LinkedHashMap<>(); Set<PolyShape.Connection> pendingLinks = new LinkedHashSet<>(connections);
        for (PolyShape.Vertex v : vertices) if (!pins.contains(v.id())) pending.put(v.id(), PolyShape.PendingReason.NEEDS_CONNECTIONS);
        // Assign each group to the nearest region that holds all its anchors and covers its free vertices.
        for (Group group : groups) {
            Region best = null; double score = Double.POSITIVE_INFINITY;
            for (Region region : regions) {
                // A group with no anchors passes this check for every region.
                if (!region.used.containsAll(group.anchors)) continue;
                Map<Integer, Point2> uv = new HashMap<>(); rest.forEach((id, p) -> uv.put(id, project(p, projectionAxis(region.plane))));
                if (group.free.stream().anyMatch(id -> !contains(region, uv.get(id), uv))) continue;
                double distance = group.free.stream().mapToDouble(id -> distance(region.plane, rest.get(id))).sum();
                // The strict comparison keeps the earliest region on ties; a pin-only group scores
                // 0 and takes the first region holding both pins.
                if (distance < score) { score = distance; best = region; }
            }
            if (best == null) { for (int id : group.free) pending.put(id, PolyShape.PendingReason.INVALID_BOUNDARY); continue; }
            // The reserved positions are seeded once per region with its own vertices and shared
            // by all groups assigned there, so a later group cannot reuse a spot an earlier one
            // took.
            Region region = best; Map<Point2, Integer> taken = occupied.computeIfAbsent(region, key -> { Map<Point2, Integer> p = new HashMap<>(); for (int id : region.used) p.put(project(rest.get(id), projectionAxis(region.plane)), id); return p; });
            // Projections compare as exact doubles; one collision rejects the whole group before
            // any position is reserved.
            Set<Point2> unique = new HashSet<>(); boolean duplicate = false; for (int id : group.free) { Point2 p = project(rest.get(id), projectionAxis(region.plane)); if (!unique.add(p) || taken.containsKey(p)) duplicate = true; }
            if (duplicate) { for (int id : group.free) pending.put(id, PolyShape.PendingReason.INVALID_BOUNDARY); continue; }
            for (int id : group.free) taken.put(project(rest.get(id), projectionAxis(region.plane)), id);
            assigned.computeIfAbsent(best, key -> new ArrayList<>()).addAll(group.links);
        }

        List<Polyhedron.Triangle> result = new ArrayList<>(); Set<Integer> active = new LinkedHashSet<>(pins); Set<Long> cutSegments = new LinkedHashSet<>();
        for (Region region : regions) {
            List<PolyShape.Connection> links = assigned.getOrDefault(region, List.of());
            if (links.isEmpty()) { result.addAll(region.faces); continue; }
            Map<Integer, Point2> uv = new HashMap<>(); rest.forEach((id, p) -> uv.put(id, project(p, projectionAxis(region.plane))));
            try {
                // The TreeSet inserts vertices in ascending id order; region vertices are removed
                // so anchors are not inserted twice.
                Set<Integer> inserted = new TreeSet<>(); for (PolyShape.Connection c : links) { inserted.add(c.source()); inserted.add(c.target()); } inserted.removeAll(region.used);
                List<Polyhedron.Triangle> mesh = new ArrayList<>(region.faces);
                for (int id : inserted) insert(mesh, id, uv);
                // Outline edges of the region must never be flipped.
                Set<Long> locked = new HashSet<>(); counts(region.faces).forEach((e, n) -> { if (n == 1) locked.add(e); });
                List<int[]> constraints = new ArrayList<>(); Set<Integer> used = new LinkedHashSet<>(region.used); used.addAll(inserted);
                for (PolyShape.Connection c : links) {
                    Point2 a = uv.get(c.source()), b = uv.get(c.target());
                    // The chain holds every region or inserted vertex lying on the projected
                    // segment, endpoints included, ordered by squared distance from a; for
                    // collinear a, m, b it yields constraints (a,m) and (m,b).
                    List<Integer> chain = used.stream().filter(id -> on(uv.get(id), a, b)).sorted(Comparator.comparingDouble(id -> Math.pow(uv.get(id).x - a.x, 2) + Math.pow(uv.get(id).y - a.y, 2))).toList();
                    for (int i = 1; i < chain.size(); i++) constraints.add(new int[] { chain.get(i - 1), chain.get(i) });
                }
                // Sorting by packed edge key fixes the recovery order.
                constraints.sort(Comparator.comparingLong(c -> edge(c[0], c[1])));
                // recover locks each edge it restores, so later constraints cannot flip it away.
                for (int[] c : constraints) recover(mesh, c[0], c[1], uv, locked);
                for (int[] c : constraints) cutSegments.add(edge(c[0], c[1]));
                result.addAll(mesh); active.addAll(inserted); for (int id : inserted) pending.remove(id); pendingLinks.removeAll(links);
            } catch (IllegalArgumentException invalid) {
                // The region falls back to its unmodified faces, inserted vertices stay out of
                // active, and its links stay in pendingLinks.
                result.addAll(region.faces);
                for (PolyShape.Connection c : links) for (int id : new int[] { c.source(), c.target() }) if (!pins.contains(id)) pending.put(id, PolyShape.PendingReason.INVALID_BOUNDARY);
            }
        }
        // Split triangles of neighbouring regions whose edges pass through an inserted vertex.
        for (int id : active) if (!pins.contains(id)) {
            Polyhedron.Point p = rest.get(id); List<Polyhedron.Triangle> joined = new ArrayList<>();
            for (Polyhedron.Triangle t : result) { int v[] = t.indices(); boolean split = false; if (!t.uses(id)) for (int i = 0; i < 3; i++) if (on3(p, rest.get(v[i]), rest.get(v[(i + 1) % 3]))) {
                // A split cut segment is replaced by its halves, so cut (3,7) through vertex 9
                // becomes (3,9) and (9,7).
                if (cutSegments.remove(edge(v[i], v[(i + 1) % 3]))) { cutSegments.add(edge(v[i], id)); cutSegments.add(edge(id, v[(i + 1) % 3])); }
                joined.add(new Polyhedron.Triangle(v[i], id, v[(i + 2) % 3])); joined.add(new Polyhedron.Triangle(id, v[(i + 1) % 3], v[(i + 2) % 3])); split = true; break;
            } if (!split) joined.add(t); }
            result = joined;
        }
        return new Result(List.copyOf(result), Set.copyOf(active), Map.copyOf(pending), Set.copyOf(pendingLinks), Set.copyOf(cutSegments));
    }
    /** Whether p lies strictly inside segment ab in 3D. */
    private static boolean on3(Polyhedron.Point p, Polyhedron.Point a, Polyhedron.Point b) {
        double x = p.tx() - a.tx(), y = p.ty() - a.ty(), z = p.tz() - a.tz(), u = b.tx() - a.tx(), v = b.ty() - a.ty(), w = b.tz() - a.tz();
        double dot = x * u + y * v + z * w, length = u * u + v * v + w * w;
        // The summed cross-product components near zero mean collinearity; a dot product strictly
        // between 0 and the squared length means p falls between a and b.
        return Math.abs(y * w - z * v) + Math.abs(z * u - x * w) + Math.abs(x * v - y * u) < 1e-7 && dot > 1e-7 && dot < length - 1e-7;
    }
    /**
     * Maps each packed edge to the number of faces using it.
     */
    private static Map<Long, Integer> counts(List<Polyhedron.Triangle> mesh) { Map<Long, Integer> result = new HashMap<>(); for (Polyhedron.Triangle t : mesh) for (int p[] = t.indices(), i = 0; i < 3; i++) result.merge(edge(p[i], p[(i + 1) % 3]), 1, Integer::sum); return result; }
    /**
     * Orients a face counterclockwise in the projection. A collinear triple throws.
     */
    private static Polyhedron.Triangle triangle(int a, int b, int c, Map<Integer, Point2> uv) { double cross = cross(uv.get(a), uv.get(b), uv.get(c)); if (Math.abs(cross) < 1e-7) throw new IllegalArgumentException("line_boundary"); return cross > 0 ? new Polyhedron.Triangle(a, b, c) : new Polyhedron.Triangle(a, c, b); }
    /** Orients a new face with the same projected winding as the face it replaces. */
    private static Polyhedron.Triangle triangle(int a, int b, int c, Map<Integer, Point2> uv, Polyhedron.Triangle like) { Polyhedron.Triangle t = triangle(a, b, c, uv); return cross(uv.get(like.a()), uv.get(like.b()), uv.get(like.c())) > 0 ? t : new Polyhedron.Triangle(t.a(), t.c(), t.b()); }

    /** Inserts a vertex into the mesh by splitting the edge or triangle it lies on. */
    private static void insert(List<Polyhedron.Triangle> mesh, int id, Map<Integer, Point2> uv) {
        // A vertex landing exactly on an existing projected vertex is rejected.
        Point2 p = uv.get(id); for (Polyhedron.Triangle t : mesh) for (int used : t.indices()) if (uv.get(used).equals(p)) throw new IllegalArgumentException("line_boundary");
        List<Polyhedron.Triangle> result = new ArrayList<>(); boolean found = false;
        // Every face having p on an edge is split in two, so both faces sharing that edge are
        // split.
        for (Polyhedron.Triangle t : mesh) { int v[] = t.indices(); boolean split = false; for (int i = 0; i < 3; i++) if (on(p, uv.get(v[i]), uv.get(v[(i + 1) % 3]))) { result.add(triangle(v[i], id, v[(i + 2) % 3], uv, t)); result.add(triangle(id, v[(i + 1) % 3], v[(i + 2) % 3], uv, t)); split = found = true; break; }
            // The three-way interior split happens only if no earlier face was split.
            if (!split) if (!found && inside(p, uv.get(t.a()), uv.get(t.b()), uv.get(t.c()))) { result.add(triangle(t.a(), t.b(), id, uv, t)); result.add(triangle(t.b(), t.c(), id, uv, t)); result.add(triangle(t.c(), t.a(), id, uv, t)); found = true; } else result.add(t); }
        // mesh is replaced only after a full pass, so it is left untouched when this throws.
        if (!found) throw new IllegalArgumentException("line_boundary"); mesh.clear(); mesh.addAll(result);
    }

    /** Flips edges crossing segment ab until ab is an edge of the mesh, then locks it. */
    private static void recover(List<Polyhedron.Triangle> mesh, int a, int b, Map<Integer, Point2> uv, Set<Long> locked) {
        // With 10 faces the budget allows 116 passes; states records each mesh snapshot, so a
        // repeated state throws instead of looping.
        long target = edge(a, b); int budget = mesh.size() * mesh.size() + 16; Set<List<Polyhedron.Triangle>> states = new HashSet<>();
        while (!counts(mesh).containsKey(target)) {
            if (--budget < 0 || !states.add(List.copyOf(mesh))) throw new IllegalArgumentException("line_boundary"); boolean flipped = false;
            // Adjacency is rebuilt every pass because each flip changes edges.
            Map<Long, List<Integer>> adjacent = new LinkedHashMap<>(); for (int i = 0; i < mesh.size(); i++) { int p[] = mesh.get(i).indices(); for (int j = 0; j < 3; j++) adjacent.computeIfAbsent(edge(p[j], p[(j + 1) % 3]), k -> new ArrayList<>()).add(i); }
            for (var entry : adjacent.entrySet()) {
                long e = entry.getKey(); int u = (int) (e >> 32), v = (int) e;
                // Edges touching a or b are skipped, and only proper crossings count.
                if (u == a || u == b || v == a || v == b || !crosses(uv.get(a), uv.get(b), uv.get(u), uv.get(v))) continue;
                // A crossing with a locked edge means ab would cut the outline or an earlier
                // constraint.
                if (locked.contains(e)) throw new IllegalArgumentException("line_crossing");
                if (entry.getValue().size() != 2) continue; int i = entry.getValue().get(0), j = entry.getValue().get(1);
                int x = Arrays.stream(mesh.get(i).indices()).filter(p -> p != u && p != v).findFirst().orElseThrow(), y = Arrays.stream(mesh.get(j).indices()).filter(p -> p != u && p != v).findFirst().orElseThrow();
                // The flip requires the quadrilateral u, x, v, y to be convex and the new diagonal
                // xy not to cross ab; one flip is made per pass, and each new face keeps the
                // winding of the face it replaces.
                if (crosses(uv.get(u), uv.get(v), uv.get(x), uv.get(y)) && !crosses(uv.get(a), uv.get(b), uv.get(x), uv.get(y))) { mesh.set(i, triangle(x, y, u, uv, mesh.get(i))); mesh.set(j, triangle(y, x, v, uv, mesh.get(j))); flipped = true; break; }
            }
            if (!flipped) throw new IllegalArgumentException("line_boundary");
        }
        locked.add(target);
    }
    private SurfaceNetwork() { }
}
