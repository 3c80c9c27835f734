/*
 * Builds the convex hull of a point list incrementally and returns its distinct face planes. It
 * starts from a tetrahedron made of the first point, the last point, the first point between them
 * that forms a valid triangle with both, and the point farthest from that triangle's plane. Each
 * remaining point then deletes every facet it lies strictly outside of and joins the boundary
 * edges of that deleted region to itself. Collinear or coplanar input throws
 * IllegalArgumentException("flat").
 */
package com.ralnevan.stabilizedturret.copypoly.geometry;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class IncrementalHull {
    private record Facet(int a, int b, int c, Polyhedron.Plane plane) {}
    private record Edge(int from, int to) {
        /**
         * Order-independent key for the edge: the smaller index goes in the high 32 bits, so (2,5)
         * and (5,2) both give 2<<32 | 5.
         */
        long key() { return (long) Math.min(from, to) << 32 | Math.max(from, to); }
    }

    private IncrementalHull() {}

    static Set<Polyhedron.Plane> planes(List<Polyhedron.Point> points) {
        // first and last point, plus the first point between them that is not collinear with both
        int a = 0; int b = points.size() - 1; int c = -1; Polyhedron.Plane base = null;
        // When trianglePlane throws IllegalArgumentException for a candidate, the loop moves on to
        // the next one; with fewer than three points the loop never runs.
        for (int i = 1; i < b; i++) {
            try {
                base = Polyhedron.trianglePlane(points.get(a), points.get(b), points.get(i));
                c = i;
                break;
            } catch (IllegalArgumentException ignored) {
            }
        }
        if (base == null) throw new IllegalArgumentException("flat");

        int d = -1; BigInteger best = BigInteger.ZERO;
        for (int i = 0; i < points.size(); i++) {
            Polyhedron.Point p = points.get(i);
            BigInteger distance = base.sideValue(p.tx(), p.ty(), p.tz()).abs();
            // The comparison is strict, so points with a side value of zero are never chosen, and
            // d stays -1 when every point lies on the base plane.
            if (distance.compareTo(best) > 0) { best = distance; d = i; }
        }
        if (d < 0) throw new IllegalArgumentException("flat");

        List<Polyhedron.Point> initial = List.of(points.get(a), points.get(b), points.get(c), points.get(d));
        List<Facet> facets = new ArrayList<>(List.of(
                orient(points, initial, a, b, c), orient(points, initial, a, b, d),
                orient(points, initial, a, c, d), orient(points, initial, b, c, d)));

        for (int i = 0; i < points.size(); i++) {
            if (i == a || i == b || i == c || i == d) continue;
            Polyhedron.Point p = points.get(i);
            LinkedHashMap<Long, Edge> horizon = new LinkedHashMap<>();
            facets.removeIf(f -> {
                // Only facets with the point strictly on their positive, outer side are removed;
                // points on or inside a facet leave it in place.
                if (f.plane.side(p) <= 0) return false;
                // An edge shared by two removed facets is toggled twice and drops out, so only the
                // horizon between removed and kept facets remains.
                toggle(horizon, f.a, f.b); toggle(horizon, f.b, f.c); toggle(horizon, f.c, f.a);
                return true;
            });
            for (Edge e : horizon.values()) facets.add(orient(points, initial, e.from, e.to, i));
        }
        // Coplanar facets can yield equal planes; the set keeps one copy of each, in facet order.
        Set<Polyhedron.Plane> planes = new LinkedHashSet<>();
        for (Facet f : facets) planes.add(f.plane);
        return planes;
    }

    private static void toggle(Map<Long, Edge> horizon, int a, int b) {
        Edge edge = new Edge(a, b);
        long key = edge.key();
        if (horizon.remove(key) == null) horizon.put(key, edge);
    }

    private static Facet orient(List<Polyhedron.Point> points, List<Polyhedron.Point> initial, int a, int b, int c) {
        Polyhedron.Plane plane = Polyhedron.trianglePlane(points.get(a), points.get(b), points.get(c));
        // If the average of the starting tetrahedron is on the positive side, the winding and the
        // plane are flipped, so the interior is always non-positive, which the visibility test
        // relies on.
        if (plane.positiveAtAverage(initial)) return new Facet(a, c, b, plane.reversed());
        return new Facet(a, b, c, plane);
    }
}
