/*
 * Holds a solid as convex polygon faces in block units, built from a polyhedron given in
 * sixteenths, and answers volume, x-axis scanline and segment-hit queries against those faces.
 * Boolean difference, union and per-cell intersection run through a BSP tree of Node objects that
 * split, clip and invert face lists. Each Face carries a normal that split fragments and
 * transforms reuse instead of recomputing. Each boolean operation depends on its exact order of
 * invert and clipTo calls, because every clip uses the other tree's current orientation.
 */
package com.ralnevan.stabilizedturret.content.armor;

import com.ralnevan.stabilizedturret.copypoly.geometry.Polyhedron;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.world.phys.Vec3;

/**
 * A solid armor shape stored as convex polygon faces in block units.
 */
public record ArmorMesh(List<Face> faces) {
    /**
     * Shared tolerance for plane-side classification, parallel-ray rejection and edge tests;
     * signed distances within EPS count as on the plane or edge.
     */
    private static final double EPS = 1e-8;

    public record Face(List<Vec3> vertices, Vec3 normal) {
        /**
         * This constructor copies the vertices and derives the normal from them, while the
         * canonical constructor keeps whatever normal it is given, as split fragments and
         * transform do.
         */
        public Face(List<Vec3> vertices) { this(List.copyOf(vertices), ArmorMesh.normal(vertices)); }

        /**
         * The stored normal is negated rather than recomputed, so the flipped face stays
         * consistent with the reversed winding even when its normal is zero.
         */
        Face flip() {
            var reversed = new ArrayList<>(vertices);
            Collections.reverse(reversed);
            return new Face(reversed, normal.reverse());
        }
    }

    static Vec3 unit(Vec3 vector) {
        double length = vector.length();
        // Vectors shorter than 1e-15 map to ZERO instead of being divided, so a degenerate face
        // ends up with a zero normal.
        return length < 1e-15 ? Vec3.ZERO : vector.scale(1 / length);
    }

    private static Vec3 normal(List<Vec3> vertices) {
        Vec3 best = Vec3.ZERO;
        // Every fan triangle (0, i, i+1) is tried and the largest cross product wins, so nearly
        // collinear leading vertices cannot decide the normal; the square
        // (0,0,0),(1,0,0),(1,1,0),(0,1,0) gives (0,0,1).
        for (int i = 1; i + 1 < vertices.size(); i++) {
            Vec3 n = vertices.get(i).subtract(vertices.getFirst()).cross(vertices.get(i + 1).subtract(vertices.getFirst()));
            if (n.lengthSqr() > best.lengthSqr()) best = n;
        }
        return unit(best);
    }

    /** Converts a polyhedron given in sixteenths of a block into a mesh in block units. */
    public static ArmorMesh of(Polyhedron poly) {
        // Each triangle's indices pick points that are divided by 16, so the point (16, 8, 0)
        // becomes (1, 0.5, 0).
        return new ArmorMesh(poly.triangles().stream().map(t -> new Face(Arrays.stream(t.indices())
                .mapToObj(i -> { var p = poly.points().get(i); return new Vec3(p.x() / 16.0, p.y() / 16.0, p.z() / 16.0); })
                .toList())).toList());
    }

    /** Absolute enclosed volume, clamped to 0..1. */
    public double volume() { return Math.clamp(Math.abs(signedVolume()), 0, 1); }

    /** Divergence-theorem volume before clamping; negative when the faces wind inward. */
    double signedVolume() {
        // Sums the signed volumes of tetrahedra from the origin to each fan triangle,
        // v0·(vi×vi+1)/6; for a closed surface the origin's contributions cancel.
        double volume = 0;
        for (var face : faces)
            for (int i = 1; i + 1 < face.vertices.size(); i++)
                volume += face.vertices.getFirst().dot(face.vertices.get(i).cross(face.vertices.get(i + 1))) / 6;
        return volume;
    }

    /** Interval along an x-axis line. */
    public record Range(double min, double max) {}

    /** Intervals of the x-axis line at (y, z) that lie inside the mesh, found from signed face crossings. */
    public List<Range> scanline(double y, double z) {
        record Crossing(double x, int sign) {}
        var crossings = new ArrayList<Crossing>();
        for (var face : faces) {
            // Faces whose normal has almost no x part are parallel to the line and cannot give a
            // single crossing.
            if (Math.abs(face.normal.x) < EPS) continue;
            var sample = face.vertices.getFirst();
            // Solves the face plane n·(p − sample) = 0 for x at the given y and z.
            double x = sample.x - (face.normal.y * (y - sample.y) + face.normal.z * (z - sample.z)) / face.normal.x;
            var point = new Vec3(x, y, z);
            boolean inside = true;
            for (int i = 0; i < face.vertices.size(); i++) {
                var a = face.vertices.get(i);
                var b = face.vertices.get((i + 1) % face.vertices.size());
                if (b.subtract(a).cross(point.subtract(a)).dot(face.normal) < -EPS) { inside = false; break; }
            }
            // A face whose normal points toward −x is where the line enters the solid (+1); one
            // pointing toward +x is where it leaves (−1).
            if (inside) crossings.add(new Crossing(x, face.normal.x < 0 ? 1 : -1));
        }
        crossings.sort(Comparator.comparingDouble(Crossing::x));
        var intervals = new ArrayList<Range>();
        double start = 0; boolean inside = false;
        for (int i = 0; i < crossings.size();) {
            double x = crossings.get(i).x; int sign = 0;
            // Crossings within EPS are merged by summing their signs, so two triangles sharing an
            // edge both entering still open one interval, and an entry and exit meeting at a
            // grazing edge sum to 0 and change nothing.
            do sign += crossings.get(i++).sign; while (i < crossings.size() && Math.abs(crossings.get(i).x - x) < EPS);
            // For the unit cube at y = z = 0.5, the x=0 face gives +1 and the x=1 face gives −1,
            // producing Range(0, 1); intervals no longer than EPS are dropped.
            if (sign > 0 && !inside) { start = x; inside = true; }
            else if (sign < 0 && inside) { if (x - start > EPS) intervals.add(new Range(start, x)); inside = false; }
        }
        return intervals;
    }

    public record Hit(double fraction, Vec3 normal) {}

    /** Nearest face hit along the segment, or null; the end limit is inclusive. */
    public Hit clip(Vec3 start, Vec3 end) {
        var ray = end.subtract(start);
        Hit nearest = null;
        for (var face : faces) {
            // The limit shrinks to the nearest hit found so far, so farther faces are rejected
            // inside hitFraction; the first limit of 1 + EPS makes the segment end inclusive.
            double fraction = hitFraction(face, start, ray, nearest == null ? 1 + EPS : nearest.fraction);
            // On equal fractions the earlier face is kept.
            if (Double.isFinite(fraction) && (nearest == null || fraction < nearest.fraction)) nearest = new Hit(fraction, face.normal);
        }
        return nearest;
    }

    /**
     * A minimum of EPS skips hits at the start point itself, so a segment starting on a face does
     * not report that face.
     */
    static double hitFraction(Face face, Vec3 start, Vec3 ray, double limit) { return hitFraction(face, start, ray, EPS, limit); }

    static double hitFraction(Face face, Vec3 start, Vec3 ray, double minimum, double limit) {
        var normal = face.normal;
        double denominator = normal.dot(ray);
        if (Math.abs(denominator) < EPS) return Double.POSITIVE_INFINITY;
        // t solves n·(start + t·ray − v0) = 0; parallel rays were already returned as infinity,
        // which callers treat as no hit.
        double t = normal.dot(face.vertices.getFirst().subtract(start)) / denominator;
        if (t < minimum || t > limit || !containsOnFace(face, start.add(ray.scale(t)))) return Double.POSITIVE_INFINITY;
        return t;
    }

    /** Point-in-convex-polygon test inclusive of edges and vertices. */
    static boolean containsOnFace(Face face, Vec3 point) {
        for (int i = 0; i < face.vertices.size(); i++) {
            var a = face.vertices.get(i);
            var b = face.vertices.get((i + 1) % face.vertices.size());
            if (edgeSide(a, b, point, face.normal) < -EPS) return false;
        }
        return true;
    }

    /** Coplanar edge function; positive is on the counter-clockwise-by-local-normal side. */
    static double edgeSide(Vec3 a, Vec3 b, Vec3 point, Vec3 normal) {
        double ex = b.x - a.x, ey = b.y - a.y, ez = b.z - a.z;
        double px = point.x - a.x, py = point.y - a.y, pz = point.z - a.z;
        // Expanded form of ((b − a) × (p − a))·normal, the same edge test that scanline performs
        // inline.
        return (ey * pz - ez * py) * normal.x + (ez * px - ex * pz) * normal.y + (ex * py - ey * px) * normal.z;
    }

    /** Boolean difference with the hole's prism via a csg.js-style BSP tree. */
    public ArmorMesh subtract(ArmorHole hole) {
        // An empty mesh would give a tree with no splitting plane, so it is returned unchanged.
        if (faces.isEmpty()) return this;
        var a = new Node(faces);
        var b = new Node(hole.prism());
        // Keeps this mesh's faces outside the prism and the prism's faces inside the mesh,
        // inverted so they bound the new cavity, then restores this tree's orientation after
        // building the prism faces into it.
        a.invert(); a.clipTo(b); b.clipTo(a); b.invert(); b.clipTo(a); b.invert();
        a.build(b.all()); a.invert();
        return new ArmorMesh(List.copyOf(a.all()));
    }

    ArmorMesh transform(UnaryOperator<Vec3> position) {
        // Normals are carried over unchanged, not recomputed from the mapped vertices.
        return new ArmorMesh(faces.stream().map(f -> new Face(f.vertices.stream().map(position).toList(), f.normal)).toList());
    }

    ArmorMesh union(ArmorMesh other) {
        // Built under a budget, so overly large inputs throw
        // IllegalArgumentException("multi_complex").
        var a = groupTree(faces);
        var b = groupTree(other.faces);
        // Drops each mesh's faces that lie inside the other; the invert, clip, invert on b also
        // removes b's faces coplanar with a's, so shared surfaces are not doubled.
        a.clipTo(b); b.clipTo(a); b.invert(); b.clipTo(a); b.invert();
        var result = a.all(); result.addAll(b.all()); return new ArmorMesh(List.copyOf(result));
    }

    /** Intersects a solid with unit cells; the solid's tree is built once and copied per cell. */
    static final class CellCutter {
        private final Node solid;
        /**
         * The solid's tree is copied per cell because clipTo replaces polygon lists in place.
         */
        CellCutter(ArmorMesh mesh) { solid = groupTree(mesh.faces); }
        ArmorMesh intersect(Vec3 min) {
            var box = new ArrayList<Face>();
            for (var face : Polyhedron.CUBE.faces())
                box.add(new Face(face.vertices().stream().map(p -> min.add(p.x() / 16.0, p.y() / 16.0, p.z() / 16.0)).toList()));
            var a = solid.copy(); var b = new Node(box);
            // Intersection sequence with a left inverted; instead of building b into a and
            // inverting the tree, both face lists are gathered and each face is flipped, which
            // restores outward orientation.
            a.invert(); b.clipTo(a); b.invert(); a.clipTo(b); b.clipTo(a);
            var polygons = a.all(); polygons.addAll(b.all());
            return new ArmorMesh(polygons.stream().map(Face::flip).toList());
        }
    }

    private static Node groupTree(List<Face> polygons) {
        var tree = new Node(); tree.build(polygons, new GroupBudget(), 0); return tree;
    }

    /** Caps the total polygon work and tree depth while building a tree. */
    private static final class GroupBudget {
        /**
         * Each recursive build call subtracts its polygon count, so the total is summed over every
         * level; depth 384 or more also fails.
         */
        private int remaining = 350_000;
        void use(int polygonCount, int depth) {
            remaining -= polygonCount;
            if (remaining < 0 || depth >= 384) throw new IllegalArgumentException("multi_complex");
        }
    }

    private static final class Node {
        /**
         * Splitting plane normal·p = distance; a null normal marks a node that has not been built
         * yet.
         */
        Vec3 normal; double distance; List<Face> polygons = new ArrayList<>(); Node front; Node back;
        Node() {}
        Node(List<Face> faces) { build(faces); }
        Node copy() {
            var node = new Node(); node.normal = normal; node.distance = distance;
            node.polygons = new ArrayList<>(polygons);
            if (front != null) node.front = front.copy();
            if (back != null) node.back = back.copy();
            return node;
        }
        void invert() {
            // A new list is made so a copied node's list, which holds the same Face objects, is
            // not changed through this one.
            polygons = new ArrayList<>(polygons.stream().map(Face::flip).toList());
            if (normal != null) { normal = normal.reverse(); distance = -distance; }
            if (front != null) front.invert(); if (back != null) back.invert();
            // Flipping the plane exchanges its sides, so the children are swapped to match.
            var swap = front; front = back; back = swap;
        }
        List<Face> all() {
            var result = new ArrayList<>(polygons);
            if (front != null) result.addAll(front.all());
            if (back != null) result.addAll(back.all());
            return result;
        }
        List<Face> clip(List<Face> source) {
            if (normal == null) return new ArrayList<>(source);
            var f = new ArrayList<Face>(); var b = new ArrayList<Face>();
            for (var polygon : source) split(polygon, f, b, f, b);
            if (front != null) f = new ArrayList<>(front.clip(f));
            // With no back child, the space behind is solid, so polygons there are discarded; this
            // is how clipping removes parts inside the other solid.
            if (back != null) b = new ArrayList<>(back.clip(b)); else b.clear();
            f.addAll(b); return f;
        }
        void clipTo(Node other) {
            polygons = other.clip(polygons);
            if (front != null) front.clipTo(other); if (back != null) back.clipTo(other);
        }
        void build(List<Face> source) { build(source, null, 0); }
        void build(List<Face> source, GroupBudget budget, int depth) {
            if (source.isEmpty()) return;
            if (budget != null) budget.use(source.size(), depth);
            // Only the first build picks a plane, from the first polygon; later builds reuse it
            // and push polygons down.
            if (normal == null) { normal = source.getFirst().normal; distance = normal.dot(source.getFirst().vertices.getFirst()); }
            var f = new ArrayList<Face>(); var b = new ArrayList<Face>();
            // Coplanar polygons stay in this node whichever way they face.
            for (var polygon : source) split(polygon, polygons, polygons, f, b);
            if (!f.isEmpty()) { if (front == null) front = new Node(); front.build(f, budget, depth + 1); }
            if (!b.isEmpty()) { if (back == null) back = new Node(); back.build(b, budget, depth + 1); }
        }
        void split(Face polygon, List<Face> coplanarFront, List<Face> coplanarBack, List<Face> f, List<Face> b) {
            int kind = 0; int[] types = new int[polygon.vertices.size()];
            for (int i = 0; i < types.length; i++) {
                double t = normal.dot(polygon.vertices.get(i)) - distance;
                // 0 is on the plane, 1 front, 2 back; OR-ing gives 3 when the polygon spans the
                // plane.
                types[i] = t < -EPS ? 2 : t > EPS ? 1 : 0; kind |= types[i];
            }
            // Coplanar polygons are sorted by whether their normal agrees with the plane's.
            if (kind == 0) { (normal.dot(polygon.normal) > 0 ? coplanarFront : coplanarBack).add(polygon); return; }
            if (kind == 1) { f.add(polygon); return; }
            if (kind == 2) { b.add(polygon); return; }
            var fp = new ArrayList<Vec3>(); var bp = new ArrayList<Vec3>();
            for (int i = 0; i < types.length; i++) {
                int j = (i + 1) % types.length; int ti = types[i], tj = types[j];
                var vi = polygon.vertices.get(i); var vj = polygon.vertices.get(j);
                if (ti != 2) fp.add(vi); if (ti != 1) bp.add(vi);
                if ((ti | tj) == 3) {
                    // For a signed distance of −1 at vi and +3 at vj, the interpolation factor is
                    // 0.25.
                    var p = vi.lerp(vj, (distance - normal.dot(vi)) / normal.dot(vj.subtract(vi)));
                    fp.add(p); bp.add(p);
                }
            }
            // Both fragments keep the parent's normal rather than a recomputed one.
            add(fp, polygon.normal, f); add(bp, polygon.normal, b);
        }
        void add(List<Vec3> points, Vec3 n, List<Face> out) {
            var clean = new ArrayList<Vec3>();
            // Consecutive points closer than 1e-9 and a closing duplicate are removed, and
            // fragments left with fewer than three points are dropped.
            for (var p : points) if (clean.isEmpty() || clean.getLast().distanceToSqr(p) > 1e-18) clean.add(p);
            if (clean.size() > 1 && clean.getFirst().distanceToSqr(clean.getLast()) < 1e-18) clean.removeLast();
            if (clean.size() >= 3) out.add(new Face(List.copyOf(clean), n));
        }
    }
}
