/*
 * Decides whether a mouse-wheel step counts as pressing a ranged binding.
 */
package com.ralnevan.stabilizedturret.client;

final class MouseWheelBindingMath {
    private MouseWheelBindingMath() {
    }

    /** Whether a scroll step lands in the upper half of the binding's range. */
    static boolean isActive(double minimum, double maximum, double scroll) {
        if (!Double.isFinite(minimum) || !Double.isFinite(maximum)
                || !Double.isFinite(scroll) || Math.abs(scroll) < 1.0e-6
                || minimum == maximum) {
            return false;
        }
        // Raises small steps to magnitude 1 and keeps the sign. Example: with range -1..1, scroll
        // 0.3 gives 1, normalized 1, so active; scroll -0.3 gives 0, inactive.
        double signed = Math.copySign(Math.max(1.0, Math.abs(scroll)), scroll);
        double normalized = (signed - minimum) / (maximum - minimum);
        normalized = Math.max(0.0, Math.min(1.0, normalized));
        return normalized >= 0.5;
    }
}
