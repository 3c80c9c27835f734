/*
 * Per-take calibration tables keyed by sample name: cue returns five values per take and
 * confidence returns one factor, both read by Ztz99aDieselTakes. The two switches list the same 26
 * names, so a name that resolves in one resolves in the other, and any other name throws.
 */
package com.ralnevan.stabilizedturret.client;

final class Ztz99aTakeCalibration {
    /**
     * Each call builds a new five-element array, so a caller may change the result without
     * affecting later lookups. Ztz99aDieselTakes.cueAt places the entries at 12%, 30%, 50%, 70%
     * and 88% of the take, while select reads entry 0 at the onset and entry 2 for the projected
     * end.
     */
    static float[] cue(String sample) {
        return switch (sample) {
            // The blips, release and revv entries run to 008, 007 and 005, matching the take
            // counts that Ztz99aDieselTakes.select iterates, so every name it builds resolves
            // here.
            case "engine_blips-001" -> new float[] { 49.2500f, 58.7500f, 56.7500f, 40.2500f, 38.0000f };
            case "engine_blips-002" -> new float[] { 43.2500f, 53.2500f, 55.0000f, 48.7500f, 39.0000f };
            case "engine_blips-003" -> new float[] { 65.2500f, 64.5000f, 62.0000f, 63.2500f, 44.5000f };
            case "engine_blips-004" -> new float[] { 61.0000f, 59.7500f, 58.2500f, 59.2500f, 58.7500f };
            case "engine_blips-005" -> new float[] { 64.0000f, 61.2500f, 51.7500f, 63.5000f, 49.7500f };
            case "engine_blips-006" -> new float[] { 62.5000f, 43.2500f, 61.2500f, 61.7500f, 63.7500f };
            case "engine_blips-007" -> new float[] { 55.2500f, 65.5000f, 67.0000f, 39.7500f, 38.0000f };
            case "engine_blips-008" -> new float[] { 52.5000f, 60.0000f, 61.0000f, 38.5000f, 70.5000f };
            case "engine_release-001" -> new float[] { 61.7500f, 49.2500f, 45.2500f, 39.0000f, 70.0000f };
            case "engine_release-002" -> new float[] { 38.0000f, 72.7500f, 69.0000f, 59.0000f, 52.7500f };
            case "engine_release-003" -> new float[] { 95.5000f, 82.7500f, 38.0000f, 64.2500f, 57.2500f };
            case "engine_release-004" -> new float[] { 40.0000f, 44.5000f, 57.2500f, 38.0000f, 41.7500f };
            case "engine_release-005" -> new float[] { 43.5000f, 68.0000f, 66.0000f, 63.2500f, 61.7500f };
            case "engine_release-006" -> new float[] { 59.2500f, 41.0000f, 39.2500f, 38.0000f, 38.0000f };
            case "engine_release-007" -> new float[] { 41.0000f, 38.0000f, 60.5000f, 42.0000f, 54.2500f };
            case "engine_revv-001" -> new float[] { 51.0000f, 61.2500f, 73.7500f, 89.5000f, 106.0000f };
            case "engine_revv-002" -> new float[] { 58.7500f, 67.5000f, 76.7500f, 89.5000f, 99.0000f };
            case "engine_revv-003" -> new float[] { 50.5000f, 59.2500f, 69.0000f, 81.5000f, 93.7500f };
            case "engine_revv-004" -> new float[] { 48.5000f, 58.7500f, 69.2500f, 82.0000f, 95.0000f };
            case "engine_revv-005" -> new float[] { 63.2500f, 69.2500f, 74.7500f, 82.0000f, 87.0000f };
            case "engine_start" -> new float[] { 98.0000f, 107.0000f, 59.5000f, 51.2500f, 51.7500f };
            case "engine_stop" -> new float[] { 56.0000f, 65.5000f, 56.0000f, 47.7500f, 38.0000f };
            case "engine_00" -> new float[] { 51.7500f, 51.5000f, 52.0000f, 51.7500f, 51.7500f };
            case "engine_33_load" -> new float[] { 55.2500f, 64.5000f, 57.2500f, 58.5000f, 60.2500f };
            case "engine_66_load" -> new float[] { 64.0000f, 67.2500f, 70.5000f, 58.5000f, 60.7500f };
            case "engine_99_load" -> new float[] { 98.7500f, 96.7500f, 96.2500f, 94.7500f, 94.2500f };
            // Unknown names fail with the name as the message instead of yielding a default, so a
            // misspelt sample surfaces at its first lookup.
            default -> throw new IllegalArgumentException(sample);
        };
    }

    /**
     * Ztz99aDieselTakes.select adds (1 - confidence) * 6 dB to its trim cut, so 1.0 adds nothing
     * and 0.8 adds 1.2 dB.
     */
    static float confidence(String sample) {
        return switch (sample) {
            case "engine_blips-001" -> 0.94802f;
            case "engine_blips-002" -> 0.81624f;
            case "engine_blips-003" -> 1.0f;
            case "engine_blips-004" -> 1.0f;
            case "engine_blips-005" -> 0.92405f;
            case "engine_blips-006" -> 0.99124f;
            case "engine_blips-007" -> 0.94131f;
            case "engine_blips-008" -> 0.94558f;
            case "engine_release-001" -> 0.95889f;
            case "engine_release-002" -> 0.97523f;
            case "engine_release-003" -> 0.84258f;
            case "engine_release-004" -> 0.91021f;
            case "engine_release-005" -> 0.91173f;
            case "engine_release-006" -> 0.81098f;
            case "engine_release-007" -> 0.85406f;
            case "engine_revv-001" -> 1.0f;
            case "engine_revv-002" -> 1.0f;
            case "engine_revv-003" -> 0.98106f;
            case "engine_revv-004" -> 1.0f;
            case "engine_revv-005" -> 1.0f;
            case "engine_start" -> 0.86346f;
            case "engine_stop" -> 0.79881f;
            case "engine_00" -> 1.0f;
            case "engine_33_load" -> 1.0f;
            case "engine_66_load" -> 1.0f;
            case "engine_99_load" -> 1.0f;
            // Names outside the table fail here just as they do in cue.
            default -> throw new IllegalArgumentException(sample);
        };
    }

    /**
     * Not instantiable; the class only holds static lookups.
     */
    private Ztz99aTakeCalibration() {
    }
}
