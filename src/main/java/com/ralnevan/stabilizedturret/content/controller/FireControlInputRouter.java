/*
 * Chooses which controller signal map a fire-control terminal sees on each read. Wireless
 * terminals go straight to KeyboardControllerInputs. For normal and advanced terminals on the
 * server, it keeps one Route per level, position and type, feeds it the native input snapshot
 * together with the DriveByWire read, and lets RemoteInputRoute pick the result. Routes are
 * created on first read and pruned during later reads, and a level's whole map is dropped on level
 * unload or server stop.
 */
package com.ralnevan.stabilizedturret.content.controller;

import com.ralnevan.stabilizedturret.StabilizedTurret;
import com.ralnevan.stabilizedturret.content.remote.KeyboardControllerInputs;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * Routes bound-controller signals. Wireless controllers use their own key map;
 * normal and advanced controllers choose between native input and DriveByWire
 * signals per terminal. Routes unused for 200 ticks are dropped.
 */
@EventBusSubscriber(modid = "create_fire_control")
public final class FireControlInputRouter {
    /**
     * The map key for a route. The position is stored as an immutable copy, so a mutable BlockPos
     * passed in cannot later change the key.
     */
    private record Terminal(BlockPos pos, RemoteControllerCompat.Type type) {}

    private static final class Route {
        final RemoteInputRoute inputs = new RemoteInputRoute();
        long lastRead;
        /**
         * Records whether the native-fallback warning has already been logged for this route.
         */
        boolean reported;
    }

    /**
     * Weak keys let a level's routes be collected even if no unload event removes them.
     */
    private static final Map<Level, Map<Terminal, Route>> ROUTES = new WeakHashMap<>();

    public static Map<String, Integer> signals(
        Level level, BlockPos pos, RemoteControllerCompat.Type type
    ) {
        if (type == RemoteControllerCompat.Type.WIRELESS) {
            return KeyboardControllerInputs.signals(level, pos);
        }
        // Client levels, unloaded chunks and blocks that are not a terminal of this type get an
        // empty map and never create a route.
        if (level == null || level.isClientSide || pos == null || !level.hasChunkAt(pos)
            || !RemoteControllerCompat.isTerminal(level, pos, type)) {
            return Map.of();
        }

        Map<Terminal, Route> routes = ROUTES.computeIfAbsent(
            level, unused -> new HashMap<>());
        long now = level.getGameTime();
        // Pruning runs only when some terminal in the same level is read. A route last read at
        // tick 100 survives a read at tick 300 and is dropped at 301.
        routes.values().removeIf(candidate -> now - candidate.lastRead > 200L);
        Route route = routes.computeIfAbsent(
            new Terminal(pos.immutable(), type), unused -> new Route());
        route.lastRead = now;
        NativeInputSnapshot input = RemoteInputTracker.snapshot(level, type, pos);
        DriveByWireCompat.SignalRead wire = DriveByWireCompat.readSignals(level, pos);
        Map<String, Integer> selected = route.inputs.select(
            wire.available(), wire.signals(), input);
        // Warns once while a route stays on native mappings with an active session. Using the
        // DriveByWire route clears the flag, so a later fallback warns again.
        if (input.session() != null && route.inputs.usesNativeRoute() && !route.reported) {
            StabilizedTurret.LOGGER.warn(
                "Controller input self-check failed at {} in {} ({}): {}; using fire-control native mappings",
                pos, level.dimension().location(), type, route.inputs.failureReason());
            route.reported = true;
        } else if (!route.inputs.usesNativeRoute()) {
            route.reported = false;
        }
        return selected;
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        // Only server levels are ever stored, so client unloads are skipped.
        if (!event.getLevel().isClientSide()) {
            ROUTES.remove(event.getLevel());
        }
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        ROUTES.clear();
    }

    private FireControlInputRouter() {}
}
