/*
 * Defines a client config spec for how long aircraft hit smoke and flame are emitted and how long
 * each particle stays visible, and converts those seconds to game ticks at 20 per second. While
 * the spec is not loaded, reads fall back to the built-in defaults, so the tick getters can be
 * called before the config file is read.
 */
package com.ralnevan.stabilizedturret.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Client-only timing for aircraft hit smoke and flame. */
public final class AircraftHitEffectConfig {
    public static final String FILE = "create_fire_control-effects-client.toml";

    private static final int TICKS_PER_SECOND = 20;
    private static final int MAX_EMISSION_SECONDS = 30;
    /**
     * Upper bound of the emission range in ticks: 30 s × 20 = 600.
     */
    public static final int MAX_EMISSION_TICKS =
            MAX_EMISSION_SECONDS * TICKS_PER_SECOND;
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.DoubleValue EMISSION_SECONDS;
    public static final ModConfigSpec.DoubleValue PARTICLE_LIFETIME_SECONDS;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        EMISSION_SECONDS = builder
                .comment("Seconds of black smoke and flame emission after an aircraft missile hit.")
                .defineInRange("aircraftHitEmissionSeconds", 7.0, 0.05, MAX_EMISSION_SECONDS);
        PARTICLE_LIFETIME_SECONDS = builder
                .comment("Seconds each aircraft hit smoke or flame particle remains visible.")
                .defineInRange("aircraftHitParticleLifetimeSeconds", 3.0, 0.05, 10.0);
        SPEC = builder.build();
    }

    public static int emissionTicks() {
        return ticks(EMISSION_SECONDS);
    }

    public static int particleLifetimeTicks() {
        return ticks(PARTICLE_LIFETIME_SECONDS);
    }

    /**
     * Rounds seconds × 20 to the nearest tick. The 7.0 s emission default gives 140 ticks, the 3.0
     * s lifetime default gives 60, and the 0.05 s minimum gives 1.
     */
    private static int ticks(ModConfigSpec.DoubleValue value) {
        double seconds = SPEC.isLoaded()
                ? value.get()
                : value.getDefault();
        return (int) Math.round(seconds * TICKS_PER_SECOND);
    }

    private AircraftHitEffectConfig() {
    }
}
