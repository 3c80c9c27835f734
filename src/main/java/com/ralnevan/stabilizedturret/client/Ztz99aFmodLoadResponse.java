package com.ralnevan.stabilizedturret.client;

/**
 * The authored load response of the two diesel load curves, as a 0..1 fraction of the way from
 * the curve's start dB to its end dB.
 */
final class Ztz99aFmodLoadResponse {
    /** Authored shapes of the idle (falling) and loaded (rising) curves, as in Ztz99aDieselGain. */
    private static final float IDLE_SHAPE = 0.8221462F;
    private static final float LOADED_SHAPE = -0.45016742F;

    /**
     * Exponential response expm1(k·t) / expm1(k) with k = 6 × the authored shape, so 0 stays 0
     * and 1 stays 1. The idle curve holds near its start and drops late: t = 0.5 gives about 0.08.
     * The loaded curve rises early: t = 0.5 gives about 0.79. NaN counts as 0.
     */
    static float fraction(final boolean idle, final float linear) {
        final double t = Float.isFinite(linear) ? Math.max(0.0F, Math.min(1.0F, linear)) : 0.0F;
        final double k = (idle ? IDLE_SHAPE : LOADED_SHAPE) * 6.0D;
        return (float) (Math.expm1(k * t) / Math.expm1(k));
    }

    private Ztz99aFmodLoadResponse() {}
}
