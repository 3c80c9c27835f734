package com.ralnevan.stabilizedturret.client;

/**
 * The authored crossfade curves of the three load loops on the instrument rpm axis, indexed as
 * rawWeights uses them: 0 fades engine_33_load in over 1..10, 1 and 2 cross engine_33_load out
 * and engine_66_load in over 30..45, 3 and 4 cross engine_66_load out and engine_99_load in over
 * 65..80. Even indices rise and odd ones fall.
 */
final class Ztz99aFmodFade {
    /** Bulge of each curve; fades in sag below the straight line and fades out bow above it. */
    private static final float[] SHAPE = {-0.2547189F, 0.30388346F, -0.2886212F, 0.20882384F, -0.35749397F};

    /**
     * Position 0..1 across the band to a weight 0..1: smoothstep plus shape·s·(1 - s), mirrored
     * for the falling curves. Outside the band it holds the end value, and NaN counts as 0. Index
     * 1 at x = 0.5 gives about 0.576, index 2 about 0.428.
     */
    static float value(final int index, final float x) {
        final float t = Float.isFinite(x) ? Math.max(0.0F, Math.min(1.0F, x)) : 0.0F;
        float s = index % 2 == 0 ? t : 1.0F - t;
        s = s * s * (3.0F - 2.0F * s);
        return Math.max(0.0F, Math.min(1.0F, s + SHAPE[index] * s * (1.0F - s)));
    }

    private Ztz99aFmodFade() {}
}
