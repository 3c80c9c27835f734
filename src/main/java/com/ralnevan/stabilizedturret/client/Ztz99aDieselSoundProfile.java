package com.ralnevan.stabilizedturret.client;

public final class Ztz99aDieselSoundProfile {
    public static final String[] LOOPS = {
        "engine_00", "engine_33_load", "engine_66_load", "engine_99_load"
    };

    private static final float FMOD_SPAN = 100.0F;
    public static final float RPM_MAP_MIN = 0.14124294F;
    public static final float HANDOFF_SECONDS = 0.75F;
    public static final float STARTUP_LOOP_ADVANCE_SECONDS = 1.0F;
    public static final float RELEASE_SECONDS = 0.5F;

    private static final float[] ROOT = {0.0F, 30.0F, 55.0F, 100.0F};
    private static final float[] MINIMUM_RATE = {1.0F, 0.705F, 0.78F, 0.105F};

    public static float clamp(final float value, final float minimum, final float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Fades the loops in over HANDOFF_SECONDS, finishing
     * STARTUP_LOOP_ADVANCE_SECONDS before the start sample ends.
     */
    public static float startupEnvelope(final float sourceElapsed, final float duration) {
        // For a 4 s start sample, the fade runs from 2.25 s to 3.0 s. Short samples start fading
        // at 0.
        final float start = Math.max(0.0F, duration - HANDOFF_SECONDS - STARTUP_LOOP_ADVANCE_SECONDS);
        return clamp((sourceElapsed - start) / HANDOFF_SECONDS, 0.0F, 1.0F);
    }

    /** Maps the speed magnitude onto the 0-100 range; direction does not matter. */
    public static float normalizedRpm(final float signedSpeed, final float maxRpm) {
        // Non-finite input, or a max that is zero or below, maps to 0.
        if (!Float.isFinite(signedSpeed) || !Float.isFinite(maxRpm) || maxRpm <= 0.0F) {
            return 0.0F;
        }
        // A speed of -128 with a max of 256 gives 50.
        return clamp(Math.abs(signedSpeed) / maxRpm * 100.0F, 0.0F, FMOD_SPAN);
    }

    /** Rescales so RPM_MAP_MIN maps to zero while 100 stays 100. */
    public static float instrumentRpm(final float normalizedRpm) {
        // Values at or below RPM_MAP_MIN become 0 and 100 stays 100.
        return clamp(100.0F * (normalizedRpm - RPM_MAP_MIN) / (FMOD_SPAN - RPM_MAP_MIN),
            0.0F, FMOD_SPAN);
    }

    /** Unnormalized crossfade weights of the four loops on the 0-100 axis. */
    public static float[] rawWeights(final float normalizedRpm) {
        final float rpm = instrumentRpm(normalizedRpm);
        // The idle layer always has weight 1.
        return new float[] {
            1.0F,
            Ztz99aFmodFade.value(0, (rpm - 1.0F) / 9.0F)
                * Ztz99aFmodFade.value(1, (rpm - ROOT[1]) / 15.0F),
            Ztz99aFmodFade.value(2, (rpm - ROOT[1]) / 15.0F)
                * Ztz99aFmodFade.value(3, (rpm - 65.0F) / 15.000008F),
            Ztz99aFmodFade.value(4, (rpm - 65.0F) / 15.000008F)
        };
    }

    /**
     * Normalizes the load layers to constant power while two of them overlap;
     * the idle layer is left unchanged.
     */
    public static float[] weights(final float normalizedRpm) {
        final float[] result = rawWeights(normalizedRpm);
        // Only overlapping load layers are rescaled, and the condition keeps the power positive.
        // Weights 0.5 and 0.5 both become about 0.707.
        if (result[1] > 0.0F && result[2] > 0.0F || result[2] > 0.0F && result[3] > 0.0F) {
            float power = result[1] * result[1] + result[2] * result[2] + result[3] * result[3];
            final float scale = (float) (1.0D / Math.sqrt(power));
            for (int i = 1; i < 4; i++) {
                result[i] *= scale;
            }
        }
        return result;
    }

    /** Playback rate rising linearly to 1 at the layer's root RPM. */
    public static float nativePitch(final int layer, final float instrumentRpm) {
        // Return before ROOT[0], which is zero, can be used as a divisor.
        if (layer == 0) {
            return 1.0F;
        }
        // Layer 1 at 15: 0.705 + 0.295 * 0.5 = 0.8525. Above the root, the rate goes beyond 1.
        final float nativeRate = MINIMUM_RATE[layer]
            + (1.0F - MINIMUM_RATE[layer]) * instrumentRpm / ROOT[layer];
        // Layer 1 is lowered by 2^(-1/6), about 0.891.
        return nativeRate * (layer == 1 ? (float) Math.pow(2.0D, -1.0D / 6.0D) : 1.0F);
    }

    /** The load argument does not affect pitch. */
    public static float pitch(final int layer, final float normalizedRpm, final float load) {
        final float rpm = instrumentRpm(normalizedRpm);
        final float measuredRoot = switch (layer) {
            case 1 -> 1.0F;
            case 2 -> 30.0F;
            case 3 -> 65.0F;
            default -> 0.0F;
        };
        // Below the floor the pitch holds. Layer 3 under 65 stays at 0.105 + 0.895 * 0.65 =
        // 0.68675.
        return nativePitch(layer, Math.max(rpm, measuredRoot));
    }

    private Ztz99aDieselSoundProfile() {}
}
