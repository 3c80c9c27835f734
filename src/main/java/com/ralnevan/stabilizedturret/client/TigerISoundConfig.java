package com.ralnevan.stabilizedturret.client;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class TigerISoundConfig {
    public static final ModConfigSpec SPEC;
    /**
     * Keyed by the config entry name that get() looks up; LinkedHashMap keeps definition order.
     */
    private static final Map<String, ModConfigSpec.DoubleValue> VALUES = new LinkedHashMap<>();
    private static final Map<String, ModConfigSpec.DoubleValue> TRIMS = new LinkedHashMap<>();
    /**
     * Holds the default for each VALUES entry so get() can answer before the spec loads or when a
     * stored value is not finite.
     */
    private static final Map<String, Double> DEFAULT_VALUES = new LinkedHashMap<>();

    private static final ModConfigSpec.BooleanValue REVV;
    private static final ModConfigSpec.BooleanValue RELEASE;
    private static final ModConfigSpec.BooleanValue BLIPS;
    private static final ModConfigSpec.BooleanValue DEBUG;
    private static final ModConfigSpec.IntValue MAX_SHOTS;
    private static final ModConfigSpec.EnumValue<Mode> MODE;
    private static final ModConfigSpec.EnumValue<Layers> LAYERS;
    private static final ModConfigSpec.BooleanValue RPM_LOUDNESS_COMPENSATION;

    public enum Mode { FMOD_REFERENCE, LEGACY }
    public enum Layers { BASE_ONLY, WITH_CLIMB, WITH_REVV, FULL }

    static {
        // Each push opens a config section that must be closed by a matching pop before build(),
        // or later entries land in the wrong section.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        b.push("reference");
        MODE = b.comment("JVM override: -Dcreate_fire_control.tigerSoundMode=FMOD_REFERENCE or LEGACY").defineEnum("mode", Mode.FMOD_REFERENCE);
        LAYERS = b.comment("JVM override: -Dcreate_fire_control.tigerSoundLayers=BASE_ONLY / WITH_CLIMB / WITH_REVV / FULL").defineEnum("layers", Layers.FULL);
        RPM_LOUDNESS_COMPENSATION = b.comment("Retained for configuration compatibility. RPM loudness compensation is inactive in this version, regardless of this value.").define("enableRpmLoudnessCompensation", false);
        value(b, "referenceMasterDb", 0.0, -80.0, 12.0);
        value(b, "referenceRevvDb", 0.0, -80.0, 12.0);
        value(b, "referenceStartStopDb", 0.0, -80.0, 12.0);
        value(b, "climbFullAcceleration", 35.0, 1.0, 200.0);
        value(b, "climbAttackSeconds", 0.12, 0.05, 3.0);
        value(b, "climbReleaseSeconds", 0.65, 0.1, 5.0);
        value(b, "loadswitchFullDemand", 25.0, 1.0, 100.0);
        // A builder comment attaches to the next defined entry, here revvRandomSemitones.
        b.comment("Installed bank's measured random pitch range is about +/-1.2 st; XML serialized amount=5 is not assumed to mean 5 st.");
        value(b, "revvRandomSemitones", 1.2, 0.0, 12.0);
        b.pop().push("spatial");
        value(b, "distanceScale", 1.0, 0.1, 10.0);
        value(b, "cullDistance", 256.0, 32.0, 1024.0);
        value(b, "highFrequencyLossDb", -12.0, -40.0, 0.0);
        b.pop();
        // Placed before push, so the comment describes the whole mix section rather than masterDb.
        b.comment("Tiger I only. Existing masterDb and family controls apply to Legacy; Reference uses referenceMasterDb and healthy broken=0.").push("mix");
        value(b, "masterDb", -12.0, -80.0, 12.0); value(b, "loopsDb", 0.0, -80.0, 12.0);
        value(b, "revvDb", -14.0, -80.0, 12.0); value(b, "releaseDb", -18.0, -80.0, 12.0);
        value(b, "blipsDb", -20.0, -80.0, 12.0); value(b, "startStopDb", -4.0, -80.0, 12.0);
        value(b, "peakCeiling", 0.8, 0.1, 0.95); b.pop().push("smoothing");
        value(b, "rpmSeconds", 0.18, 0.05, 5.0); value(b, "rpmSeekPerSecond", 100.0, 5.0, 200.0);
        value(b, "pitchSeconds", 0.08, 0.05, 2.0); value(b, "suLoadSeconds", 0.50, 0.05, 10.0);
        value(b, "gainSeconds", 0.12, 0.05, 5.0); value(b, "maxDbPerSecond", 24.0, 1.0, 120.0);
        b.pop().push("suMapping"); value(b, "utilizationExponent", 1.0, 0.25, 4.0);
        value(b, "unloadedGroupDb", -2.0, -80.0, 12.0); value(b, "loadedGroupDb", 6.0, -80.0, 12.0);
        b.pop().push("takes"); REVV = b.define("enableRevv", true);
        RELEASE = b.comment("Optional directory take; not directly referenced by the exterior engine event.").define("enableRelease", false);
        BLIPS = b.comment("Optional directory take; not directly referenced by the exterior engine event.").define("enableBlips", false);
        value(b, "triggerRpmPerSecond", 15.0, 2.0, 100.0); value(b, "cooldownSeconds", 4.0, 1.0, 60.0);
        // maxConcurrent accepts only 1 or 2, and maxShots() ignores it in reference mode.
        value(b, "blipCooldownSeconds", 12.0, 2.0, 120.0); MAX_SHOTS = b.defineInRange("maxConcurrent", 1, 1, 2);
        b.pop().push("debug"); DEBUG = b.define("enabled", false); b.pop();
        b.push("trackTrimDb");
        // Defines one trim per calibration sample except "idle_not_load", which gets no trim entry
        // and so never appears in the trims map.
        for (String sample : TigerIAudioCalibration.SAMPLES)
            if (!sample.equals("idle_not_load")) TRIMS.put(sample, b.defineInRange(sample, 0.0, -80.0, 12.0));
        b.pop(); SPEC = b.build();
    }

    /**
     * Registers a range-limited double and remembers its default; only names registered here can
     * be read through get().
     */
    private static void value(ModConfigSpec.Builder b, String name, double def, double lo, double hi) {
        DEFAULT_VALUES.put(name, def); VALUES.put(name, b.defineInRange(name, def, lo, hi));
    }
    /**
     * Unboxing throws NullPointerException for a name never passed to value(). A loaded NaN or
     * infinite value yields the default, e.g. NaN for rpmSeconds returns 0.18.
     */
    private static float get(String name) {
        double def = DEFAULT_VALUES.get(name);
        double v = SPEC.isLoaded() ? VALUES.get(name).get() : def;
        return Double.isFinite(v) ? (float) v : (float) def;
    }

    /**
     * Before load the trims map stays empty. Afterwards a non-finite trim becomes 0 dB. Map.copyOf
     * hands the caller an unmodifiable snapshot.
     */
    public static TigerIGain.Parameters parameters() {
        Map<String, Float> trims = new LinkedHashMap<>();
        if (SPEC.isLoaded()) TRIMS.forEach((key, value) -> {
            double v = value.get();
            trims.put(key, Double.isFinite(v) ? (float) v : 0f);
        });
        // The master gain comes from referenceMasterDb in reference mode and masterDb in legacy
        // mode; every other argument is the same in both modes.
        return new TigerIGain.Parameters(reference() ? get("referenceMasterDb") : get("masterDb"), get("loopsDb"), get("rpmSeconds"), get("suLoadSeconds"),
                get("gainSeconds"), get("maxDbPerSecond"), get("rpmSeekPerSecond"), get("pitchSeconds"), get("utilizationExponent"),
                get("unloadedGroupDb"), get("loadedGroupDb"), Map.copyOf(trims));
    }

    /**
     * Reference mode tells apart only "revv" prefixes and everything else, so "release_a" maps to
     * referenceStartStopDb there but to releaseDb in legacy mode.
     */
    public static float categoryDb(String sample) {
        if (reference()) return get(sample.startsWith("revv") ? "referenceRevvDb" : "referenceStartStopDb");
        return get(sample.startsWith("revv") ? "revvDb" : sample.startsWith("release") ? "releaseDb"
                : sample.startsWith("blips") ? "blipsDb" : "startStopDb");
    }
    /**
     * Before load only revv takes are on. Any family other than "revv" or "release" reads the
     * blips flag.
     */
    public static boolean takeEnabled(String family) {
        if (!SPEC.isLoaded()) return family.equals("revv");
        return family.equals("revv") ? REVV.get() : family.equals("release") ? RELEASE.get() : BLIPS.get();
    }
    public static float peakCeiling() { return get("peakCeiling"); }
    public static float triggerSpeed() { return get("triggerRpmPerSecond"); }
    public static float transientCooldown() { return get("cooldownSeconds"); }
    public static float blipCooldown() { return get("blipCooldownSeconds"); }
    /**
     * Reference mode always allows two shots. Otherwise the configured value is used, or 1 before
     * load.
     */
    public static int maxShots() { return reference() ? 2 : (SPEC.isLoaded() ? MAX_SHOTS.get() : 1); }
    public static boolean debug() { return SPEC.isLoaded() && DEBUG.get(); }

    /**
     * The system property is read on every call, so mode() can change between calls without a
     * config reload.
     */
    public static Mode mode() { return override(Mode.class, "create_fire_control.tigerSoundMode", SPEC.isLoaded() ? MODE.get() : Mode.FMOD_REFERENCE); }
    public static Layers layers() { return override(Layers.class, "create_fire_control.tigerSoundLayers", SPEC.isLoaded() ? LAYERS.get() : Layers.FULL); }
    /**
     * The property is trimmed and uppercased with Locale.ROOT, so " legacy " selects LEGACY. A
     * blank or unknown name returns the fallback instead of throwing.
     */
    private static <E extends Enum<E>> E override(Class<E> type, String key, E fallback) {
        String value = System.getProperty(key, "").trim().toUpperCase(Locale.ROOT);
        try { return value.isEmpty() ? fallback : Enum.valueOf(type, value); } catch (IllegalArgumentException ignored) { return fallback; }
    }
    public static boolean reference() { return mode() == Mode.FMOD_REFERENCE; }
    public static boolean rpmLoudnessCompensation() { return SPEC.isLoaded() && RPM_LOUDNESS_COMPENSATION.get(); }
    /**
     * Climb is on for WITH_CLIMB or FULL, regardless of mode.
     */
    public static boolean climbEnabled() { return layers() == Layers.WITH_CLIMB || layers() == Layers.FULL; }
    /**
     * Needs both the revv take flag and a layer setting of WITH_REVV or FULL.
     */
    public static boolean revvEnabled() { return takeEnabled("revv") && (layers() == Layers.WITH_REVV || layers() == Layers.FULL); }
    public static float climbFullAcceleration() { return get("climbFullAcceleration"); }
    public static float climbAttack() { return get("climbAttackSeconds"); }
    public static float climbRelease() { return get("climbReleaseSeconds"); }
    public static float loadswitchFullDemand() { return get("loadswitchFullDemand"); }
    public static float randomSemitones() { return get("revvRandomSemitones"); }
    public static float distanceScale() { return get("distanceScale"); }
    /**
     * Scaled by distanceScale, e.g. 256 × 2.0 = 512 blocks.
     */
    public static float cullDistance() { return get("cullDistance") * distanceScale(); }
    public static float highFrequencyLoss() { return get("highFrequencyLossDb"); }
    /**
     * Private constructor: the class only holds static state and accessors.
     */
    private TigerISoundConfig() {}
}
