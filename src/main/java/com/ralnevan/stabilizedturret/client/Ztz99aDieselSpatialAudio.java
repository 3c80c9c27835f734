/*
 * Returns a fixed dB level offset for each engine sample name; the sound manager adds it to each
 * shot's gain and uses it to scale each loop layer's volume.
 */
package com.ralnevan.stabilizedturret.client;

public final class Ztz99aDieselSpatialAudio {
    /** Per-sample level trim in dB. */
    public static float trimDb(final String sample) {
        return switch (sample) {
            case "engine_start" -> 0.08675461F;
            case "engine_stop" -> 0.0567448F;
            case "engine_00" -> 0.18785024F;
            case "engine_33_load", "engine_66_load", "engine_99_load" -> 0.0F;
            case "engine_revv-001", "engine_revv-002", "engine_revv-003",
                "engine_revv-004", "engine_revv-005",
                "engine_release-003", "engine_release-005",
                "engine_blips-004", "engine_blips-005",
                "engine_blips-006", "engine_blips-007", "engine_blips-008" -> 0.0F;
            case "engine_release-001" -> 0.03728686F;
            case "engine_release-002" -> 0.07653454F;
            case "engine_release-004" -> 0.0369387F;
            case "engine_release-006" -> 0.09754926F;
            case "engine_release-007" -> 0.14316684F;
            case "engine_blips-001" -> 0.14308757F;
            case "engine_blips-002" -> 0.13437437F;
            case "engine_blips-003" -> -0.0145485F;
            // Names not listed, including any new sample, get no trim rather than an error.
            default -> 0.0F;
        };
    }

    private Ztz99aDieselSpatialAudio() {}
}
