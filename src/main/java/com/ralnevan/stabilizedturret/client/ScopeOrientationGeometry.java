/*
 * Supplies the dial's screen placement and the line segments for its rim ticks, a top-down hull
 * with tracks, and a turret with its barrel. Each shape rotates its endpoints about the dial
 * centre by the given angle and passes each segment to a Lines callback, which does all scaling
 * and drawing. Polygon outlines are closed back to their first point. Negative y points forward,
 * so at 0 degrees the front of a shape faces up the screen.
 */
package com.ralnevan.stabilizedturret.client;

/**
 * Line geometry of the hull, turret and dial for the scope orientation indicator. Coordinates are
 * reference pixels relative to the dial centre, rotated about it.
 */
final class ScopeOrientationGeometry {

    static final double REFERENCE_HEIGHT = 800.0;

    /** Dial radius in reference pixels. */
    static final double RADIUS = 54.0;

    private static final double[][] HULL = {
            {-14, -33}, {14, -33}, {19, -24}, {19, 30}, {14, 35}, {-14, 35}, {-19, 30}, {-19, -24}
    };
    private static final double[][] LEFT_TRACK = {
            {-24, -30}, {-19, -34}, {-19, 34}, {-24, 30}
    };
    private static final double[][] RIGHT_TRACK = {
            {24, -30}, {19, -34}, {19, 34}, {24, 30}
    };
    private static final double[][] TURRET = {
            {-7, -14}, {7, -14}, {13, -6}, {12, 10}, {7, 15}, {-7, 15}, {-12, 10}, {-13, -6}
    };

    record Layout(double x, double y, double scale) {
    }

    interface Lines {
        void line(double x0, double y0, double x1, double y1);
    }

    static Layout layout(int screenWidth, int screenHeight) {
        // The scale takes the smaller of the height ratio to 800 and the width ratio to 1000, so a
        // narrow screen shrinks the dial.
        double scale = Math.min(screenHeight / REFERENCE_HEIGHT, screenWidth / 1000.0);
        // Example at 1920x1080: the scale is min(1.35, 1.92) = 1.35, x = min(1584, 1920 - 12 -
        // 76.95) = 1584, and y = 1080 - 151.2 = 928.8.
        double x = Math.min(screenWidth * 0.825, screenWidth - 12 - 57.0 * scale);
        double y = screenHeight - 112.0 * scale;
        return new Layout(x, y, scale);
    }

    static void hull(double degrees, Lines lines) {
        outline(HULL, degrees, lines);
        outline(LEFT_TRACK, degrees, lines);
        outline(RIGHT_TRACK, degrees, lines);
        segment(-12, -25, 0, -31, degrees, lines);
        segment(0, -31, 12, -25, degrees, lines);
        segment(-13, 25, 13, 25, degrees, lines);
        // Draws tick pairs at y = -23, -14, -5, 4, 13 and 22 on both tracks; the next value, 31,
        // ends the loop.
        for (int y = -23; y <= 23; y += 9) {
            segment(-24, y, -20, y, degrees, lines);
            segment(20, y, 24, y, degrees, lines);
        }
    }

    static void turret(double degrees, Lines lines) {
        outline(TURRET, degrees, lines);
        // Two parallel barrel lines run from the turret front at y -14 out to -46, closed by a
        // muzzle cap with short return lines.
        segment(-2, -14, -2, -46, degrees, lines);
        segment(2, -14, 2, -46, degrees, lines);
        segment(-3, -46, 3, -46, degrees, lines);
        segment(-3, -46, -3, -42, degrees, lines);
        segment(3, -46, 3, -42, degrees, lines);
        segment(-4, -3, 4, -3, degrees, lines);
        segment(4, -3, 4, 4, degrees, lines);
        segment(4, 4, -4, 4, degrees, lines);
        segment(-4, 4, -4, -3, degrees, lines);
    }

    static void dial(Lines lines) {
        for (int i = 0; i < 4; i++) {
            // Four rim ticks between radii 50 and 54 at 0, 90, 180 and 270 degrees.
            segment(0, -54, 0, -50, i * 90, lines);
        }
        // The arrowhead is drawn at a fixed 0 degrees, so it stays at the top tick however the
        // hull and turret turn.
        segment(-3, -50, 0, -54, 0, lines);
        segment(0, -54, 3, -50, 0, lines);
    }

    private static void outline(double[][] points, double degrees, Lines lines) {
        for (int i = 0; i < points.length; i++) {
            double[] a = points[i];
            // The modulo wraps the last index back to 0, which closes the polygon.
            double[] b = points[(i + 1) % points.length];
            segment(a[0], a[1], b[0], b[1], degrees, lines);
        }
    }

    private static void segment(double fromX, double fromY, double toX, double toY,
                                double degrees, Lines lines) {
        // This is a standard 2D rotation; because screen y points down, a positive angle turns
        // clockwise. Example: the point (0, -46) at 90 degrees maps to (46, 0).
        double cos = Math.cos(Math.toRadians(degrees));
        double sin = Math.sin(Math.toRadians(degrees));
        lines.line(fromX * cos - fromY * sin, fromX * sin + fromY * cos,
                toX * cos - toY * sin, toX * sin + toY * cos);
    }

    private ScopeOrientationGeometry() {
    }
}
