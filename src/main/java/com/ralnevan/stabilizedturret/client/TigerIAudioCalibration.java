/*
 * Stores fixed measurements for 31 named samples and looks each one up by name through five
 * parallel switch methods, plus the SAMPLES list of those names. Every method accepts exactly the
 * names in SAMPLES. Any other name throws IllegalArgumentException carrying that name, and a null
 * name makes the string switch throw NullPointerException. TigerIGain reads rms to level one-shots
 * and peak to estimate the combined loop peak. A new sample must therefore be added to every
 * switch and to SAMPLES together, or some lookup will throw.
 */
package com.ralnevan.stabilizedturret.client;

public final class TigerIAudioCalibration {
    /**
     * Private constructor, so the class is never instantiated and serves only as a holder for
     * static lookups.
     */
    private TigerIAudioCalibration() {
    }

    /**
     * Returns the stored RMS level of a sample. TigerIGain.shotDb turns it into 20·log10(0.14 /
     * rms), clamped to ±12 dB. For example, fast_load at about 0.375 gives about −8.6 dB, while
     * quieter samples are boosted.
     */
    public static float rms(String sample) {
        return switch (sample) {
            case "blips-001" -> 0.12900192f;
            case "blips-002" -> 0.16129287f;
            case "blips-003" -> 0.17131437f;
            case "blips-004" -> 0.1390123f;
            case "blips-005" -> 0.09783565f;
            case "blips-006" -> 0.09500577f;
            case "blips-007" -> 0.12439154f;
            case "blips-008" -> 0.08181505f;
            case "blips-009" -> 0.06202147f;
            case "fast_load" -> 0.37524813f;
            case "fast_not_load" -> 0.16385034f;
            case "idle_load" -> 0.09220581f;
            // If this zero reaches shotDb, it is floored to 0.0001, giving 20·log10(1400) ≈ 63 dB,
            // which the clamp cuts to +12 dB.
            case "idle_not_load" -> 0.0f;
            case "med_load" -> 0.29842222f;
            case "med_not_load" -> 0.15519513f;
            case "release-001" -> 0.15643926f;
            case "release-002" -> 0.13926485f;
            case "release-003" -> 0.16983552f;
            case "release-004" -> 0.15341532f;
            case "release-005" -> 0.16845658f;
            case "release-006" -> 0.18280663f;
            case "release-007" -> 0.1709353f;
            case "revv-001" -> 0.25765935f;
            case "revv-002" -> 0.2577482f;
            case "revv-003" -> 0.26776424f;
            case "revv-004" -> 0.27460527f;
            case "revv-005" -> 0.2906631f;
            case "slow_load" -> 0.17964588f;
            case "slow_not_load" -> 0.09107289f;
            case "start" -> 0.1818132f;
            case "stop" -> 0.0732737f;
            // An unknown name fails here instead of getting a default level, so a misspelt sample
            // name surfaces at the first lookup.
            default -> throw new IllegalArgumentException(sample);
        };
    }

    /**
     * Returns the stored peak magnitude of a sample. TigerIGain.loopPeak multiplies each loop
     * layer's linear gain by this value and sums the products, as if every layer peaked at the
     * same instant. Some entries sit just above 1.0 (fast_load is about 1.0068), so a single layer
     * at unity gain can already exceed a ceiling of 1.0.
     */
    public static float peak(String sample) {
        return switch (sample) {
            case "blips-001" -> 1.0050621f;
            case "blips-002" -> 0.9637188f;
            case "blips-003" -> 0.96557254f;
            case "blips-004" -> 0.99130243f;
            case "blips-005" -> 0.6138792f;
            case "blips-006" -> 0.872789f;
            case "blips-007" -> 0.8536382f;
            case "blips-008" -> 0.91383195f;
            case "blips-009" -> 0.7230494f;
            case "fast_load" -> 1.0068417f;
            case "fast_not_load" -> 0.66928834f;
            case "idle_load" -> 0.41846892f;
            case "idle_not_load" -> 0.0f;
            case "med_load" -> 0.96667415f;
            case "med_not_load" -> 0.7105317f;
            case "release-001" -> 0.94627154f;
            case "release-002" -> 0.8658649f;
            case "release-003" -> 0.9076128f;
            case "release-004" -> 0.95245135f;
            case "release-005" -> 0.9662267f;
            case "release-006" -> 0.97094846f;
            case "release-007" -> 0.96933734f;
            case "revv-001" -> 0.98687494f;
            case "revv-002" -> 0.9871494f;
            case "revv-003" -> 0.97607857f;
            case "revv-004" -> 0.99307144f;
            case "revv-005" -> 0.98637307f;
            case "slow_load" -> 0.83840835f;
            case "slow_not_load" -> 0.39955437f;
            case "start" -> 0.9325929f;
            case "stop" -> 0.631978f;
            default -> throw new IllegalArgumentException(sample);
        };
    }

    /**
     * Returns five values per sample. Each call evaluates a new array literal, so a caller may
     * modify the result without changing what later calls return. Every case has exactly five
     * entries, so indexes 0–4 are valid for any accepted name.
     */
    public static float[] cue(String sample) {
        return switch (sample) {
            case "blips-001" -> new float[]{59.25f, 127.25f, 51.00f, 44.00f, 63.00f};
            case "blips-002" -> new float[]{53.25f, 111.75f, 50.50f, 49.50f, 114.25f};
            case "blips-003" -> new float[]{123.25f, 121.75f, 116.25f, 33.75f, 30.25f};
            case "blips-004" -> new float[]{40.75f, 122.50f, 67.25f, 47.50f, 92.00f};
            case "blips-005" -> new float[]{78.75f, 76.75f, 41.75f, 86.25f, 79.25f};
            case "blips-006" -> new float[]{62.50f, 91.50f, 86.25f, 34.00f, 34.00f};
            case "blips-007" -> new float[]{58.50f, 108.50f, 94.25f, 84.75f, 39.75f};
            case "blips-008" -> new float[]{78.00f, 58.00f, 39.25f, 31.50f, 45.25f};
            case "blips-009" -> new float[]{40.00f, 33.50f, 82.75f, 42.25f, 81.25f};
            case "fast_load" -> new float[]{97.75f, 97.50f, 98.25f, 99.50f, 99.00f};
            case "fast_not_load" -> new float[]{33.25f, 33.25f, 33.25f, 33.25f, 33.75f};
            case "idle_load" -> new float[]{38.50f, 36.25f, 28.75f, 37.75f, 86.75f};
            // idle_not_load is the only row whose five values are all equal.
            case "idle_not_load" -> new float[]{25f, 25f, 25f, 25f, 25f};
            case "med_load" -> new float[]{89.00f, 90.25f, 86.75f, 86.50f, 87.25f};
            case "med_not_load" -> new float[]{86.00f, 87.75f, 88.25f, 86.75f, 86.25f};
            case "release-001" -> new float[]{37.25f, 41.00f, 90.50f, 92.25f, 39.00f};
            case "release-002" -> new float[]{83.00f, 91.75f, 94.25f, 95.75f, 92.75f};
            case "release-003" -> new float[]{38.25f, 88.50f, 76.75f, 40.25f, 43.00f};
            case "release-004" -> new float[]{101.75f, 88.25f, 76.75f, 40.25f, 38.75f};
            case "release-005" -> new float[]{116.50f, 98.25f, 74.75f, 110.50f, 40.50f};
            case "release-006" -> new float[]{88.75f, 105.50f, 94.25f, 89.50f, 79.25f};
            case "release-007" -> new float[]{36.25f, 96.25f, 89.50f, 81.25f, 45.25f};
            case "revv-001" -> new float[]{37.75f, 78.00f, 45.25f, 92.50f, 95.25f};
            case "revv-002" -> new float[]{38.25f, 85.50f, 82.00f, 42.50f, 41.00f};
            case "revv-003" -> new float[]{38.25f, 39.00f, 78.75f, 38.50f, 44.00f};
            case "revv-004" -> new float[]{37.00f, 42.25f, 37.00f, 103.25f, 77.25f};
            case "revv-005" -> new float[]{88.75f, 43.00f, 79.00f, 91.00f, 108.75f};
            case "slow_load" -> new float[]{104.25f, 88.25f, 90.75f, 37.75f, 42.00f};
            case "slow_not_load" -> new float[]{31.50f, 32.00f, 31.75f, 31.75f, 31.50f};
            case "start" -> new float[]{29.00f, 51.00f, 40.50f, 32.00f, 37.50f};
            case "stop" -> new float[]{29.00f, 32.25f, 27.50f, 31.00f, 35.00f};
            default -> throw new IllegalArgumentException(sample);
        };
    }

    /**
     * Returns one length value per sample. Values are shared within each group: blips near 1.2,
     * release at 3.6, revv near 3.0, and the loops at 9.6 or 7.8.
     */
    public static float duration(String sample) {
        return switch (sample) {
            case "blips-001" -> 1.2f;
            case "blips-002" -> 1.2f;
            case "blips-003" -> 1.2f;
            case "blips-004" -> 1.2056236f;
            case "blips-005" -> 1.1943765f;
            case "blips-006" -> 1.2f;
            case "blips-007" -> 1.2f;
            case "blips-008" -> 1.2f;
            case "blips-009" -> 1.2f;
            case "fast_load" -> 9.6f;
            case "fast_not_load" -> 9.6f;
            case "idle_load" -> 9.6f;
            case "idle_not_load" -> 9.6f;
            case "med_load" -> 7.8f;
            case "med_not_load" -> 7.8f;
            case "release-001" -> 3.6f;
            case "release-002" -> 3.6f;
            case "release-003" -> 3.6f;
            case "release-004" -> 3.6f;
            case "release-005" -> 3.6f;
            case "release-006" -> 3.6f;
            case "release-007" -> 3.6f;
            case "revv-001" -> 3.0f;
            case "revv-002" -> 3.0f;
            case "revv-003" -> 3.0f;
            case "revv-004" -> 2.99f;
            case "revv-005" -> 3.0f;
            case "slow_load" -> 9.6f;
            case "slow_not_load" -> 9.6f;
            case "start" -> 7.2f;
            case "stop" -> 9.6f;
            default -> throw new IllegalArgumentException(sample);
        };
    }

    /**
     * Returns a value between 0 and 1 for each sample. idle_not_load is the only 0.0 entry,
     * matching its zero rms and peak.
     */
    public static float confidence(String sample) {
        return switch (sample) {
            case "blips-001" -> 0.580238f;
            case "blips-002" -> 0.648968f;
            case "blips-003" -> 0.777557f;
            case "blips-004" -> 0.631662f;
            case "blips-005" -> 0.716294f;
            case "blips-006" -> 0.934743f;
            case "blips-007" -> 0.886190f;
            case "blips-008" -> 0.762387f;
            case "blips-009" -> 0.917697f;
            case "fast_load" -> 1.0f;
            case "fast_not_load" -> 0.993893f;
            case "idle_load" -> 1.0f;
            case "idle_not_load" -> 0.0f;
            case "med_load" -> 1.0f;
            case "med_not_load" -> 0.835602f;
            case "release-001" -> 0.712785f;
            case "release-002" -> 0.655464f;
            case "release-003" -> 0.812286f;
            case "release-004" -> 0.777278f;
            case "release-005" -> 0.580398f;
            case "release-006" -> 0.821514f;
            case "release-007" -> 0.898378f;
            case "revv-001" -> 0.798080f;
            case "revv-002" -> 0.810235f;
            case "revv-003" -> 0.840248f;
            case "revv-004" -> 0.892128f;
            case "revv-005" -> 0.622719f;
            case "slow_load" -> 0.657198f;
            case "slow_not_load" -> 1.0f;
            case "start" -> 0.813760f;
            case "stop" -> 1.0f;
            default -> throw new IllegalArgumentException(sample);
        };
    }

    /**
     * Names every sample the lookups accept, in the same order as the switch cases, so iterating
     * it and calling any method here never throws.
     */
    public static final String[] SAMPLES = {
        "blips-001", "blips-002", "blips-003", "blips-004",
        "blips-005", "blips-006", "blips-007", "blips-008", "blips-009",
        "fast_load", "fast_not_load", "idle_load", "idle_not_load", "med_load",
        "med_not_load", "release-001", "release-002", "release-003",
        "release-004", "release-005", "release-006", "release-007",
        "revv-001", "revv-002", "revv-003", "revv-004", "revv-005",
        "slow_load", "slow_not_load", "start", "stop"
    };
}
