// Stand-in for catnip's AngleHelper (not served by any registry): only the members this mod calls.
package net.createmod.catnip.math;

public final class AngleHelper {
    private AngleHelper() {
    }

    /** Degrees to radians. */
    public static float rad(double angle) {
        return (float) (angle / 180.0 * Math.PI);
    }

    /** Interpolates from current towards target along the shorter way round, in degrees. */
    public static float angleLerp(double pct, double current, double target) {
        return (float) (current + getShortestAngleDiff(current, target) * pct);
    }

    /** Signed difference target - current wrapped into [-180, 180). */
    public static double getShortestAngleDiff(double current, double target) {
        double diff = (target - current) % 360.0;
        if (diff >= 180.0) diff -= 360.0;
        if (diff < -180.0) diff += 360.0;
        return diff;
    }
}
