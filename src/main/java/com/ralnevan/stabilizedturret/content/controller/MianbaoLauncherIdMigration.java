/*
 * Decides whether two launcher block ids in the mianbaos_modernwarfare namespace are different
 * legacy names for the same renamed launcher. A fixed rename table maps old paths to new ones,
 * canonical rewrites an id through it while keeping the namespace, and isRenamedLauncher compares
 * the canonical forms of both ids.
 */
package com.ralnevan.stabilizedturret.content.controller;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Maps legacy Mianbao launcher block ids to their renamed canonical ids.
 */
final class MianbaoLauncherIdMigration {

    /**
     * Several legacy paths share one target, such as both third_h_1 and third_h_2 going to
     * type_3_green, which is what lets two distinct ids compare equal; Map.ofEntries yields an
     * immutable map and throws at class load on a duplicate key.
     */
    private static final Map<String, String> RENAMES = Map.ofEntries(
            // Anti-air
            Map.entry("antiairmissilelauncherblock", "antiair_missile_launcher_type_1"),
            Map.entry("antiairmissilelauncherleft", "antiair_missile_launcher_type_2_left"),
            Map.entry("antiairmissilelauncherright", "antiair_missile_launcher_type_2_right"),
            Map.entry("antiairmissilelauncherthird_h_1", "antiair_missile_launcher_type_3_green"),
            Map.entry(
                    "antiairmissilelauncherthird_h_2", "antiair_missile_launcher_type_3_green"),
            Map.entry("antiairmissilelauncherthird_h_1sand", "antiair_missile_launcher_type_3_sand"),
            Map.entry("antiairmissilelauncherthird_h_2sand", "antiair_missile_launcher_type_3_sand"),

            // Anti-tank
            Map.entry("antitankemissilelauncher", "antitank_missile_launcher_type_1"),
            Map.entry("antitankemissilelauncherh_2", "antitank_missile_launcher_type_1"),
            // Anti tank type_2 group ----
            Map.entry("antitankmissilelaunchererxing_left", "antitank_missile_launcher_type_2_left"),
            Map.entry("antitankmissilelaunchererxing_right", "antitank_missile_launcher_type_2_right"),
            // ---- Anti-tank type_3/4 ----
            Map.entry("antitankmissilelaunchersanxing", "antitank_missile_launcher_type_3"),
            Map.entry("antitankmissilelaunchersixing", "antitank_missile_launcher_type_4"));

    private MianbaoLauncherIdMigration() {}

    /**
     * A path not in the table, including one already canonical, comes back unchanged, so an old id
     * also matches its new name: "antitankemissilelauncher" becomes
     * "antitank_missile_launcher_type_1", equal to that id given directly.
     */
    private static ResourceLocation canonical(ResourceLocation id) {
        String path = RENAMES.get(id.getPath());
        return path == null ? id : ResourceLocation.fromNamespaceAndPath(id.getNamespace(), path);
    }

    /**
     * True when {@code first} and {@code second} are distinct old Mianbao ids that collapse to the
     * same migrated canonical id.
     */
    static boolean isRenamedLauncher(@Nullable ResourceLocation first, @Nullable ResourceLocation second) {
        // Null or identical ids and any id outside the mianbaos_modernwarfare namespace return
        // false before any table lookup.
        return first != null
                && second != null
                && !first.equals(second)
                && first.getNamespace().equals("mianbaos_modernwarfare")
                && second.getNamespace().equals(first.getNamespace())
                && canonical(first).equals(canonical(second));
    }
}
