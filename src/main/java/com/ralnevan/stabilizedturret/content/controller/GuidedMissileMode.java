/*
 * Decides for each missile whether it flies on the mathematical route or as a normal entity, and
 * registers the /cfc missile mode command. The choice is stored in the missile's persistent data
 * together with a policy version, so once captured it stays fixed even if the setting changes
 * later. Anti-radiation types are forced to the mathematical route on every call. The command
 * needs permission level 2. Its bare form reports the current default and the count of active
 * mathematical missiles, while the math and entity subcommands save a new default.
 */
package com.ralnevan.stabilizedturret.content.controller;

import com.ralnevan.stabilizedturret.config.FireControlSettings;

import java.util.Map;
import java.util.function.BooleanSupplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@EventBusSubscriber(modid = "create_fire_control")
public final class GuidedMissileMode {
    public static final String ROUTE = "CreateFireControlMissileFlightRoute";
    static final String ROUTE_POLICY_TAG = "CreateFireControlMissileFlightRoutePolicy";
    static final int DEFAULT_POLICY_VERSION = 1;

    public static boolean eligible(Entity missile) {
        if (missile == null) return false;
        MianbaoAircraftCompat.WeaponType type = MianbaoAircraftCompat.typeOf(missile);
        // A missile is eligible if it is a high-speed air-defence missile, a known aircraft weapon
        // type that is not optically guided, or a cruise missile. Anything else never takes the
        // mathematical route.
        return MianbaoAirDefenseCompat.isHighSpeedMissile(missile)
                || (type != null && !MianbaoAircraftCompat.isOpticalGuided(type))
                || MianbaoCruiseMissileCompat.isMissile(missile);
    }

    public static boolean mathematical(Entity missile) {
        // The decision is made only on the server; the client always gets false.
        if (missile == null || missile.level().isClientSide() || !eligible(missile)) return false;
        // This branch overwrites whatever route was stored earlier.
        if (MianbaoAircraftCompat.isAntiRadiation(MianbaoAircraftCompat.typeOf(missile))) {
            missile.getPersistentData().putString(ROUTE, "math");
            missile.getPersistentData().putInt(ROUTE_POLICY_TAG, DEFAULT_POLICY_VERSION);
            return true;
        }
        return captureRoute(missile.getPersistentData(), FireControlSettings::mathematicalMissileFlight);
    }

    static boolean captureRoute(CompoundTag tag, BooleanSupplier defaultMode) {
        // Missing keys read as an empty string and 0, so an untagged missile fails both checks and
        // captures the current default.
        String route = tag.getString(ROUTE);
        // A stale policy version forces a fresh capture even when the stored route is valid:
        // version 0 with "math" is redone using the current default. Any unknown route string is
        // redone as well.
        if (tag.getInt(ROUTE_POLICY_TAG) < DEFAULT_POLICY_VERSION
                || (!route.equals("math") && !route.equals("entity"))) {
            route = defaultMode.getAsBoolean() ? "math" : "entity";
            tag.putString(ROUTE, route);
            tag.putInt(ROUTE_POLICY_TAG, DEFAULT_POLICY_VERSION);
        }
        return route.equals("math");
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("cfc")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("missile")
                        .then(Commands.literal("mode")
                                .executes(context -> {
                                    context.getSource().sendSuccess(() -> Component.translatable(
                                            "commands.create_fire_control.missile_mode.current",
                                            modeName(FireControlSettings.mathematicalMissileFlight()),
                                            MathematicalMissileManager.activeCount()), false);
                                    // Returns 1 as the single-success result of the command.
                                    return 1;
                                })
                                .then(Commands.literal("math")
                                        .executes(context -> set(context.getSource(), true)))
                                .then(Commands.literal("entity")
                                        .executes(context -> set(context.getSource(), false))))));
    }

    private static int set(CommandSourceStack source, boolean math) {
        // Only the saved setting changes here. Missiles that already hold a captured route keep
        // it; only later captures see the new default.
        FireControlSettings.saveServerChanges(Map.of("flight.trajectoryMode", math
                ? FireControlSettings.TrajectoryMode.MATHEMATICAL
                : FireControlSettings.TrajectoryMode.ENTITY));
        // The true flag lets the change also be reported to other operators, whereas the read-only
        // query passes false.
        source.sendSuccess(() -> Component.translatable(
                "commands.create_fire_control.missile_mode.saved", modeName(math)), true);
        return 1;
    }

    private static Component modeName(boolean math) {
        return Component.translatable("config.create_fire_control.enum." + (math ? "mathematical" : "entity"));
    }

    private GuidedMissileMode() {}
}
