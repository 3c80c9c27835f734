/*
 * Edits vertex positions in whole milliblocks: values are rounded to thousandths of a block,
 * changed as integers and turned back into block units. Moves go in steps of 1000 milliblocks, or
 * 100 on a center axis. translate, mirror and rotate work inside a ShapeBounds, and their shorter
 * overloads use ShapeBounds.BLOCK.
 */
package com.ralnevan.stabilizedturret.copypoly.geometry;

import java.math.BigDecimal;
import java.util.List;

import com.ralnevan.stabilizedturret.copypoly.geometry.Polyhedron.Point;

/** Arithmetic for moving, snapping, mirroring, and rotating milliblock vertices. */
public final class VertexEditing {
    private VertexEditing() {}

    /**
     * E.g. value 0.25 and direction 0.14 on a center axis give 250 + round(1.4) * 100 = 350, or
     * 0.35; results are clamped to 0..16000 milliblocks.
     */
    public static double snap(double value, double direction, boolean center_axis) {
        double milliblocks = 1000;
        int step = center_axis ? 100 : 1000;
        long moved = Math.round(value * milliblocks) + Math.round(direction * milliblocks / step) * step;
        return Math.clamp(moved, 0, 16000) / milliblocks;
    }

    public static List<Point> translate(List<Point> points, int axis, double direction, boolean center_axis) {
        return translate(points, axis, direction, center_axis, ShapeBounds.BLOCK);
    }

    /**
     * Moves all points by one shared amount, clamped so the lowest stays at or above 0 and the
     * highest at or below the bound. E.g. points at 0.2 and 0.9 in a bound of 1 asked to move 0.5
     * on a center axis: 500 is clamped to the range -200..100, so they land at 0.3 and 1.0.
     */
    public static List<Point> translate(List<Point> points, int axis, double direction,
                                        boolean centerAxis, ShapeBounds bounds) {
        if (points.isEmpty()) return List.of();
        if (axis < 0 || axis > 2 || !Double.isFinite(direction))
            throw new IllegalArgumentException("axis");
        long maximum = bounds.axis(axis) * 1000;
        long minMilli = maximum;
        long maxMilli = 0;
        for (Point point : points) {
            long value = Math.round(point.axis(axis) * 1000);
            minMilli = Math.min(minMilli, value);
            maxMilli = Math.max(maxMilli, value);
        }
        long step = centerAxis ? 100 : 1000;
        long requested = Math.round(direction * 1000 / step) * step;
        long movement = Math.clamp(requested, -minMilli, maximum - maxMilli);
        return points.stream()
                .map(point -> bounds.withAxis(point, axis,
                        (Math.round(point.axis(axis) * 1000) + movement) / 1000.0))
                .toList();
    }

    /**
     * Rounds to milliblocks and drops trailing zeros: 2.0 gives "2" and 0.1 gives "0.1".
     */
    public static String format(double value) {
        return BigDecimal.valueOf(Math.round(value * 1000), 3)
                .stripTrailingZeros().toPlainString();
    }

    public static Point mirror(Point point, int axis) {
        return mirror(point, axis, ShapeBounds.BLOCK);
    }

    /**
     * Reflects across the middle of the bounds on one axis: coordinate c becomes the bound's size
     * minus c.
     */
    public static Point mirror(Point point, int axis, ShapeBounds bounds) {
        if (axis < 0 || axis > 2)
            throw new IllegalArgumentException("axis");
        return bounds.withAxis(point, axis, bounds.axis(axis) - point.axis(axis));
    }

    public static Point rotate(Point point, int axis, int quarter_turns) {
        return rotate(point, axis, quarter_turns, ShapeBounds.BLOCK);
    }

    /**
     * Rotates about the bounds' center in milliblocks; size times 1000 is even, so the center is
     * exact. Each quarter turn is +90 degrees by the right-hand rule about the axis, and floorMod
     * turns -1 into 3 turns.
     */
    public static Point rotate(Point point, int axis, int quarterTurns, ShapeBounds bounds) {
        if (axis < 0 || axis > 2)
            throw new IllegalArgumentException("axis");
        int centerX = bounds.x() * 1000 / 2;
        int centerY = bounds.y() * 1000 / 2;
        int centerZ = bounds.z() * 1000 / 2;
        int x = point.tx() - centerX;
        int y = point.ty() - centerY;
        int z = point.tz() - centerZ;
        for (int turn = 0; turn < Math.floorMod(quarterTurns, 4); turn++) {
            int nextX = x;
            int nextY = y;
            int nextZ = z;
            if (axis == 0) {
                nextY = -z;
                nextZ = y;
            } else if (axis == 1) {
                nextX = z;
                nextZ = -x;
            } else {
                nextX = -y;
                nextY = x;
            }
            x = nextX;
            y = nextY;
            z = nextZ;
        }
        return bounds.point((x + centerX) / 1000.0, (y + centerY) / 1000.0,
                (z + centerZ) / 1000.0);
    }
}
