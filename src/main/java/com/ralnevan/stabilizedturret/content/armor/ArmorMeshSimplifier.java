/*
 * Reduces editable armor meshes by edge collapse. contract repeatedly moves one unprotected vertex
 * onto a neighbor when every triangle around the vertex lies in one plane within a tolerance and
 * no triangle would flip. It then rebuilds the triangle list and scans again. compact protects
 * vertices that coincide with kept vertices of a reference mesh and renumbers the result so those
 * reference vertices come first, keeping their kinds and guides. simplify protects guide endpoints
 * and allows boundary collapses only when the input fails validation. It returns the input
 * unchanged if nothing was removed or if a valid mesh would become invalid.
 */
package com.ralnevan.stabilizedturret.content.armor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.phys.Vec3;

/** Compaction and simplification of editable armor meshes by collapsing coplanar triangle-fan vertices. */
final class ArmorMeshSimplifier {
    /** Collapse only manifold triangle-fan vertices whose incident planes already agree to {@code 1 nm}. */
    static EditableArmorMesh compact(EditableArmorMesh source, EditableArmorMesh originalBvh) {
        List<Vec3> vertices = source.vertices();
        // A squared distance below 1e-16 means within 1e-8 of a reference vertex with a
        // non-negative kind; such source vertices are never moved.
        Set<Integer> protectedVertices = new HashSet<>();
        if (originalBvh != null) {
            for (int vertex = 0; vertex < vertices.size(); vertex++)
                for (int original = 0; original < originalBvh.vertices().size(); original++)
                    if (originalBvh.kinds().get(original) >= 0 && vertices.get(vertex).distanceToSqr(originalBvh.vertices().get(original)) < 1.0e-16) {
                        protectedVertices.add(vertex);
                        break;
                    }
        }
        // Closed-fan mode with a plane tolerance of 1e-9.
        List<EditableArmorMesh.Triangle> triangles = contract(vertices, source.triangles(), protectedVertices, 1.0e-9);

        Set<Integer> used = new HashSet<>();
        for (EditableArmorMesh.Triangle triangle : triangles) for (int vertex : triangle.indices()) used.add(vertex);
        List<Vec3> compactVertices = new ArrayList<>();
        List<Integer> kinds = new ArrayList<>();
        Map<Integer, Integer> vertexMap = new HashMap<>();
        Map<Integer, Integer> originalVertexMap = new HashMap<>();
        // Reference vertices with a non-negative kind are emitted first, in reference order, even
        // if no triangle uses them; with reference kinds [0, -1, 1], reference vertices 0 and 2
        // get compact ids 0 and 1. A used source vertex at the same point shares that id.
        if (originalBvh != null) {
            for (int original = 0; original < originalBvh.vertices().size(); original++) {
                if (originalBvh.kinds().get(original) < 0) continue;
                Vec3 point = originalBvh.vertices().get(original);
                int source64 = -1;
                // used is a HashSet, so when several used vertices match one point, which one maps
                // here is unspecified; the rest get their own ids below.
                for (int vertex : used) if (vertices.get(vertex).distanceToSqr(point) < 1.0e-16) { source64 = vertex; break; }
                int compactId = compactVertices.size();
                compactVertices.add(point);
                kinds.add(originalBvh.kinds().get(original));
                originalVertexMap.put(original, compactId);
                if (source64 >= 0) vertexMap.put(source64, compactId);
            }
        }
        // The remaining used vertices are appended in source order, with kind 0 when there is no
        // reference mesh and 2 when there is one.
        for (int vertex = 0; vertex < vertices.size(); vertex++)
            if (used.contains(vertex) && !vertexMap.containsKey(vertex)) {
                vertexMap.put(vertex, compactVertices.size());
                compactVertices.add(vertices.get(vertex));
                kinds.add(originalBvh == null ? 0 : 2);
            }
        List<EditableArmorMesh.Triangle> compactTriangles = triangles.stream()
            .map(triangle -> new EditableArmorMesh.Triangle(vertexMap.get(triangle.a()), vertexMap.get(triangle.b()), vertexMap.get(triangle.c())))
            .toList();
        // A reference guide is kept only when both of its ends were emitted above.
        List<EditableArmorMesh.Edge> guides = new ArrayList<>();
        if (originalBvh != null) {
            for (EditableArmorMesh.Edge guide : originalBvh.guides())
                if (originalVertexMap.containsKey(guide.a()) && originalVertexMap.containsKey(guide.b()))
                    guides.add(new EditableArmorMesh.Edge(originalVertexMap.get(guide.a()), originalVertexMap.get(guide.b())));
        }
        return new EditableArmorMesh(compactVertices, compactTriangles, kinds, guides);
    }

    /** Remove only (near-)coplanar triangle-fan vertices. */
    static EditableArmorMesh simplify(EditableArmorMesh source) {
        boolean opaque = isValid(source);
        Set<Integer> protectedVertices = new HashSet<>();
        // Guide endpoints are protected and also counted as used below, so every guide still has
        // valid indices after remapping.
        for (EditableArmorMesh.Edge guide : source.guides()) {
            protectedVertices.add(guide.a());
            protectedVertices.add(guide.b());
        }
        // Only an input that fails validation may collapse vertices on an open boundary.
        List<EditableArmorMesh.Triangle> existing = contract(source.vertices(), source.triangles(), protectedVertices, 1.0e-12, !opaque);
        Set<Integer> used = new HashSet<>(protectedVertices);
        for (EditableArmorMesh.Triangle triangle : existing) for (int vertex : triangle.indices()) used.add(vertex);
        // A collapse removes a vertex from every triangle, so an unchanged count means nothing
        // collapsed and the input is returned as is.
        if (used.size() == source.vertices().size()) return source;

        int[] remap = new int[source.vertices().size()];
        List<Vec3> vertices = new ArrayList<>();
        List<Integer> kinds = new ArrayList<>();
        // remap holds new indices only for used vertices; every guide end is in used.
        for (int i = 0; i < remap.length; i++) if (used.contains(i)) {
            remap[i] = vertices.size();
            vertices.add(source.vertices().get(i));
            kinds.add(source.kinds().get(i));
        }
        EditableArmorMesh simplified = new EditableArmorMesh(vertices,
            existing.stream().map(t -> new EditableArmorMesh.Triangle(remap[t.a()], remap[t.b()], remap[t.c()])).toList(),
            kinds, source.guides().stream().map(g -> new EditableArmorMesh.Edge(remap[g.a()], remap[g.b()])).toList());
        // A valid input that would become invalid is kept unchanged.
        return opaque && !isValid(simplified) ? source : simplified;
    }

    private static boolean isValid(EditableArmorMesh mesh) {
        // validate reports failure by throwing IllegalArgumentException.
        try { mesh.validate(); return true; } catch (IllegalArgumentException ignored) { return false; }
    }

    private static List<EditableArmorMesh.Triangle> contract(List<Vec3> vertices, List<EditableArmorMesh.Triangle> triangles,
                                                             Set<Integer> protectedVertices, double planeTolerance) {
        return contract(vertices, triangles, protectedVertices, planeTolerance, false);
    }

    private static List<EditableArmorMesh.Triangle> contract(List<Vec3> vertices, List<EditableArmorMesh.Triangle> triangles,
                                                             Set<Integer> protectedVertices, double planeTolerance, boolean allowBoundary) {
        List<EditableArmorMesh.Triangle> existing = triangles;
        boolean changed = true;
        // Each pass rebuilds the adjacency from scratch and performs at most one collapse, because
        // the face lists go stale once a triangle is rewritten; the loop ends after a pass with no
        // collapse.
        while (changed) {
            changed = false;
            List<List<Integer>> faces = new ArrayList<>(vertices.size());
            List<Set<Integer>> neighbors = new ArrayList<>(vertices.size());
            for (int i = 0; i < vertices.size(); i++) {
                faces.add(new ArrayList<>());
                // LinkedHashSet keeps neighbors in discovery order, so for a given triangle list
                // the same target is tried first each time.
                neighbors.add(new LinkedHashSet<>());
            }
            for (int face = 0; face < existing.size(); face++) {
                int[] indices = existing.get(face).indices();
                for (int corner = 0; corner < 3; corner++) {
                    faces.get(indices[corner]).add(face);
                    neighbors.get(indices[corner]).add(indices[(corner + 1) % 3]);
                    neighbors.get(indices[corner]).add(indices[(corner + 2) % 3]);
                }
            }
            for (int vertex = 0; vertex < vertices.size() && !changed; vertex++) {
                if (protectedVertices.contains(vertex) || faces.get(vertex).isEmpty()) continue;
                for (int target : neighbors.get(vertex)) {
                    int geometryCommon = 0;
                    // Counts the neighbors that vertex and target share. In closed mode the count
                    // must be exactly 2, which matches an edge with one triangle on each side; any
                    // other count skips this target.
                    for (int neighbor : neighbors.get(vertex)) if (neighbors.get(target).contains(neighbor)) geometryCommon++;
                    if (allowBoundary
                            ? !canContractDraft(vertices, existing, faces.get(vertex), vertex, target, geometryCommon)
                            : geometryCommon != 2) continue;
                    boolean collapse = true;
                    for (int face : faces.get(vertex)) {
                        EditableArmorMesh.Triangle triangle = existing.get(face);
                        Vec3 first = vertices.get(triangle.a());
                        Vec3 second = vertices.get(triangle.b());
                        Vec3 third = vertices.get(triangle.c());
                        Vec3 normal = ArmorMesh.unit(second.subtract(first).cross(third.subtract(first)));
                        // target must lie within planeTolerance of every incident triangle's
                        // plane; with a unit normal (0,0,1), a target 1e-6 above the vertex's
                        // plane rejects a collapse at the 1e-9 tolerance.
                        if (Math.abs(normal.dot(vertices.get(target).subtract(vertices.get(vertex)))) > planeTolerance) {
                            collapse = false;
                            break;
                        }
                        // Triangles that already contain target become degenerate after the move
                        // and are dropped, so they skip the flip test.
                        if (triangle.a() == target || triangle.b() == target || triangle.c() == target) continue;
                        Vec3 a = vertices.get(triangle.a() == vertex ? target : triangle.a());
                        Vec3 b = vertices.get(triangle.b() == vertex ? target : triangle.b());
                        Vec3 c = vertices.get(triangle.c() == vertex ? target : triangle.c());
                        // After vertex is replaced by target, the triangle must still have
                        // positive area along its old normal; zero or negative means it collapsed
                        // or flipped.
                        if (b.subtract(a).cross(c.subtract(a)).dot(normal) <= 1.0e-14) {
                            collapse = false;
                            break;
                        }
                    }
                    if (!collapse) continue;
                    List<EditableArmorMesh.Triangle> candidate = new ArrayList<>();
                    for (EditableArmorMesh.Triangle triangle : existing) {
                        int a = triangle.a() == vertex ? target : triangle.a();
                        int b = triangle.b() == vertex ? target : triangle.b();
                        int c = triangle.c() == vertex ? target : triangle.c();
                        // Triangles with a repeated index are the ones that collapsed, and they
                        // are dropped.
                        if (a != b && b != c && a != c) candidate.add(new EditableArmorMesh.Triangle(a, b, c));
                    }
                    existing = candidate;
                    changed = true;
                    // Setting changed also stops the outer vertex loop, so the next pass starts
                    // from the rewritten list.
                    break;
                }
            }
        }
        return existing;
    }

    /**
     * Accepts a draft collapse only if the triangles around vertex form a single consistently
     * wound fan, either closed or open with one gap.
     */
    private static boolean canContractDraft(List<Vec3> vertices, List<EditableArmorMesh.Triangle> triangles,
                                            List<Integer> fan, int vertex, int target, int geometryCommon) {
        Map<Integer, Integer> start = new HashMap<>();
        Set<Integer> end = new HashSet<>();
        for (int face : fan) {
            int[] indices = triangles.get(face).indices();
            // The triangle is rotated so vertex comes first; a → b is then the opposite edge in
            // winding order.
            int corner = indices[0] == vertex ? 0 : indices[1] == vertex ? 1 : 2;
            int a = indices[(corner + 1) % 3];
            int b = indices[(corner + 2) % 3];
            // Each neighbor may start at most one fan edge and end at most one; a repeat means the
            // fan is non-manifold or inconsistently wound.
            if (a == b || a == vertex || b == vertex || start.put(a, b) != null || !end.add(b)) return false;
            Vec3 first = vertices.get(a).subtract(vertices.get(vertex));
            Vec3 second = vertices.get(b).subtract(vertices.get(vertex));
            // A triangle that is nearly degenerate at vertex rejects the collapse.
            if (first.cross(second).lengthSqr() < 1.0e-18) return false;
        }
        // A start that is no edge's end is where an open fan begins; more than one such start
        // means more than one gap.
        List<Integer> openStarts = start.keySet().stream().filter(candidate -> !end.contains(candidate)).toList();
        if (openStarts.size() > 1) return false;
        int first = openStarts.isEmpty() ? start.keySet().iterator().next() : openStarts.getFirst();
        int current = first;
        int steps = 0;
        // Follows a → b links from first; an open fan stops when it passes the last end, and a
        // closed fan stops on returning to first. A fan of 4 faces must take exactly 4 steps; a
        // split fan takes fewer and is rejected below.
        while (true) {
            Integer next = start.get(current);
            if (next == null) break;
            current = next;
            if (++steps > start.size()) return false;
            if (current == first) break;
        }
        if (steps != start.size()) return false;
        // A closed fan is an interior vertex and uses the same shared-neighbor rule as closed
        // mode.
        if (openStarts.isEmpty()) return geometryCommon == 2;
        // A boundary vertex may only slide to one of the two chain ends, sharing exactly one
        // neighbor with it.
        if (geometryCommon != 1 || target != first && target != current) return false;
        Vec3 tip = vertices.get(vertex);
        Vec3 firstEdge = vertices.get(first).subtract(tip);
        Vec3 lastEdge = vertices.get(current).subtract(tip);
        // The two boundary edges must point opposite ways along one line. With vertex (0,0,0),
        // first (1,0,0) and last (-2,0,0), the dot product is -2 and the cross product is zero, so
        // the collapse is allowed; last (0,1,0) gives a dot product of 0 and is rejected.
        return firstEdge.dot(lastEdge) < 0.0 && firstEdge.cross(lastEdge).lengthSqr() <= 1.0e-24;
    }

    private ArmorMeshSimplifier() {}
}
