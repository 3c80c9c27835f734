package com.ralnevan.stabilizedturret.content.controller;

import net.minecraft.world.phys.Vec3;

/**
 * Pure 2K-reference geometry for the anti-radiation overlay.
 *
 * <p>The reference image is 2560x1440 with a 35 degree vertical half-angle. All public helpers accept
 * normalized screen coordinates so non-16:9 windows do not stretch the search frame.
 */
public final class AntiRadiationGeometry {
    public static final double WIDTH = 2560.0;
    public static final double HEIGHT = 1440.0;

    public static final int LEFT = 1041;
    public static final int TOP = 470;
    public static final int RIGHT = 1519;
    public static final int BOTTOM = 970;
    public static final int ARM = 30;
    public static final int STROKE = 3;

    /** Target box size, in reference pixels. */
    public static final int TARGET_WIDTH = 34;
    public static final int TARGET_HEIGHT = 36;
    public static final int RANGE_COLOR = 0x99000000;
    public static final int TARGET_COLOR = 0x66000000;

    /** Ticks per blink state; a full blink period is twenty ticks. */
    public static final int BLINK_HALF_PERIOD_TICKS = 10;

    /**
     * A 35 degree half-angle spans 720 reference pixels vertically.
     */
    private static final double REFERENCE_TAN = Math.tan(Math.toRadians(35.0));
    /**
     * The frame is centred at (1280, 720), so its half-size in view-plane units at depth one is
     * its pixel width / HEIGHT * tan 35. That gives 478 / 1440 * 0.700 ≈ 0.232 here, and 500 /
     * 1440 * 0.700 ≈ 0.243 for HALF_Y.
     */
    public static final double HALF_X = (RIGHT - LEFT) / HEIGHT * REFERENCE_TAN;
    public static final double HALF_Y = (BOTTOM - TOP) / HEIGHT * REFERENCE_TAN;

    /** Orthonormal view basis used to map 2K reference pixels to directions. */
    public record Basis(Vec3 forward, Vec3 right, Vec3 up) {
        /** {@code up} is a hint; the stored up is re-orthogonalised against forward. */
        public static Basis of(Vec3 forward, Vec3 up) {
            Vec3 normalizedForward = forward.normalize();
            Vec3 right = normalizedForward.cross(up).normalize();
            Vec3 correctedUp = right.cross(normalizedForward).normalize();
            return new Basis(normalizedForward, right, correctedUp);
        }

        /** Maps a 2K image pixel directly into a physical direction, independent of the window size. */
        public Vec3 ray(double x, double y) {
            // The centre pixel maps to forward. Pixel y grows downward, so Y is flipped.
            double clipX = (x - WIDTH * 0.5) * 2.0 * REFERENCE_TAN / HEIGHT;
            double clipY = (HEIGHT * 0.5 - y) * 2.0 * REFERENCE_TAN / HEIGHT;
            return forward.add(right.scale(clipX)).add(up.scale(clipY));
        }

        /** A small tolerance lets points exactly on a pyramid face remain inside the visible frame. */
        public boolean contains(Vec3 relativeDirection) {
            double depth = relativeDirection.dot(forward);
            // Requiring depth > 0.05 excludes directions behind the view and nearly sideways ones.
            return depth > 0.05
                    && Math.abs(relativeDirection.dot(right)) <= depth * HALF_X + 1.0e-7
                    && Math.abs(relativeDirection.dot(up)) <= depth * HALF_Y + 1.0e-7;
        }
    }

    /** The frame blinks while searching and stays visible while the seeker is locked. */
    public static boolean searchFrameVisible(
            boolean searchActive,
            boolean emitterLocked,
            double elapsedTicks
    ) {
        // With no lock, the frame shows for ticks 0 to 9 and hides for 10 to 19. Negative ticks
        // count as 0. It is never shown while search is inactive.
        return searchActive && (emitterLocked
                || (long) Math.floor(Math.max(0.0, elapsedTicks) / BLINK_HALF_PERIOD_TICKS) % 2L == 0L);
    }

    /** Converts a normalized GUI coordinate to its equivalent 2K-reference pixel X-coordinate. */
    public static double referenceX(double normalizedScreenX, double aspect) {
        // Uses HEIGHT * aspect so horizontal pixels match vertical ones. At 16:9, 0 maps to 0 and
        // 1 maps to 2560; wider screens extend past both.
        return (normalizedScreenX - 0.5) * HEIGHT * aspect + WIDTH * 0.5;
    }

    /** Returns whether a normalized screen point falls inside the device-independent search frame. */
    public static boolean contains(double normalizedScreenX, double normalizedScreenY, double aspect) {
        // Normalised y is 0 at the top, matching reference pixel rows.
        final double x = referenceX(normalizedScreenX, aspect);
        final double y = normalizedScreenY * HEIGHT;
        final double epsilon = 1.0e-7;
        return x >= LEFT - epsilon
                && x <= RIGHT + epsilon
                && y >= TOP - epsilon
                && y <= BOTTOM + epsilon;
    }

    private AntiRadiationGeometry() {}
}
