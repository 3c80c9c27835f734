package com.ralnevan.stabilizedturret.client;

/**
 * The authored crossfade curves of the seven loop layers, indexed as rawWeights uses them. Index
 * 0 fades idle_load out; 1..5 cross the unloaded layers (1 in, 2 out, 3 in, 4 out, 5 in); 6..10
 * cross the loaded layers (6 in, 7 out, 8 in, 9 out, 10 in).
 */
final class TigerIFmodFade {
    /** True for the curves that fall from 1 to 0 across their band. */
    private static final boolean[] FALLING = {true, false, true, false, true, false, false, true, false, true, false};
    /** Bulge of a rising curve; a falling curve takes the opposite sign, so it bows above the line. */
    private static final float SHAPE = -0.2547189f;

    /**
     * Position 0..1 across the band to a weight 0..1: smoothstep plus shape·s·(1 - s). Outside the
     * band it holds the end value, and NaN counts as 0. At x = 0.5 a rising curve gives about
     * 0.436 and a falling one about 0.564.
     */
    static float value(int index, float x) {
        float t = TigerISoundProfile.clamp(x, 0f, 1f);
        float s = FALLING[index] ? 1f - t : t;
        s = s * s * (3f - 2f * s);
        return TigerISoundProfile.clamp(s + (FALLING[index] ? -SHAPE : SHAPE) * s * (1f - s), 0f, 1f);
    }

    private TigerIFmodFade() {}
}
