// Stand-in for Minecraft's Mth (not served by any registry): only the members this mod calls.
package net.minecraft.util;

public final class Mth {
    public static final float PI = (float) Math.PI;
    public static final float HALF_PI = (float) (Math.PI / 2.0D);
    public static final float TWO_PI = (float) (Math.PI * 2.0D);
    public static final float DEG_TO_RAD = (float) (Math.PI / 180.0D);
    public static final float RAD_TO_DEG = (float) (180.0D / Math.PI);

    private Mth() {
    }

    /**
     * Exact Math.sin and Math.cos here, while Minecraft's Mth reads both from a 65536-entry lookup
     * table, so the real values can differ slightly.
     */
    public static float sin(float radians) { return (float) Math.sin(radians); }

    public static float cos(float radians) { return (float) Math.cos(radians); }

    public static float sqrt(float value) { return (float) Math.sqrt(value); }

    /**
     * Plain Math.atan2 here, unlike Minecraft's Mth, which computes atan2 with a table-based
     * approximation.
     */
    public static double atan2(double y, double x) { return Math.atan2(y, x); }

    public static int floor(float value) { return (int) Math.floor(value); }

    public static int floor(double value) { return (int) Math.floor(value); }

    public static long lfloor(double value) { return (long) Math.floor(value); }

    public static int ceil(float value) { return (int) Math.ceil(value); }

    public static int ceil(double value) { return (int) Math.ceil(value); }

    /** The fractional part, value minus its floor. */
    public static double frac(double value) { return value - Math.floor(value); }

    public static int sign(double value) { return value == 0.0D ? 0 : value > 0.0D ? 1 : -1; }

    public static int clamp(int value, int min, int max) { return Math.min(Math.max(value, min), max); }

    public static long clamp(long value, long min, long max) { return Math.min(Math.max(value, min), max); }

    public static float clamp(float value, float min, float max) { return value < min ? min : Math.min(value, max); }

    public static double clamp(double value, double min, double max) { return value < min ? min : Math.min(value, max); }

    public static int square(int value) { return value * value; }

    public static float square(float value) { return value * value; }

    public static double square(double value) { return value * value; }

    public static float lerp(float delta, float start, float end) { return start + delta * (end - start); }

    public static double lerp(double delta, double start, double end) { return start + delta * (end - start); }

    /** Interpolates between two angles in degrees along the shorter way round. */
    public static float rotLerp(float delta, float start, float end) {
        return start + delta * wrapDegrees(end - start);
    }

    /** Wraps an angle in degrees into [-180, 180). */
    public static int wrapDegrees(int degrees) {
        int wrapped = degrees % 360;
        if (wrapped >= 180) wrapped -= 360;
        if (wrapped < -180) wrapped += 360;
        return wrapped;
    }

    /** Wraps an angle in degrees into [-180, 180). */
    public static float wrapDegrees(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) wrapped -= 360.0F;
        if (wrapped < -180.0F) wrapped += 360.0F;
        return wrapped;
    }

    /** Wraps an angle in degrees into [-180, 180). */
    public static double wrapDegrees(double degrees) {
        double wrapped = degrees % 360.0D;
        if (wrapped >= 180.0D) wrapped -= 360.0D;
        if (wrapped < -180.0D) wrapped += 360.0D;
        return wrapped;
    }

    public static float randomBetween(RandomSource random, float min, float max) {
        return random.nextFloat() * (max - min) + min;
    }

    public static float nextFloat(RandomSource random, float min, float max) {
        return min >= max ? min : random.nextFloat() * (max - min) + min;
    }

    public static double nextDouble(RandomSource random, double min, double max) {
        return min >= max ? min : random.nextDouble() * (max - min) + min;
    }
}
