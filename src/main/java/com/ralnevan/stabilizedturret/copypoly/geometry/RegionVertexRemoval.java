/*
 * Removes mesh vertices whose surroundings can be rebuilt without them, and compares two polyhedra
 * by their boundary edges. dissolve collapses one vertex onto a neighbour, renumbers the triangles
 * and rebuilds the mesh, trying neighbours until a build succeeds. simplify visits unprotected
 * vertices in index order and replaces a vertex's fan only when the vertex sits inside a flat
 * region or on a straight crease; it keeps the original numbering and reports the dropped indices.
 * sameSurface compares signed edge coverage grouped by plane and line, so coplanar edges that are
 * split differently still compare equal.
 */
package com.ralnevan.stabilizedturret.copypoly.geometry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class RegionVertexRemoval {
    private RegionVertexRemoval() {}

    /**
     * Returns the rebuilt triangles after the vertex is merged into the first neighbour that
     * passes preservesFaces and whose contracted mesh Polyhedron.mesh accepts. It returns null
     * when no neighbour qualifies, and every later index shifts down by one.
     */
    public static List<Polyhedron.Triangle> dissolve(List<Polyhedron.Point> points, List<Polyhedron.Triangle> faces, int vertex, ShapeBounds bounds) {
        List<Polyhedron.Triangle> incident = faces.stream().filter(face -> face.uses(vertex)).toList();
        // With no incident faces nothing collapses, so contract only renumbers the indices above
        // the vertex.
        if (incident.isEmpty()) return contract(faces, vertex, -1);
        LinkedHashSet<Integer> neighbors = new LinkedHashSet<>();
        for (Polyhedron.Triangle t : incident) for (int id : t.indices()) if (id != vertex) neighbors.add(id);
        // Neighbours are tried in the order they first appear among the incident triangles.
        for (int target : neighbors) {
            if (!preservesFaces(points, incident, vertex, target)) continue;
            List<Polyhedron.Triangle> result = contract(faces, vertex, target);
            // This removes by index, which matches remap shifting every index above vertex down by
            // one.
            List<Polyhedron.Point> kept = new ArrayList<>(points); kept.remove(vertex);
            // A build that throws only rules out this neighbour, and the loop goes on to the next
            // one.
            try { return Polyhedron.mesh(kept, result, bounds).triangles(); } catch (IllegalArgumentException ignored) {}
        }
        return null;
    }

    /**
     * removed holds original indices, and faces still refers to the original point list.
     */
    public record Simplification(List<Polyhedron.Triangle> faces, Set<Integer> removed) {}

    public static Simplification simplify(List<Polyhedron.Point> points, List<Polyhedron.Triangle> faces, Set<Integer> protectedVertices) {
        List<Polyhedron.Triangle> remaining = new ArrayList<>(faces); Set<Integer> removed = new LinkedHashSet<>();
        for (int vertex = 0; vertex < points.size(); vertex++) {
            if (protectedVertices.contains(vertex)) continue;
            final int id = vertex; List<Polyhedron.Triangle> incident = remaining.stream().filter(t -> t.uses(id)).toList();
            List<Polyhedron.Triangle> replacement = fillRedundantVertex(points, incident, id);
            if (replacement == null) continue;
            // Later vertices gather their incident faces from remaining, so they see earlier
            // replacements. A vertex with no faces returns an empty fill and is still counted as
            // removed.
            remaining.removeIf(t -> t.uses(id)); remaining.addAll(replacement); removed.add(id);
        }
        return new Simplification(List.copyOf(remaining), Set.copyOf(removed));
    }

    /**
     * A fan slice around the vertex, keyed by its outgoing neighbour: next is the following
     * neighbour in winding order, and plane is the slice's plane.
     */
    private record Wedge(int next, Polyhedron.Plane plane) {}

    private static List<Polyhedron.Triangle> fillRedundantVertex(List<Polyhedron.Point> points, List<Polyhedron.Triangle> incident, int vertex) {
        if (incident.isEmpty()) return List.of();
        Map<Integer, Wedge> wedges = new LinkedHashMap<>();
        for (Polyhedron.Triangle face : incident) {
            int[] ids = face.indices();
            // The triangle is rotated so that vertex comes first, which keeps from→to in the
            // triangle's winding direction.
            int at = ids[0] == vertex ? 0 : ids[1] == vertex ? 1 : 2;
            int from = ids[(at + 1) % 3], to = ids[(at + 2) % 3];
            Polyhedron.Plane plane;
            try {
                plane = Polyhedron.trianglePlane(points.get(vertex), points.get(from), points.get(to));
            } catch (IllegalArgumentException collapsed) { return null; }
            // Two slices leaving the same neighbour mean the fan is not a simple disc, so nothing
            // is rebuilt.
            if (wedges.put(from, new Wedge(to, plane)) != null) return null;
        }
        List<Integer> ring = new ArrayList<>(); List<Polyhedron.Plane> planes = new ArrayList<>();
        HashSet<Integer> ends = new HashSet<>();
        for (Wedge wedge : wedges.values()) if (!ends.add(wedge.next)) return null;
        List<Integer> starts = wedges.keySet().stream().filter(id -> !ends.contains(id)).toList();
        // A key that is never an end starts an open fan. More than one start means several pieces.
        if (starts.size() > 1) return null;
        if (starts.size() == 1) {
            int start = starts.getFirst(), end = ends.stream().filter(id -> !wedges.containsKey(id)).findFirst().orElseThrow();
            Polyhedron.Plane plane = wedges.get(start).plane;
            // An open fan is filled only if the vertex lies on the straight segment from start to
            // end and every slice is coplanar. The closing wedge then turns it into a ring.
            if (!betweenOnLine(points.get(vertex), points.get(start), points.get(end))
                    || wedges.values().stream().anyMatch(other -> !other.plane.equals(plane))) return null;
            wedges.put(end, new Wedge(start, plane));
        }
        int first = wedges.keySet().iterator().next(), current = first;
        do {
            Wedge step = wedges.get(current);
            // The guards stop the walk at a missing link or at a cycle longer than the wedge
            // count.
            if (step == null || ring.size() >= wedges.size()) return null;
            ring.add(current); planes.add(step.plane); current = step.next;
        } while (current != first);
        // A shorter cycle means the wedges form several loops rather than one ring.
        if (ring.size() != wedges.size()) return null;
        List<Integer> creases = new ArrayList<>();
        for (int i = 0; i < ring.size(); i++)
            if (!planes.get(i).equals(planes.get(Math.floorMod(i - 1, ring.size())))) creases.add(i);
        try {
            if (creases.isEmpty()) return Polyhedron.triangulatePolygon(points, ring);
            if (creases.size() != 2) return null;
            int a = creases.getFirst(), b = creases.getLast();
            // With exactly two creases, the vertex must lie midway on the straight fold between
            // them. The ring is then split at both crease points, for example creases 1 and 4 of a
            // six-ring give [1..4] and [4,5,0,1].
            if (!betweenOnLine(points.get(vertex), points.get(ring.get(a)), points.get(ring.get(b)))) return null;
            ArrayList<Polyhedron.Triangle> replacement = new ArrayList<>(Polyhedron.triangulatePolygon(points, ring.subList(a, b + 1)));
            ArrayList<Integer> otherSide = new ArrayList<>(ring.subList(b, ring.size())); otherSide.addAll(ring.subList(0, a + 1));
            replacement.addAll(Polyhedron.triangulatePolygon(points, otherSide));
            return replacement;
        } catch (IllegalArgumentException invalidRing) { return null; }
    }

    /**
     * Zero cross product of a−p and b−p means the three points are collinear. A negative dot
     * product means a and b lie on opposite sides of p, so p is strictly between them.
     */
    private static boolean betweenOnLine(Polyhedron.Point p, Polyhedron.Point a, Polyhedron.Point b) {
        long ux = a.tx() - (long) p.tx(), uy = a.ty() - (long) p.ty(), uz = a.tz() - (long) p.tz();
        long vx = b.tx() - (long) p.tx(), vy = b.ty() - (long) p.ty(), vz = b.tz() - (long) p.tz();
        return uy * vz == uz * vy && uz * vx == ux * vz && ux * vy == uy * vx && ux * vx + uy * vy + uz * vz < 0;
    }

    /** Edge ends carry collinear slope + station, so every co-linear geometric seam cancels. */
    public static boolean sameSurface(Polyhedron first, Polyhedron second) {
        return boundary(first).equals(boundary(second));
    }

    /**
     * The moment is p × d, which is the same for every point on the line, so two edges on one line
     * with the same primitive direction give equal keys.
     */
    private record Line(int dx, int dy, int dz, long mx, long my, long mz) {
        Line(Polyhedron.Point p, int x, int y, int z) {
            this(x, y, z,
                    (long) p.ty() * z - (long) p.tz() * y,
                    (long) p.tz() * x - (long) p.tx() * z,
                    (long) p.tx() * y - (long) p.ty() * x);
        }

        /**
         * Position along the line, read from the first axis where the direction is non-zero.
         */
        int station(Polyhedron.Point point) {
            return dx != 0 ? point.tx() : dy != 0 ? point.ty() : point.tz();
        }
    }

    private record End(Polyhedron.Plane plane, Line line, int at) {}

    /**
     * Each edge a→b adds +1 at a's station and −1 at b's station, keyed by face plane and line.
     * For example, 0→16 and 16→32 on the x axis leave +1@0 and −1@32, which is the same as a
     * single edge 0→32.
     */
    private static Map<End, Integer> boundary(Polyhedron mesh) {
        HashMap<End, Integer> boundary = new HashMap<>();
        for (Polyhedron.Face face : mesh.faces()) {
            List<Polyhedron.Point> points = face.vertices();
            for (int i = 0; i < points.size(); i++) {
                Polyhedron.Point a = points.get(i), b = points.get((i + 1) % points.size());
                int dx = b.tx() - a.tx(), dy = b.ty() - a.ty(), dz = b.tz() - a.tz();
                int length = gcd(gcd(Math.abs(dx), Math.abs(dy)), Math.abs(dz));
                // Both traversal directions share one normalized Line. The ±1 stays with a and b,
                // so opposite edges cancel.
                if (a.compareTo(b) > 0) length = -length;
                Line line = new Line(a, dx / length, dy / length, dz / length);
                boundary.merge(new End(face.plane(), line, line.station(a)), 1, Integer::sum);
                boundary.merge(new End(face.plane(), line, line.station(b)), -1, Integer::sum);
            }
        }
        // Zero entries are dropped so that cancelled stations do not make equal surfaces compare
        // unequal.
        boundary.values().removeIf(n -> n == 0);
        return boundary;
    }

    /**
     * Euclid's algorithm. For non-negative inputs, gcd(n, 0) = n.
     */
    private static int gcd(int a, int b) {
        while (b != 0) { int r = a % b; a = b; b = r; }
        return a;
    }

    /**
     * True when moving vertex onto target keeps each incident triangle that does not contain
     * target on its plane, within a tolerance, and with its normal not flipped. Any degenerate
     * triangle makes it false.
     */
    private static boolean preservesFaces(List<Polyhedron.Point> points, List<Polyhedron.Triangle> incident, int vertex, int target) {
        Polyhedron.Point p = points.get(target);
        try {
            for (Polyhedron.Triangle t : incident) {
                // The plane is computed before the skip, so a degenerate triangle that uses target
                // still fails the test.
                Polyhedron.Plane plane = Polyhedron.trianglePlane(points.get(t.a()), points.get(t.b()), points.get(t.c()));
                if (t.uses(target)) continue;
                double length = Math.hypot(plane.x(), Math.hypot(plane.y(), plane.z()));
                // The tolerance is scaled by the normal's length, so the test does not depend on
                // how large the normal is.
                if (Math.abs(plane.distance(p.x(), p.y(), p.z())) > length * 0.002) return false;
                Polyhedron.Plane after = Polyhedron.trianglePlane(
                        points.get(t.a() == vertex ? target : t.a()), points.get(t.b() == vertex ? target : t.b()), points.get(t.c() == vertex ? target : t.c()));
                // A non-positive dot product between the old and new normals means the triangle
                // flipped or became edge-on.
                if ((double) plane.x() * after.x() + (double) plane.y() * after.y() + (double) plane.z() * after.z() <= 0) return false;
            }
            return true;
        } catch (IllegalArgumentException collapsed) { return false; }
    }

    /**
     * Triangles containing both ends collapse to an edge and are dropped. The rest are renumbered
     * for the shortened point list.
     */
    private static List<Polyhedron.Triangle> contract(List<Polyhedron.Triangle> faces, int vertex, int target) {
        List<Polyhedron.Triangle> result = new ArrayList<>();
        for (Polyhedron.Triangle t : faces) {
            if (t.uses(vertex) && t.uses(target)) continue;
            result.add(new Polyhedron.Triangle(remap(t.a(), vertex, target), remap(t.b(), vertex, target), remap(t.c(), vertex, target)));
        }
        return result;
    }

    /**
     * With vertex 3 and target 5: 3→5→4, 7→6, and 2 stays 2.
     */
    private static int remap(int id, int vertex, int target) {
        int kept = id == vertex ? target : id;
        return kept > vertex ? kept - 1 : kept;
    }
}
