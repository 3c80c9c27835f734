/*
 * Speeds up segment tests against an ArmorMesh by putting its faces into a bounding-volume tree,
 * which the constructor builds once. Each face becomes an Entry with a slightly enlarged box and a
 * center. build reorders the shared entry array in place and stores index ranges in each node, so
 * a leaf points at a slice of that array. clip walks the tree with a Ray whose best fraction
 * shrinks as hits are found. The walk skips boxes lying beyond that fraction and reports the
 * nearest face's fraction and normal.
 */
package com.ralnevan.stabilizedturret.content.armor;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Bounding-volume hierarchy for ray tests against the faces of an {@link ArmorMesh}. */
final class ArmorMeshRayIndex {
    /**
     * ordinal is the face's index in mesh.faces(); it stays the same after build reorders the
     * array, and visit uses it to choose between candidate hits.
     */
    private record Entry(ArmorMesh.Face face, int ordinal, AABB bounds, Vec3 center) {}
    /**
     * A node covers entries[start, end); leaves have both children null and inner nodes have both
     * set.
     */
    private record Node(AABB bounds, int start, int end, Node left, Node right) {}

    private static final int LEAF_SIZE = 12;
    private static final int MAX_DEPTH = 24;
    private static final double EPS = 1.0e-8;
    private static final Direction.Axis[] AXES = Direction.Axis.values();

    private final Entry[] entries;
    private final Node root;

    ArmorMeshRayIndex(ArmorMesh mesh) {
        entries = new Entry[mesh.faces().size()];
        for (int i = 0; i < entries.length; i++) {
            Entry entry = entry(mesh.faces().get(i), i);
            entries[i] = entry;
        }
        root = build(0, entries.length, 0);
    }

    private static Entry entry(ArmorMesh.Face face, int ordinal) {
        AABB exact = ArmorSelectionShape.bounds(face.vertices());
        Vec3 center = exact.getCenter();
        double sx = 0.0;
        double sy = 0.0;
        double sz = 0.0;
        for (Vec3 point : face.vertices()) { sx += point.x; sy += point.y; sz += point.z; }
        // in is the plain average of the vertices, the reference point from which each edge's
        // clearance is measured.
        Vec3 in = new Vec3(sx, sy, sz).scale(1.0 / face.vertices().size());
        double clearance = Double.POSITIVE_INFINITY;
        for (int i = 0; i < face.vertices().size(); i++) {
            Vec3 a = face.vertices().get(i);
            Vec3 b = face.vertices().get((i + 1) % face.vertices().size());
            if (!a.equals(b)) clearance = Math.min(clearance, ArmorMesh.edgeSide(a, b, in, face.normal()));
        }
        // The box grows as the clearance shrinks: a face with size 1 and clearance 0.5 gets EPS *
        // (1 + 3/0.5) = 7e-8. A clearance of zero or less gives an infinite box, so every node
        // containing that face passes the box test.
        double inflate = clearance > 0.0 ? EPS * (1.0 + exact.getSize() * 3.0 / clearance) : Double.POSITIVE_INFINITY;
        return new Entry(face, ordinal, exact.inflate(inflate), center);
    }

    private Node build(int start, int end, int depth) {
        AABB bounds = entries[start].bounds;
        Vec3 center = entries[start].center;
        // The split range comes from entry centers, not boxes, so one large face does not stretch
        // it.
        double minX = center.x, minY = center.y, minZ = center.z, maxX = center.x, maxY = center.y, maxZ = center.z;
        for (int i = start + 1; i < end; i++) {
            Entry entry = entries[i];
            bounds = bounds.minmax(entry.bounds);
            center = entry.center;
            minX = Math.min(minX, center.x); minY = Math.min(minY, center.y); minZ = Math.min(minZ, center.z);
            maxX = Math.max(maxX, center.x); maxY = Math.max(maxY, center.y); maxZ = Math.max(maxZ, center.z);
        }
        if (end - start <= LEAF_SIZE || depth == MAX_DEPTH) return new Node(bounds, start, end, null, null);
        double dx = maxX - minX;
        double dy = maxY - minY;
        double dz = maxZ - minZ;
        Direction.Axis axis = dx >= dy && dx >= dz ? Direction.Axis.X : dy >= dz ? Direction.Axis.Y : Direction.Axis.Z;
        // choose picks the summed bounds on the widest axis, and halving gives the midpoint; with
        // center x from 0 to 4 the split is 2, and entries with x < 2 are swapped to the front.
        double split = axis.choose(minX + maxX, minY + maxY, minZ + maxZ) * 0.5;
        int middle = start;
        for (int i = start; i < end; i++) {
            if (entries[i].center.get(axis) < split) {
                Entry swap = entries[middle];
                entries[middle++] = entries[i];
                entries[i] = swap;
            }
        }
        // If every center lands on one side, as with identical centers, splitting cannot make
        // progress, so the range becomes a leaf.
        if (middle == start || middle == end) return new Node(bounds, start, end, null, null);
        return new Node(bounds, start, end, build(start, middle, depth + 1), build(middle, end, depth + 1));
    }

    ArmorMesh.Hit clip(Vec3 start, Vec3 end) {
        // Fractions are measured along the segment: 0 at start, 1 at end.
        Ray ray = new Ray(start, end.subtract(start));
        visit(root, ray);
        return ray.nearest == null ? null : new ArmorMesh.Hit(ray.fraction, ray.nearest.face.normal());
    }

    private void visit(Node node, Ray ray) {
        // Children are tested against the current best fraction, so boxes lying beyond an already
        // found hit are skipped.
        if (!ray.intersects(node.bounds)) return;
        if (node.left != null) {
            visit(node.left, ray);
            visit(node.right, ray);
            return;
        }
        for (int i = node.start; i < node.end; i++) {
            Entry entry = entries[i];
            // The current best fraction is passed as the limit for this face's test.
            double fraction = ArmorMesh.hitFraction(entry.face, ray.start, ray.delta, ray.fraction);
            // A finite result wins if it is nearer, if nothing was found yet, or if its face has a
            // lower mesh ordinal.
            if (Double.isFinite(fraction)
                    && (fraction < ray.fraction || ray.nearest == null || entry.ordinal < ray.nearest.ordinal)) {
                ray.fraction = fraction;
                ray.nearest = entry;
            }
        }
    }

    private static final class Ray {
        final Vec3 start;
        final Vec3 delta;
        /**
         * Starting just above 1 accepts hits that land on the end point despite rounding.
         */
        double fraction = 1.0 + EPS;
        Entry nearest;

        Ray(Vec3 start, Vec3 delta) { this.start = start; this.delta = delta; }

        boolean intersects(AABB bounds) {
            // Slab test clipped to [0, best fraction]: enter starts at 0 so boxes wholly behind
            // the start fail, and exit starts at the best hit so boxes wholly past it fail.
            double enter = 0.0;
            double exit = fraction;
            for (Direction.Axis axis : AXES) {
                double start = this.start.get(axis);
                double direction = delta.get(axis);
                double min = bounds.min(axis);
                double max = bounds.max(axis);
                // On an axis the segment does not move along, it passes only if its start lies
                // within that slab.
                if (direction == 0.0) { if (start < min || start > max) return false; continue; }
                double first = (min - start) / direction;
                double second = (max - start) / direction;
                enter = Math.max(enter, Math.min(first, second));
                exit = Math.min(exit, Math.max(first, second));
                if (exit < enter) return false;
            }
            return true;
        }
    }
}
