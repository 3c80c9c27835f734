/*
 * Computes dB levels and linear gains for one-shot samples and for seven engine loop layers, and
 * steps the loop layers frame by frame. Parameters carries user trims and time constants. The
 * static helpers combine Parameters with TigerISoundProfile tables and TigerIAudioCalibration
 * measurements into dB, which amplitude turns into linear gain. State.tick must run each frame
 * before its accessors are read: it clamps inputs, moves rpm and load toward targets, derives a
 * smoothed acceleration-driven climb, then fills the per-layer dB, weight, gain and pitch arrays.
 * Mode.FMOD_REFERENCE uses fixed offsets and takes dB instantly; the other mode slews values
 * through the Parameters time constants.
 */
package com.ralnevan.stabilizedturret.client;

import java.util.Map;

public final class TigerIGain {
    private TigerIGain() {
    }

    public record Parameters(
            float masterDb,
            float loopDb,
            float rpmSeconds,
            float loadSeconds,
            float gainSeconds,
            float maxDbPerSecond,
            float rpmSeekPerSecond,
            float pitchSeconds,
            float loadExponent,
            float unloadedDb,
            float loadedDb,
            Map<String, Float> trimsDb
    ) {
        /**
         * A sample missing from trimsDb gets 0 dB, and any trim is held to −80…+24 dB.
         */
        public float sampleDb(String sample) {
            return TigerISoundProfile.clamp(trimsDb.getOrDefault(sample, 0.0f), -80.0f, 24.0f);
        }
    }

    /**
     * Identical to REFERENCE_DEFAULTS except for a master level of −12 dB instead of 0; both have
     * no per-sample trims.
     */
    public static final Parameters DEFAULTS = new Parameters(
            -12.0f, 0.0f, 0.18f, 0.50f, 0.12f, 24.0f, 100.0f, 0.08f, 1.0f, -2.0f, 6.0f,
            Map.of()
    );

    public static final Parameters REFERENCE_DEFAULTS = new Parameters(
            0.0f, 0.0f, 0.18f, 0.50f, 0.12f, 24.0f, 100.0f, 0.08f, 1.0f, -2.0f, 6.0f,
            Map.of()
    );

    /**
     * Converts dB to linear amplitude as 10^(dB/20). For example, −6 dB gives about 0.501. The
     * −100 dB floor gives 1e−5, so the result is never zero.
     */
    public static float amplitude(float dB) {
        return (float) Math.pow(10.0, TigerISoundProfile.clamp(dB, -100.0f, 24.0f) / 20.0f);
    }

    /**
     * Interpolates through the points 0→4.9, 20→7.0, 50→3.4 and 90→1.7 dB with a smoothstep inside
     * each segment, and holds 1.7 at 90 and above. At rpm 35 the unit position is 0.5, so the
     * result is 7.0 − 3.6·0.5 = 5.2.
     */
    public static float rpmLoudnessCompensationDb(float rpm) {
        float x = TigerISoundProfile.clamp(rpm, 0.0f, 100.0f);
        float x0;
        float x1;
        float y0;
        float y1;
        if (x <= 20.0f) {
            x0 = 0.0f; x1 = 20.0f; y0 = 4.900000f; y1 = 7.000000f;
        } else if (x <= 50.0f) {
            x0 = 20.0f; x1 = 50.0f; y0 = 7.000000f; y1 = 3.400000f;
        } else {
            x0 = 50.0f; x1 = 90.0f; y0 = 3.400000f; y1 = 1.700000f;
        }
        float unit = TigerISoundProfile.clamp((x - x0) / (x1 - x0), 0.0f, 1.0f);
        float smooth = unit * unit * (3.0f - 2.0f * unit);
        return y0 + ((y1 - y0) * smooth);
    }

    public static float smooth(float current, float target, float dt, float timeSeconds) {
        // Computes the fraction 1 − e^(−dt/τ), using expm1 to keep precision at small dt. With dt
        // 0.05 and τ 0.5 the fraction is about 0.095. A dt of 0 or less leaves current unchanged,
        // and τ is floored at 1 ms.
        float alpha = (float) -Math.expm1(-Math.max(0.0f, dt) / Math.max(0.001f, timeSeconds));
        return current + ((target - current) * alpha);
    }

    /**
     * Applies exponential smoothing, then caps the change per call at maxDbPerSecond·dt. With the
     * defaults (24 dB/s) and dt 0.05, a step can move at most 1.2 dB.
     */
    public static float smoothDb(float current, float target, float dt, Parameters p) {
        float requested = smooth(current, target, dt, p.gainSeconds) - current;
        float limit = p.maxDbPerSecond * dt;
        return current + TigerISoundProfile.clamp(requested, -limit, limit);
    }

    public static float loopDb(int layer, float rpm, float load, Parameters p) {
        // Layers 0–3 take the unloaded envelope and layers 4 and up take the loaded one. layer
        // must index both LOOPS and STATIC_DB.
        float envelope = layer < 4 ? p.unloadedDb : p.loadedDb;
        return p.masterDb
                + p.loopDb
                + p.sampleDb(TigerISoundProfile.LOOPS[layer])
                + TigerISoundProfile.STATIC_DB[layer]
                + TigerISoundProfile.calibrationDb(layer)
                + envelope
                + 2.0f
                - 8.0f
                + TigerISoundProfile.rpmCompensatorDb(rpm);
    }

    /**
     * Unlike loopDb, this ignores Parameters' envelope levels and calibrationDb, and adds the
     * fixed terms 2 − 8 − 16 + 6 = −16 dB.
     */
    public static float referenceLoopDb(int layer, float rpm, Parameters p) {
        // fixed idle/load group offsets for the first four and remaining layers
        float envelope = layer < 4 ? -2 : 6;
        return p.masterDb
                + p.loopDb
                + p.sampleDb(TigerISoundProfile.LOOPS[layer])
                + TigerISoundProfile.STATIC_DB[layer]
                + envelope
                + 2.0f
                - 8.0f
                - 16.0f
                + 6.0f
                + TigerISoundProfile.rpmCompensatorDb(rpm);
    }

    /**
     * Applies the same −16 dB fixed sum as referenceLoopDb, plus 6 dB for any sample whose name
     * starts with "revv".
     */
    public static float referenceShotDb(String sample, float categoryDb, Parameters p) {
        return p.masterDb
                + categoryDb
                + p.sampleDb(sample)
                + 2.0f
                - 8.0f
                - 16.0f
                + 6.0f
                + (sample.startsWith("revv") ? 6 : 0);
    }

    public static float shotDb(String sample, float categoryDb, Parameters p) {
        // Levels each one-shot toward an RMS of 0.14, within ±12 dB. The 0.0001 floor keeps a zero
        // RMS from dividing by zero.
        float scale = TigerISoundProfile.clamp(20.0f * (float) Math.log10(0.14f / Math.max(0.0001f, TigerIAudioCalibration.rms(sample))), -12.0f, 12.0f);
        return p.masterDb + categoryDb + p.sampleDb(sample) + scale;
    }

    /**
     * Reads the first seven entries of gains, so a shorter array throws.
     */
    public static float loopPeak(float[] gains) {
        float peak = 0.0f;
        for (int layer = 0; layer < 7; layer++) {
            peak += gains[layer] * TigerIAudioCalibration.peak(TigerISoundProfile.LOOPS[layer]);
        }
        return peak;
    }

    public static float headroom(float peak, float ceiling) {
        // Returns the scale that brings peak down to ceiling, never boosting. For example, a peak
        // of 1.6 with a ceiling of 0.8 gives 0.5. A peak of zero or less gives 1.
        return peak > 0.0f ? Math.min(1.0f, ceiling / peak) : 1.0f;
    }

    /**
     * Ramps in over 0.15 s of age and out over the last 0.35 s remaining, taking the smaller ramp
     * and shaping it with a smoothstep. For example, at age 0.075 with plenty of time remaining
     * the envelope is 0.5.
     */
    public static float shotEnvelope(float age, float remaining) {
        float attack = age / 0.15f;
        float release = remaining / 0.35f;
        float amount = TigerISoundProfile.clamp(Math.min(attack, release), 0.0f, 1.0f);
        return amount * amount * (3.0f - 2.0f * amount);
    }

    /**
     * Keeps the per-layer arrays for seven layers. Every value stays zero until the first tick.
     */
    public static final class State {
        private final float[] db = new float[7];
        private final float[] gains = new float[7];
        private final float[] pitches = new float[7];
        private final float[] weights = new float[7];
        private float rpm;
        private float load;
        private float climb;
        private float acceleration;
        private boolean initialized;

        /**
         * Runs in reference mode with climb enabled, full acceleration 35, attack 0.12 and release
         * 0.65.
         */
        public void tick(float targetRpm, float actualLoad, float dt, Parameters p) {
            tick(targetRpm, actualLoad, dt, p, TigerISoundConfig.Mode.FMOD_REFERENCE,
                    true, 35.0f, 0.12f, 0.65f);
        }

        public void tick(
                float targetRpm,
                float actualLoad,
                float dt,
                Parameters p,
                TigerISoundConfig.Mode mode,
                boolean useClimb,
                float fullAcceleration,
                float attack,
                float release
        ) {
            targetRpm = TigerISoundProfile.clamp(targetRpm, 0.0f, 100.0f);
            actualLoad = TigerISoundProfile.clamp(actualLoad, 0.0f, 1.0f);
            // Caps dt at 0.25 so that one long frame cannot leap most of the way to a target.
            dt = TigerISoundProfile.clamp(dt, 0.0f, 0.25f);
            boolean fmodReference = mode == TigerISoundConfig.Mode.FMOD_REFERENCE;
            float previousRpm = rpm;
            // On the first tick, rpm and load snap to their targets and pitches get real values.
            // Without this, the log-domain pitch smoothing would start from log(0). Setting
            // previousRpm here also makes the first acceleration zero.
            if (!initialized) {
                initialized = true;
                rpm = targetRpm;
                load = actualLoad;
                previousRpm = rpm;
                for (int layer = 0; layer < db.length; layer++) {
                    db[layer] = fmodReference ? referenceLoopDb(layer, rpm, p) : loopDb(layer, rpm, load, p);
                    pitches[layer] = TigerISoundProfile.pitch(layer, rpm, load);
                }
            } else {
                if (fmodReference) {
                    // Rpm rises to a higher target immediately but falls by at most 100 per
                    // second, which is 5 per tick at dt 0.05.
                    rpm = Math.max(targetRpm, rpm - (100.0f * dt));
                } else {
                    float requestedRpm = smooth(rpm, targetRpm, dt, p.rpmSeconds) - rpm;
                    float rpmLimit = p.rpmSeekPerSecond * dt;
                    rpm += TigerISoundProfile.clamp(requestedRpm, -rpmLimit, rpmLimit);
                }
                load = smooth(load, actualLoad, dt, p.loadSeconds);
            }
            // Acceleration is measured in rpm per second and smoothed over 0.15 s.
            float instantaneousAcceleration = dt > 0.0f ? (rpm - previousRpm) / dt : 0.0f;
            acceleration = smooth(acceleration, instantaneousAcceleration, dt, 0.15f);
            // Normalises acceleration against fullAcceleration (floored at 1) into 0…1, so
            // deceleration gives 0. For example, 17.5 / 35 = 0.5.
            float dynamicTarget = fmodReference && useClimb
                    ? TigerISoundProfile.clamp(acceleration / Math.max(1.0f, fullAcceleration), 0.0f, 1.0f)
                    : 0.0f;
            // The attack time applies while climb is rising and the release time while it is
            // falling.
            float dynamicRate = dynamicTarget > climb ? attack : release;
            climb = smooth(climb, dynamicTarget, dt, dynamicRate);
            float[] mix = fmodReference ? TigerISoundProfile.referenceWeights(rpm) : TigerISoundProfile.weights(rpm);
            float normalizedLoad = TigerISoundProfile.clamp(load, 0.0f, 1.0f);
            float exposure = (float) Math.pow(normalizedLoad, p.loadExponent);
            // Uses an equal-power crossfade on a curve of load, so that cos² + sin² = 1.
            float idleGain = (float) Math.cos(exposure * Math.PI / 2.0);
            float loadedGain = (float) Math.sin(exposure * Math.PI / 2.0);
            // loaded layers fade in over the low rpm range; idle layers keep the remaining power
            float loadedFade = TigerIFmodFade.value(6, (rpm - 1.43498f) / 13.56502f);
            // Replaces the cosine so that idle² + (loaded·fade)² stays 1 while the loaded layers
            // are only partly faded in.
            idleGain = (float) Math.sqrt(1.0f - (loadedGain * loadedGain * loadedFade * loadedFade));
            for (int layer = 0; layer < db.length; layer++) {
                // Reference mode takes the computed dB immediately; the other mode slews toward it
                // through smoothDb.
                db[layer] = fmodReference ? referenceLoopDb(layer, rpm, p) : smoothDb(db[layer], loopDb(layer, rpm, load, p), dt, p);
                weights[layer] = fmodReference ? mix[layer] : mix[layer] * (layer < 4 ? idleGain : loadedGain * loadedFade);
                gains[layer] = weights[layer] * amplitude(db[layer]);
                float targetPitch = fmodReference ? TigerISoundProfile.referencePitch(layer, rpm, climb)
                        : TigerISoundProfile.pitch(layer, rpm, load);
                // Smooths pitch in the log domain so that equal ratios move at equal speed. This
                // requires both the current and the target pitch to be positive.
                pitches[layer] = (float) Math.exp(smooth((float) Math.log(pitches[layer]), (float) Math.log(targetPitch), dt, p.pitchSeconds));
            }
        }

        public float climb() {
            return climb;
        }

        public float acceleration() {
            return acceleration;
        }

        public float rpm() {
            return rpm;
        }

        public float load() {
            return load;
        }

        public float gain(int layer) {
            // layer must be 0–6, or the array access throws.
            return gains[layer];
        }

        public float db(int layer) {
            return db[layer];
        }

        public float pitch(int layer) {
            return pitches[layer];
        }

        public float weight(int layer) {
            return weights[layer];
        }
    }
}
