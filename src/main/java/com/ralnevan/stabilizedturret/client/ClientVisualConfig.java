/*
 * Declares client visual options — missile smoke lifetime, aircraft HUD toggles and text colour,
 * third-person head-aim camera delay, and armor editor display — in a NeoForge spec, and provides
 * helpers that read them. Every reader falls back to the spec default until the spec is loaded.
 * The two armor editor setters write the new value and save the file only when the spec is loaded.
 */
package com.ralnevan.stabilizedturret.client;

import net.neoforged.neoforge.common.ModConfigSpec;

/// Client-only optional visual behaviour.
public final class ClientVisualConfig {
    public static final String FILE = "create_fire_control-visuals-client.toml";
    public static final String DEFAULT_HUD_COLOR = "#DDE5E8";
    public static final double DEFAULT_CAMERA_DELAY = 0.125;
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.DoubleValue SMOKE_LIFETIME_MULTIPLIER;
    public static final ModConfigSpec.DoubleValue THIRD_PERSON_CAMERA_DELAY;
    public static final ModConfigSpec.BooleanValue SHOW_BOMB_INDICATOR;
    public static final ModConfigSpec.BooleanValue SHOW_ROCKET_IMPACT;
    public static final ModConfigSpec.BooleanValue SHOW_AIRCRAFT_HUD;
    public static final ModConfigSpec.BooleanValue ARMOR_EDITOR_XRAY;
    public static final ModConfigSpec.BooleanValue ARMOR_GROUP_TEXTURES;
    public static final ModConfigSpec.ConfigValue<String> HUD_TEXT_COLOR;

    static {
        final ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        b.push("missileSmoke");
        SMOKE_LIFETIME_MULTIPLIER = b
            .comment("Lifetime multiplier for new missile smoke particles and ribbon samples. At 1, ribbons last ten seconds and particles use their original lifetimes.")
            .defineInRange("lifetimeMultiplier", 1.0, 0.05, 10.0);
        // pop().push closes one section and opens the next, so each key lands in its named table.
        b.pop().push("aircraftHud");
        SHOW_BOMB_INDICATOR = b.define("showBombIndicator", true);
        SHOW_ROCKET_IMPACT = b.define("showRocketImpact", true);
        SHOW_AIRCRAFT_HUD = b.define("showAircraftHud", true);
        HUD_TEXT_COLOR = b
            .comment("Aircraft flight data and weapon-list text. #RRGGBB or #AARRGGBB. Default preserves the original colours of each existing text path.")
            .define("textColor", DEFAULT_HUD_COLOR, ClientVisualConfig::validColor);
        b.pop().push("headAim");
        THIRD_PERSON_CAMERA_DELAY = b
            .comment("Third-person head-aim camera response time constant in seconds. 0 follows immediately; 0.125 preserves the original 8-per-second response.")
            .defineInRange("thirdPersonCameraDelaySeconds", DEFAULT_CAMERA_DELAY, 0.0, 5.0);
        b.pop().push("armorEditor");
        ARMOR_EDITOR_XRAY = b
            .comment("Show occluded armor vertices and edges at 28% opacity. Marquee selection always includes hidden elements.")
            .define("xray", true);
        ARMOR_GROUP_TEXTURES = b
            .comment("Show each copied material in multi-block armor editing. Off shows the translucent edit surface.")
            .define("groupTextures", true);
        b.pop();
        SPEC = b.build();
    }
    public static boolean showBombIndicator() { return flag(SHOW_BOMB_INDICATOR); }
    public static boolean showRocketImpact() { return flag(SHOW_ROCKET_IMPACT); }
    public static boolean showAircraftHud() { return flag(SHOW_AIRCRAFT_HUD); }
    public static boolean armorEditorXray() { return flag(ARMOR_EDITOR_XRAY); }
    public static void armorEditorXray(final boolean enabled) {
        ARMOR_EDITOR_XRAY.set(enabled);
        // Saving is attempted only when the spec is loaded; otherwise only the in-memory value
        // changes.
        if (SPEC.isLoaded()) SPEC.save();
    }
    public static boolean armorGroupTextures() { return flag(ARMOR_GROUP_TEXTURES); }
    public static void armorGroupTextures(final boolean enabled) {
        ARMOR_GROUP_TEXTURES.set(enabled);
        if (SPEC.isLoaded()) SPEC.save();
    }
    private static boolean flag(final ModConfigSpec.BooleanValue value) {
        return SPEC.isLoaded() ? value.get() : value.getDefault();
    }
    public static int smokeLifetime(final int originalTicks) {
        final double m = SPEC.isLoaded() ? SMOKE_LIFETIME_MULTIPLIER.get() : SMOKE_LIFETIME_MULTIPLIER.getDefault();
        // The scaled lifetime is rounded, capped at Integer.MAX_VALUE and kept at least 1. With a
        // multiplier of 0.05, 40 ticks becomes 2, 10 ticks rounds 0.5 up to 1, and 5 ticks rounds
        // to 0 and is raised to 1.
        return Math.max(1, (int) Math.min(Integer.MAX_VALUE, Math.round(originalTicks * m)));
    }
    public static double cameraFollowAlpha(final double elapsedSeconds) {
        final double delay = SPEC.isLoaded()
            ? THIRD_PERSON_CAMERA_DELAY.get() : THIRD_PERSON_CAMERA_DELAY.getDefault();
        // This is the exponential smoothing factor 1 - e^(-t/delay). With a delay of 0.125 and
        // 0.05 seconds elapsed, it is about 0.33. Negative elapsed time gives 0, and a delay of 0
        // gives 1, which means snap straight to the target.
        return delay <= 0.0 ? 1.0 : 1.0 - Math.exp(-Math.max(0.0, elapsedSeconds) / delay);
    }
    public static boolean validColor(final Object value) {
        // String.matches needs the whole string to fit: an optional '#' followed by exactly 6 or 8
        // hex digits.
        return value instanceof String color && color.matches("#?(?:[0-9a-fA-F]{6}|[0-9a-fA-F]{8})");
    }
    public static int hudTextColor(final int originalColor) {
        final String color = SPEC.isLoaded() ? HUD_TEXT_COLOR.get() : HUD_TEXT_COLOR.getDefault();
        // Leaving the setting at its default (in any letter case), or holding an invalid string,
        // returns the caller's colour unchanged.
        if (DEFAULT_HUD_COLOR.equalsIgnoreCase(color) || !validColor(color)) return originalColor;
        final String hex = color.startsWith("#") ? color.substring(1) : color;
        final long value = Long.parseLong(hex, 16);
        // Eight digits replace the whole ARGB value, so "#80FF0000" becomes 0x80FF0000. Six digits
        // keep the caller's alpha byte, so "#00FF00" over 0xCC123456 becomes 0xCC00FF00.
        return hex.length() == 8 ? (int) value : (originalColor & 0xff000000) | (int) value;
    }
    private ClientVisualConfig() {}
}
