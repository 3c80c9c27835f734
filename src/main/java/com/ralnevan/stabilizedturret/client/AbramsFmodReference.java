/*
 * Pure math helpers for a reference engine-sound mix. They cover gain-weighted RMS loudness across
 * eight source layers, decibel gains driven by load and climb, recognition of the reference mix
 * mode, and parsing of debug load and RPM override strings. All inputs are clamped or validated,
 * and a parse failure returns the sentinel -1.
 */
package com.ralnevan.stabilizedturret.client;

final class AbramsFmodReference {
    static final String MODE_PROPERTY = "create_fire_control.abrams.mix";
    static final String DEFAULT_MIX = "fmod_reference";
    static final String LOAD_PROPERTY = "create_fire_control.abrams.debug_load";
    static final String RPM_PROPERTY = "create_fire_control.abrams.debug_rpm";

    static final float LOAD_FIRST_POINT = 0.004237288f;
    static final float LOAD_BUS_DB = -6.02f;
    static final float LOAD_MIN_DB = -10.0f;
    static final float LOAD_MAX_DB = -4.0f;

    /** Full-scale RMS of each of the eight source layers. */
    private static final float[] SOURCE_RMS = {
            0.06213f, 0.19586998f, 0.16357537f, 0.1521147f, 0.26864117f, 0.27317765f, 0.21441896f, 0.2527579f
    };

    /**
     * audibleGains needs at least eight entries. Each layer contributes (gain × RMS)², and the
     * summed power becomes dBFS. For example, gain 1 on layer 0 only gives 20·log10(0.06213) ≈
     * -24.1 dB. Silence returns a -300 dB floor instead of negative infinity.
     */
    static float rmsEstimateDbfs(float[] audibleGains) {
        double power = 0.0;
        for (int index = 0; index < SOURCE_RMS.length; index++) {
            double rms = audibleGains[index] * SOURCE_RMS[index];
            power += rms * rms;
        }
        return power > 0.0 ? (float) (10.0 * Math.log10(power)) : -300.0f;
    }

    static boolean isReference(String value) {
        // A null mode counts as the default, so it is treated as the reference mix; "fmod" is
        // accepted as well, and case is ignored.
        String mode = value == null ? DEFAULT_MIX : value;
        return DEFAULT_MIX.equalsIgnoreCase(mode) || "fmod".equalsIgnoreCase(mode);
    }

    /**
     * Load is clamped, shifted past the first point, rescaled to 0..1 and interpolated from -10 to
     * -4 dB. Any load at or below about 0.0042 gives -10 dB, and a load of 1 gives -4 dB.
     */
    static float loadEffectDb(float load) {
        float t = unit((unit(load) - LOAD_FIRST_POINT) / (1.0f - LOAD_FIRST_POINT));
        return LOAD_MIN_DB + (LOAD_MAX_DB - LOAD_MIN_DB) * t;
    }

    /**
     * At full load the bus gain is -6.02 + -4 = -10.02 dB, about 0.315 linear.
     */
    static float loadBusGain(float load) {
        return dbToLinear(LOAD_BUS_DB + loadEffectDb(load));
    }

    /** Up to +3 dB of gain as climb goes from 0 to 1. */
    static float climbGain(float climb) {
        return dbToLinear(3.0f * unit(climb));
    }

    /**
     * Returns -1 for a missing, unparsable, NaN, infinite or out-of-range value; only 0..1 is
     * accepted.
     */
    static float debugLoad(String value) {
        if (value == null) return -1.0f;
        try {
            float load = Float.parseFloat(value);
            return Float.isFinite(load) && load >= 0.0f && load <= 1.0f ? load : -1.0f;
        } catch (NumberFormatException ignored) {
            return -1.0f;
        }
    }

    /**
     * Same -1 sentinel rules as debugLoad, with an accepted range of 0..100.
     */
    static float debugRpm(String value) {
        if (value == null) return -1.0f;
        try {
            float rpm = Float.parseFloat(value);
            return Float.isFinite(rpm) && rpm >= 0.0f && rpm <= 100.0f ? rpm : -1.0f;
        } catch (NumberFormatException ignored) {
            return -1.0f;
        }
    }

    /**
     * NaN and infinities map to 0, not to the nearest bound.
     */
    static float unit(float value) {
        return Float.isFinite(value) ? Math.max(0.0f, Math.min(value, 1.0f)) : 0.0f;
    }

    static float dbToLinear(float db) {
        return (float) Math.pow(10.0, db / 20.0);
    }

    private AbramsFmodReference() {
    }
}
