/*
 * Holds seven parallel per-layer tables for looped engine sounds and maps an rpm on a 0–100 scale
 * to each layer's pitch and gain. weights takes the crossfade curves from rawWeights and rescales
 * layers 0–3 and 4–6 as separate groups. referencePitch raises only layers 4–6 by a climb-driven
 * amount, and calibrationDb trims each layer toward a fixed RMS.
 */
package com.ralnevan.stabilizedturret.client;

public final class TigerISoundProfile {
    public static final String[] LOOPS = {"idle_load", "slow_not_load", "med_not_load", "fast_not_load", "slow_load", "med_load", "fast_load"};
    public static final float[] ROOT = {14.5f, 25f, 50f, 75f, 25f, 55f, 100f}, MINIMUM = {0.95500004f, 0.80f, 0.60f, 0.70f, 0.80f, 0.53999996f, 0.58f};
    public static final float[] STATIC_DB = {8f, 2f, 1f, 4f, -4f, -2f, 0f};
    public static final float[] START = {0f, 1.43498f, 33.0942f, 67.629f, 1.43498f, 25f, 60f};
    public static final float[] END = {16.591902f, 55.515682f, 83.67721f, 100f, 40f, 75f, 100f};
    public static final float RELEASE_SECONDS = 0.35f;
    public static float clamp(float v, float lo, float hi) {return Float.isFinite(v) ? Math.max(lo, Math.min(hi, v)) : lo;}
    public static float normalizedRpm(float rpm, float max) {return max > 0 && Float.isFinite(max) ? clamp(Math.abs(rpm) / max * 100f, 0f, 100f) : 0f;}
    /**
     * At rpm 0 this yields MINIMUM and at rpm equal to ROOT exactly 1; for layer 1 that is 0.8 +
     * 0.2 * 25 / 25 = 1.
     */
    public static float nativePitch(int i, float rpm) {return MINIMUM[i] + (1f - MINIMUM[i]) * rpm / ROOT[i];}
    /**
     * The third argument is ignored, and rpm is held inside START..END, so layer 0 at rpm 50 uses
     * 16.5919 and gives about 1.0065.
     */
    public static float pitch(int i, float rpm, float ignored) {return nativePitch(i, clamp(rpm, START[i], END[i]));}
    public static float[] rawWeights(float rpm) {
        float r = clamp(rpm, 0f, 100f);
        // Two-factor layers multiply an entry curve by an exit curve, and each exit argument is
        // also the next layer's entry argument; (r - 33.0942) / 22.421482 runs from 0 to 1 over
        // 33.0942..55.515682.
        return new float[]{TigerIFmodFade.value(0, (r - 2f) / 14.5919f),
                TigerIFmodFade.value(1, (r - 1.43498f) / 13.56502f) * TigerIFmodFade.value(2, (r - 33.0942f) / 22.421482f),
                TigerIFmodFade.value(3, (r - 33.0942f) / 22.421482f) * TigerIFmodFade.value(4, (r - 67.629f) / 16.04821f),
                TigerIFmodFade.value(5, (r - 67.629f) / 16.04821f),
                TigerIFmodFade.value(6, (r - 1.43498f) / 13.56502f) * TigerIFmodFade.value(7, (r - 25f) / 15f),
                TigerIFmodFade.value(8, (r - 25f) / 15f) * TigerIFmodFade.value(9, (r - 60f) / 15f),
                TigerIFmodFade.value(10, (r - 60f) / 15f)};}
    public static float[] weights(float rpm) {
        float[] w = rawWeights(rpm);
        normalize(w, 0, 4, 1f);
        // Loaded layers are scaled to this curve as their target, so their summed power grows from
        // zero as rpm passes 1.43498.
        float loadedEntrance = TigerIFmodFade.value(6, (clamp(rpm, 0f, 100f) - 1.43498f) / 13.56502f);
        normalize(w, 4, 7, loadedEntrance);
        return w;
    }
    public static float[] referenceWeights(float rpm) {
        float[] result = new float[7];
        for (int i = 0; i < 7; i++) result[i] = TigerIReferenceFade.value(i, rpm);
        return result;
    }
    public static float climbSemitones(float climb) {return 6f * clamp((climb - 0.004237288f) / 0.9915254f, 0f, 1f);}
    public static float referencePitch(int i, float rpm, float climb) {return pitch(i, rpm, 0f) * (i >= 4 ? (float) Math.pow(2.0, climbSemitones(climb) / 12f) : 1f);}

    /**
     * Afterwards the squares in begin..end sum to target squared; an all-zero range stays zero.
     */
    private static void normalize(float[] w, int begin, int end, float target) {
        float power = 0f;
        for (int i = begin; i < end; i++) power += w[i] * w[i];
        float gain = power > 0f ? target / (float) Math.sqrt(power) : 0f;
        for (int i = begin; i < end; i++) w[i] *= gain;
    }
    public static float startupEnvelope(float elapsed, float duration) {
        // Smoothstep over 0.75 s that ends 0.5 s before duration; with duration 3, elapsed 2.125
        // gives t 0.5 and an envelope of 0.5.
        float t = clamp((elapsed - Math.max(0f, duration - 1.25f)) / 0.75f, 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    public static float rpmCompensatorDb(float rpm) {return -3f + 3f * clamp(rpm / 9.745763f, 0f, 1f);}

    /** dB trim bringing a layer's RMS toward its target level, limited to +/-12 dB. */
    public static float calibrationDb(int layer) {
        float target = layer < 4 ? 0.12f : 0.15f;
        // The 0.0001 floor keeps log10 finite; a target of 0.12 against 0.06 gives about +6.02 dB.
        float nativeRms = TigerIAudioCalibration.rms(LOOPS[layer]) * TigerIGain.amplitude(STATIC_DB[layer]);
        return clamp(20f * (float) Math.log10(target / Math.max(0.0001f, nativeRms)), -12f, 12f);
    }
    private TigerISoundProfile() {}
}
