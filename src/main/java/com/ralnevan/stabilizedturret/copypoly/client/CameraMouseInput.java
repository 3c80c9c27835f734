/*
 * Converts GUI-scaled mouse deltas to window pixels and turns the sensitivity setting into a cubic
 * look multiplier.
 */
package com.ralnevan.stabilizedturret.copypoly.client;

final class CameraMouseInput {
    private CameraMouseInput() {}
    /**
     * For example, 2 GUI units at 480 wide in a 1920 window gives 8.
     */
    static double rawDelta(double guiDelta, int windowExtent, int guiExtent) { return guiDelta * windowExtent / Math.max(1, guiExtent); }
    // Cubic sensitivity curve for mouse look.
    static double multiplier(double sensitivity) { double base = sensitivity * 0.6F + 0.2F; return base * base * base * 8; }
}
