/*
 * Lists the scope presets with the names used for saving and for translation keys. It maps network
 * ordinals or saved names back to a preset, falling back to DEFAULT for anything out of range,
 * unknown or null.
 */
package com.ralnevan.stabilizedturret.content.controller;

public enum ScopePreset {
    DEFAULT("default"), AMERICAN("american"), CHINESE("chinese"), ITALIAN("italian"),
    FRENCH("french"), SQUID("squid"), ELB("elb"), GERMAN("german");

    private static final ScopePreset[] VALUES = values();
    private final String serializedName;
    ScopePreset(String serializedName) { this.serializedName = serializedName; }
    public String serializedName() { return serializedName; }
    public String translationKey() { return "screen.create_fire_control.scope_preset." + serializedName; }
    /**
     * Network ids are declaration ordinals, so reordering the constants changes what existing ids
     * decode to.
     */
    public static ScopePreset fromNetworkId(int id) { return id >= 0 && id < VALUES.length ? VALUES[id] : DEFAULT; }
    public static ScopePreset fromSerializedName(String name) {
        if (name != null) for (ScopePreset preset : VALUES) if (preset.serializedName.equals(name)) return preset;
        return DEFAULT;
    }
}
