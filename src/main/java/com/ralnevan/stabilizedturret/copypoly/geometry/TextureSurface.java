/*
 * Splits a list of planar faces into patches and measures how each patch's border lines up with
 * the patches of a neighboring surface. The constructor drops degenerate faces and keys every face
 * edge by its snapped vertex pair. It unions two faces when an edge is used by exactly those two,
 * in opposite winding, and they lie in one plane. Each resulting group becomes a Patch that
 * records its edges lying on the sides of the unit cell. join projects a patch's seam on one side,
 * finds patches of the other surface on the opposite side whose seams match in range and depth,
 * drops stretches where another local patch competes, and reports coverage and completeness as a
 * Join.
 */
package com.ralnevan.stabilizedturret.copypoly.geometry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Deterministic visible surfaces with transitive coplanarity and patch-to-patch connectivity. */
public final class TextureSurface {
    /**
     * Tolerance for coordinate comparisons and the grid size for vertex snapping; coordinates are
     * treated as lying in a 0..1 cell, so each side's plane sits at 0 or 1.
     */
    private static final double EPS = 1e-8;
    private static final Direction[] DIRECTIONS = Direction.values();
    public static final TextureSurface EMPTY = new TextureSurface(List.of());
    /**
     * A planar polygon walked in vertex order, closing from the last vertex back to the first;
     * direction groups and compares faces, and normal is used for coplanarity and for which way
     * its seams face.
     */
    public record Face(Direction direction, Vec3 normal, List<Vec3> vertices) {}

    /** Normalized 0..1 coverage on a patch boundary; it is never a bilinear UV. */
    public record Range(double start, double end) {
        public static final Range UNIT = new Range(0, 1);
        public double midpoint() { return (start + end) * 0.5; }
        /**
         * Inclusive at both ends with no tolerance, so a value a hair outside an end misses.
         */
        boolean includes(double value) { return value >= start && value <= end; }
    }
    /**
     * One patch of the other surface and the stretch of seam along which it meets a local span.
     */
    private record Contact(Patch patch, Range range) {}
    /**
     * Result of TextureSurface.join: contacts keep which patch meets each stretch, coverage is
     * their ranges merged and sorted, and complete means the merged coverage equals the local
     * seam's merged extent at every end within EPS.
     */
    public static final class Join {
        private static final Join EMPTY = new Join(List.of(), List.of(), false);
        private final List<Contact> contacts;
        private final List<Range> coverage;
        private final boolean complete;
        private Join(List<Contact> contacts, List<Range> coverage, boolean complete) {
            this.contacts = contacts;
            this.coverage = coverage;
            this.complete = complete;
        }
        public List<Range> coverage() { return coverage; }
        public boolean complete() { return complete; }
        /**
         * A complete join connects at every coordinate, even ones outside its coverage.
         */
        public boolean connectsAt(double coordinate) {
            return complete || coverage.stream().anyMatch(range -> range.includes(coordinate));
        }
        /**
         * Returns the first contact reaching the seam end named by corner: a negative corner
         * direction asks for a range starting at 0, a positive one for a range ending at 1, and
         * null means no contact reaches that end.
         */
        public Patch atCorner(Direction corner) {
            for (Contact contact : contacts) {
                Range range = contact.range();
                boolean match = boundary(corner) == 0
                        ? near(range.start(), 0)
                        : near(range.end(), 1);
                if (match) return contact.patch();
            }
            return null;
        }
        /**
         * The first contact covering the coordinate decides; off every contact, the answer is true
         * only when the join is complete and all contacts are outer faces.
         */
        public boolean outerAt(double coordinate) {
            for (Contact contact : contacts) if (contact.range().includes(coordinate))
                return contact.patch().outerFace();
            return complete && contacts.stream().allMatch(contact -> contact.patch().outerFace());
        }
    }
    /**
     * A face edge lying in one cube side's plane, kept in the face's winding order.
     */
    private record Segment(Vec3 start, Vec3 end) {
        /**
         * Orders the range upward and swaps the depth ends with it; forward is true when the walk
         * runs up the axis, inverted by reverse. E.g. start at along 0.8 and depth 0.2, end at
         * along 0.3 and depth 0.6, gives range 0.3..0.8 with depth 0.6 to 0.2 and forward equal to
         * reverse.
         */
        Span project(Direction.Axis depth, Direction.Axis along, boolean reverse) {
            double startCoordinate = start.get(along);
            double endCoordinate = end.get(along);
            // A segment with no extent on the along axis covers no length on the seam and yields
            // no span.
            if (near(startCoordinate, endCoordinate)) return null;
            return startCoordinate < endCoordinate
                    ? new Span(new Range(startCoordinate, endCoordinate),
                    start.get(depth), end.get(depth), !reverse)
                    : new Span(new Range(endCoordinate, startCoordinate),
                    end.get(depth), start.get(depth), reverse);
        }
    }
    /**
     * A seam stretch on the along axis whose depth runs linearly from start at range.start to end
     * at range.end.
     */
    private record Span(Range range, double start, double end, boolean forward) {
        /**
         * The range width exceeds EPS because project rejects shorter ones, so this division is
         * never by zero.
         */
        private double depthAt(double coordinate) {
            double ratio = (coordinate - range.start()) / (range.end() - range.start());
            return start + ratio * (end - start);
        }
        /**
         * Spans share a stretch only if their ranges overlap by more than EPS and their depth
         * lines agree at both overlap ends; e.g. A on 0..1 with depth 0..1 and B on 0.5..1 with
         * depth 0.5..1 agree at 0.5 and at 1, giving 0.5..1.
         */
        Range sharedRange(Span other) {
            double from = Math.max(range.start(), other.range.start());
            double to = Math.min(range.end(), other.range.end());
            if (to - from <= EPS
                    || !near(depthAt(from), other.depthAt(from))
                    || !near(depthAt(to), other.depthAt(to))) return null;
            return new Range(from, to);
        }
    }
    /**
     * A group of connected coplanar faces plus, for each cube side, the face edges lying in that
     * side's plane; its direction and normal come from its first face.
     */
    public static final class Patch {
        private final Direction direction;
        private final Vec3 normal;
        private final List<Face> faces;
        private final Map<Direction, List<Segment>> seams;
        private final boolean outerFace;
        private Patch(List<Face> faces) {
            this.faces = List.copyOf(faces);
            direction = faces.getFirst().direction();
            normal = faces.getFirst().normal();
            Direction.Axis axis = direction.getAxis();
            double expected = boundary(direction);
            // True when every vertex lies on the cube plane of the patch's own direction, e.g.
            // every x equal to 1 for EAST.
            outerFace = faces.stream().flatMap(face -> face.vertices().stream())
                    .allMatch(point -> near(point.get(axis), expected));
            EnumMap<Direction, List<Segment>> collected = new EnumMap<>(Direction.class);
            for (Face face : faces) {
                List<Vec3> vertices = face.vertices();
                for (int index = 0; index < vertices.size(); index++) {
                    Vec3 start = vertices.get(index);
                    Vec3 end = vertices.get((index + 1) % vertices.size());
                    if (start.distanceToSqr(end) <= EPS * EPS) continue;
                    // An edge lying along a cube edge sits in two side planes and is recorded for
                    // both.
                    for (Direction side : DIRECTIONS) {
                        if (near(start.get(side.getAxis()), boundary(side))
                                && near(end.get(side.getAxis()), boundary(side))) {
                            collected.computeIfAbsent(side, ignored -> new ArrayList<>())
                                    .add(new Segment(start, end));
                        }
                    }
                }
            }
            collected.replaceAll((side, segments) -> List.copyOf(segments));
            seams = Map.copyOf(collected);
        }
        public Direction direction() { return direction; }
        public List<Face> faces() { return faces; }
        public boolean outerFace() { return outerFace; }
        public boolean touches(Direction side) { return seams.containsKey(side); }
        /**
         * Projects the seams on side for the depth axis of edge, only when the normal has a
         * component along edge: pointing with it, or either way when two_sided is set. A normal
         * pointing against edge flips each span's forward flag.
         */
        private List<Span> spans(Direction side, Direction edge, boolean two_sided) {
            Direction.Axis depth = edge.getAxis();
            double facing = normal.get(depth) * edge.getAxisDirection().getStep();
            if (Math.abs(facing) <= EPS || (facing < 0 && !two_sided)) return List.of();
            // The along axis is the one that is neither the depth axis nor the side's axis.
            Direction.Axis along = remaining(depth, side.getAxis());
            ArrayList<Span> spans = new ArrayList<>();
            for (Segment segment : seams.getOrDefault(side, List.of())) {
                Span span = segment.project(depth, along, facing < 0);
                if (span != null) spans.add(span);
            }
            return spans;
        }
    }

    /** Fixed-point vertex identity. */
    private record Vertex(long x, long y, long z) implements Comparable<Vertex> {
        /**
         * Rounding each coordinate to a multiple of EPS makes points that differ by far less than
         * EPS the same vertex, so they share an edge key.
         */
        Vertex(Vec3 point) { this(snap(point.x), snap(point.y), snap(point.z)); }
        @Override public int compareTo(Vertex other) {
            int result = Long.compare(x, other.x);
            if (result != 0) return result;
            result = Long.compare(y, other.y);
            return result != 0 ? result : Long.compare(z, other.z);
        }
    }
    /**
     * Undirected edge key with the smaller vertex first.
     */
    private record Edge(Vertex first, Vertex second) {}
    /**
     * forward is true when the face walks the edge from its smaller vertex to its larger one.
     */
    private record Use(int face, boolean forward) {}
    private final List<Patch> patches;
    /**
     * For each side, the patches with at least one seam there, in patch order.
     */
    private final Map<Direction, List<Patch>> borderPatches;
    /**
     * When either surface in a join is two-sided, seams facing against the depth direction are
     * used too.
     */
    private final boolean twoSided;
    public TextureSurface(List<Face> source) { this(source, false); }
    public TextureSurface(List<Face> source, boolean twoSided) {
        this.twoSided = twoSided;
        // Faces with fewer than three vertices, or whose fan triangles all have near-zero area,
        // are dropped before indexing.
        List<Face> faces = source.stream().filter(TextureSurface::drawable).toList();
        // Union-find parents indexed by position in faces; every face starts as its own root.
        int[] parents = new int[faces.size()];
        HashMap<Edge, List<Use>> edges = new HashMap<>();
        for (int index = 0; index < parents.length; index++) {
            parents[index] = index;
            List<Vertex> vertices = faces.get(index).vertices().stream().map(Vertex::new).toList();
            for (int point = 0; point < vertices.size(); point++) {
                Vertex start = vertices.get(point);
                Vertex end = vertices.get((point + 1) % vertices.size());
                // Equal snapped endpoints mean a collapsed edge, which is skipped.
                int order = start.compareTo(end);
                if (order == 0) continue;
                Edge edge = order < 0 ? new Edge(start, end) : new Edge(end, start);
                edges.computeIfAbsent(edge, ignored -> new ArrayList<>(2))
                        .add(new Use(index, order < 0));
            }
        }
        // Opposite boundary uses are continuous; shared multi-use boundaries stay separate.
        for (List<Use> uses : edges.values()) {
            // One use is an open border; three or more uses meet in a fan or fold, and none of
            // those faces are joined here.
            if (uses.size() != 2) continue;
            Use first = uses.getFirst();
            Use second = uses.getLast();
            // Equal winding on both faces means they face opposite ways across the edge.
            if (first.forward() == second.forward()) continue;
            if (!coplanar(faces.get(first.face()), faces.get(second.face()))) continue;
            parents[root(parents, second.face())] = root(parents, first.face());
        }
        // Groups keep the order in which roots are first met while scanning faces by index, so
        // patch order follows input order and repeats from run to run.
        LinkedHashMap<Integer, List<Face>> grouped = new LinkedHashMap<>();
        for (int index = 0; index < parents.length; index++)
            grouped.computeIfAbsent(root(parents, index), ignored -> new ArrayList<>())
                    .add(faces.get(index));
        patches = grouped.values().stream().map(Patch::new).toList();
        EnumMap<Direction, List<Patch>> byBorder = new EnumMap<>(Direction.class);
        for (Direction side : DIRECTIONS)
            byBorder.put(side, patches.stream().filter(patch -> patch.touches(side)).toList());
        borderPatches = Map.copyOf(byBorder);
    }
    public List<Patch> patches() { return patches; }
    /**
     * Returns Join.EMPTY when orientation shares edge's axis, the patch has no seam on edge, its
     * normal does not face along orientation, or nothing matches.
     */
    public Join join(Patch patch, Direction edge, Direction orientation,
                     TextureSurface selected) {
        if (edge.getAxis() == orientation.getAxis() || !patch.touches(edge)) return Join.EMPTY;
        boolean flippedReciprocal = twoSided || selected.twoSided;
        List<Span> local = patch.spans(edge, orientation, flippedReciprocal);
        if (local.isEmpty()) return Join.EMPTY;
        // The neighbor's matching seam lies on the opposite side of its own cell, e.g. local EAST
        // meets the selected surface's WEST.
        Direction selectedEdge = edge.getOpposite();
        ArrayList<Contact> output = new ArrayList<>();
        for (Span span : local) {
            // Neighbor spans count only when they run opposite to the local span, as an edge
            // shared by adjacent faces does.
            List<Contact> neighbors = selected.overlaps(span, selectedEdge, orientation,
                    null, true, flippedReciprocal);
            if (neighbors.isEmpty()) continue;
            // Other local patches whose seams on the same side run the same way over the same
            // stretch compete for it.
            List<Contact> alternatives = overlaps(span, edge, orientation, patch, false,
                    flippedReciprocal);
            addUnambiguousContacts(output, neighbors, alternatives);
        }
        if (output.isEmpty()) return Join.EMPTY;
        List<Range> joined = merge(output.stream().map(Contact::range).toList());
        List<Range> expected = merge(local.stream().map(Span::range).toList());
        // E.g. a local seam 0..1 with contacts 0..0.4 and 0.4..1 merges to 0..1 and is complete;
        // contacts 0..0.4 alone are not.
        boolean complete = joined.size() == expected.size();
        for (int index = 0; complete && index < expected.size(); index++) {
            Range wanted = expected.get(index);
            Range actual = joined.get(index);
            complete = near(wanted.start(), actual.start()) && near(wanted.end(), actual.end());
        }
        return new Join(List.copyOf(output), joined, complete);
    }
    /**
     * Collects, from this surface's patches on edge except ignored, each span sharing a stretch
     * with span; reciprocal keeps spans running opposite to span, otherwise those running the same
     * way.
     */
    private List<Contact> overlaps(Span span, Direction edge, Direction orientation,
                                   Patch ignored, boolean reciprocal, boolean flippedReciprocal) {
        ArrayList<Contact> output = new ArrayList<>();
        for (Patch patch : borderPatches.get(edge)) {
            if (patch == ignored) continue;
            for (Span other : patch.spans(edge, orientation, flippedReciprocal)) {
                if ((span.forward() != other.forward()) != reciprocal) continue;
                Range shared = span.sharedRange(other);
                if (shared != null) output.add(new Contact(patch, shared));
            }
        }
        return output;
    }
    /**
     * Adds to output the stretches that exactly one candidate covers and no competitor covers.
     */
    private static void addUnambiguousContacts(List<Contact> output, List<Contact> candidates,
                                               List<Contact> competitors) {
        // A lone candidate with no competitors is taken whole.
        if (candidates.size() == 1 && competitors.isEmpty()) {
            output.add(candidates.getFirst()); return;
        }
        // Every range end cuts the seam into pieces judged by their midpoints; e.g. candidates A
        // 0..0.6 and B 0.4..1 give 0..0.4 to A, 0.4..0.6 to neither, and 0.6..1 to B.
        TreeSet<Double> boundaries = new TreeSet<>();
        for (Contact contact : candidates) {
            boundaries.add(contact.range().start());
            boundaries.add(contact.range().end());
        }
        for (Contact contact : competitors) {
            boundaries.add(contact.range().start());
            boundaries.add(contact.range().end());
        }
        double start = boundaries.first();
        for (double end : boundaries.tailSet(start, false)) {
            // A piece of EPS or less is skipped without moving start, so it is absorbed into the
            // next piece.
            if (end - start <= EPS) continue;
            Range range = new Range(start, end);
            start = end;
            double mid = range.midpoint();
            if (competitors.stream().anyMatch(contact -> contact.range().includes(mid))) continue;
            Patch patch = null;
            for (Contact candidate : candidates) {
                if (!candidate.range().includes(mid)) continue;
                // A second candidate at the midpoint makes the piece ambiguous, and it is left
                // out.
                if (patch != null) { patch = null; break; }
                patch = candidate.patch();
            }
            if (patch != null) output.add(new Contact(patch, range));
        }
    }
    /**
     * Builds the six faces of an axis-aligned box, each wound so the cross product of its first
     * two edges points along its outward normal.
     */
    public static TextureSurface box(AABB box) {
        ArrayList<Face> faces = new ArrayList<>(6);
        for (Direction side : DIRECTIONS) {
            Vec3 normal = Vec3.atLowerCornerOf(side.getNormal());
            Direction.Axis depth = side.getAxis();
            // along is the next axis in X, Y, Z order and across is the third, e.g. Y and Z for an
            // X side.
            Direction.Axis along = Direction.Axis.values()[(depth.ordinal() + 1) % 3];
            Direction.Axis across = remaining(depth, along);
            // Negative sides take the box minimum on the depth axis, positive sides the maximum.
            double plane = boundary(side) == 0 ? box.min(depth) : box.max(depth);
            Vec3 origin = Vec3.ZERO.with(depth, plane).with(along, box.min(along))
                    .with(across, box.min(across));
            Vec3 end1 = origin.with(along, box.max(along));
            Vec3 corner = end1.with(across, box.max(across));
            Vec3 end2 = origin.with(across, box.max(across));
            List<Vec3> loop = end1.subtract(origin).cross(end2.subtract(origin)).dot(normal) > 0
                    ? List.of(origin, end1, corner, end2)
                    : List.of(origin, end2, corner, end1);
            faces.add(new Face(side, normal, loop));
        }
        return new TextureSurface(faces);
    }
    /**
     * Sorts by start and fuses each range into the last kept one when it starts no more than EPS
     * past that one's end; e.g. 0..0.3, 0.3..0.5 and 0.7..1 become 0..0.5 and 0.7..1.
     */
    private static List<Range> merge(List<Range> ranges) {
        ArrayList<Range> output = new ArrayList<>();
        for (Range range : ranges.stream().sorted(Comparator.comparingDouble(Range::start)).toList()) {
            if (output.isEmpty() || range.start() > output.getLast().end() + EPS) output.add(range);
            else {
                Range last = output.getLast();
                if (range.end() > last.end())
                    output.set(output.size() - 1, new Range(last.start(), range.end()));
            }
        }
        return List.copyOf(output);
    }
    /**
     * Faces must share direction and normal, and the second face's first vertex must lie within
     * EPS of the first face's plane; the dot product gives that distance scaled by the normal's
     * length.
     */
    private static boolean coplanar(Face first, Face second) {
        return first.direction() == second.direction()
                && sameNormal(first.normal(), second.normal())
                && Math.abs(first.normal().dot(second.vertices().getFirst()
                .subtract(first.vertices().getFirst()))) <= EPS;
    }
    private static boolean sameNormal(Vec3 first, Vec3 second) {
        return first.distanceToSqr(second) <= EPS * EPS;
    }
    /**
     * Drawable when some fan triangle from the first vertex has a cross product with squared
     * length at least EPS squared.
     */
    private static boolean drawable(Face face) {
        List<Vec3> vertices = face.vertices();
        if (vertices.size() < 3) return false;
        Vec3 origin = vertices.getFirst();
        for (int index = 1; index + 1 < vertices.size(); index++) {
            if (vertices.get(index).subtract(origin)
                    .cross(vertices.get(index + 1).subtract(origin)).lengthSqr() >= EPS * EPS)
                return true;
        }
        return false;
    }
    /**
     * Uses path halving: each visited node is pointed at its grandparent, shortening later
     * lookups.
     */
    private static int root(int[] parents, int index) {
        while (parents[index] != index) {
            parents[index] = parents[parents[index]];
            index = parents[index];
        }
        return index;
    }
    /**
     * Axis ordinals 0, 1 and 2 sum to 3, so subtracting two distinct axes leaves the third; e.g. X
     * and Z give Y.
     */
    private static Direction.Axis remaining(Direction.Axis first, Direction.Axis second) {
        return Direction.Axis.values()[3 - first.ordinal() - second.ordinal()];
    }
    /**
     * Together with vAxis this gives Z and Y on X sides, X and Z on Y sides, and X and Y on Z
     * sides.
     */
    public static Direction.Axis uAxis(Direction side) {
        return side.getAxis() == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X;
    }
    public static Direction.Axis vAxis(Direction side) {
        return side.getAxis() == Direction.Axis.Y ? Direction.Axis.Z : Direction.Axis.Y;
    }
    /**
     * Coordinate of a side's plane in the 0..1 cell.
     */
    private static int boundary(Direction side) {
        return side.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1 : 0;
    }
    /**
     * E.g. 0.5 becomes 50000000.
     */
    private static long snap(double value) { return Math.round(value / EPS); }
    private static boolean near(double first, double second) {
        return Math.abs(first - second) <= EPS;
    }
}
