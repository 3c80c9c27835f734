/*
 * Holds fixed measured figures for the engine sound samples. SAMPLES lists the names, and four
 * lookups return a gain in dB, a peak, an RMS level and a duration for each name. Each lookup is a
 * plain switch over the same names, so the class keeps no state and needs no call order. The gain
 * feeds Ztz99aDieselGain.Parameters.sampleDb, which adds a listening trim on top. The peak feeds
 * Ztz99aDieselGain.loopPeak, which weights it by a layer's linear gain.
 */
package com.ralnevan.stabilizedturret.client;

public final class Ztz99aAudioCalibration {
    private Ztz99aAudioCalibration() { }

    /**
     * Holds 26 names, and each switch below has a case for exactly these names. A name added here
     * without matching cases in all four methods makes those methods throw for it. Lookups go by
     * name, not by position in this array.
     */
    public static final String[] SAMPLES = {"engine_00", "engine_33_load", "engine_66_load", "engine_99_load", "engine_blips-001", "engine_blips-002", "engine_blips-003", "engine_blips-004", "engine_blips-005", "engine_blips-006", "engine_blips-007", "engine_blips-008", "engine_release-001", "engine_release-002", "engine_release-003", "engine_release-004", "engine_release-005", "engine_release-006", "engine_release-007", "engine_revv-001", "engine_revv-002", "engine_revv-003", "engine_revv-004", "engine_revv-005", "engine_start", "engine_stop"};

    /** Per-sample loudness gain in dB. */
    public static float gainDb(String sample) {
        // Callers add further dB to this value: Parameters.sampleDb adds a per-sample trim, and
        // loopDb and shotDb add master and category levels. Changing one entry therefore shifts
        // that sample's level everywhere it plays. A null name throws NullPointerException, as any
        // Java String switch does.
        return switch (sample) {
            case "engine_00" -> -3.6092746f;
            case "engine_33_load" -> -12.337225f;
            case "engine_66_load" -> -11.454137f;
            case "engine_99_load" -> -10.790818f;
            case "engine_blips-001" -> -6.8323045f;
            case "engine_blips-002" -> -7.327533f;
            case "engine_blips-003" -> -10.454075f;
            case "engine_blips-004" -> -9.341254f;
            case "engine_blips-005" -> -10.110505f;
            case "engine_blips-006" -> -6.0151253f;
            case "engine_blips-007" -> -8.391013f;
            case "engine_blips-008" -> -8.36752f;
            case "engine_release-001" -> -4.649989f;
            case "engine_release-002" -> -4.6999125f;
            case "engine_release-003" -> -4.8218894f;
            case "engine_release-004" -> -6.9608316f;
            case "engine_release-005" -> -7.902171f;
            case "engine_release-006" -> -5.433982f;
            case "engine_release-007" -> -4.6029115f;
            case "engine_revv-001" -> -10.890623f;
            case "engine_revv-002" -> -10.476225f;
            case "engine_revv-003" -> -10.911635f;
            case "engine_revv-004" -> -10.428876f;
            case "engine_revv-005" -> -10.0444975f;
            case "engine_start" -> -4.992393f;
            case "engine_stop" -> -1.2318245f;
            // An unknown name fails at once with the name as the message instead of returning a
            // neutral value, so a misspelt sample name surfaces at its first lookup.
            default -> throw new IllegalArgumentException(sample);
        };
    }

    /**
     * Returns the sample's peak on a linear scale. loopPeak multiplies it by a layer's linear gain
     * and sums over the layers, so a layer at gain 0.5 on engine_99_load adds 0.5 × 1.1209198 ≈
     * 0.560 to the estimate that headroom compares with a ceiling.
     */
    public static float peak(String sample) {
        return switch (sample) {
            case "engine_00" -> 0.5998205f;
            case "engine_33_load" -> 1.0613209f;
            case "engine_66_load" -> 1.0635244f;
            case "engine_99_load" -> 1.1209198f;
            case "engine_blips-001" -> 1.0612713f;
            case "engine_blips-002" -> 1.0044703f;
            case "engine_blips-003" -> 1.0469124f;
            case "engine_blips-004" -> 1.0663484f;
            case "engine_blips-005" -> 1.0385829f;
            case "engine_blips-006" -> 1.041148f;
            case "engine_blips-007" -> 1.0371747f;
            case "engine_blips-008" -> 1.0600138f;
            case "engine_release-001" -> 1.0248274f;
            case "engine_release-002" -> 1.0307347f;
            case "engine_release-003" -> 1.0453115f;
            case "engine_release-004" -> 1.0386134f;
            case "engine_release-005" -> 1.0622588f;
            case "engine_release-006" -> 1.0472246f;
            case "engine_release-007" -> 1.0192878f;
            case "engine_revv-001" -> 1.1215086f;
            case "engine_revv-002" -> 1.0728393f;
            case "engine_revv-003" -> 1.0676118f;
            case "engine_revv-004" -> 1.1038396f;
            case "engine_revv-005" -> 1.1053026f;
            case "engine_start" -> 1.0660336f;
            case "engine_stop" -> 0.6914209f;
            default -> throw new IllegalArgumentException(sample);
        };
    }

    /**
     * Returns the sample's RMS level on a linear scale, paired by name with the peak and gain.
     * Like the other lookups, it throws IllegalArgumentException for names outside SAMPLES.
     */
    public static float rms(String sample) {
        return switch (sample) {
            case "engine_00" -> 0.1818214f;
            case "engine_33_load" -> 0.4966409f;
            case "engine_66_load" -> 0.4486298f;
            case "engine_99_load" -> 0.4156446f;
            case "engine_blips-001" -> 0.2635096f;
            case "engine_blips-002" -> 0.2789702f;
            case "engine_blips-003" -> 0.3998389f;
            case "engine_blips-004" -> 0.351758f;
            case "engine_blips-005" -> 0.384332f;
            case "engine_blips-006" -> 0.2398488f;
            case "engine_blips-007" -> 0.3153057f;
            case "engine_blips-008" -> 0.3144541f;
            case "engine_release-001" -> 0.1692357f;
            case "engine_release-002" -> 0.1972162f;
            case "engine_release-003" -> 0.1458569f;
            case "engine_release-004" -> 0.2674378f;
            case "engine_release-005" -> 0.2980505f;
            case "engine_release-006" -> 0.2243264f;
            case "engine_release-007" -> 0.1865227f;
            case "engine_revv-001" -> 0.4204481f;
            case "engine_revv-002" -> 0.4008598f;
            case "engine_revv-003" -> 0.4214664f;
            case "engine_revv-004" -> 0.3986806f;
            case "engine_revv-005" -> 0.3814223f;
            case "engine_start" -> 0.2072614f;
            case "engine_stop" -> 0.0929962f;
            default -> throw new IllegalArgumentException(sample);
        };
    }

    /**
     * Returns the sample's stored length figure, from about 1.16 for engine_blips-002 up to about
     * 8.05 for engine_66_load. The same unknown-name rule applies.
     */
    public static float duration(String sample) {
        return switch (sample) {
            case "engine_00" -> 6.10771f;
            case "engine_33_load" -> 6.4526305f;
            case "engine_66_load" -> 8.050567f;
            case "engine_99_load" -> 7.053878f;
            case "engine_blips-001" -> 1.3599772f;
            case "engine_blips-002" -> 1.1599773f;
            case "engine_blips-003" -> 1.2856009f;
            case "engine_blips-004" -> 1.9199773f;
            case "engine_blips-005" -> 2.0762358f;
            case "engine_blips-006" -> 1.491746f;
            case "engine_blips-007" -> 1.8203628f;
            case "engine_blips-008" -> 1.3499773f;
            case "engine_release-001" -> 4.085941f;
            case "engine_release-002" -> 3.8999772f;
            case "engine_release-003" -> 4.0570974f;
            case "engine_release-004" -> 4.171542f;
            case "engine_release-005" -> 4.9606347f;
            case "engine_release-006" -> 4.4494786f;
            case "engine_release-007" -> 4.69483f;
            case "engine_revv-001" -> 4.355057f;
            case "engine_revv-002" -> 3.2309752f;
            case "engine_revv-003" -> 3.6f;
            case "engine_revv-004" -> 3.673696f;
            case "engine_revv-005" -> 2.8712926f;
            case "engine_start" -> 3.6451702f;
            case "engine_stop" -> 3.4799774f;
            default -> throw new IllegalArgumentException(sample);
        };
    }

}
