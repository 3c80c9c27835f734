/*
 * Stores a triangle mesh whose vertices lie in the unit cube, with one kind tag per vertex and a
 * list of guide edges, and offers edits that each return a new instance. Every edit goes through
 * the compact constructor, so it rechecks limits and ranges. Meshes come from face-based ArmorMesh
 * data, which is triangulated with merged vertices and then compacted by ArmorMeshSimplifier, or
 * from a PolyShape document whose coordinates are divided by 16. validate checks for a closed,
 * consistently wound, positive-volume surface that does not intersect itself, and repairForApply
 * falls back to MeshRepair when that check fails. encode/decode and save/load carry the same four
 * lists.
 */
package com.ralnevan.stabilizedturret.content.armor;

import com.ralnevan.stabilizedturret.copypoly.api.PolyShape;
import com.ralnevan.stabilizedturret.copypoly.api.VertexType;
import com.ralnevan.stabilizedturret.copypoly.geometry.MeshOpenings;
import com.ralnevan.stabilizedturret.copypoly.geometry.MeshRepair;
import com.ralnevan.stabilizedturret.copypoly.geometry.Polyhedron;

import java.util.List;
import java.util.NavigableMap;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.phys.Vec3;

/**
 * The record is immutable: kinds runs parallel to vertices, and guides are extra undirected edges
 * that edges() always reports and connect() adds or removes.
 */
public record EditableArmorMesh(List<Vec3> vertices, List<Triangle> triangles, List<Integer> kinds, List<Edge> guides) {
    /**
     * The constructor, decode and load all enforce these caps, and guides are capped at six times
     * MAX_VERTICES.
     */
    public static final int MAX_VERTICES = 8192;
    public static final int MAX_TRIANGLES = 16384;

    /**
     * Each list is replaced by a List.copyOf result before the checks run, so the checks and all
     * later reads see one unmodifiable list, and null elements are rejected.
     */
    public EditableArmorMesh {
        vertices = List.copyOf(vertices);
        triangles = List.copyOf(triangles);
        kinds = List.copyOf(kinds);
        guides = List.copyOf(guides);
        if (vertices.size() > MAX_VERTICES || triangles.size() > MAX_TRIANGLES || guides.size() > MAX_VERTICES * 6)
            throw new IllegalArgumentException("mesh_limit");
        // Kinds must match the vertex count one to one and lie in -1..2. load fills -1 when the
        // tag is absent, reference uses 0 or 1, and split tags new points with 1.
        if (kinds.size() != vertices.size()
                || kinds.stream().anyMatch(kind -> kind < -1 || kind > 2))
            throw new IllegalArgumentException("mesh");
        for (Vec3 point : vertices) {
            // Written as !isFinite plus range tests so that NaN, which fails every comparison, is
            // still rejected with "range".
            if (!Double.isFinite(point.x) || !Double.isFinite(point.y) || !Double.isFinite(point.z)
                    || point.x < 0 || point.x > 1 || point.y < 0 || point.y > 1 || point.z < 0 || point.z > 1)
                throw new IllegalArgumentException("range");
        }
        for (Triangle triangle : triangles) {
            for (int index : triangle.indices()) {
                if (index < 0 || index >= vertices.size()) throw new IllegalArgumentException("mesh");
            }
        }
        for (Edge edge : guides) {
            // Edge already orders a <= b, so a lower check on a and an upper check on b cover both
            // ends. a == b rejects a self-loop.
            if (edge.a < 0 || edge.b >= vertices.size() || edge.a == edge.b) throw new IllegalArgumentException("mesh");
        }
    }

    /**
     * Gives every vertex kind 0 and no guides.
     */
    public EditableArmorMesh(List<Vec3> vertices, List<Triangle> triangles) {
        this(vertices, triangles, java.util.Collections.nCopies(vertices.size(), 0), List.of());
    }

    // Quantized position used to merge coincident points.
    private record Key(long x, long y, long z) {
        Key(Vec3 point) {
            this(Math.round(point.x * 1e8), Math.round(point.y * 1e8), Math.round(point.z * 1e8));
        }
    }

    /**
     * Clamps the point into the unit cube and looks up its key. Only the first point for a key is
     * appended to points, and its index is returned for every later match, so points and indices
     * must always be updated together.
     */
    private static int index(Vec3 point, List<Vec3> points, java.util.Map<Key, Integer> indices) {
        Vec3 p = new Vec3(Math.clamp(point.x, 0, 1), Math.clamp(point.y, 0, 1), Math.clamp(point.z, 0, 1));
        return indices.computeIfAbsent(new Key(p), ignored -> {
            points.add(p);
            return points.size() - 1;
        });
    }

    /**
     * Triangulates the faces and compacts the result with no reference mesh.
     */
    public static EditableArmorMesh from(ArmorMesh mesh) {
        return ArmorMeshSimplifier.compact(triangulated(mesh), null);
    }

    public static EditableArmorMesh from(ArmorMesh mesh, EditableArmorMesh reference) {
        return ArmorMeshSimplifier.compact(triangulated(mesh), reference);
    }

    /**
     * Builds a triangle-free mesh from the document's vertices and connections. ids maps document
     * vertex ids to list positions.
     */
    public static EditableArmorMesh reference(PolyShape document) {
        java.util.ArrayList<Vec3> points = new java.util.ArrayList<>();
        java.util.ArrayList<Integer> kinds = new java.util.ArrayList<>();
        java.util.HashMap<Integer, Integer> ids = new java.util.HashMap<>();
        for (PolyShape.Vertex vertex : document.vertices()) {
            ids.put(vertex.id(), points.size());
            // Document coordinates are divided by 16, so a position outside 0..16 makes the
            // constructor throw "range".
            points.add(new Vec3(vertex.position().x() / 16, vertex.position().y() / 16, vertex.position().z() / 16));
            kinds.add(vertex.type() == VertexType.CUSTOM ? 1 : 0);
        }
        // Edge normalises its order, so distinct() also drops a connection repeated in the reverse
        // direction.
        List<Edge> guides = document.connections().stream()
                .map(connection -> new Edge(ids.get(connection.source()), ids.get(connection.target())))
                .distinct()
                .toList();
        return new EditableArmorMesh(points, List.of(), kinds, guides);
    }

    /**
     * For non-freeform geometry the faces are rebuilt and compacted against the document's
     * vertices. For freeform geometry the preview triangle indices are used directly on the
     * reference vertex list, so they must follow document vertex order; the constructor rejects
     * any that fall out of range.
     */
    public static EditableArmorMesh fromDocument(PolyShape document) {
        EditableArmorMesh reference = reference(document);
        Polyhedron geometry = document.previewGeometry();
        if (!geometry.freeform()) return from(ArmorMesh.of(geometry), reference);
        List<Triangle> triangles = geometry.triangles().stream()
                .map(triangle -> new Triangle(triangle.a(), triangle.b(), triangle.c())).toList();
        return new EditableArmorMesh(reference.vertices(), triangles, reference.kinds(), reference.guides());
    }

    /**
     * Runs in two passes. The first registers every face corner so the edge index can see all of
     * them. The second walks each face's outline and inserts any corner that lies strictly inside
     * one of its edges, so neighbouring faces share vertices even where one face's edge is split
     * by another face's corner.
     */
    static EditableArmorMesh triangulated(ArmorMesh mesh) {
        java.util.ArrayList<Vec3> points = new java.util.ArrayList<>();
        var indices = new java.util.LinkedHashMap<Key, Integer>();
        for (ArmorMesh.Face face : mesh.faces()) for (Vec3 point : face.vertices()) index(point, points, indices);
        java.util.ArrayList<Triangle> triangles = new java.util.ArrayList<>();
        // The index copies the point list as it is now, so centroids added later in this loop are
        // never found as edge points.
        EdgePointIndex index = new EdgePointIndex(points);
        for (ArmorMesh.Face face : mesh.faces()) {
            java.util.ArrayList<Integer> perimeter = new java.util.ArrayList<>();
            for (int i = 0; i < face.vertices().size(); i++) {
                Vec3 a = face.vertices().get(i);
                Vec3 b = face.vertices().get((i + 1) % face.vertices().size());
                Vec3 edge = b.subtract(a);
                double length = edge.lengthSqr();
                // A repeated corner produces a zero-length edge, which is skipped.
                if (length < 1e-18) continue;
                // along is keyed by the parameter t from a toward b, so values come out in order.
                // b is not added here because it starts the next edge.
                var along = new java.util.TreeMap<Double, Integer>();
                along.put(0D, index(a, points, indices));
                index.addInteriorPoints(a, b, edge, length, along);
                for (int id : along.values()) {
                    // Skips an id equal to the previous one, which happens when two corners merge
                    // to the same key.
                    if (!perimeter.isEmpty() && perimeter.getLast() == id) continue;
                    perimeter.add(id);
                }
            }
            // A face that collapses to fewer than three distinct ids is dropped.
            if (perimeter.size() < 3) continue;
            if (perimeter.size() == 3) {
                triangles.add(new Triangle(perimeter.get(0), perimeter.get(1), perimeter.get(2)));
                continue;
            }
            // Fans the outline around its centroid, which becomes a new vertex. For the square
            // (0,0,0),(1,0,0),(1,1,0),(0,1,0) the centre is (0.5,0.5,0) and four triangles (c,
            // p_i, p_i+1) result, each following the outline's winding.
            Vec3 center = Vec3.ZERO;
            for (int id : perimeter) center = center.add(points.get(id));
            int c = index(center.scale(1D / perimeter.size()), points, indices);
            for (int i = 0; i < perimeter.size(); i++) {
                triangles.add(new Triangle(c, perimeter.get(i), perimeter.get((i + 1) % perimeter.size())));
            }
        }
        return new EditableArmorMesh(points, triangles);
    }

    /**
     * Finds existing vertices lying on a segment. With more than 32 points it keeps three copies
     * sorted by x, y and z, and each query scans only the narrowest matching window among them.
     */
    private static final class EdgePointIndex {
        /**
         * Widens each axis window so points whose coordinates sit on the segment's extremes within
         * rounding error are not cut off.
         */
        private static final double PADDING = 2e-8;
        private final List<Point> original;
        private final List<List<Point>> axes;

        private record Point(Vec3 position, int id) {}

        EdgePointIndex(List<Vec3> vertices) {
            var points = new java.util.ArrayList<Point>(vertices.size());
            for (int i = 0; i < vertices.size(); i++) points.add(new Point(vertices.get(i), i));
            this.original = points;
            // With 32 or fewer points no sorted copies are built, the axis loop does nothing, and
            // the whole list is scanned.
            this.axes = points.size() <= 32 ? List.of() : List.of(
                    sorted(points, 0), sorted(points, 1), sorted(points, 2));
        }

        /**
         * Adds to along each point strictly between a and b, keyed by its parameter t. length must
         * be edge.lengthSqr() so that t = 1 at b.
         */
        void addInteriorPoints(Vec3 a, Vec3 b, Vec3 edge, double length, NavigableMap<Double, Integer> along) {
            List<Point> candidates = original;
            int from = 0;
            int to = candidates.size();
            for (int axis = 0; axis < axes.size(); axis++) {
                List<Point> sorted = axes.get(axis);
                double lower = Math.min(coord(a, axis), coord(b, axis)) - PADDING;
                double upper = Math.max(coord(a, axis), coord(b, axis)) + PADDING;
                int start = lowerBound(sorted, axis, lower);
                int end = lowerBound(sorted, axis, upper);
                // Picks whichever axis window holds the fewest points. For a segment from x=0.2 to
                // 0.8 at y=0.5, the y window holds only points near y=0.5 and wins over the wide x
                // window.
                if (end - start < to - from) {
                    candidates = sorted;
                    from = start;
                    to = end;
                }
            }
            for (int i = from; i < to; i++) {
                Point point = candidates.get(i);
                Vec3 p = point.position();
                // t is the projection of p onto the segment. Points near either end, or farther
                // than 1e-8 from the line (squared 1e-16), are skipped.
                double t = p.subtract(a).dot(edge) / length;
                if (t <= 1e-8 || t >= 1 - 1e-8 || a.add(edge.scale(t)).distanceToSqr(p) >= 1e-16) continue;
                // When two points give the same t, the larger id is kept.
                along.merge(t, point.id(), Math::max);
            }
        }

        private static java.util.ArrayList<Point> sorted(List<Point> points, int axis) {
            var sorted = new java.util.ArrayList<>(points);
            sorted.sort(java.util.Comparator.comparingDouble(point -> coord(point.position(), axis)));
            return sorted;
        }

        /**
         * Binary search for the first index whose coordinate is at least value, or size() if there
         * is none.
         */
        private static int lowerBound(List<Point> points, int axis, double value) {
            int lo = 0;
            int hi = points.size();
            while (lo < hi) {
                int mid = (lo + hi) >>> 1;
                if (coord(points.get(mid).position(), axis) < value) lo = mid + 1;
                else hi = mid;
            }
            return lo;
        }
    }

    /**
     * Returns the edges worth drawing: creases where a later triangle's unit normal differs from
     * the first triangle's recorded for that edge, edges not shared by exactly two triangles, and
     * every guide. Diagonals between coplanar triangles are left out. The LinkedHashSet merges
     * repeats and keeps creases first.
     */
    public List<Edge> edges() {
        var normals = new java.util.LinkedHashMap<Edge, Vec3>();
        var edges = new java.util.LinkedHashSet<Edge>();
        for (Triangle triangle : triangles) {
            Vec3 normal = ArmorMesh.unit(vertices.get(triangle.b).subtract(vertices.get(triangle.a))
                    .cross(vertices.get(triangle.c).subtract(vertices.get(triangle.a))));
            for (Edge edge : List.of(new Edge(triangle.a, triangle.b), new Edge(triangle.b, triangle.c), new Edge(triangle.c, triangle.a))) {
                // putIfAbsent keeps the first triangle's normal, and every later triangle on the
                // edge is compared with that one.
                Vec3 previous = normals.putIfAbsent(edge, normal);
                if (previous != null && previous.dot(normal) < 1 - 1e-8) edges.add(edge);
            }
        }
        var counts = new java.util.HashMap<Edge, Integer>();
        for (Triangle triangle : triangles) {
            for (Edge edge : List.of(new Edge(triangle.a, triangle.b), new Edge(triangle.b, triangle.c), new Edge(triangle.c, triangle.a))) {
                counts.merge(edge, 1, Integer::sum);
            }
        }
        // A count of 1 is an open border and a count of 3 or more is non-manifold; both are
        // reported.
        counts.forEach((edge, count) -> { if (count != 2) edges.add(edge); });
        edges.addAll(guides);
        return List.copyOf(edges);
    }

    /**
     * Returns this when it already validates. Otherwise it hands the triangles to MeshRepair at
     * 16× scale and rebuilds with the same vertices, kinds and guides. If the repaired mesh also
     * fails, or the repair throws IllegalArgumentException, the unchanged instance is returned, so
     * a caller that needs a valid mesh must validate the result again.
     */
    public EditableArmorMesh repairForApply() {
        try {
            validate();
            return this;
        } catch (IllegalArgumentException unfinished) {
            try {
                List<Polyhedron.Point> points = vertices.stream()
                        .map(point -> new Polyhedron.Point(point.x * 16, point.y * 16, point.z * 16)).toList();
                List<Polyhedron.Triangle> source = triangles.stream()
                        .map(triangle -> new Polyhedron.Triangle(triangle.a, triangle.b, triangle.c)).toList();
                List<Polyhedron.Triangle> faces = MeshRepair.repair(points, source);
                EditableArmorMesh repaired = new EditableArmorMesh(vertices,
                        faces.stream().map(triangle -> new Triangle(triangle.a(), triangle.b(), triangle.c())).toList(),
                        kinds, guides);
                repaired.validate();
                return repaired;
            } catch (IllegalArgumentException ambiguous) {
                return this;
            }
        }
    }

    public EditableArmorMesh simplifyVertices() {
        return ArmorMeshSimplifier.simplify(this);
    }

    /**
     * Keeps vertices, kinds and guides, and the constructor rechecks the new indices.
     */
    public EditableArmorMesh withTriangles(List<Triangle> value) {
        return new EditableArmorMesh(vertices, value, kinds, guides);
    }

    /**
     * Toggles a guide edge. An existing guide is removed. Otherwise the method flips triangle
     * diagonals in the plane of a face at line.a until line becomes a mesh edge, and then records
     * it as a guide. It throws "edge" when no such face exists or the flips stall.
     */
    public EditableArmorMesh connect(Edge line) {
        java.util.LinkedHashSet<Edge> links = new java.util.LinkedHashSet<>(guides);
        if (links.remove(line))
            return new EditableArmorMesh(vertices, triangles, kinds, List.copyOf(links));
        java.util.ArrayList<Triangle> faces = new java.util.ArrayList<>(triangles);
        Vec3 origin = vertices.get(line.a);
        Vec3 end = vertices.get(line.b);
        Vec3 normal = null;
        for (Triangle triangle : faces) {
            if (triangle.a != line.a && triangle.b != line.a && triangle.c != line.a) continue;
            Vec3 candidate = ArmorMesh.unit(vertices.get(triangle.b).subtract(vertices.get(triangle.a))
                    .cross(vertices.get(triangle.c).subtract(vertices.get(triangle.a))));
            // Only the direction is tested against the plane. With normal (0,0,1), a direction of
            // (0.3,0.4,0) gives a dot product of 0 and is accepted.
            if (Math.abs(candidate.dot(end.subtract(origin))) < 1e-8) {
                normal = candidate;
                break;
            }
        }
        if (normal == null) throw new IllegalArgumentException("edge");
        // Drops the axis of the largest normal component so the 2D projection cannot collapse the
        // plane. For normal (0.1,-0.9,0.2), omit is 1 and the test runs on z and x.
        int omit = Math.abs(normal.x) >= Math.abs(normal.y) && Math.abs(normal.x) >= Math.abs(normal.z) ? 0
                : Math.abs(normal.y) >= Math.abs(normal.z) ? 1 : 2;
        // Flip edges crossing the line until the line itself becomes a mesh edge.
        for (int step = 0; step <= triangles.size(); step++) {
            // Incidence is rebuilt on every pass because the flips rewrite faces.
            var incident = new java.util.LinkedHashMap<Edge, List<Integer>>();
            for (int i = 0; i < faces.size(); i++) {
                Triangle triangle = faces.get(i);
                for (Edge edge : List.of(new Edge(triangle.a, triangle.b), new Edge(triangle.b, triangle.c), new Edge(triangle.c, triangle.a))) {
                    incident.computeIfAbsent(edge, ignored -> new java.util.ArrayList<>()).add(i);
                }
            }
            if (incident.containsKey(line)) {
                links.add(line);
                return new EditableArmorMesh(vertices, faces, kinds, List.copyOf(links));
            }
            boolean flipped = false;
            var changed = new java.util.HashSet<Integer>();
            for (var entry : incident.entrySet()) {
                Edge edge = entry.getKey();
                List<Integer> uses = entry.getValue();
                // Only edges with exactly two triangles that are not guides and that properly
                // cross the line in projection are flipped, so existing guides stay in place.
                if (uses.size() != 2 || links.contains(edge) || !crossesLine(line, edge, omit)) continue;
                // Triangles already rewritten in this pass are handled in the next pass.
                if (changed.contains(uses.get(0)) || changed.contains(uses.get(1))) continue;
                Triangle first = faces.get(uses.get(0));
                Triangle second = faces.get(uses.get(1));
                int a = other(first, edge);
                int b = other(second, edge);
                Edge replacement = new Edge(a, b);
                // Rejects the flip when the new diagonal would still cross the line, or when it
                // does not cross the old edge, which means the quad is not convex and flipping
                // would overlap triangles. a == b happens when both triangles share all three
                // vertices.
                if (a == b || crossesLine(line, replacement, omit) || !crossesLine(edge, replacement, omit)) continue;
                // All six vertices must lie in the line's plane within 1e-8, so flipping leaves
                // the surface shape unchanged.
                boolean planar = true;
                for (int id : new int[] { first.a, first.b, first.c, second.a, second.b, second.c }) {
                    if (Math.abs(normal.dot(vertices.get(id).subtract(origin))) > 1e-8) {
                        planar = false;
                        break;
                    }
                }
                if (!planar) continue;
                // The two new triangles share diagonal a-b, and oriented picks each winding so its
                // normal agrees with the plane normal.
                faces.set(uses.get(0), oriented(a, b, edge.a, normal));
                faces.set(uses.get(1), oriented(b, a, edge.b, normal));
                changed.add(uses.get(0));
                changed.add(uses.get(1));
                flipped = true;
            }
            if (!flipped) break;
        }
        throw new IllegalArgumentException("edge");
    }

    /**
     * Returns the triangle's vertex that is not on the edge.
     */
    private static int other(Triangle triangle, Edge edge) {
        return triangle.a != edge.a && triangle.a != edge.b ? triangle.a
                : triangle.b != edge.a && triangle.b != edge.b ? triangle.b : triangle.c;
    }

    /**
     * Keeps the order (a,b,c) when its normal points along the given normal, and otherwise swaps b
     * and c. A zero result also swaps.
     */
    private Triangle oriented(int a, int b, int c, Vec3 normal) {
        return vertices.get(b).subtract(vertices.get(a)).cross(vertices.get(c).subtract(vertices.get(a))).dot(normal) > 0
                ? new Triangle(a, b, c)
                : new Triangle(a, c, b);
    }

    /**
     * Proper crossing in 2D: edges sharing an endpoint, touching, or collinear do not count. For
     * p=(0,0), q=(1,1), r=(0,1), s=(1,0), the products are 1·-1 on both tests, so it returns true.
     */
    private boolean crossesLine(Edge a, Edge b, int omit) {
        if (a.a == b.a || a.a == b.b || a.b == b.a || a.b == b.b) return false;
        Vec3 p = vertices.get(a.a);
        Vec3 q = vertices.get(a.b);
        Vec3 r = vertices.get(b.a);
        Vec3 s = vertices.get(b.b);
        return cross2(p, q, r, omit) * cross2(p, q, s, omit) < -1e-18
                && cross2(r, s, p, omit) * cross2(r, s, q, omit) < -1e-18;
    }

    /**
     * Converts to ArmorMesh faces and drops triangles whose squared doubled area is at most 1e-18.
     */
    public ArmorMesh mesh() {
        var result = new java.util.ArrayList<ArmorMesh.Face>();
        for (Triangle triangle : triangles) {
            Vec3 a = vertices.get(triangle.a);
            Vec3 b = vertices.get(triangle.b);
            Vec3 c = vertices.get(triangle.c);
            if (b.subtract(a).cross(c.subtract(a)).lengthSqr() > 1e-18)
                result.add(new ArmorMesh.Face(List.of(a, b, c)));
        }
        return new ArmorMesh(List.copyOf(result));
    }

    public EditableArmorMesh move(Set<Integer> selection, Vec3 delta) {
        return move(selection, delta, false);
    }

    /**
     * With quantize set, only axes the delta actually moves are snapped to the 1/16000 grid, so
     * untouched coordinates keep their exact values. Without it, a point pushed outside the unit
     * cube makes the constructor throw "range". Each id in selection must be a valid vertex index.
     */
    public EditableArmorMesh move(Set<Integer> selection, Vec3 delta, boolean quantize) {
        java.util.ArrayList<Vec3> points = new java.util.ArrayList<>(vertices);
        for (int id : selection) {
            Vec3 point = points.get(id).add(delta);
            points.set(id, quantize
                    ? new Vec3(
                            delta.x == 0 ? point.x : subpixel(point.x),
                            delta.y == 0 ? point.y : subpixel(point.y),
                            delta.z == 0 ? point.z : subpixel(point.z))
                    : point);
        }
        return new EditableArmorMesh(points, triangles, kinds, guides);
    }

    /**
     * Clamps to [0,1] and rounds to 1/16000. For example, 0.50004 becomes 8000.64, rounds to 8001,
     * and gives 0.5000625.
     */
    private static double subpixel(double coordinate) {
        return Math.round(Math.clamp(coordinate, 0, 1) * 16000D) / 16000D;
    }

    /**
     * Appends the edge midpoint as a new vertex with kind 1, replaces every triangle that uses the
     * edge with two, and splits a matching guide into two halves.
     */
    public EditableArmorMesh split(Edge edge) {
        java.util.ArrayList<Vec3> points = new java.util.ArrayList<>(vertices);
        int id = points.size();
        points.add(vertices.get(edge.a).lerp(vertices.get(edge.b), 0.5D));
        java.util.ArrayList<Triangle> faces = new java.util.ArrayList<>();
        for (Triangle triangle : triangles) {
            int[] v = triangle.indices();
            boolean split = false;
            for (int i = 0; i < 3; i++) {
                if (new Edge(v[i], v[(i + 1) % 3]).equals(edge)) {
                    // Keeps the original winding. Triangle (4,7,9) with edge (7,9) found at i=1
                    // becomes (7,id,4) and (id,9,4), which both follow the cycle 4→7→9.
                    faces.add(new Triangle(v[i], id, v[(i + 2) % 3]));
                    faces.add(new Triangle(id, v[(i + 1) % 3], v[(i + 2) % 3]));
                    split = true;
                    break;
                }
            }
            if (!split) faces.add(triangle);
        }
        java.util.ArrayList<Integer> tags = new java.util.ArrayList<>(kinds);
        tags.add(1);
        java.util.ArrayList<Edge> links = new java.util.ArrayList<>();
        for (Edge guide : guides) {
            if (guide.equals(edge)) {
                links.add(new Edge(guide.a, id));
                links.add(new Edge(guide.b, id));
            } else links.add(guide);
        }
        return new EditableArmorMesh(points, faces, tags, links);
    }

    /**
     * Applies operation to every vertex and clamps the results into the unit cube. With reverse
     * set, b and c are swapped in every triangle, which flips the winding; after a mirroring
     * operation this keeps the signed volume positive for validate.
     */
    public EditableArmorMesh transform(java.util.function.UnaryOperator<Vec3> operation, boolean reverse) {
        return new EditableArmorMesh(vertices.stream()
                .map(operation)
                .map(point -> new Vec3(Math.clamp(point.x, 0, 1), Math.clamp(point.y, 0, 1), Math.clamp(point.z, 0, 1)))
                .toList(),
                reverse ? triangles.stream().map(triangle -> new Triangle(triangle.a, triangle.c, triangle.b)).toList() : triangles,
                kinds, guides);
    }

    /**
     * Throws IllegalArgumentException with "mesh", "degenerate", "duplicate", "open_mesh", "flat"
     * or "intersection", in that order of checks, and returns normally only for a closed,
     * outward-wound solid that does not intersect itself.
     */
    public void validate() {
        if (vertices.size() < 4 || triangles.size() < 4)
            throw new IllegalArgumentException("mesh");
        var counts = new java.util.HashMap<Edge, Integer>();
        var winding = new java.util.HashMap<Edge, Integer>();
        var unique = new java.util.HashSet<List<Integer>>();
        for (Triangle triangle : triangles) {
            Vec3 a = vertices.get(triangle.a);
            Vec3 b = vertices.get(triangle.b);
            Vec3 c = vertices.get(triangle.c);
            if (b.subtract(a).cross(c.subtract(a)).lengthSqr() < 1e-18)
                throw new IllegalArgumentException("degenerate");
            int[] v = triangle.indices();
            // Sorts a copy so the same three vertices are caught as a duplicate in any order or
            // winding.
            int[] sorted = v.clone();
            java.util.Arrays.sort(sorted);
            if (!unique.add(java.util.Arrays.stream(sorted).boxed().toList()))
                throw new IllegalArgumentException("duplicate");
            for (int i = 0; i < 3; i++) {
                Edge edge = new Edge(v[i], v[(i + 1) % 3]);
                counts.merge(edge, 1, Integer::sum);
                // Adds +1 when the edge is walked from its lower to its higher index and -1
                // otherwise. A closed, consistently wound mesh uses each edge exactly twice in
                // opposite directions, so the sum is 0.
                winding.merge(edge, v[i] == edge.a ? 1 : -1, Integer::sum);
            }
        }
        for (Edge edge : counts.keySet())
            if (counts.get(edge) != 2 || winding.get(edge) != 0)
                throw new IllegalArgumentException("open_mesh");
        double signed = 0;
        var bounds = new java.util.ArrayList<Bounds>(triangles.size());
        for (Triangle triangle : triangles) {
            Vec3 a = vertices.get(triangle.a);
            Vec3 b = vertices.get(triangle.b);
            Vec3 c = vertices.get(triangle.c);
            // Sums tetrahedron volumes against the origin. For the tetrahedron
            // (0,0,0),(1,0,0),(0,1,0),(0,0,1), only face (1,0,0),(0,1,0),(0,0,1) contributes 1/6.
            // The total is positive only when faces wind counter-clockwise seen from outside.
            signed += a.dot(b.cross(c)) / 6D;
            bounds.add(new Bounds(new Vec3[] { a, b, c }));
        }
        // A negative volume (inside-out mesh) also fails here.
        if (signed < 1e-8)
            throw new IllegalArgumentException("flat");
        // Sorts the boxes by min x so the inner loop can stop early, a sweep along x.
        bounds.sort(java.util.Comparator.comparingDouble(bound -> bound.min[0]));
        for (int i = 0; i < bounds.size(); i++) {
            Bounds a = bounds.get(i);
            for (int j = i + 1; j < bounds.size(); j++) {
                Bounds b = bounds.get(j);
                // Every later box starts even further right in x, so none of them can overlap a.
                if (b.min[0] > a.max[0] + 1e-9)
                    break;
                if (a.max[1] < b.min[1] - 1e-9
                        || b.max[1] < a.min[1] - 1e-9
                        || a.max[2] < b.min[2] - 1e-9
                        || b.max[2] < a.min[2] - 1e-9)
                    continue;
                if (intersects(a.points, b.points))
                    throw new IllegalArgumentException("intersection");
            }
        }
    }

    /**
     * Rounds each coordinate to 1/16000 of the unit and expresses it on the 16-unit scale with
     * three decimals before inspecting. For example, 0.5000625 becomes 8.001.
     */
    public MeshOpenings.Issues faceIssues() {
        List<Polyhedron.Point> points = vertices.stream()
                .map(point -> new Polyhedron.Point(
                        Math.round(point.x * 16000D) / 1000D,
                        Math.round(point.y * 16000D) / 1000D,
                        Math.round(point.z * 16000D) / 1000D))
                .toList();
        List<Polyhedron.Triangle> faces = triangles.stream()
                .map(triangle -> new Polyhedron.Triangle(triangle.a, triangle.b, triangle.c))
                .toList();
        return MeshOpenings.inspect(points, faces);
    }

    /**
     * Holds a triangle's corners and its axis-aligned box, used by validate's overlap sweep.
     */
    private static final class Bounds {
        final Vec3[] points;
        final double[] min = new double[3];
        final double[] max = new double[3];

        Bounds(Vec3[] points) {
            this.points = points;
            for (int axis = 0; axis < 3; axis++) {
                min[axis] = Math.min(coord(points[0], axis), Math.min(coord(points[1], axis), coord(points[2], axis)));
                max[axis] = Math.max(coord(points[0], axis), Math.max(coord(points[1], axis), coord(points[2], axis)));
            }
        }
    }

    /**
     * For triangles in different planes, it reports an intersection when any edge of either passes
     * through the other's interior. For coplanar triangles it projects away the dominant normal
     * axis and reports a proper edge crossing, or either centroid lying strictly inside the other
     * triangle.
     */
    private static boolean intersects(Vec3[] a, Vec3[] b) {
        Vec3 normal = ArmorMesh.unit(a[1].subtract(a[0]).cross(a[2].subtract(a[0])));
        boolean coplanar = java.util.Arrays.stream(b)
                .allMatch(point -> Math.abs(normal.dot(point.subtract(a[0]))) < 1e-8);
        if (!coplanar) {
            for (int i = 0; i < 3; i++)
                if (segment(a[i], a[(i + 1) % 3], b) || segment(b[i], b[(i + 1) % 3], a))
                    return true;
            return false;
        }
        int axis = Math.abs(normal.x) >= Math.abs(normal.y) && Math.abs(normal.x) >= Math.abs(normal.z) ? 0
                : Math.abs(normal.y) >= Math.abs(normal.z) ? 1 : 2;
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++)
                if (cross2(a[i], a[(i + 1) % 3], b[j], axis) * cross2(a[i], a[(i + 1) % 3], b[(j + 1) % 3], axis) < -1e-16
                        && cross2(b[j], b[(j + 1) % 3], a[i], axis) * cross2(b[j], b[(j + 1) % 3], a[(i + 1) % 3], axis) < -1e-16)
                    return true;
        return inside2(a[0].add(a[1]).add(a[2]).scale(1D / 3D), b, axis)
                || inside2(b[0].add(b[1]).add(b[2]).scale(1D / 3D), a, axis);
    }

    private static double coord(Vec3 p, int axis) {
        return axis == 0 ? p.x : axis == 1 ? p.y : p.z;
    }

    /**
     * Gives the 2D cross product of b-a and c-a on the two axes after omit, taken cyclically, so
     * omit 2 uses x then y. Its sign tells which side of line ab the point c lies on.
     */
    private static double cross2(Vec3 a, Vec3 b, Vec3 c, int omit) {
        int x = (omit + 1) % 3;
        int y = (omit + 2) % 3;
        return (coord(b, x) - coord(a, x)) * (coord(c, y) - coord(a, y))
                - (coord(b, y) - coord(a, y)) * (coord(c, x) - coord(a, x));
    }

    /**
     * True only when p lies strictly inside t for either winding. Points on an edge, within 1e-9,
     * are excluded.
     */
    private static boolean inside2(Vec3 p, Vec3[] t, int axis) {
        double a = cross2(t[0], t[1], p, axis);
        double b = cross2(t[1], t[2], p, axis);
        double c = cross2(t[2], t[0], p, axis);
        return (a > 1e-9 && b > 1e-9 && c > 1e-9) || (a < -1e-9 && b < -1e-9 && c < -1e-9);
    }

    /**
     * The segment must cross t's plane strictly. Its crossing point is then solved with
     * barycentric u and v and the segment parameter f, and every value must lie strictly inside
     * its range by 1e-8, so touching an edge or vertex is not a hit.
     */
    private static boolean segment(Vec3 start, Vec3 end, Vec3[] t) {
        Vec3 d = end.subtract(start);
        Vec3 e1 = t[1].subtract(t[0]);
        Vec3 e2 = t[2].subtract(t[0]);
        Vec3 normal = ArmorMesh.unit(e1.cross(e2));
        double first = normal.dot(start.subtract(t[0]));
        double last = normal.dot(end.subtract(t[0]));
        if (!(first > 1e-8 && last < -1e-8 || first < -1e-8 && last > 1e-8)) return false;
        Vec3 p = d.cross(e2);
        double det = e1.dot(p);
        if (Math.abs(det) < 1e-18) return false;
        Vec3 s = start.subtract(t[0]);
        double u = s.dot(p) / det;
        if (u <= 1e-8 || u >= 1 - 1e-8) return false;
        Vec3 q = s.cross(e1);
        double v = d.dot(q) / det;
        if (v <= 1e-8 || u + v >= 1 - 1e-8) return false;
        double f = e2.dot(q) / det;
        return f > 1e-8 && f < 1 - 1e-8;
    }

    /**
     * Writes the vertex count and xyz doubles, the triangle count and indices, one byte per kind
     * with no count (the vertex count covers it), then the guide count and pairs. decode reads in
     * exactly this order.
     */
    public void encode(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(vertices.size());
        for (Vec3 point : vertices) {
            buf.writeDouble(point.x);
            buf.writeDouble(point.y);
            buf.writeDouble(point.z);
        }
        buf.writeVarInt(triangles.size());
        for (Triangle triangle : triangles) {
            buf.writeVarInt(triangle.a);
            buf.writeVarInt(triangle.b);
            buf.writeVarInt(triangle.c);
        }
        for (int kind : kinds) buf.writeByte(kind);
        buf.writeVarInt(guides.size());
        for (Edge edge : guides) {
            buf.writeVarInt(edge.a);
            buf.writeVarInt(edge.b);
        }
    }

    /**
     * Counts are checked before anything is allocated, and the constructor checks everything else.
     * Kinds are read as signed bytes, so -1 survives the round trip.
     */
    public static EditableArmorMesh decode(RegistryFriendlyByteBuf buf) {
        int n = buf.readVarInt();
        if (n < 0 || n > MAX_VERTICES) throw new IllegalArgumentException("mesh_limit");
        var vertices = new java.util.ArrayList<Vec3>(n);
        for (int i = 0; i < n; i++)
            vertices.add(new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()));
        int m = buf.readVarInt();
        if (m < 0 || m > MAX_TRIANGLES) throw new IllegalArgumentException("mesh_limit");
        var triangles = new java.util.ArrayList<Triangle>(m);
        for (int i = 0; i < m; i++) triangles.add(new Triangle(buf.readVarInt(), buf.readVarInt(), buf.readVarInt()));
        var kinds = new java.util.ArrayList<Integer>();
        for (int i = 0; i < n; i++) kinds.add((int) buf.readByte());
        int count = buf.readVarInt();
        if (count < 0 || count > MAX_VERTICES * 6) throw new IllegalArgumentException("mesh_limit");
        var guides = new java.util.ArrayList<Edge>();
        for (int i = 0; i < count; i++) guides.add(new Edge(buf.readVarInt(), buf.readVarInt()));
        return new EditableArmorMesh(vertices, triangles, kinds, guides);
    }

    /**
     * Stores the vertices as one flat list of doubles and the triangles, kinds and guides as flat
     * int arrays.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag points = new ListTag();
        for (Vec3 point : vertices) {
            points.add(DoubleTag.valueOf(point.x));
            points.add(DoubleTag.valueOf(point.y));
            points.add(DoubleTag.valueOf(point.z));
        }
        tag.put("Vertices", points);
        tag.putIntArray("Triangles", triangles.stream()
                .flatMapToInt(triangle -> java.util.Arrays.stream(triangle.indices()))
                .toArray());
        tag.putIntArray("Kinds", kinds);
        tag.putIntArray("Guides", guides.stream()
                .flatMapToInt(edge -> java.util.stream.IntStream.of(edge.a, edge.b))
                .toArray());
        return tag;
    }

    /**
     * Checks that the flat array lengths are multiples of 3 or 2 and within the caps. A missing
     * Kinds entry gives every vertex kind -1, and a Kinds array of the wrong length is rejected by
     * the constructor.
     */
    public static EditableArmorMesh load(CompoundTag tag) {
        ListTag list = tag.getList("Vertices", Tag.TAG_DOUBLE);
        int[] faces = tag.getIntArray("Triangles");
        if (list.size() % 3 != 0 || list.size() > MAX_VERTICES * 3 || faces.length % 3 != 0
                || faces.length > MAX_TRIANGLES * 3)
            throw new IllegalArgumentException("mesh_limit");
        var vertices = new java.util.ArrayList<Vec3>();
        for (int i = 0; i < list.size(); i += 3)
            vertices.add(new Vec3(list.getDouble(i), list.getDouble(i + 1), list.getDouble(i + 2)));
        var triangles = new java.util.ArrayList<Triangle>();
        for (int i = 0; i < faces.length; i += 3)
            triangles.add(new Triangle(faces[i], faces[i + 1], faces[i + 2]));
        List<Integer> kinds = tag.contains("Kinds")
                ? java.util.Arrays.stream(tag.getIntArray("Kinds")).boxed().toList()
                : java.util.Collections.nCopies(vertices.size(), -1);
        int[] links = tag.getIntArray("Guides");
        // 12 ints per vertex is the same limit as 6 × MAX_VERTICES guide edges.
        if (links.length % 2 != 0 || links.length > MAX_VERTICES * 12)
            throw new IllegalArgumentException("mesh_limit");
        var guides = new java.util.ArrayList<Edge>();
        for (int i = 0; i < links.length; i += 2)
            guides.add(new Edge(links[i], links[i + 1]));
        return new EditableArmorMesh(vertices, triangles, kinds, guides);
    }

    public record Triangle(int a, int b, int c) {
        /**
         * Returns a new array on each call, so callers may change it freely.
         */
        public int[] indices() { return new int[] { a, b, c }; }
    }
    /**
     * The constructor orders the pair so (3,1) equals (1,3). Maps and sets throughout use it as an
     * undirected key, and validate's winding relies on a being the lower index.
     */
    public record Edge(int a, int b) {
        public Edge {
            if (a > b) {
                int t = a;
                a = b;
                b = t;
            }
        }
    }
}
