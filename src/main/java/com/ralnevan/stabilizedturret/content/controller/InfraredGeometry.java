/*
 * Constants and conversions for infrared overlay layers, drawn in a 2560 by 1440 reference space.
 * A horizontal screen fraction maps to reference pixels through the height times the aspect ratio,
 * and the vertical axis scales by the height alone, so the circle stays round at any window width.
 * The blink helpers turn tick counts into visible or hidden states.
 */
package com.ralnevan.stabilizedturret.content.controller;

/** Shared geometry for infrared GUI layers. */
public final class InfraredGeometry {
    public static final double WIDTH = 2560.0, HEIGHT = 1440.0;
    public static final double CENTER_X = 1273.5, CENTER_Y = 650.5, RADIUS = 886.75;
    public static final double SEEKER_X = 1274.5, SEEKER_Y = 605.5, SEEKER_RADIUS = 40.0;
    public static final double STROKE = 3.0, VIEW_RADIUS = 28.5;
    public static final int GREEN = 0xFF11D700, RED = 0xFFFF2920, VIEW_GREEN = 0xFF14FF00;
    public static final double RANGE = 2000.0;
    public static final double HUD_REFERENCE_HALF_TAN_Y = Math.tan(Math.toRadians(35.0));
    /** Effective azimuth/elevation masks fixed at 90 degrees. */
    public static final double GIMBAL_HALF_ANGLE_DEGREES = 90.0;
    public static final double GIMBAL_TANGENT = Double.POSITIVE_INFINITY;
    public static final double GIMBAL_COS = 0.0;
    public static final double GIMBAL_SIN = 1.0;
    public static final int BLINK_HALF_PERIOD = 5, BLINK_TICKS = 40;

    public static double referenceX(double screenX, double aspect) {
        // At aspect 16/9, HEIGHT * aspect is 2560: screenX 0.5 maps to 1280 and screenX 0 maps to
        // 0. screenX below is the exact inverse.
        return (screenX - 0.5) * HEIGHT * aspect + WIDTH * 0.5;
    }

    public static double screenX(double referenceX, double aspect) {
        return 0.5 + (referenceX - WIDTH * 0.5)
                / (HEIGHT * aspect);
    }

    public static boolean contains(double screenX, double screenY, double aspect) {
        // The inside test is done in reference pixels, so the radius applies equally in both
        // directions.
        return Math.hypot(referenceX(screenX, aspect) - CENTER_X, screenY * HEIGHT - CENTER_Y)
                <= RADIUS;
    }

    public static boolean blinking(long now, long lostAt) {
        // Long.MIN_VALUE means "never lost". Blinking lasts 40 ticks from the loss, and a loss
        // time in the future does not count.
        return lostAt != Long.MIN_VALUE && now >= lostAt && now - lostAt < BLINK_TICKS;
    }

    public static boolean visible(long now, long lostAt) {
        // While blinking, the phase restarts at the loss time, so the marker starts out visible.
        // Otherwise it pulses on absolute time.
        return pulseVisible(blinking(now, lostAt) ? now - lostAt : now);
    }

    /** Toggles visibility every five ticks. */
    public static boolean pulseVisible(double elapsedTicks) {
        // An elapsed time of 7 gives floor(1.4) = 1, which is odd, so the marker is hidden.
        // Negative time is clamped to 0, which is visible.
        return (long) Math.floor(Math.max(0.0, elapsedTicks) / BLINK_HALF_PERIOD) % 2L == 0L;
    }

    private InfraredGeometry() {}
}
