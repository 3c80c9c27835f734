/*
 * Draws antialiased lines, filled circles, arrows and triangles on the GUI by emitting colored
 * quads into the GUI render type's buffer. Each shape gets a solid core plus a feather band about
 * one screen pixel wide, whose outer vertices carry the same RGB with zero alpha, so color
 * interpolation fades the edge. pixel() sets that band width in GUI units. Every shape is built
 * from quad, and arrow is composed from line and triangle.
 */
package com.ralnevan.stabilizedturret.copypoly.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Analytic antialiasing for the design canvas' vector overlays. */
final class SmoothOverlay {
    private SmoothOverlay() {
    }

    /**
     * One physical pixel in GUI units. For example, a GUI scale of 2 gives 0.5.
     */
    static double pixel() {
        return 1d / Minecraft.getInstance().getWindow().getGuiScale();
    }

    static void line(GuiGraphics g, Vec3 a, Vec3 b, int color, double width) {
        // Null endpoints, a non-finite length, or a segment shorter than 1e-6 draw nothing.
        if (a == null || b == null) return;
        double dx = b.x - a.x;
        double dy = b.y - a.y;
        double length = Math.hypot(dx, dy);
        if (!Double.isFinite(length) || length < 0.000001d) return;

        // Clips the segment parameter t in [0,1] against the screen rectangle widened by 8 units
        // on every side, so long off-screen segments do not emit huge quads. Example: a.x=-20 and
        // b.x=20 give p=-40 and q=-12 on the left edge, so lo becomes 0.3 and the start moves to
        // x=-8.
        double lo = 0d;
        double hi = 1d;
        double[] p = {-dx, dx, -dy, dy};
        double[] q = {a.x + 8d, g.guiWidth() + 8 - a.x, a.y + 8d, g.guiHeight() + 8 - a.y};
        for (int i = 0; i < 4; i++) {
            // Parallel to this edge: if the segment lies outside it, nothing is visible.
            if (Math.abs(p[i]) < 0.000000001d) {
                if (q[i] < 0d) return;
            } else if (p[i] < 0d) lo = Math.max(lo, q[i] / p[i]);
            else hi = Math.min(hi, q[i] / p[i]);
        }
        // An empty parameter range means the segment lies wholly outside the widened screen.
        if (lo > hi) return;
        double ax = a.x + lo * dx;
        double ay = a.y + lo * dy;
        double bx = a.x + hi * dx;
        double by = a.y + hi * dy;
        // Unit normal to the segment, used to offset the half-widths to both sides.
        double nx = -dy / length;
        double ny = dx / length;
        double feather = pixel();
        // The feather straddles the nominal edge. For example, width 2 with feather 0.5 gives
        // inner 0.75 and outer 1.25. The inner width is floored at 0 so lines thinner than a pixel
        // keep only the fading bands.
        double inner = Math.max(0d, width / 2d - feather / 2d);
        double outer = width / 2d + feather / 2d;
        // Same RGB with the alpha byte cleared, used for fully transparent outer vertices.
        int clear = color & 0xffffff;

        // Opaque core strip between the two inner edges.
        quad(g, ax + nx * inner, ay + ny * inner, bx + nx * inner, by + ny * inner,
                bx - nx * inner, by - ny * inner, ax - nx * inner, ay - ny * inner, color, color, color, color);
        // Side feather bands fade from the inner edge to the outer edge, one on each side.
        quad(g, ax + nx * outer, ay + ny * outer, bx + nx * outer, by + ny * outer,
                bx + nx * inner, by + ny * inner, ax + nx * inner, ay + ny * inner, clear, clear, color, color);
        quad(g, ax - nx * inner, ay - ny * inner, bx - nx * inner, by - ny * inner,
                bx - nx * outer, by - ny * outer, ax - nx * outer, ay - ny * outer, color, color, clear, clear);

        // The end caps reach one feather beyond each clipped endpoint along the segment direction.
        double ex = dx / length * feather;
        double ey = dy / length * feather;
        // Start cap, fading backward from the core's end edge.
        quad(g, ax + nx * inner, ay + ny * inner, ax - nx * inner, ay - ny * inner,
                ax - nx * outer - ex, ay - ny * outer - ey, ax + nx * outer - ex, ay + ny * outer - ey,
                color, color, clear, clear);
        // End cap, fading forward from the core's end edge.
        quad(g, bx - nx * inner, by - ny * inner, bx + nx * inner, by + ny * inner,
                bx + nx * outer + ex, by + ny * outer + ey, bx - nx * outer + ex, by - ny * outer + ey,
                color, color, clear, clear);
    }

    /**
     * Culls on the center only, with a 16-unit margin. The disc is a 32-segment fan, where each
     * segment has an opaque wedge and a one-pixel fading rim piece.
     */
    static void circle(GuiGraphics g, double x, double y, double radius, int color) {
        if (x < -16d || y < -16d || x > g.guiWidth() + 16 || y > g.guiHeight() + 16) return;
        int segments = 32;
        int clear = color & 0xffffff;
        double inner = Math.max(0d, radius - pixel() / 2d);
        double outer = radius + pixel() / 2d;
        for (int i = 0; i < segments; i++) {
            double a = Math.PI * 2d * i / segments;
            double b = Math.PI * 2d * (i + 1) / segments;
            double ax = Math.cos(a);
            double ay = Math.sin(a);
            double bx = Math.cos(b);
            double by = Math.sin(b);
            // Repeating the center as the fourth corner turns the quad into a triangle.
            quad(g, x, y, x + ax * inner, y + ay * inner, x + bx * inner, y + by * inner, x, y, color, color, color, color);
            quad(g, x + ax * inner, y + ay * inner, x + ax * outer, y + ay * outer,
                    x + bx * outer, y + by * outer, x + bx * inner, y + by * inner, color, clear, clear, color);
        }
    }

    /**
     * The head is 20 pixels long, capped at the full length. The shaft is drawn twice, a dark
     * 8-pixel line under a 6-pixel colored one, which leaves a one-pixel outline on each side. The
     * head base spans 9 pixels to each side of the shaft.
     */
    static void arrow(GuiGraphics g, Vec3 a, Vec3 tip, int color) {
        double dx = tip.x - a.x;
        double dy = tip.y - a.y;
        double length = Math.hypot(dx, dy);
        if (length < 0.000001d) return;
        double unit = pixel();
        double head = Math.min(20d * unit, length);
        double ux = dx / length;
        double uy = dy / length;
        Vec3 base = new Vec3(tip.x - ux * head, tip.y - uy * head, 0d);
        line(g, a, base, 0xFF17212A, 8d * unit);
        line(g, a, base, color, 6d * unit);
        triangle(g, tip.x, tip.y, base.x - uy * 9d * unit, base.y + ux * 9d * unit,
                base.x + uy * 9d * unit, base.y - ux * 9d * unit, color);
    }

    static void triangle(GuiGraphics g, double ax, double ay, double bx, double by, double cx, double cy, int color) {
        double[] x = {ax, bx, cx};
        double[] y = {ay, by, cy};
        double[] ox = new double[3];
        double[] oy = new double[3];
        // The cross-product sign gives the winding. Multiplying the edge normals by it makes them
        // point outward in either winding. Collinear corners draw nothing.
        double sign = Math.signum((bx - ax) * (cy - ay) - (by - ay) * (cx - ax));
        if (sign == 0d) return;
        int clear = color & 0xffffff;
        for (int i = 0; i < 3; i++) {
            int previous = (i + 2) % 3;
            int next = (i + 1) % 3;
            double dx1 = x[i] - x[previous];
            double dy1 = y[i] - y[previous];
            double l1 = Math.hypot(dx1, dy1);
            double dx2 = x[next] - x[i];
            double dy2 = y[next] - y[i];
            double l2 = Math.hypot(dx2, dy2);
            double nx1 = sign * dy1 / l1;
            double ny1 = -sign * dx1 / l1;
            double nx2 = sign * dy2 / l2;
            double ny2 = -sign * dx2 / l2;
            // Miter offset: along the sum of the two adjacent outward normals, scaled by
            // pixel/(1+cos) so both edges move out by one pixel. At a right angle the offset is
            // pixel·√2. The 0.2 floor limits spikes at very sharp corners.
            double factor = pixel() / Math.max(0.2d, 1d + nx1 * nx2 + ny1 * ny2);
            ox[i] = x[i] + (nx1 + nx2) * factor;
            oy[i] = y[i] + (ny1 + ny2) * factor;
        }
        // The fill repeats corner c so the quad renders as the triangle.
        quad(g, ax, ay, bx, by, cx, cy, cx, cy, color, color, color, color);
        for (int i = 0; i < 3; i++) {
            int j = (i + 1) % 3;
            // For each edge, a strip fades from the triangle edge out to the mitered outer
            // corners.
            quad(g, x[i], y[i], ox[i], oy[i], ox[j], oy[j], x[j], y[j], color, clear, clear, color);
        }
    }

    /**
     * The cross product of the first three corners gives their winding. A positive value emits the
     * corners reversed, so corners given in either winding reach the buffer in the same winding.
     */
    private static void quad(GuiGraphics g, double ax, double ay, double bx, double by, double cx, double cy,
                             double dx, double dy, int ca, int cb, int cc, int cd) {
        VertexConsumer consumer = g.bufferSource().getBuffer(RenderType.gui());
        Matrix4f pose = g.pose().last().pose();
        double orientation = (bx - ax) * (cy - ay) - (by - ay) * (cx - ax);
        if (orientation > 0d) {
            vertex(consumer, pose, dx, dy, cd);
            vertex(consumer, pose, cx, cy, cc);
            vertex(consumer, pose, bx, by, cb);
            vertex(consumer, pose, ax, ay, ca);
            return;
        }
        vertex(consumer, pose, ax, ay, ca);
        vertex(consumer, pose, bx, by, cb);
        vertex(consumer, pose, cx, cy, cc);
        vertex(consumer, pose, dx, dy, cd);
    }

    private static void vertex(VertexConsumer consumer, Matrix4f pose, double x, double y, int color) {
        // Transformed by the current pose at z=0.
        consumer.addVertex(pose, (float) x, (float) y, 0f).setColor(color);
    }
}
