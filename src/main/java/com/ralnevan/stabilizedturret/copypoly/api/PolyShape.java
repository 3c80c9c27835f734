/*
 * Holds an immutable editing graph of vertices, connections and triangle faces in one of four
 * modes: convex hull, fixed base, manual mesh or line mesh. The constructor checks every graph
 * invariant, so each instance that exists is consistent. compile() turns the graph into a
 * Polyhedron and caches the result. Line meshes instead go through SurfaceNetwork, whose result is
 * cached separately. All editing goes through Builder: toBuilder() copies the lists, the edit
 * methods change the copy, and build() revalidates it through the constructor. packed() and
 * fromPacked(int[]) write and read a flat int array that holds every field except the managed flag
 * and the caches.
 */
package com.ralnevan.stabilizedturret.copypoly.api;

import com.ralnevan.stabilizedturret.copypoly.geometry.MeshOpenings;
import com.ralnevan.stabilizedturret.copypoly.geometry.MeshRepair;
import com.ralnevan.stabilizedturret.copypoly.geometry.Polyhedron;
import com.ralnevan.stabilizedturret.copypoly.geometry.Polyhedron.Point;
import com.ralnevan.stabilizedturret.copypoly.geometry.Polyhedron.Triangle;
import com.ralnevan.stabilizedturret.copypoly.geometry.RegionVertexRemoval;
import com.ralnevan.stabilizedturret.copypoly.geometry.ShapeBounds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.UnaryOperator;

/**
 * Immutable editing graph for a copy polyhedron. Outside line and manual meshes, connections must start at
 * custom vertices. Custom vertices that cannot be placed are kept as pending ids but are skipped
 * while compiling the drawable mesh.
 */
public final class PolyShape {
    public static final int MAX_CONNECTIONS = ShapeBounds.BLOCK.maxLinks();
    /**
     * Upper bound used by fromPacked to reject an oversized array before it reads anything.
     */
    public static final int MAX_PACKED = maxPacked(ShapeBounds.BLOCK);
    public static int maxPacked(ShapeBounds bounds) {
        // The fixed 8 covers the four header ints plus the face and connection counts. Each vertex
        // costs at most 8 ints: a precise line-mesh vertex writes an id, three position ints, a
        // type ordinal and three reference ints. Each face costs 3 ints and each connection 2.
        return 8 + 8 * bounds.maxPoints() + 3 * bounds.maxTriangles() + 2 * bounds.maxLinks();
    }

    public record Vertex(int id, Point position, VertexType type) {
        /**
         * Ids are limited to 0..1_000_000, which lets nextId stay at or below 1_000_001.
         */
        public Vertex { Objects.requireNonNull(position); Objects.requireNonNull(type); if (id < 0 || id > 1_000_000) throw invalid(); }
    }
    /**
     * Outside line and manual meshes a connection is directed from a custom vertex to a target. In
     * line meshes the constructor requires source < target.
     */
    public record Connection(int source, int target) {}
    public enum PendingReason { NEEDS_CONNECTIONS, TARGET_NOT_ACTIVE, INVALID_BOUNDARY, INVALID_SURFACE }
    /**
     * Geometry is indexed by position in the vertex list. activeCustomVertices and pending hold
     * vertex ids.
     */
    public record Compilation(Polyhedron geometry, Set<Integer> activeCustomVertices, Map<Integer, PendingReason> pending) {}

    /**
     * List order matters: compile and the mesh helpers use a vertex's position in this list as its
     * point index.
     */
    private final List<Vertex> vertices;
    private final List<Connection> connections;
    private final List<Triangle> baseFaces;
    private final boolean fixedBase;
    /**
     * Stored and exposed by managed(), but left out of equals, hashCode and the packed form.
     * fromPacked and build() always set it to true.
     */
    private final boolean managed;
    private final boolean manualMesh;
    private final boolean lineMesh;
    /**
     * Non-empty only in line meshes, where its keys must equal the set of vertex ids.
     */
    private final Map<Integer, Point> referencePositions;
    /**
     * Every vertex id is below this value, and Builder.addVertex hands it out as the next id.
     */
    private final int nextId;
    private final ShapeBounds bounds;
    /**
     * Filled lazily without locking. Concurrent callers may each compute a value, and the last
     * write stays.
     */
    private volatile Compilation cached;
    private volatile SurfaceNetwork.Result cachedLines;

    private PolyShape(List<Vertex> vertices, List<Connection> connections, List<Triangle> baseFaces,
                      boolean fixedBase, int nextId, boolean managed, boolean manualMesh,
                      boolean lineMesh, Map<Integer, Point> referencePositions, ShapeBounds bounds) {
        this.bounds = bounds;
        this.vertices = List.copyOf(vertices);
        this.connections = List.copyOf(connections);
        this.baseFaces = List.copyOf(baseFaces);
        this.fixedBase = fixedBase;
        this.nextId = nextId;
        this.managed = managed;
        this.manualMesh = manualMesh;
        this.lineMesh = lineMesh;
        this.referencePositions = Map.copyOf(referencePositions);
        // nextId may be one past the largest allowed id, 1_000_001.
        if (this.vertices.size() > bounds.maxPoints() || this.connections.size() > bounds.maxLinks()
            || this.baseFaces.size() > bounds.maxTriangles() || nextId < 0 || nextId > 1_000_001)
            throw invalid();
        this.vertices.forEach(vertex -> bounds.require(vertex.position));
        this.referencePositions.values().forEach(bounds::require);
        Map<Integer, Vertex> ids = new HashMap<>();
        // Rejects duplicate ids and any id at or above nextId.
        for (Vertex vertex : this.vertices) if (vertex.id >= nextId || ids.put(vertex.id, vertex) != null) throw invalid();
        Set<Connection> unique = new HashSet<>();
        // Connections must be unique, must not be loops, and must join existing vertices. Line
        // meshes store them with the smaller id first. Hull and fixed-base modes require a CUSTOM
        // source.
        for (Connection link : this.connections)
            if (!unique.add(link) || link.source == link.target || !ids.containsKey(link.source)
                || !ids.containsKey(link.target) || lineMesh && link.source > link.target
                || !lineMesh && !manualMesh && ids.get(link.source).type != VertexType.CUSTOM) throw invalid();
        // In hull and fixed-base modes faces may only use NORMAL vertices, because custom vertices
        // enter the surface through split in compile.
        for (Triangle face : this.baseFaces) for (int id : face.indices())
            if (!ids.containsKey(id) || (!manualMesh && !lineMesh && ids.get(id).type != VertexType.NORMAL)) throw invalid();
        if (!fixedBase && !this.baseFaces.isEmpty()) throw invalid();
        // A line mesh must have a fixed base, must not be manual, and must have a reference
        // position for exactly every vertex id.
        if (lineMesh && (!fixedBase || manualMesh || !referencePositions.keySet().equals(ids.keySet()))) throw invalid();
        if (!lineMesh && !referencePositions.isEmpty()) throw invalid();
    }

    private static IllegalArgumentException invalid() { return new IllegalArgumentException("graph"); }
    public List<Vertex> vertices() { return vertices; }
    public List<Connection> connections() { return connections; }
    public List<Triangle> baseFaces() { return baseFaces; }
    public boolean hasExplicitBaseFaces() { return fixedBase; }
    public boolean managed() { return managed; }
    public boolean manualMesh() { return manualMesh; }
    public boolean lineMesh() { return lineMesh; }
    /**
     * Linear scan. An unknown id throws the same IllegalArgumentException("graph") as a failed
     * validation.
     */
    public Vertex vertex(int id) { return vertices.stream().filter(v -> v.id == id).findFirst().orElseThrow(PolyShape::invalid); }
    /**
     * Line and manual meshes treat connections as undirected and return the other endpoint. The
     * other modes return only outgoing targets.
     */
    public List<Integer> targets(int id) {
        return lineMesh || manualMesh
            ? connections.stream().filter(c -> c.source == id || c.target == id).map(c -> c.source == id ? c.target : c.source).toList()
            : connections.stream().filter(c -> c.source == id).map(Connection::target).toList();
    }
    /**
     * Compares order-independent edge keys, so (a, b) and (b, a) match. Line meshes ask the
     * compiled network's cut segments instead of the raw connections.
     */
    public boolean isDrawnEdge(int a, int b) {
        return lineMesh ? lines().cutSegments().contains(edge(a, b))
            : connections.stream().anyMatch(c -> edge(c.source, c.target) == edge(a, b));
    }
    public Set<Connection> pendingConnections() { return lineMesh ? lines().pendingLinks() : Set.of(); }
    public Map<Integer, PendingReason> pendingVertices() { return lineMesh ? lines().pending() : compile().pending(); }

    /**
     * Computes SurfaceNetwork.compile at most once per call race and reuses it for lines(),
     * compile() and Builder edits.
     */
    private SurfaceNetwork.Result lines() {
        SurfaceNetwork.Result value = cachedLines;
        if (value == null)
            cachedLines = value = SurfaceNetwork.compile(vertices, baseFaces, referencePositions, connections);
        return value;
    }

    public Builder toBuilder() { return new Builder(this); }
    public ShapeBounds bounds() { return bounds; }

    /** Compiled geometry, or the draft surface when the shape does not compile. */
    public Polyhedron previewGeometry() {
        // compile() throws IllegalArgumentException when the hull or mesh cannot be built. The
        // draft surface still gives something to show.
        try { return compile().geometry(); }
        catch (IllegalArgumentException draftMayNotBeClosed) { return draftSurface(); }
    }

    /** Applies simple mesh repairs while preserving the original vertex ids and connections. */
    public PolyShape repairForApply() {
        // A shape that already compiles is returned as it is.
        try { compile(); return this; }
        catch (IllegalArgumentException needsRepair) { }
        try {
            // Works on the manual-mesh view, so hull and line shapes are repaired as plain faces.
            PolyShape source = editableMesh();
            HashMap<Integer, Integer> index = new HashMap<>();
            // MeshRepair works on list positions, so ids are mapped to positions here and mapped
            // back after the repair.
            for (int i = 0; i < vertices.size(); i++) index.put(vertices.get(i).id, i);
            List<Point> points = vertices.stream().map(Vertex::position).toList();
            List<Triangle> faces = source.baseFaces.stream().map(t -> new Triangle(
                index.get(t.a()), index.get(t.b()), index.get(t.c()))).toList();
            List<Triangle> repaired = MeshRepair.repair(points, faces);
            // meshFaces clears all links, which is why the following loop re-adds every former
            // connection as a guide.
            Builder builder = source.toBuilder().meshFaces(repaired.stream().map(t -> new Triangle(
                vertices.get(t.a()).id, vertices.get(t.b()).id, vertices.get(t.c()).id)).toList());
            for (Connection link : source.connections) builder.guide(link.source, link.target);
            PolyShape candidate = builder.build();
            // The candidate is kept only if it now compiles. Any failure on the way falls through
            // to returning this.
            candidate.compile();
            return candidate;
        }
        catch (IllegalArgumentException notSafelyRepairable) { return this; }
    }

    /** The draft surface as an unchecked mesh. */
    public Polyhedron uncheckedGeometry() {
        Polyhedron surface = draftSurface();
        // Re-wraps the draft points and triangles without the checks that compile applies.
        return Polyhedron.uncheckedMesh(surface.points(), surface.triangles(), bounds);
    }

    public static Builder builder() { return builder(ShapeBounds.BLOCK); }
    public static Builder builder(ShapeBounds bounds) { return new Builder(bounds); }

    public static PolyShape fromGeometry(Polyhedron geometry) {
        List<Vertex> vertices = new ArrayList<>();
        for (int i = 0; i < geometry.points().size(); i++) vertices.add(new Vertex(i, geometry.points().get(i), VertexType.NORMAL));
        // Each point becomes a NORMAL vertex whose id is its index. Freeform geometry keeps its
        // triangles as a fixed base, while other geometry becomes a convex-hull shape with no
        // faces.
        PolyShape shape = new PolyShape(vertices, List.of(), geometry.freeform() ? geometry.triangles() : List.of(),
            geometry.freeform(), vertices.size(), false, false, false, Map.of(), geometry.editBounds());
        // Pre-fills the cache with the given geometry, so compile() returns it without rebuilding
        // the hull.
        shape.cached = new Compilation(geometry, Set.of(), Map.of());
        return shape;
    }

    public PolyShape withPositions(Map<Integer, Point> positions) {
        Builder builder = toBuilder();
        for (Map.Entry<Integer, Point> entry : positions.entrySet())
            if (!vertex(entry.getKey()).position.equals(entry.getValue()))
                builder.moveVertex(entry.getKey(), entry.getValue());
        return builder.build();
    }

    public PolyShape transformPositions(UnaryOperator<Point> transform) {
        Builder builder = toBuilder();
        for (Vertex vertex : vertices)
            builder.moveVertex(vertex.id, transform.apply(vertex.position));
        // Writes reference positions straight into the builder, bypassing the locks that
        // moveVertex honours for active line vertices.
        if (lineMesh) referencePositions.forEach((id, p) -> builder.reference.put(id, transform.apply(p)));
        // The triple product a·(b×c) of the transformed unit steps along x, y and z is 1 for a
        // rotation. A mirroring transform flips its sign, for example to -1 under x→-x, whatever
        // the shape, open or flat. The faces are then reversed so they keep their orientation.
        if (fixedBase) {
            Point o = transform.apply(new Point(0, 0, 0)), a = transform.apply(new Point(1, 0, 0)),
                b = transform.apply(new Point(0, 1, 0)), c = transform.apply(new Point(0, 0, 1));
            // Subtracting the image of the origin removes any translation, so only the linear part
            // of the transform is measured.
            double ax = a.x() - o.x(), ay = a.y() - o.y(), az = a.z() - o.z();
            double bx = b.x() - o.x(), by = b.y() - o.y(), bz = b.z() - o.z();
            double cx = c.x() - o.x(), cy = c.y() - o.y(), cz = c.z() - o.z();
            if (ax * (by * cz - bz * cy) + ay * (bz * cx - bx * cz) + az * (bx * cy - by * cx) < 0)
                builder.faces.replaceAll(Triangle::reversed);
        }
        return builder.build();
    }

    public Compilation compile() {
        // The cache is never invalidated, which is sound because every field is final and the
        // collections are immutable copies.
        Compilation result = cached; if (result != null) return result;
        Map<Integer, Integer> index = new HashMap<>();
        for (int i = 0; i < vertices.size(); i++) index.put(vertices.get(i).id, i);
        List<Point> points = vertices.stream().map(Vertex::position).toList();
        if (lineMesh) {
            // Line mesh: SurfaceNetwork supplies id-based triangles, which are mapped to list
            // positions and oriented. Its active set is narrowed to CUSTOM vertices.
            SurfaceNetwork.Result lines = lines();
            Polyhedron geometry = orientSurface(points, lines.triangles().stream().map(t -> new Triangle(
                index.get(t.a()), index.get(t.b()), index.get(t.c()))).toList());
            Set<Integer> active = new LinkedHashSet<>();
            for (Vertex v : vertices) if (v.type == VertexType.CUSTOM && lines.active().contains(v.id)) active.add(v.id);
            return cached = new Compilation(geometry, Set.copyOf(active), lines.pending());
        }
        // Manual mesh: faces are used as given. A custom vertex counts as active only if some face
        // uses it, and otherwise it is pending with NEEDS_CONNECTIONS.
        if (manualMesh) {
            List<Triangle> triangles = baseFaces.stream().map(t -> new Triangle(
                index.get(t.a()), index.get(t.b()), index.get(t.c()))).toList();
            Polyhedron geometry = orientSurface(points, triangles);
            Set<Integer> used = new HashSet<>();
            for (Triangle t : baseFaces) for (int id : t.indices()) used.add(id);
            Set<Integer> active = new LinkedHashSet<>();
            Map<Integer, PendingReason> pending = new LinkedHashMap<>();
            for (Vertex v : vertices) if (v.type == VertexType.CUSTOM) {
                if (used.contains(v.id)) active.add(v.id);
                else pending.put(v.id, PendingReason.NEEDS_CONNECTIONS);
            }
            return cached = new Compilation(geometry, Set.copyOf(active), Map.copyOf(pending));
        }
        Polyhedron hull = null;
        List<Triangle> surface;
        if (fixedBase) surface = new ArrayList<>(baseFaces);
        else {
            List<Vertex> normal = vertices.stream().filter(v -> v.type == VertexType.NORMAL).toList();
            // Convex-hull mode builds the hull from NORMAL positions only. Its points are matched
            // back to ids by equal position, and the first vertex wins when two share a position.
            hull = Polyhedron.of(normal.stream().map(Vertex::position).toList(), bounds);
            List<Integer> ids = hull.points().stream().map(p -> normal.stream()
                .filter(v -> v.position.equals(p)).findFirst().orElseThrow().id).toList();
            surface = new ArrayList<>(hull.triangles().stream().map(t -> new Triangle(
                ids.get(t.a()), ids.get(t.b()), ids.get(t.c()))).toList());
        }
        // With no custom vertices the hull itself is the result. Otherwise the surface is
        // re-meshed over the full vertex list, so that custom vertices can be inserted by index.
        Polyhedron geometry = !fixedBase && vertices.stream().allMatch(v -> v.type == VertexType.NORMAL)
            ? hull : geometry(points, index, surface);
        if (fixedBase) geometry = geometry(points, index, surface);
        Set<Integer> active = new LinkedHashSet<>(); Map<Integer, PendingReason> pending = new LinkedHashMap<>();
        List<Vertex> remaining = new ArrayList<>(vertices.stream().filter(v -> v.type == VertexType.CUSTOM).toList());
        // Custom vertices may target other custom vertices, so insertion repeats in passes. For
        // example, if C2 targets C1 and comes first, pass 1 marks C2 TARGET_NOT_ACTIVE and then
        // inserts C1, and pass 2 inserts C2 and clears its pending entry. The loop runs at most
        // vertices.size() passes.
        for (int pass = 0; pass < vertices.size() && !remaining.isEmpty(); pass++) {
            boolean progress = false;
            for (Vertex custom : new ArrayList<>(remaining)) {
                List<Integer> targets = targets(custom.id);
                // Fewer than two targets can never be placed, so the vertex is dropped from
                // further passes rather than retried.
                if (targets.size() < 2) { pending.put(custom.id, PendingReason.NEEDS_CONNECTIONS); remaining.remove(custom); continue; }
                Set<Integer> used = new HashSet<>();
                for (Triangle t : surface) for (int id : t.indices()) used.add(id);
                // The vertex stays in remaining, because a later insertion may put its missing
                // target on the surface.
                if (!used.containsAll(targets)) { pending.put(custom.id, PendingReason.TARGET_NOT_ACTIVE); continue; }
                List<Triangle> candidate = split(surface, custom.id, new LinkedHashSet<>(targets));
                if (candidate == null) { pending.put(custom.id, PendingReason.INVALID_BOUNDARY); continue; }
                // The surface and geometry are replaced only after Polyhedron.mesh accepts the
                // split. A rejected split leaves the previous surface untouched.
                try { Polyhedron compiled = geometry(points, index, candidate); surface = candidate; geometry = compiled;
                    active.add(custom.id); pending.remove(custom.id); remaining.remove(custom); progress = true; }
                catch (IllegalArgumentException bad) { pending.put(custom.id, PendingReason.INVALID_SURFACE); }
            }
            // A pass that inserts nothing cannot change the outcome of the next one.
            if (!progress) break;
        }
        return cached = new Compilation(geometry, Set.copyOf(active), Map.copyOf(pending));
    }

    private Polyhedron orientSurface(List<Point> points, List<Triangle> triangles) {
        // Multi-block bounds weld vertices with equal positions to the first index that has that
        // position, then drop triangles that collapse. For example, with points 0 and 3 equal,
        // (3,1,2) becomes (0,1,2) and (0,3,4) is removed.
        if (bounds.multiBlock()) {
            HashMap<Point, Integer> indices = new HashMap<>();
            int[] welded = new int[points.size()];
            for (int i = 0; i < points.size(); i++) {
                Integer first = indices.putIfAbsent(points.get(i), i);
                welded[i] = first == null ? i : first;
            }
            triangles = triangles.stream().map(t -> new Triangle(
                    welded[t.a()], welded[t.b()], welded[t.c()]))
                    .filter(t -> t.a() != t.b() && t.b() != t.c() && t.a() != t.c()).toList();
        }
        return Polyhedron.orientedMesh(points, triangles, bounds);
    }

    public List<Triangle> surfaceTriangles() {
        // Returns triangles by vertex id, not by list position.
        if (lineMesh) return lines().triangles();
        if (manualMesh) return baseFaces;
        Polyhedron geometry = compile().geometry();
        // Freeform geometry is indexed by vertex list position. Hull geometry is matched back
        // through the position of a NORMAL vertex.
        if (geometry.freeform()) return geometry.triangles().stream().map(t -> new Triangle(
            vertices.get(t.a()).id, vertices.get(t.b()).id, vertices.get(t.c()).id)).toList();
        List<Integer> ids = geometry.points().stream().map(p -> vertices.stream()
            .filter(v -> v.type == VertexType.NORMAL && v.position.equals(p)).findFirst().orElseThrow().id).toList();
        return geometry.triangles().stream().map(t -> new Triangle(
            ids.get(t.a()), ids.get(t.b()), ids.get(t.c()))).toList();
    }

    /** Removes vertices whose removal leaves the surface and the connection state unchanged. */
    public PolyShape simplifyVertices() {
        Polyhedron geometry = previewGeometry();
        Map<Integer, Integer> indices = new HashMap<>();
        for (int i = 0; i < vertices.size(); i++) indices.put(vertices.get(i).id, i);
        Set<Integer> keep = new HashSet<>();
        // Connection endpoints are always kept, and keep holds list positions, not ids.
        for (Connection c : connections) { keep.add(indices.get(c.source)); keep.add(indices.get(c.target)); }
        // A cut segment key stores the smaller id in the high 32 bits and the larger in the low 32
        // bits, as edge() builds it.
        if (lineMesh) for (long e : lines().cutSegments()) { keep.add(indices.get((int) (e >> 32))); keep.add(indices.get((int) e)); }
        if (!fixedBase) {
            // An open hull-mode draft keeps every NORMAL vertex, so only custom vertices can be
            // dropped.
            if (!geometry.closed()) {
                for (int i = 0; i < vertices.size(); i++) if (vertices.get(i).type == VertexType.NORMAL) keep.add(i);
                return simplifiedKeeping(keep, List.of(), geometry);
            }
            List<Point> normal = vertices.stream().filter(v -> v.type == VertexType.NORMAL).map(Vertex::position).toList();
            // Only one NORMAL vertex per hull corner is kept, because corners.remove succeeds once
            // per position. Duplicates and vertices that are not corners become removable.
            Polyhedron hull = geometry.freeform() ? Polyhedron.of(normal, bounds) : geometry; Set<Point> corners = new HashSet<>();
            for (Polyhedron.Face f : hull.faces()) corners.addAll(f.vertices());
            for (int i = 0; i < vertices.size(); i++)
                if (vertices.get(i).type == VertexType.NORMAL && corners.remove(vertices.get(i).position)) keep.add(i);
            return simplifiedKeeping(keep, List.of(), geometry);
        }
        List<Point> points = vertices.stream().map(Vertex::position).toList();
        List<Triangle> indexedSurface = !geometry.closed() && manualMesh ? baseFaces.stream().map(t -> new Triangle(
                indices.get(t.a()), indices.get(t.b()), indices.get(t.c()))).toList() : geometry.triangles();
        // First pass: simplify the surface as it is currently drawn, never removing a vertex in
        // keep.
        RegionVertexRemoval.Simplification simplified =
                RegionVertexRemoval.simplify(points, indexedSurface, keep);
        // Line meshes, and fixed bases that have connections, must also simplify their reference
        // surface. Everything that survived the first pass is added to keep, so a vertex goes only
        // if both surfaces allow it.
        if (lineMesh || !manualMesh && !connections.isEmpty()) {
            for (int i = 0; i < points.size(); i++)
                if (!simplified.removed().contains(i)) keep.add(i);
            List<Point> rest = lineMesh ? vertices.stream().map(v -> referencePositions.get(v.id)).toList() : points;
            List<Triangle> indexed = baseFaces.stream().map(t -> new Triangle(
                indices.get(t.a()), indices.get(t.b()), indices.get(t.c()))).toList();
            try {
                // Line meshes use reference positions here. Other shapes reuse the current points
                // with the raw base faces.
                Polyhedron reference = Polyhedron.orientedMesh(rest, indexed, bounds);
                simplified = RegionVertexRemoval.simplify(rest, reference.triangles(), keep);
            } catch (IllegalArgumentException invalidReference) {
                // If the reference cannot be oriented, the unoriented simplification is accepted
                // only when it still describes the same surface. Otherwise the shape is returned
                // unchanged.
                Polyhedron reference = Polyhedron.surface(rest, indexed, bounds);
                simplified = RegionVertexRemoval.simplify(rest, indexed, keep);
                Polyhedron candidate = Polyhedron.surface(rest, simplified.faces(), bounds);
                if (!RegionVertexRemoval.sameSurface(reference, candidate)) return this;
            }
        }
        if (simplified.removed().isEmpty()) return this;
        Set<Integer> retained = new HashSet<>();
        for (int i = 0; i < vertices.size(); i++)
            if (!simplified.removed().contains(i)) retained.add(i);
        List<Triangle> simplifiedFaces = simplified.faces().stream().map(t -> new Triangle(
                vertices.get(t.a()).id, vertices.get(t.b()).id, vertices.get(t.c()).id)).toList();
        return simplifiedKeeping(retained, simplifiedFaces, geometry);
    }

    private PolyShape simplifiedKeeping(Set<Integer> retained,
                                        List<Triangle> faces, Polyhedron geometry) {
        // Nothing removed means there is nothing to build, and the original instance is returned.
        if (retained.size() == vertices.size()) return this;
        ArrayList<Vertex> kept = new ArrayList<>(); LinkedHashMap<Integer, Point> rest = new LinkedHashMap<>();
        for (int i = 0; i < vertices.size(); i++) if (retained.contains(i)) {
            Vertex vertex = vertices.get(i); kept.add(vertex);
            if (lineMesh) rest.put(vertex.id, referencePositions.get(vertex.id));
        }
        // Builds the candidate directly through the constructor, so it is validated like any other
        // shape.
        PolyShape simplified = new PolyShape(kept, connections, faces,
            fixedBase, nextId, true, manualMesh, lineMesh, rest, bounds);
        try {
            // Open drafts cannot be compiled reliably, so they are compared by draft surface and
            // pending line connections only.
            if (!geometry.closed())
                return RegionVertexRemoval.sameSurface(geometry, simplified.draftSurface())
                    && pendingConnections().equals(simplified.pendingConnections()) ? simplified : this;
            Compilation compiled = simplified.compile(); Set<Integer> active = compile().activeCustomVertices();
            // The candidate is rejected if any kept custom vertex loses its active state, if
            // pending connections change, or if the surface differs. Any IllegalArgumentException
            // also keeps the original.
            if (kept.stream().anyMatch(v -> active.contains(v.id)
                    && !compiled.activeCustomVertices().contains(v.id))
                || !pendingConnections().equals(simplified.pendingConnections())
                || !RegionVertexRemoval.sameSurface(geometry, compiled.geometry())) return this;
            return simplified;
        } catch (IllegalArgumentException invalidMesh) { return this; }
    }

    /** The visible surface as a manual mesh, keeping every vertex. */
    public PolyShape editableMesh() {
        if (manualMesh) return this;
        // Line meshes convert their drawn cut segments into undirected connections, and other
        // shapes keep their connections. Reference positions are dropped, as the constructor
        // requires for non-line shapes.
        List<Connection> cuts = lineMesh
            ? lines().cutSegments().stream().map(e -> new Connection((int) (e >> 32), (int) e.longValue())).toList()
            : connections;
        return new PolyShape(vertices, cuts, surfaceTriangles(),
                true, nextId, true, true, false, Map.of(), bounds);
    }

    /** Surface of the current draft, also when it does not compile yet. */
    public Polyhedron draftSurface() {
        // Manual and line meshes build the surface without the closure and orientation checks of
        // compile, so holes are allowed.
        if (manualMesh || lineMesh) {
            Map<Integer, Integer> index = new HashMap<>();
            for (int i = 0; i < vertices.size(); i++) index.put(vertices.get(i).id, i);
            return Polyhedron.surface(vertices.stream().map(Vertex::position).toList(),
                (lineMesh ? lines().triangles() : baseFaces).stream().map(t -> new Triangle(
                    index.get(t.a()), index.get(t.b()), index.get(t.c()))).toList(), bounds);
        }
        try { return compile().geometry(); }
        catch (IllegalArgumentException incomplete) {
            // When compiling fails, only the base faces are shown. In hull mode these are empty,
            // giving the points with no triangles.
            Map<Integer, Integer> ids = new HashMap<>();
            for (int i = 0; i < vertices.size(); i++) ids.put(vertices.get(i).id, i);
            return Polyhedron.surface(vertices.stream().map(Vertex::position).toList(),
                baseFaces.stream().map(t -> new Triangle(
                    ids.get(t.a()), ids.get(t.b()), ids.get(t.c()))).toList(), bounds);
        }
    }

    private Polyhedron geometry(List<Point> points, Map<Integer, Integer> index, List<Triangle> faces) {
        // Translates id-based faces to list positions. Polyhedron.mesh throws
        // IllegalArgumentException on an unusable surface.
        return Polyhedron.mesh(points, faces.stream().map(t -> new Triangle(
            index.get(t.a()), index.get(t.b()), index.get(t.c()))).toList(), bounds);
    }

    /**
     * Order-independent key: edge(5, 2) and edge(2, 5) both give (2 << 32) | 5. The mask stops a
     * negative low id from sign-extending into the high half.
     */
    private static long edge(int a, int b) { return ((long) Math.min(a, b) << 32) | (Math.max(a, b) & 0xffffffffL); }

    private static List<Triangle> split(List<Triangle> base, int id, Set<Integer> targets) {
        List<Triangle> result = new ArrayList<>();
        // Two targets: every triangle that holds both ids is split along their shared edge. A
        // closed surface has exactly two such triangles, and any other count returns null.
        if (targets.size() == 2) {
            List<Integer> pair = targets.stream().toList(); int count = 0;
            for (Triangle triangle : base) {
                if (!triangle.uses(pair.get(0)) || !triangle.uses(pair.get(1))) { result.add(triangle); continue; }
                int[] p = triangle.indices();
                for (int i = 0; i < 3; i++) if (edge(p[i], p[(i + 1) % 3]) == edge(pair.get(0), pair.get(1))) {
                    // For a triangle (a, b, c) with edge a-b at i = 0, this yields (a, id, c) and
                    // (id, b, c), which keep the original winding.
                    result.add(new Triangle(p[i], id, p[(i + 2) % 3]));
                    result.add(new Triangle(id, p[(i + 1) % 3], p[(i + 2) % 3]));
                    count++; break;
                }
            }
            return count == 2 ? result : null;
        }
        // Three or more targets: the patch is every triangle made only of target vertices, and it
        // is later replaced by a fan around the new vertex.
        List<Triangle> patch = base.stream().filter(t -> Arrays.stream(t.indices()).allMatch(targets::contains)).toList();
        if (patch.isEmpty()) return null;
        Map<Long, Integer> count = new HashMap<>(); Map<Long, int[]> directed = new LinkedHashMap<>();
        for (Triangle t : patch) {
            int[] p = t.indices();
            // Edges are counted across the patch. An edge seen once lies on the patch boundary,
            // and its direction is taken from the triangle that holds it.
            for (int i = 0; i < 3; i++) { long e = edge(p[i], p[(i + 1) % 3]); count.merge(e, 1, Integer::sum); directed.putIfAbsent(e, new int[]{p[i], p[(i + 1) % 3]}); }
        }
        Map<Integer, Integer> next = new LinkedHashMap<>();
        // Each boundary vertex may have only one outgoing boundary edge. A second one means the
        // boundary is not a simple loop.
        for (Map.Entry<Long, int[]> entry : directed.entrySet()) if (count.get(entry.getKey()) == 1 && next.put(entry.getValue()[0], entry.getValue()[1]) != null) return null;
        // Every target must lie on the boundary, with distinct successors, so the targets form a
        // closed loop with no branches.
        if (!next.keySet().equals(targets) || new HashSet<>(next.values()).size() != targets.size()) return null;
        int start = next.keySet().iterator().next(), current = start; Set<Integer> visited = new HashSet<>();
        // Walks the loop from its first vertex. It succeeds only if the walk returns to the start
        // after visiting every target and the patch has n - 2 triangles, as a triangulated n-gon
        // with no inner vertices does. For example, targets {1,2,3} with the single triangle
        // (1,2,3) pass.
        while (visited.add(current) && next.containsKey(current)) if ((current = next.get(current)) == start)
            return visited.size() == targets.size() && patch.size() == targets.size() - 2 ? triangulateRemaining(base, patch, next, id) : null;
        return null;
    }

    private static List<Triangle> triangulateRemaining(List<Triangle> base, List<Triangle> patch, Map<Integer, Integer> next, int id) {
        List<Triangle> result = new ArrayList<>();
        for (Triangle t : base) if (!patch.contains(t)) result.add(t);
        // Fans the new vertex around the boundary in the patch's direction. Continuing the
        // example, (1,2,3) is replaced by (1,2,id), (2,3,id) and (3,1,id).
        for (Map.Entry<Integer, Integer> entry : next.entrySet()) result.add(new Triangle(entry.getKey(), entry.getValue(), id));
        return result;
    }

    public int[] packed() {
        // Three ints per point are needed for multi-block bounds, or for any position or reference
        // that the single-int packing cannot hold.
        boolean precise = bounds.multiBlock()
                || vertices.stream().anyMatch(v -> !v.position.legacyPackable())
                || referencePositions.values().stream().anyMatch(p -> !p.legacyPackable());
        List<Integer> data = new ArrayList<>();
        // The header is version (1 for a legacy hull or fixed base, 3 for a legacy manual or line
        // mesh, 4 for precise), then mode (0 hull, 1 fixed base, 2 manual, 3 line), nextId and the
        // vertex count.
        Collections.addAll(data, precise ? 4 : (lineMesh || manualMesh ? 3 : 1),
            lineMesh ? 3 : (manualMesh ? 2 : (fixedBase ? 1 : 0)), nextId, vertices.size());
        for (Vertex vertex : vertices) {
            data.add(vertex.id);
            writePoint(data, vertex.position, precise);
            data.add(vertex.type.ordinal());
            // Line meshes follow each vertex with its reference position, and fromPacked reads it
            // back when the mode is 3.
            if (lineMesh) writePoint(data, referencePositions.get(vertex.id), precise);
        }
        data.add(baseFaces.size());
        for (Triangle t : baseFaces) for (int id : t.indices()) data.add(id);
        data.add(connections.size());
        for (Connection link : connections) Collections.addAll(data, link.source, link.target);
        return data.stream().mapToInt(Integer::intValue).toArray();
    }

    private static void writePoint(List<Integer> data, Point point, boolean precise) {
        if (precise) Collections.addAll(data, point.tx(), point.ty(), point.tz());
        else data.add(point.packed());
    }

    public static PolyShape fromPacked(int[] data) { return fromPacked(data, ShapeBounds.BLOCK); }
    public static PolyShape fromPacked(int[] data, ShapeBounds bounds) {
        // Rejects oversized input before parsing, using the bound from maxPacked.
        if (data.length > maxPacked(bounds)) throw invalid();
        class Reader {
            /**
             * Reading past the end, or a count outside 0..max, throws the same
             * IllegalArgumentException as a failed validation.
             */
            int i; int next() { if (i >= data.length) throw invalid(); return data[i++]; }
            int size(int max) { int n = next(); if (n < 0 || n > max) throw invalid(); return n; }
            Point point(int version) {
                if (version < 4) return Point.unpack(next());
                double scale = 1000.0;
                // Version 4 points are three ints in thousandths, divided by 1000 and placed
                // through the bounds.
                return bounds.point(next() / scale, next() / scale, next() / scale);
            }
        }
        Reader r = new Reader(); int version = r.next(); if (version < 1 || version > 4) throw invalid();
        // The allowed mode depends on the version: version 1 accepts modes 0–1 only, version 2 up
        // to 2, and versions 3 and 4 up to 3.
        int fixed = r.size(Math.min(version, 3)), next = r.next(), n = r.size(bounds.maxPoints());
        List<Vertex> vertices = new ArrayList<>(); Map<Integer, Point> rest = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) { int id = r.next(); Point point = r.point(version);
            // The type ordinal must be 0 or 1.
            vertices.add(new Vertex(id, point, VertexType.values()[r.size(1)]));
            if (fixed == 3) rest.put(id, r.point(version)); }
        int f = r.size(bounds.maxTriangles()); List<Triangle> faces = new ArrayList<>();
        for (int i = 0; i < f; i++) faces.add(new Triangle(r.next(), r.next(), r.next()));
        int links = r.size(bounds.maxLinks()); List<Connection> connections = new ArrayList<>();
        for (int i = 0; i < links; i++) connections.add(new Connection(r.next(), r.next()));
        // Trailing ints are rejected, so the array must be consumed exactly.
        if (r.i != data.length) throw invalid();
        // Mode maps to flags: any mode above 0 has a fixed base, 2 is manual and 3 is line. The
        // constructor then checks every graph rule again.
        return new PolyShape(vertices, connections, faces, fixed > 0, next, true, fixed == 2, fixed == 3, rest, bounds);
    }

    /**
     * The managed flag and both caches are left out, so shapes that differ only in those are
     * equal.
     */
    @Override public boolean equals(Object other) { return other instanceof PolyShape s && bounds.equals(s.bounds)
        && fixedBase == s.fixedBase && manualMesh == s.manualMesh && lineMesh == s.lineMesh && nextId == s.nextId && vertices.equals(s.vertices)
        && connections.equals(s.connections) && baseFaces.equals(s.baseFaces)
        && referencePositions.equals(s.referencePositions); }
    @Override public int hashCode() { return Objects.hash(vertices, connections, baseFaces, fixedBase, manualMesh, lineMesh, referencePositions, nextId, bounds); }

    public static final class Builder {
        private final List<Vertex> vertices = new ArrayList<>();
        private final List<Connection> links = new ArrayList<>();
        private final List<Triangle> faces = new ArrayList<>();
        private int nextId; private boolean fixed; private boolean manual; private boolean line;
        /**
         * lockedReference holds ids whose line reference position no longer follows moveVertex.
         */
        private final Map<Integer, Point> reference = new LinkedHashMap<>(); private final Set<Integer> lockedReference = new HashSet<>();
        private final ShapeBounds bounds;

        private Builder(ShapeBounds bounds) { this.bounds = bounds; }
        private Builder(PolyShape source) {
            bounds = source.bounds; vertices.addAll(source.vertices); links.addAll(source.connections); faces.addAll(source.baseFaces);
            nextId = source.nextId; fixed = source.fixedBase; manual = source.manualMesh; line = source.lineMesh;
            reference.putAll(source.referencePositions);
            // Reference positions of vertices that the network already uses are locked, so moving
            // those vertices does not reshape the reference surface.
            if (line) lockedReference.addAll(source.lines().active());
        }
        private Vertex get(int id) { return vertices.stream().filter(v -> v.id == id).findFirst().orElseThrow(PolyShape::invalid); }
        public int addVertex(VertexType type, Point position) {
            // This throws "count" before an id is consumed, so nextId only grows on success.
            if (vertices.size() >= bounds.maxPoints() || nextId > 1_000_000) throw new IllegalArgumentException("count");
            int id = nextId++;
            vertices.add(new Vertex(id, position, type));
            if (line) reference.put(id, position);
            else if (fixed && !manual && type == VertexType.NORMAL) attachNormalVertices();
            return id;
        }
        public int addNormalVertex(double x, double y, double z) { return addVertex(VertexType.NORMAL, bounds.point(x, y, z)); }
        public int addCustomVertex(double x, double y, double z) { return addVertex(VertexType.CUSTOM, bounds.point(x, y, z)); }
        public Builder moveVertex(int id, Point point) {
            // Replaces the record in place, so list order and type are kept.
            Vertex old = get(id); vertices.set(vertices.indexOf(old), new Vertex(id, point, old.type));
            if (line && !lockedReference.contains(id)) reference.put(id, point);
            // Only a NORMAL vertex that no face uses yet triggers reattachment. Moving a vertex
            // that is already meshed keeps its faces.
            if (fixed && !manual && !line && old.type == VertexType.NORMAL && faces.stream().noneMatch(t -> t.uses(id)))
                attachNormalVertices();
            return this;
        }
        public Builder moveVertex(int id, double x, double y, double z) { return moveVertex(id, bounds.point(x, y, z)); }
        /**
         * Converts the current state into a line mesh. The current surface becomes fixed faces,
         * and connections become undirected lines over it.
         */
        private void enableLines() {
            if (line) return;
            PolyShape original = new PolyShape(vertices, links, faces, fixed, nextId, true, manual, false, Map.of(), bounds);
            // Outside manual mode, connections are left out of the baseline, so only the hull or
            // base faces form the surface and custom splits do not.
            PolyShape baseline = manual ? original : new PolyShape(vertices, List.of(), faces, fixed, nextId, true, false, false, Map.of(), bounds);
            List<Triangle> base;
            try { base = baseline.surfaceTriangles(); }
            catch (IllegalArgumentException draft) {
                // A draft with too few points, or a flat one, starts with no faces. Any other
                // failure propagates.
                if (!"count".equals(draft.getMessage()) && !"flat".equals(draft.getMessage())) throw draft;
                base = List.of();
            }
            faces.clear(); faces.addAll(base);
            // SurfaceNetwork.connection gives the canonical undirected form, and the LinkedHashSet
            // drops duplicates that differ only in direction.
            Set<Connection> undirected = new LinkedHashSet<>(); for (Connection c : links) undirected.add(SurfaceNetwork.connection(c.source, c.target));
            links.clear(); links.addAll(undirected); for (Vertex v : vertices) reference.put(v.id, v.position);
            // Vertices of the baked surface keep their current reference positions from then on.
            for (Triangle t : base) for (int id : t.indices()) lockedReference.add(id);
            fixed = true; manual = false; line = true;
        }
        public Builder connect(int first, int second) { get(first); get(second); if (first == second) throw invalid();
            enableLines(); Connection link = SurfaceNetwork.connection(first, second); if (!links.contains(link)) links.add(link);
            // build() validates the graph and compiles the network. The reference positions of
            // every vertex it reports active are then locked.
            lockedReference.addAll(build().lines().active());
            return this; }
        /** Pastes a connection in the form that fits the current edit mode. */
        public Builder pasteConnection(int first, int second) {
            if (manual) return guide(first, second);
            // Line mode, or a draft that is already closed, takes the connection as a line.
            if (line || build().previewGeometry().closed()) return connect(first, second);
            // A directed link is only valid from a custom vertex. When one is already present, the
            // method falls through to the manual-mesh conversion below.
            boolean directed = get(first).type == VertexType.CUSTOM;
            if (directed && !links.contains(new Connection(first, second))) {
                links.add(new Connection(first, second));
                return this;
            }
            Polyhedron draft = build().draftSurface();
            List<Connection> savedLinks = List.copyOf(links);
            // Turns the open draft into manual faces, mapping draft points back to ids by list
            // position. meshFaces clears links, so the saved links are re-added as guides.
            meshFaces(draft.triangles().stream().map(t -> new Triangle(
                vertices.get(t.a()).id, vertices.get(t.b()).id, vertices.get(t.c()).id)).toList());
            for (Connection link : savedLinks) guide(link.source, link.target);
            return guide(first, second);
        }
        public Builder disconnect(int first, int second) {
            // Undirected modes remove the pair in either direction. Directed modes remove only
            // source → target.
            if (line || manual) links.removeIf(c -> edge(c.source, c.target) == edge(first, second));
            else links.remove(new Connection(first, second)); return this; }
        public Builder removeVertex(int id) {
            Vertex removed = get(id);
            if (line) {
                // Line mode: a vertex used by faces is cut out with removeMeshVertex over
                // reference positions. The returned indices refer to the list without that vertex,
                // hence the mapping through kept.
                if (faces.stream().anyMatch(t -> t.uses(id))) {
                    List<Triangle> indexed = faces.stream().map(t -> new Triangle(
                        vertices.indexOf(get(t.a())), vertices.indexOf(get(t.b())), vertices.indexOf(get(t.c())))).toList();
                    Polyhedron repaired = Polyhedron.removeMeshVertex(vertices.stream()
                        .map(v -> reference.get(v.id)).toList(), indexed, vertices.indexOf(removed), bounds);
                    List<Vertex> kept = vertices.stream().filter(v -> v.id != id).toList();
                    faces.clear(); faces.addAll(repaired.triangles().stream().map(t -> new Triangle(
                        kept.get(t.a()).id, kept.get(t.b()).id, kept.get(t.c()).id)).toList());
                }
                reference.remove(id);
            } else if (manual) faces.removeIf(t -> t.uses(id));
            else if (fixed && removed.type == VertexType.NORMAL && faces.stream().anyMatch(t -> t.uses(id))) {
                // Fixed-base faces use only NORMAL vertices, so the repair is indexed over the
                // NORMAL subset.
                List<Vertex> normal = vertices.stream().filter(v -> v.type == VertexType.NORMAL).toList();
                List<Triangle> indexed = faces.stream().map(t -> new Triangle(
                    normal.indexOf(get(t.a())), normal.indexOf(get(t.b())), normal.indexOf(get(t.c())))).toList();
                Polyhedron repaired = Polyhedron.removeMeshVertex(normal.stream().map(Vertex::position).toList(),
                    indexed, normal.indexOf(removed), bounds);
                List<Vertex> kept = normal.stream().filter(v -> v.id != id).toList();
                faces.clear(); faces.addAll(repaired.triangles().stream().map(t -> new Triangle(
                    kept.get(t.a()).id, kept.get(t.b()).id, kept.get(t.c()).id)).toList());
            }
            // Every link touching the vertex is removed as well, which keeps the constructor's
            // endpoint rule.
            vertices.removeIf(v -> v.id == id); links.removeIf(l -> l.source == id || l.target == id); return this; }

        public Builder dissolveVertices(Collection<Integer> selected) {
            // Line meshes are baked first, and any other non-manual shape is rejected.
            if (line) bakeLines();
            if (!manual) throw invalid();
            List<Vertex> kept = new ArrayList<>(vertices);
            List<Triangle> indexed = faces.stream().map(t -> new Triangle(
                vertices.indexOf(get(t.a())), vertices.indexOf(get(t.b())),
                vertices.indexOf(get(t.c())))).toList();
            LinkedHashSet<Integer> remaining = new LinkedHashSet<>(selected);
            while (!remaining.isEmpty()) {
                boolean progress = false;
                // Tries every remaining vertex each round. A null from dissolve means it cannot be
                // dissolved in the current surface, though it may work after a neighbour is gone.
                for (int id : List.copyOf(remaining)) {
                    int index = kept.indexOf(get(id));
                    List<Point> points = kept.stream().map(Vertex::position).toList();
                    List<Triangle> repaired = RegionVertexRemoval.dissolve(points, indexed, index, bounds);
                    if (repaired == null) continue;
                    indexed = repaired;
                    // The triangles returned are indexed as if the vertex were already removed, so
                    // kept must drop it at once.
                    kept.remove(index);
                    remaining.remove(id);
                    progress = true;
                }
                // When a whole round dissolves nothing, the first remaining vertex is removed by
                // force. Each round therefore removes at least one vertex and the loop ends.
                if (!progress) {
                    int id = remaining.iterator().next();
                    int index = kept.indexOf(get(id));
                    List<Point> points = kept.stream().map(Vertex::position).toList();
                    indexed = Polyhedron.removeMeshVertex(points, indexed, index, bounds).triangles();
                    kept.remove(index);
                    remaining.remove(id);
                }
            }
            faces.clear();
            for (Triangle t : indexed)
                faces.add(new Triangle(kept.get(t.a()).id, kept.get(t.b()).id, kept.get(t.c()).id));
            vertices.clear(); vertices.addAll(kept);
            // Links to dissolved vertices are dropped. Selected ids that are not in the builder
            // already threw from get.
            links.removeIf(link -> selected.contains(link.source) || selected.contains(link.target));
            return this;
        }

        /** Adds a guide edge between two vertices of a manual mesh without changing its faces. */
        public Builder guide(int first, int second) {
            if (!manual || first == second) throw invalid();
            get(first); get(second);
            Connection link = SurfaceNetwork.connection(first, second);
            // Stored in canonical undirected form, with no duplicates.
            if (!links.contains(link)) links.add(link);
            return this;
        }
        private void attachNormalVertices() {
            List<Vertex> normal = vertices.stream().filter(v -> v.type == VertexType.NORMAL).toList();
            try {
                List<Triangle> indexed = faces.stream().map(t -> new Triangle(
                    normal.indexOf(get(t.a())), normal.indexOf(get(t.b())), normal.indexOf(get(t.c())))).toList();
                // Rebuilds faces over NORMAL vertices indexed by their position in that subset.
                // The results are mapped back to ids the same way.
                Polyhedron geometry = Polyhedron.editedMesh(normal.stream().map(Vertex::position).toList(), indexed);
                faces.clear(); faces.addAll(geometry.triangles().stream().map(t -> new Triangle(
                    normal.get(t.a()).id, normal.get(t.b()).id, normal.get(t.c()).id)).toList());
            } catch (IllegalArgumentException deferForDraft) { }
        }
        /**
         * Appends the face as given, with no check for duplicates. The constructor validates it at
         * build().
         */
        public Builder triangle(int a, int b, int c) { if (line) bakeLines(); fixed = true; faces.add(new Triangle(a, b, c)); return this; }
        public Builder baseFaces(List<Triangle> triangles) { if (line) bakeLines(); fixed = true; faces.clear(); faces.addAll(triangles); return this; }
        public Builder meshFaces(List<Triangle> triangles) {
            // Switches to manual mode and clears links and references, so callers must re-add
            // links afterwards, as repairForApply and pasteConnection do.
            fixed = true; manual = true; line = false; reference.clear(); links.clear();
            faces.clear(); faces.addAll(triangles); return this;
        }

        public Builder face(List<Integer> perimeter) {
            if (line) bakeLines();
            manual = true; fixed = true;
            List<Integer> indices = perimeter.stream().map(id -> vertices.indexOf(get(id))).toList();
            // Triangulates over all vertex positions, using the perimeter's list positions.
            for (Triangle t : Polyhedron.triangulatePolygon(vertices.stream().map(Vertex::position).toList(), indices)) {
                Triangle face = new Triangle(vertices.get(t.a()).id, vertices.get(t.b()).id, vertices.get(t.c()).id);
                // Skips a triangle when an existing face has the same three ids in any order,
                // whatever its winding.
                if (faces.stream().noneMatch(old -> Arrays.equals(
                    Arrays.stream(old.indices()).sorted().toArray(), Arrays.stream(face.indices()).sorted().toArray())))
                    faces.add(face);
            }
            addPerimeter(perimeter);
            return this;
        }

        /** Triangulates the opening bounded by the selected vertices and adds its outline as connections. */
        public Builder faceAutomatically(Collection<Integer> selected) {
            if (line) bakeLines();
            List<Triangle> indexed = faces.stream().map(t -> new Triangle(
                vertices.indexOf(get(t.a())), vertices.indexOf(get(t.b())),
                vertices.indexOf(get(t.c())))).toList();
            // Triangulation runs before the mode flags change, so a throwing call leaves the
            // builder's mode as it was.
            List<Triangle> added = MeshOpenings.triangulateFace(
                    vertices.stream().map(Vertex::position).toList(), indexed,
                    selected.stream().map(id -> vertices.indexOf(get(id))).toList());
            manual = true; fixed = true;
            for (Triangle t : added) {
                Triangle face = new Triangle(vertices.get(t.a()).id, vertices.get(t.b()).id, vertices.get(t.c()).id);
                if (faces.stream().noneMatch(old -> Arrays.equals(
                        Arrays.stream(old.indices()).sorted().toArray(), Arrays.stream(face.indices()).sorted().toArray())))
                    faces.add(face);
            }
            Map<Long, Integer> boundary = new LinkedHashMap<>();
            for (Triangle t : added) { int[] p = t.indices();
                // Counts the edges of the new triangles. Edges used once form the outline of the
                // filled opening.
                for (int i = 0; i < 3; i++) boundary.merge(edge(vertices.get(p[i]).id, vertices.get(p[(i + 1) % 3]).id), 1, Integer::sum); }
            // Decodes the key back into a smaller-then-larger id pair, which matches the canonical
            // link form.
            boundary.forEach((e, n) -> { if (n == 1) { Connection link = new Connection((int) (e >> 32), (int) (long) e);
                if (!links.contains(link)) links.add(link); } });
            return this;
        }
        private void addPerimeter(List<Integer> perimeter) {
            for (int i = 0; i < perimeter.size(); i++) {
                // Wraps from the last vertex back to the first. For example, perimeter [4,7,9]
                // gives links 4-7, 7-9 and 9-4.
                Connection link = SurfaceNetwork.connection(perimeter.get(i), perimeter.get((i + 1) % perimeter.size()));
                if (!links.contains(link)) links.add(link);
            }
        }
        private void bakeLines() {
            // Freezes the compiled line network: its triangles become manual faces and its cut
            // segments become links.
            SurfaceNetwork.Result compiled = build().lines();
            faces.clear(); faces.addAll(compiled.triangles());
            links.clear(); for (long e : compiled.cutSegments()) links.add(new Connection((int) (e >> 32), (int) e));
            reference.clear(); lockedReference.clear(); line = false; manual = true; fixed = true;
        }

        public Builder removeFaces(Collection<Integer> selected) {
            if (!manual) throw invalid();
            // Goes from the end of the list, so a removal does not shift the positions still to be
            // checked. For example, with {1,3} selected, face 3 goes before face 1.
            for (int i = faces.size() - 1; i >= 0; i--) if (selected.contains(i)) faces.remove(i);
            return this;
        }

        public Builder useConvexBase() { fixed = false; manual = false; line = false; reference.clear();
            // Returns to convex-hull mode. Only links from custom vertices survive, because the
            // constructor requires a CUSTOM source in this mode.
            links.removeIf(c -> get(c.source).type != VertexType.CUSTOM); faces.clear(); return this; }
        /**
         * Always marks the result as managed, and the constructor rejects any state that breaks
         * the graph rules.
         */
        public PolyShape build() { return new PolyShape(vertices, links, faces, fixed, nextId, true,
            manual, line, reference, bounds); }
    }
}
