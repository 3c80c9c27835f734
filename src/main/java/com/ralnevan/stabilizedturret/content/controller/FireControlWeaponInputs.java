/*
 * Maps integer input-action slots to weapon selections and back, and gives each slot a display
 * label. Ground weapons take consecutive slots from 17 by enum ordinal, so they use 17 to 19.
 * Aircraft weapon types start at 20 and skip slot 43, so the encoders and decoders must apply the
 * same shift. label tries the ground decoder, then the aircraft decoder, then falls back to a
 * per-slot translation key. migrateGroundFireKeys folds the binding in slot 4 into slot 3.
 */
package com.ralnevan.stabilizedturret.content.controller;

import java.util.Locale;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public final class FireControlWeaponInputs {
    public static final int GROUND_FIRE = 3, LEGACY_AA_FIRE = 4,
            FIRST_GROUND_SELECTION = 17,
            FIRST_AIRCRAFT_SELECTION = 20, RESERVED_GROUND_TARGET_CYCLE = 43,
            WEAPON_VIEW = 45, ACTION_COUNT = 46;

    public enum GroundWeapon {
        ANTI_TANK, AIR_DEFENSE, HIGH_SPEED_AIR_DEFENSE;

        public Component displayName() {
            return Component.translatable("weapon.create_fire_control.ground." + name().toLowerCase(Locale.ROOT));
        }

        public boolean acceptsAaRound(boolean ordinary) {
            return this == (ordinary ? AIR_DEFENSE : HIGH_SPEED_AIR_DEFENSE);
        }
    }

    public static int action(GroundWeapon type) { return FIRST_GROUND_SELECTION + type.ordinal(); }

    public static int action(MianbaoAircraftCompat.WeaponType type) {
        int action = FIRST_AIRCRAFT_SELECTION + type.ordinal();
        // Aircraft slots that would land on or past the reserved slot move up by one: ordinal 23
        // gives 43, which becomes 44, while ordinal 22 stays at 42.
        return action >= RESERVED_GROUND_TARGET_CYCLE ? action + 1 : action;
    }

    @Nullable
    public static GroundWeapon groundWeapon(int action) {
        int index = action - FIRST_GROUND_SELECTION;
        return index >= 0 && index < GroundWeapon.values().length ? GroundWeapon.values()[index] : null;
    }

    @Nullable
    public static MianbaoAircraftCompat.WeaponType aircraftWeapon(int action) {
        if (action == RESERVED_GROUND_TARGET_CYCLE) return null;
        // This undoes the shift in action(WeaponType): slot 44 gives index 44 - 20 - 1 = 23. An
        // out-of-range index yields null rather than an array error.
        int index = action - FIRST_AIRCRAFT_SELECTION - (action > RESERVED_GROUND_TARGET_CYCLE ? 1 : 0);
        var types = MianbaoAircraftCompat.WeaponType.values();
        return index >= 0 && index < types.length ? types[index] : null;
    }

    public static boolean isSelection(int action) {
        return groundWeapon(action) != null || aircraftWeapon(action) != null;
    }

    public static Component label(int action) {
        var ground = groundWeapon(action);
        if (ground != null) return ground.displayName();
        var aircraft = aircraftWeapon(action);
        return aircraft != null ? aircraft.displayName()
                : Component.translatable("screen.create_fire_control.input.action." + action);
    }

    public static void migrateGroundFireKeys(String[] keys) {
        // Slot 4 is copied only when slot 3 is empty, so an existing ground-fire binding wins.
        // Slot 4 is cleared either way. The array needs at least five entries.
        if (keys[GROUND_FIRE].isEmpty()) keys[GROUND_FIRE] = keys[LEGACY_AA_FIRE];
        keys[LEGACY_AA_FIRE] = "";
    }

    private FireControlWeaponInputs() {}
}
