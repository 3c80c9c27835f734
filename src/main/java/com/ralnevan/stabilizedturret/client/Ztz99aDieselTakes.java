/*
 * Chooses a recorded engine take (revv, release or blips), with its pitch and gain trim, by
 * comparing each take's calibrated cues with a tone blended from the loop layers at the current
 * rpm. select scores every take of a family at the current rpm and at an rpm projected over the
 * take's playback, and returns the lowest-scoring survivor or null. cueAt and releaseEnvelope
 * shape playback over time, and all methods are static and keep no state.
 */
package com.ralnevan.stabilizedturret.client;

import java.util.Locale;

public final class Ztz99aDieselTakes {
    public enum Audition {
        LOOPS_ONLY,
        LOOPS_REVV,
        LOOPS_RELEASE,
        FULL
    }

    public record Selection(String sample, float pitch, float trimDb, float score) {
    }

    /**
     * FULL admits every sample, the two LOOPS_ variants admit only the matching family name, and
     * LOOPS_ONLY admits none.
     */
    public static boolean allowed(Audition audition, String sample) {
        return audition == Audition.FULL
                || audition == Audition.LOOPS_REVV && sample.equals("revv")
                || audition == Audition.LOOPS_RELEASE && sample.equals("release");
    }

    /**
     * Mean over loop layers 1 to 3 of each layer's cue 2 times its pitch, weighted by the squared
     * mix weight; if those weights sum to 0.01 or less, layer 0's cue 2 is returned unscaled.
     */
    public static float tone(float rpm) {
        float[] mix = Ztz99aDieselSoundProfile.weights(rpm);
        float weight = 0.0F;
        float brightness = 0.0F;
        for (int index = 1; index < 4; index++) {
            float power = mix[index] * mix[index];
            weight += power;
            brightness += power
                    * Ztz99aTakeCalibration.cue(Ztz99aDieselSoundProfile.LOOPS[index])[2]
                    * Ztz99aDieselSoundProfile.pitch(index, rpm, 0.0F);
        }
        return weight > 0.01F
                ? brightness / weight
                : Ztz99aTakeCalibration.cue(Ztz99aDieselSoundProfile.LOOPS[0])[2];
    }

    public static Selection select(
            String family,
            float rpm,
            float rpmPerSecond,
            String lastSample
    ) {
        // Any other family gives no candidates, so null is returned.
        int count = switch (family) {
            case "revv" -> 5;
            case "release" -> 7;
            case "blips" -> 8;
            default -> 0;
        };

        Selection best = null;
        for (int takeNumber = 1; takeNumber <= count; takeNumber++) {
            String sample = "engine_" + family + String.format(
                    Locale.ROOT,
                    "-%03d",
                    takeNumber
            );
            float[] cue = Ztz99aTakeCalibration.cue(sample);
            // Pitch matches cue 0 to the current tone within ±15%: tone 60 over cue 50 is 1.2,
            // which is clamped to 1.15, so onsetError is nonzero only when the clamp bites.
            float pitch = Ztz99aDieselSoundProfile.clamp(
                    tone(rpm) / cue[0],
                    0.85F,
                    1.15F
            );
            float playedSeconds = Ztz99aAudioCalibration.duration(sample) / pitch;
            // Projects rpm over 35% of the pitched playback time, kept within 0 to 100.
            float endingRpm = Ztz99aDieselSoundProfile.clamp(
                    rpm + rpmPerSecond * playedSeconds * 0.35F,
                    0.0F,
                    100.0F
            );
            float endError = Math.abs((float) Math.log(
                    cue[2] * pitch / tone(endingRpm)));
            float onsetError = Math.abs((float) Math.log(
                    cue[0] * pitch / tone(rpm)));
            // Penalises a release whose cue 2 rises above cue 0, or a revv whose cue 2 falls below
            // it.
            float wrongDirection = family.equals("release")
                    ? Math.max(0.0F, cue[2] - cue[0]) / 50.0F
                    : family.equals("revv")
                    ? Math.max(0.0F, cue[0] - cue[2]) / 50.0F
                    : 0.0F;
            float spectralJump = 0.0F;
            // For each step among the first four cues, adds the part of the jump beyond 22,
            // divided by 70; the fifth cue is not checked.
            for (int index = 1; index < 4; index++) {
                spectralJump += Math.max(
                        0.0F,
                        Math.abs(cue[index] - cue[index - 1]) - 22.0F
                ) / 70.0F;
            }
            float score = onsetError + endError * 0.65F + wrongDirection
                    + spectralJump + (sample.equals(lastSample) ? 0.025F : 0.0F);
            float confidence = Ztz99aTakeCalibration.confidence(sample);
            // Drops takes whose onset mismatch exceeds 0.23 or whose score exceeds 0.65; the
            // strict comparison below keeps the earlier take on ties.
            if (onsetError > 0.23F || score > 0.65F) {
                continue;
            }
            // Score 0.2 with confidence 0.9 gives -(2 + 0.6) = -2.6 dB; the cut never exceeds 8
            // dB.
            float trim = -Math.min(8.0F, score * 10.0F + (1.0F - confidence) * 6.0F);
            if (best == null || score < best.score()) {
                best = new Selection(sample, pitch, trim, score);
            }
        }
        return best;
    }

    /**
     * Interpolates five cues placed at 12%, 30%, 50%, 70% and 88% of the take: progress 0.40
     * blends cues 1 and 2 equally, anything below 0.12 yields cue 0, and 0.88 onward yields the
     * last cue.
     */
    public static float cueAt(String sample, float sourceProgress) {
        float[] cues = Ztz99aTakeCalibration.cue(sample);
        float[] positions = {
                0.12F,
                0.30F,
                0.50F,
                0.70F,
                0.88F
        };
        for (int index = 1; index < positions.length; index++) {
            if (sourceProgress < positions[index]) {
                float blend = Ztz99aDieselSoundProfile.clamp(
                        (sourceProgress - positions[index - 1])
                                / (positions[index] - positions[index - 1]),
                        0.0F,
                        1.0F
                );
                return cues[index - 1] + (cues[index] - cues[index - 1]) * blend;
            }
        }
        return cues[cues.length - 1];
    }

    /**
     * Inverted smoothstep over the last 0.45 s: 0 with 0.45 s or more left, 0.5 at 0.225 s, and 1
     * at and after the end.
     */
    public static float releaseEnvelope(float remainingSeconds) {
        if (remainingSeconds < 0.0F) {
            return 1.0F;
        }
        float linear = Ztz99aDieselSoundProfile.clamp(
                remainingSeconds / 0.45F,
                0.0F,
                1.0F
        );
        return 1.0F - linear * linear * (3.0F - 2.0F * linear);
    }

    private Ztz99aDieselTakes() {
    }
}
