/*
 * Picks and shapes one-shot engine samples to match the looped layers. tone blends each layer's
 * cue value, scaled by its pitch, using the profile weights and a load crossfade. select scores
 * every sample of a family against that tone now and after the coming acceleration, and returns
 * the lowest-scoring survivor or null. ReferenceGate keeps per-instance state across tick calls.
 */
package com.ralnevan.stabilizedturret.client;

import java.util.Locale;
import java.util.Random;

public final class TigerITakes {
    public record Selection(String sample, float pitch, float trimDb, float score) {}
    public static final class ReferenceGate {
        private float value;
        private boolean inside;
        public boolean tick(float demand, float dt) {
            demand = TigerISoundProfile.clamp(demand, -1f, 1f);
            dt = TigerISoundProfile.clamp(dt, 0f, 0.25f);
            // value rises at most 2 per second and falls at most 4; with demand 1 and dt 0.05 it
            // gains 0.1 per tick and crosses the 0.10 threshold on the first tick.
            value += TigerISoundProfile.clamp(demand - value, -4f * dt, 2f * dt);
            boolean next = value >= 0.10f;
            boolean entered = next && !inside;
            inside = next;
            return entered;
        }
        public float value() {return value;}
    }
    /**
     * The draw repeats until the name differs from last, so one of the five can be excluded; pitch
     * is a random ratio within plus or minus semitones.
     */
    public static Selection referenceRevv(Random random, String last, float semitones) {int choice; do choice = 1 + random.nextInt(5); while (("revv-00" + choice).equals(last)); return new Selection("revv-00" + choice, (float) Math.pow(2.0, (random.nextFloat() * 2f - 1f) * semitones / 12f), 0f, 0f);}

    /** Weighted cue tone of the loop layers at the given rpm and load. */
    public static float tone(float rpm, float load) {
        float[] w = TigerISoundProfile.weights(rpm);
        float power = 0f, sum = 0f;
        for (int i = 0; i < 7; i++) {
            // Cosine and sine make the two groups' squared gains sum to 1; a load of 0.5 gives
            // each group about 0.707.
            float family = i < 4 ? (float) Math.cos(TigerISoundProfile.clamp(load, 0f, 1f) * Math.PI / 2.0) : (float) Math.sin(TigerISoundProfile.clamp(load, 0f, 1f) * Math.PI / 2.0);
            if (rpm < 15f && i == 0) family = 1f;
            float a = w[i] * w[i] * family * family;
            power += a;
            sum += a * TigerIAudioCalibration.cue(TigerISoundProfile.LOOPS[i])[2] * TigerISoundProfile.pitch(i, rpm, 0f);
        }
        return power > 0.01f ? sum / power : TigerIAudioCalibration.cue(TigerISoundProfile.LOOPS[0])[2];
    }

    public static Selection select(String family, float rpm, float load, float accelerationRate, String lastSample) {
        // Any other family has a count of 0, so null is returned.
        int count = family.equals("revv") ? 5 : family.equals("release") ? 7 : family.equals("blips") ? 9 : 0;
        Selection best = null;
        for (int n = 1; n <= count; n++) {
            String sample = family + String.format(Locale.ROOT, "-%03d", n);
            float[] cue = TigerIAudioCalibration.cue(sample);
            // Playback rate stays within 15 percent: a tone of 60 against a cue of 50 gives 1.2,
            // which is clamped to 1.15.
            float rate = TigerISoundProfile.clamp(tone(rpm, load) / cue[0], 0.85f, 1.15f);
            float duration = TigerIAudioCalibration.duration(sample) / rate;
            // This is the tone predicted 35 percent of the way through the played duration at the
            // given acceleration.
            float expected = tone(TigerISoundProfile.clamp(rpm + accelerationRate * duration * 0.35f, 0f, 100f), load);
            float onsetError = Math.abs((float) Math.log(cue[0] * rate / tone(rpm, load)));
            float trajectoryError = Math.abs((float) Math.log(cue[2] * rate / expected));
            float directionPenalty = family.equals("release") ? Math.max(0f, cue[2] - cue[0]) / 50f : family.equals("revv") ? Math.max(0f, cue[0] - cue[2]) / 50f : 0f;
            float irregularity = 0f; for (int k = 1; k < 5; k++) irregularity += Math.max(0f, Math.abs(cue[k] - cue[k - 1]) - 22f) / 70f;
            float score = onsetError + trajectoryError * 0.65f + directionPenalty + irregularity + (sample.equals(lastSample) ? 0.025f : 0f);
            float confidence = TigerIAudioCalibration.confidence(sample);
            if (onsetError > 0.23f || score > 0.65f) continue;
            // A score of 0.3 with confidence 0.5 gives -(3 + 3) = -6 dB; the cut never exceeds 8
            // dB.
            float trim = -Math.min(8f, score * 10f + (1f - confidence) * 6f);
            if (best == null || score < best.score()) best = new Selection(sample, rate, trim, score);
        }
        return best;
    }

    public static float cueAt(String sample, float sourceFraction) {
        float[] cues = TigerIAudioCalibration.cue(sample);
        float[] fractions = {0.12f, 0.30f, 0.50f, 0.70f, 0.88f};
        // Cue points sit at fractions 0.12 to 0.88. A fraction of 0.4 yields the midpoint of cues
        // 1 and 2, anything below 0.12 yields cue 0, and anything from 0.88 on yields cue 4.
        for (int i = 1; i < 5; i++) if (sourceFraction < fractions[i]) {float t = TigerISoundProfile.clamp((sourceFraction - fractions[i - 1]) / (fractions[i] - fractions[i - 1]), 0f, 1f); return cues[i - 1] + (cues[i] - cues[i - 1]) * t;}
        return cues[4];
    }
    public static float releaseEnvelope(float age) {if (age < 0f) return 1f; float t = TigerISoundProfile.clamp(age / 0.45f, 0f, 1f); return 1f - t * t * (3f - 2f * t);}
    private TigerITakes() {}
}
