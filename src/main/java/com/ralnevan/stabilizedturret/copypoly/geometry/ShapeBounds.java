/*
 * Holds a shape's extents in multiples of 16, and picks point, triangle and link budgets by
 * whether any extent goes beyond a single 16-unit block.
 */
package com.ralnevan.stabilizedturret.copypoly.geometry;

/** Immutable extents plus the model budgets derived from block versus group scale. */
public record ShapeBounds(int x, int y, int z) {
    public static final int MAX_BLOCK_SPAN = 1024;
    public static final int MAX_GROUP_POINTS = 1024;
    private static final int MAX_GROUP_TRIANGLES = 2048;
    public static final ShapeBounds BLOCK = new ShapeBounds(16, 16, 16);

    /**
     * Each extent must be a multiple of 16 from 16 to 16384, so 32 is accepted and 24 or 0 throw.
     */
    public ShapeBounds {
        for (int extent : new int[] { x, y, z })
            if (extent < 16 || extent > MAX_BLOCK_SPAN * 16 || extent % 16 != 0) throw new IllegalArgumentException("range");
    }

    public int axis(int axis) { return axis == 0 ? x : axis == 1 ? y : z; }

    public boolean multiBlock() { return x > 16 || y > 16 || z > 16; }

    /**
     * The group budgets apply as soon as any single axis exceeds 16, for example bounds of
     * 16×16×32.
     */
    public int maxPoints() { return multiBlock() ? MAX_GROUP_POINTS : 256; }

    public int maxTriangles() { return multiBlock() ? MAX_GROUP_TRIANGLES : 1344; }

    public int maxLinks() { return multiBlock() ? 4096 : 4032; }

    public Polyhedron.Point point(double px, double py, double pz) { return Polyhedron.Point.inBounds(px, py, pz, this); }

    public void require(Polyhedron.Point point) {
        // Only the upper limits are checked here.
        if (point.x() > x || point.y() > y || point.z() > z) throw new IllegalArgumentException("range");
    }

    public Polyhedron.Point withAxis(Polyhedron.Point p, int axis, double value) {
        return point(axis == 0 ? value : p.x(), axis == 1 ? value : p.y(), axis == 2 ? value : p.z());
    }
}
