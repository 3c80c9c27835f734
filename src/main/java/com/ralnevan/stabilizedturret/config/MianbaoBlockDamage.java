/*
 * Keeps an optional mod's weapon block damage switch in line with this mod's setting through
 * reflection, so no compile-time dependency on that mod is needed. bind must run first to look up
 * the two static API methods. apply then does nothing unless the getter was found.
 */
package com.ralnevan.stabilizedturret.config;

import com.ralnevan.stabilizedturret.StabilizedTurret;

import java.lang.reflect.Method;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelAccessor;
import net.neoforged.fml.ModList;

final class MianbaoBlockDamage {
    private static Method getEnabled;
    private static Method setEnabled;

    /**
     * Returns without binding when the mod is absent. A missing class or method is logged as a
     * warning and leaves getEnabled unset, so apply skips its work.
     */
    static void bind() {
        if (!ModList.get().isLoaded("mianbaos_modernwarfare")) {
            return;
        }
        try {
            Class<?> api = Class.forName(
                    "net.mcreator.myfirstmod.api.WeaponBlockDamageApi");
            Method getter = api.getMethod("isEnabled", LevelAccessor.class);
            setEnabled = api.getMethod(
                    "setEnabled", LevelAccessor.class, boolean.class);
            // The getter is stored last, after the setEnabled lookup succeeded, so a non-null
            // getEnabled means setEnabled is set too. apply relies on that single null check.
            getEnabled = getter;
        } catch (ReflectiveOperationException | LinkageError error) {
            StabilizedTurret.LOGGER.warn(
                    "Installed Mianbao lacks the weapon block damage API", error);
        }
    }

    static void apply(MinecraftServer server) {
        if (getEnabled == null) return;
        // The switch is read and written on the overworld level only.
        ServerLevel level = server.overworld();
        boolean enabled = FireControlSettings.weaponBlockDamageEnabled();
        try {
            // Writes only when the current value differs from the setting, so repeated calls with
            // no change never invoke the setter.
            if ((boolean) getEnabled.invoke(null, level) != enabled) {
                setEnabled.invoke(null, level, enabled);
            }
        } catch (ReflectiveOperationException | LinkageError error) {
            StabilizedTurret.LOGGER.error(
                    "Unable to update Mianbao weapon block damage", error);
        }
    }

    private MianbaoBlockDamage() {}
}
