/*
 * Turns engine rpm and load into dB levels, linear gains and pitches for four looping layers, and
 * into levels for one-shot samples. Curve maps load to dB. Parameters gathers the offsets,
 * smoothing times, curves and per-sample trims, and loopDb adds these to the calibrated sample
 * gain. State.tick, called once per frame, smooths rpm, load and dB with smooth and smoothDb and
 * derives each layer's gain and pitch, which the accessors then read.
 */
package com.ralnevan.stabilizedturret.client;

import java.util.Map;

public final class Ztz99aDieselGain {
    private Ztz99aDieselGain() { }

    /** Load-to-dB curve, blended between linear and the FMOD response by its shape. */
    public record Curve(float startLoad, float startDb, float endLoad, float endDb,
                        float shape) {
        public float db(float load) {
            // Non-finite load counts as 0. The span is floored at 0.0001 so that a curve with
            // endLoad equal to startLoad does not divide by zero.
            float linear = Ztz99aDieselSoundProfile.clamp(
                    (finite(load) - startLoad)
                            / Math.max(0.0001f, endLoad - startLoad),
                    0.0f, 1.0f);
            boolean idle = startDb > endDb;
            float authoredShape = idle ? 0.8221462f : -0.45016742f;
            // A ratio of 1 reproduces the FMOD response exactly, as both OFFICIAL curves do, and 0
            // gives the straight line. Values between 0 and 1 blend the two, values above 1 bend
            // the input further before the FMOD response, and values below 0 use only the
            // exponential bend. Example: an idle curve with shape 0 at load 0.5 gives fraction
            // 0.5, so 2 + (-82 × 0.5) = -39 dB.
            float ratio = shape / authoredShape;
            float nativeFraction = Ztz99aFmodLoadResponse.fraction(idle, linear);
            float fraction;
            if (ratio >= 0.0f && ratio <= 1.0f) {
                fraction = linear + (nativeFraction - linear) * ratio;
            } else if (ratio > 1.0f) {
                fraction = Ztz99aFmodLoadResponse.fraction(
                        idle, shaped(linear, shape - authoredShape));
            } else {
                fraction = shaped(linear, shape);
            }
            return startDb + (endDb - startDb)
                    * Ztz99aDieselSoundProfile.clamp(fraction, 0.0f, 1.0f);
        }

        private static float shaped(float t, float shape) {
            // Maps 0 to 0 and 1 to 1, with k kept within ±5.94. Positive k stays low and rises
            // late, and negative k rises early. Example: k = 3 at t = 0.5 gives 3.48 / 19.09 ≈
            // 0.18. When k is near 0 it returns t, which avoids 0/0.
            double k = Ztz99aDieselSoundProfile.clamp(shape, -0.99f, 0.99f) * 6.0f;
            return (float) (Math.abs(k) < 0.00001
                    ? t : Math.expm1(k * t) / Math.expm1(k));
        }
    }

    /** FMOD's authored component idles at 2 dB and reaches -80 dB at load 1. */
    public static final Curve OFFICIAL_IDLE =
            new Curve(0.0f, 2.0f, 1.0f, -80.0f, 0.8221462f);
    /** FMOD's authored loaded component rises from 0 dB to 6 dB. */
    public static final Curve OFFICIAL_LOADED =
            new Curve(0.0f, 0.0f, 0.99717516f, 6.0f, -0.45016742f);

    /**
     * All listening trims converge here. {@code trimsDb} is keyed by sample
     * name; its values add dB to that sample's gain.
     */
    public record Parameters(float masterDb, float loopDb, float rpmSeconds,
                             float loadSeconds, float gainSeconds,
                             float maxDbPerSecond, Curve idle, Curve loaded,
                             Map<String, Float> trimsDb,
                             float rpmSeekPerSecond, float pitchSeconds) {
        public Parameters(float masterDb, float loopDb, float rpmSeconds,
                          float loadSeconds, float gainSeconds,
                          float maxDbPerSecond, Curve idle, Curve loaded,
                          Map<String, Float> trimsDb) {
            this(masterDb, loopDb, rpmSeconds, loadSeconds, gainSeconds,
                    maxDbPerSecond, idle, loaded, trimsDb, 50.0f, 0.12f);
        }

        /** Calibrated sample gain plus its listening trim. */
        public float sampleDb(String sample) {
            // A sample with no trim gets 0 dB added.
            return Ztz99aAudioCalibration.gainDb(sample)
                    + trimsDb.getOrDefault(sample, 0.0f);
        }
    }

    /** Default parameters with the official curves and no trims. */
    public static final Parameters DEFAULTS = new Parameters(
            -12.0f, 0.0f, 0.25f, 1.975f, 0.20f, 24.0f,
            OFFICIAL_IDLE, OFFICIAL_LOADED, Map.of());

    /** dB to linear amplitude, clamped to [-100, 48] dB. */
    public static float amplitude(float db) {
        // Example: -12 dB gives 10^(-0.6) ≈ 0.251. Non-finite input counts as 0 dB, which gives 1.
        return (float) Math.pow(10.0, Ztz99aDieselSoundProfile.clamp(finite(db),
                -100.0f, 48.0f) / 20.0f);
    }

    public static float finite(float value) { return Float.isFinite(value) ? value : 0.0f; }

    /** Framerate-independent exponential smoothing with an explicit seconds unit. */
    public static float smooth(float current, float target, float dt, float seconds) {
        // alpha = 1 - e^(-dt/seconds), so two steps of dt/2 land where one step of dt does.
        // Example: dt 0.05 with 0.25 seconds gives alpha ≈ 0.181. Negative dt produces no
        // movement.
        float alpha = (float) -Math.expm1(-Math.max(0.0f, dt)
                / Math.max(0.001f, seconds));
        return current + (finite(target) - current) * alpha;
    }

    /** Smooths a dB value and bounds its rate of change. */
    public static float smoothDb(float current, float target, float dt,
                                 Parameters p) {
        float delta = smooth(current, target, dt, p.gainSeconds()) - current;
        // With DEFAULTS, 24 dB per second at dt 0.05 caps each step at 1.2 dB, so a large jump in
        // the target becomes a ramp.
        float limit = p.maxDbPerSecond() * Math.max(0.0f, dt);
        return current + Ztz99aDieselSoundProfile.clamp(delta, -limit, limit);
    }

    public static float loopDb(int layer, float load, Parameters p) {
        // Layer 0 follows the idle curve and every other layer follows the loaded curve.
        return p.masterDb() + p.loopDb()
                + p.sampleDb(Ztz99aDieselSoundProfile.LOOPS[layer])
                + (layer == 0 ? p.idle() : p.loaded()).db(load);
    }

    /** Level of a one-shot sample in dB. */
    public static float shotDb(String sample, float categoryDb, Parameters p) {
        return p.masterDb() + categoryDb + p.sampleDb(sample);
    }

    public static float loopPeak(float[] gains) {
        float peak = 0.0f;
        for (int i = 0; i < gains.length; i++) {
            // gains[i] is paired with LOOPS[i], so the order of gains must match the layer order.
            peak += gains[i] * Ztz99aAudioCalibration
                    .peak(Ztz99aDieselSoundProfile.LOOPS[i]);
        }
        return peak;
    }

    /** Scale factor that keeps the peak at or below the ceiling. */
    public static float headroom(float peak, float ceiling) {
        // Example: a peak of 2.0 under a ceiling of 1.0 gives 0.5. A silent mix returns 1 instead
        // of dividing by zero.
        return peak <= 0.0f ? 1.0f : Math.min(1.0f, ceiling / peak);
    }

    /** Smoothstep fade at both the start and the end of a shot. */
    public static float shotEnvelope(float age, float remaining) {
        // Fades in over 0.22 of age and out over the last 0.45 of remaining, and whichever edge is
        // nearer wins. Example: age 0.11 gives t = 0.5 and an envelope of 0.5.
        float t = Ztz99aDieselSoundProfile.clamp(
                Math.min(age / 0.22f, remaining / 0.45f), 0.0f, 1.0f);
        return t * t * (3.0f - 2.0f * t);
    }

    /** Smoothed per-frame loop state: rpm, load, layer gains and pitches. */
    public static final class State {
        private boolean initialized;
        private float rpm;
        private float load;
        private final float[] db = new float[4];
        private final float[] gains = new float[4];
        private final float[] pitches = new float[4];
        private final float[] fadeWeights = new float[4];
        private float loadEnergy;

        public void tick(float targetRpm, float actualSuLoad, float dt, Parameters p) {
            targetRpm = Ztz99aDieselSoundProfile.clamp(finite(targetRpm), 0.0f, 100.0f);
            actualSuLoad = Ztz99aDieselSoundProfile.clamp(finite(actualSuLoad), 0.0f, 1.0f);
            // The first call snaps every value to its target, so a new sound does not glide in
            // from zero.
            if (!initialized) {
                initialized = true;
                rpm = targetRpm;
                load = actualSuLoad;
                for (int i = 0; i < 4; i++) {
                    db[i] = loopDb(i, load, p);
                    pitches[i] = Ztz99aDieselSoundProfile.pitch(i, rpm, load);
                }
                float[] w = Ztz99aDieselSoundProfile.weights(rpm);
                System.arraycopy(w, 0, fadeWeights, 0, 4);
                loadEnergy = (float) Math.sqrt(w[1] * w[1] + w[2] * w[2]
                        + w[3] * w[3]);
            } else {
                float delta = smooth(rpm, targetRpm, dt, p.rpmSeconds()) - rpm;
                // At the default 50 per second and dt 0.05, rpm moves at most 2.5 per step.
                float limit = p.rpmSeekPerSecond() * Math.max(0.0f, dt);
                rpm += Ztz99aDieselSoundProfile.clamp(delta, -limit, limit);
                load = smooth(load, actualSuLoad, dt, p.loadSeconds());
                for (int i = 0; i < 4; i++) {
                    db[i] = smoothDb(db[i], loopDb(i, load, p), dt, p);
                }
            }
            float[] weights = Ztz99aDieselSoundProfile.weights(rpm);
            float targetEnergy = (float) Math.sqrt(weights[1] * weights[1]
                    + weights[2] * weights[2] + weights[3] * weights[3]);
            // Layers 1 to 3 fade individually and are then rescaled so that the root of their
            // summed squares equals the smoothed loadEnergy. This keeps total loaded power steady
            // while the mix shifts between them.
            loadEnergy = smooth(loadEnergy, targetEnergy, dt, p.gainSeconds());
            float power = 0.0f;
            for (int i = 1; i < 4; i++) {
                fadeWeights[i] = smooth(fadeWeights[i], weights[i], dt,
                        p.gainSeconds());
                power += fadeWeights[i] * fadeWeights[i];
            }
            float correction = power > 0.0f
                    ? loadEnergy / (float) Math.sqrt(power) : 0.0f;
            fadeWeights[0] = 1.0f;
            for (int i = 0; i < 4; i++) {
                float w = i == 0 ? 1.0f : fadeWeights[i] * correction;
                // Adding 20·log10(w) in dB is the same as multiplying the amplitude by w. Weights
                // below 1e-6 give silence and avoid taking log10 of 0.
                gains[i] = w < 0.000001f ? 0.0f
                        : amplitude(db[i] + 20.0f * (float) Math.log10(w));
                float target = Ztz99aDieselSoundProfile.pitch(i, rpm, load);
                // Smoothing in log space moves pitch by equal ratios, so halfway from 1.0 to 2.0
                // is about 1.41, not 1.5.
                pitches[i] = (float) Math.exp(smooth((float) Math.log(pitches[i]),
                        (float) Math.log(target), dt, p.pitchSeconds()));
            }
        }

        public float rpm() { return rpm; }
        public float load() { return load; }
        public float gain(int layer) { return gains[layer]; }
        public float db(int layer) { return db[layer]; }
        public float pitch(int layer) { return pitches[layer]; }
        /** Fade weight of a layer, with its dB level factored out. */
        public float weight(int layer) {
            // Divides the dB level back out of the gain to recover the fade weight that tick
            // applied.
            return gains[layer] <= 0.0f ? 0.0f : gains[layer] / amplitude(db[layer]);
        }
        public float peak() { return loopPeak(gains); }
    }
}
