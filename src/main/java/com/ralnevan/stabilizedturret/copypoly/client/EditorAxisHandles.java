/*
 * Builds and hit-tests a screen-space move gizmo. layout turns three projected axis directions
 * into arrow tips at a fixed on-screen length around a pivot, pick finds the arrow nearest the
 * cursor, and draw paints the arrows with X, Y and Z labels. A null tip marks an axis too
 * foreshortened to show, and both pick and draw skip it.
 */
package com.ralnevan.stabilizedturret.copypoly.client;

import java.util.function.IntFunction;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.phys.Vec3;

final class EditorAxisHandles {
    private static final int[] COLORS = { 0xffff6868, 0xff91e66c, 0xff65aaff };
    private static final double LENGTH_PIXELS = 144, MIN_LENGTH_PIXELS = 30;
    private final Vec3 pivot;
    private final Vec3[] tips;
    private final double pickRadius;

    private EditorAxisHandles(Vec3 pivot, Vec3[] tips, double pickRadius) {
        this.pivot = pivot;
        this.tips = tips;
        this.pickRadius = pickRadius;
    }

    /**
     * direction yields each axis's projected offset from the pivot, not a point; pivot is added
     * after scaling.
     */
    static EditorAxisHandles layout(Vec3 pivot, IntFunction<Vec3> direction, double pixel) {
        Vec3[] tips = new Vec3[3];
        double longest = 0;
        for (int axis = 0; axis < tips.length; axis++) {
            Vec3 projected = direction.apply(axis);
            tips[axis] = projected;
            longest = Math.max(longest, Math.hypot(projected.x, projected.y));
        }
        // All-zero or non-finite projections produce no handles at all.
        if (!Double.isFinite(longest) || longest == 0) return null;

        double scale = LENGTH_PIXELS * pixel / longest;
        for (int axis = 0; axis < tips.length; axis++) {
            // Tips get a fixed on-screen length: rotation changes direction,
            // while the handle does not expand or contract with camera zoom.
            Vec3 offset = tips[axis].scale(scale);
            // For example, with pixel 1 and the longest axis at 50, scale is 2.88. An axis
            // projecting to 10 units becomes 28.8, which is under 30, so it is hidden.
            tips[axis] = Math.hypot(offset.x, offset.y) >= MIN_LENGTH_PIXELS * pixel ? pivot.add(offset) : null;
        }
        // The pick tolerance is 10 pixels, but never less than 4 GUI units.
        return new EditorAxisHandles(pivot, tips, Math.max(4, 10 * pixel));
    }

    Vec3 tip(int axis) { return tips[axis]; }

    int pick(double x, double y) {
        int closest = -1;
        double best = pickRadius;
        for (int axis = 0; axis < tips.length; axis++) {
            Vec3 tip = tip(axis);
            if (tip == null) continue;
            double dx = tip.x - pivot.x, dy = tip.y - pivot.y;
            // t is the cursor's position along pivot-to-tip, 0 at the pivot and 1 at the tip.
            double t = ((x - pivot.x) * dx + (y - pivot.y) * dy) / (dx * dx + dy * dy);
            // The innermost 15%, where all arrows meet, is ignored.
            if (t < .15) continue;
            t = Math.min(t, 1);
            double distance = Math.hypot(x - pivot.x - t * dx, y - pivot.y - t * dy);
            if (distance < best) {
                closest = axis;
                best = distance;
            }
        }
        return closest;
    }

    void draw(GuiGraphics graphics, Font font, int dragAxis) {
        for (int axis = 0; axis < tips.length; axis++) {
            Vec3 tip = tip(axis);
            if (tip == null) continue;
            // The axis being dragged is drawn in a single highlight colour instead of its own.
            int color = axis == dragAxis ? 0xffffff8b : COLORS[axis];
            SmoothOverlay.arrow(graphics, pivot, tip, color);
            graphics.drawString(font, "XYZ".substring(axis, axis + 1), (int) tip.x + 5, (int) tip.y - 7, color, false);
        }
    }
}
