/*
 * Declares the client settings for drawing virtual missiles: distance limits, level-of-detail
 * thresholds, trail samples and a low-altitude fade toggle, all under the virtualMissiles section.
 * The spec is built once in the static initializer and registered as a client config file.
 */
package com.ralnevan.stabilizedturret.content.missile.client;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class ClientMissileConfig {
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.DoubleValue MAX_DISTANCE;
    public static final ModConfigSpec.DoubleValue LOD_NEAR;
    public static final ModConfigSpec.DoubleValue LOD_MID;
    public static final ModConfigSpec.DoubleValue FLARE_DISTANCE;
    public static final ModConfigSpec.DoubleValue LOW_ALTITUDE;
    public static final ModConfigSpec.IntValue TRAIL_SAMPLES;
    public static final ModConfigSpec.BooleanValue UNKNOWN_LOW_ALTITUDE_FADE;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder()
                .comment("Virtual ballistic missile client rendering").push("virtualMissiles");
        // Each range gives key, default, minimum and maximum; renderDistance defaults to 32,000
        // within 64 to 100,000.
        MAX_DISTANCE = builder.defineInRange("renderDistance", 32_000.0D, 64.0D, 100_000.0D);
        LOD_NEAR = builder.defineInRange("nearLodDistance", 256.0D, 8.0D, 10_000.0D);
        LOD_MID = builder.defineInRange("midLodDistance", 2048.0D, 16.0D, 20_000.0D);
        FLARE_DISTANCE = builder.defineInRange("flareRenderDistance", 16_000.0D, 64.0D, 100_000.0D);
        LOW_ALTITUDE = builder.defineInRange("unknownTerrainFadeAltitude", 96.0D, 0.0D, 1_000.0D);
        TRAIL_SAMPLES = builder.defineInRange("trailSamples", 48, 4, 128);
        UNKNOWN_LOW_ALTITUDE_FADE = builder.define("fadeWhenLowAndTerrainUnknown", true);
        // Popping closes the virtualMissiles section before the spec is built.
        builder.pop();
        SPEC = builder.build();
    }

    public static void register(ModContainer container) {
        container.registerConfig(ModConfig.Type.CLIENT, SPEC, "create_fire_control-missiles-client.toml");
    }

    private ClientMissileConfig() {}
}
