package com.ralnevan.stabilizedturret.content.bearing.custom.client;

import com.ralnevan.stabilizedturret.content.bearing.custom.CustomBearingSettings;

import java.util.ArrayDeque;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Helper logic for the structure editor's controls: the handle → operation dispatch, drag
 * snapping, accumulated rotation, the edit history and per-axis vector access.
 */
final class BearingEditControls {
    /**
     * Snapping steps per block for translation drags: 1/16 of a block.
     */
    static final int PIXELS_PER_BLOCK = 16;

    /**
     * The operation a drag performs. {@link #OFFSET} pairs with {@link #ROTATION} and
     * {@link #PIVOT} with {@link #AXIS_DIRECTION}; {@link #forOperation} picks the move or
     * rotate member of the pair.
     */
    enum HandleMode {
        OFFSET("drag_offset", true),
        PIVOT("drag_pivot", true),
        ROTATION("drag_rotation", false),
        AXIS_DIRECTION("drag_axis_direction", false);

        final String label;
        final boolean translation;

        HandleMode(String label, boolean translation) {
            this.label = label;
            this.translation = translation;
        }

        /** The translating member of this handle's pair if {@code move}, else the rotating one. */
        HandleMode forOperation(boolean move) {
            return switch (this) {
                case OFFSET, ROTATION -> move ? OFFSET : ROTATION;
                case PIVOT, AXIS_DIRECTION -> move ? PIVOT : AXIS_DIRECTION;
            };
        }
    }

    /** Snapshot-based undo for settings edits, keeping at most {@link #MAX_EDITS} snapshots. */
    static final class EditHistory {
        private static final int MAX_EDITS = 64;

        private final ArrayDeque<CustomBearingSettings> snapshots = new ArrayDeque<>();

        /** Records the pre-edit state; a no-op edit (equal settings) records nothing. */
        void record(CustomBearingSettings before, CustomBearingSettings after) {
            if (before.equals(after)) {
                return;
            }
            // The oldest snapshot is dropped before adding, so the history never holds more than
            // 64.
            if (snapshots.size() == MAX_EDITS) {
                snapshots.removeFirst();
            }
            snapshots.addLast(before);
        }

        /** The most recent state that still differs from {@code current}, or {@code current}. */
        CustomBearingSettings undo(CustomBearingSettings current) {
            CustomBearingSettings previous;
            // Snapshots equal to current are thrown away, so each undo gives a visible change.
            // When the stack runs out, current is returned unchanged.
            while ((previous = snapshots.pollLast()) != null) {
                if (!previous.equals(current)) {
                    return previous;
                }
            }
            return current;
        }

        void clear() {
            snapshots.clear();
        }
    }

    /**
     * Snaps a drag displacement to a grid. Translation snaps to 1/16 block (1/160 when
     * {@code fine}), rotation to 5 degrees (1 degree when {@code fine}). The snapped value is
     * recomputed from the origin value rather than accumulated step by step. Toggling
     * {@code fine} mid-drag rebases the origin on the current value and pointer so the value
     * does not jump.
     */
    static final class DragSnap {
        private final boolean translation;
        private double valueOrigin;
        private double pointerOrigin;
        private double lastPointer;
        private double value;
        private boolean fine;

        DragSnap(double initialValue, boolean translation, boolean fine) {
            this.translation = translation;
            this.valueOrigin = initialValue;
            this.value = initialValue;
            this.fine = fine;
        }

        /** The snapped value for the accumulated {@code displacement}. */
        double sample(double displacement, boolean fine) {
            // Rebasing on the last value and pointer lets the new step size start from where the
            // drag is now. Before the first switch, pointerOrigin is 0, so displacement counts
            // from the drag start.
            if (fine != this.fine) {
                valueOrigin = value;
                pointerOrigin = lastPointer;
                this.fine = fine;
            }
            double step = translation
                    ? (fine ? 1.0 / (PIXELS_PER_BLOCK * 10.0) : 1.0 / PIXELS_PER_BLOCK)
                    : (fine ? 1.0 : 5.0);
            lastPointer = displacement;
            // Recomputing from the origin keeps rounding error from piling up over a drag. Coarse
            // translation example: offset 0.1 × 16 = 1.6, rint gives 2, so the value moves by 2/16
            // = 0.125 block. Exact halves round to the even step.
            value = valueOrigin + Math.rint((displacement - pointerOrigin) / step) * step;
            return value;
        }
    }

    /**
     * Adds the shortest signed angle from {@code from} to {@code to} around {@code axis} to the
     * running {@code accumulated} degrees, so the total stays continuous across ±180°.
     */
    static double accumulatedAngle(double accumulated, Vec3 from, Vec3 to, Vec3 axis) {
        // The lengths of from and to cancel in atan2. The result is the true signed angle only
        // when axis has unit length and from and to lie in its plane.
        double delta = Math.toDegrees(Math.atan2(axis.dot(from.cross(to)), from.dot(to)));
        return accumulated + Mth.wrapDegrees(delta);
    }

    /** {@code Vec3} component by axis index (0 x / 1 y / 2 z). */
    static double component(Vec3 v, int axis) {
        // Any axis other than 0 or 1 reads z.
        return axis == 0 ? v.x : axis == 1 ? v.y : v.z;
    }

    /** A copy of {@code v} with the component at {@code axis} replaced by {@code value}. */
    static Vec3 withComponent(Vec3 v, int axis, double value) {
        // An axis outside 0..2 returns an unchanged copy.
        return new Vec3(
                axis == 0 ? value : v.x,
                axis == 1 ? value : v.y,
                axis == 2 ? value : v.z);
    }

    private BearingEditControls() {}
}
