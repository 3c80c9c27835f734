/*
 * Tracks, per player on the server, which remote-controller keys are held for a given hub, and
 * answers key queries and builds merged input snapshots for controllers and hubs. Each update
 * replaces the player's session. It carries over the pulse queue, pulse keys and token while the
 * type, hub, dimension and controller stay the same and the old session has not expired. Sessions
 * last only TIMEOUT_TICKS past their last update, so senders must keep refreshing them. Before
 * answering, most queries run prune, which drops stale, dead, disconnected or spectating players
 * and players whose hub session no longer matches. All state sits in one static map that is
 * cleared when the server stops.
 */
package com.ralnevan.stabilizedturret.content.controller;

import com.ralnevan.stabilizedturret.content.remote.ControllerPulseQueue;
import com.ralnevan.stabilizedturret.network.RemoteInputStatePayload;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.jetbrains.annotations.Nullable;

@EventBusSubscriber(modid = "create_fire_control")
public final class RemoteInputTracker {
    /**
     * A session refreshed at game time 100 gets expiresAt 112; it still counts at tick 112 and is
     * pruned from tick 113 on.
     */
    private static final long TIMEOUT_TICKS = 12;
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    /**
     * The shorter overloads fill in no range sample, then no pulses, then every key that
     * DriveByWireCompat.keyList gives for the type as the observed set.
     */
    public static void update(ServerPlayer player, RemoteControllerCompat.Type type, BlockPos hubPos, Set<String> pressed) {
        update(player, type, hubPos, pressed, null);
    }

    public static void update(
            ServerPlayer player,
            RemoteControllerCompat.Type type,
            BlockPos hubPos,
            Set<String> pressed,
            @Nullable RemoteInputStatePayload.RangeSample sample
    ) {
        update(player, type, hubPos, pressed, sample, List.of());
    }

    public static void update(
            ServerPlayer player,
            RemoteControllerCompat.Type type,
            BlockPos hubPos,
            Set<String> pressed,
            @Nullable RemoteInputStatePayload.RangeSample sample,
            List<ControllerPulseQueue.Pulse> pulses
    ) {
        update(player, type, hubPos, pressed, sample, pulses, Set.copyOf(DriveByWireCompat.keyList(type)));
    }

    public static void update(
            ServerPlayer player,
            RemoteControllerCompat.Type type,
            BlockPos hubPos,
            Set<String> pressed,
            @Nullable RemoteInputStatePayload.RangeSample sample,
            List<ControllerPulseQueue.Pulse> pulses,
            Set<String> observed
    ) {
        // A player whose remote session no longer matches this hub loses any stored state, and
        // nothing is recorded.
        if (!RemoteControlTracker.matchesActiveHubSession(player, type, hubPos)) {
            SESSIONS.remove(player.getUUID());
            return;
        }
        var controller = RemoteControlTracker.findInputController(player);
        // Only observed keys the type accepts are kept, and a pressed key counts only if it is
        // among them, so a pressed key missing from observed is ignored.
        Set<String> acceptedObserved = observed.stream()
                .filter(key -> DriveByWireCompat.accepts(type, key))
                .collect(Collectors.toUnmodifiableSet());
        Set<String> accepted = pressed.stream()
                .filter(acceptedObserved::contains)
                .collect(Collectors.toUnmodifiableSet());
        Session previous = SESSIONS.get(player.getUUID());
        // Any change of type, hub, dimension or controller, or a gap longer than the timeout,
        // starts a fresh session with a new pulse queue, an empty pulse-key set and a new token.
        boolean same = previous != null
                && previous.type == type
                && previous.hubPos.equals(hubPos)
                && previous.dimension.equals(player.level().dimension().location().toString())
                && previous.expiresAt >= player.level().getGameTime()
                && previous.controller == controller;
        var wheel = same ? previous.wheel : new ControllerPulseQueue();
        Set<String> wheelKeys = new HashSet<>(same ? previous.wheelKeys : Set.of());
        // Pulses are queued only for the ADVANCED type, and their inputs are filtered to the
        // accepted observed keys; every key pulsed during one continuous session stays in
        // wheelKeys.
        if (type == RemoteControllerCompat.Type.ADVANCED) {
            for (var pulse : pulses) {
                Set<String> keys = pulse.inputs().stream()
                        .filter(acceptedObserved::contains)
                        .collect(Collectors.toUnmodifiableSet());
                wheelKeys.addAll(keys);
                wheel.add(keys, pulse.steps());
            }
        }
        // The laser range request is sent only when the player is aiming at the same controller
        // that receives the input.
        if (controller != null && ControllerTracker.findForPlayerAim(player) == controller) {
            // Remote key slot 15 triggers the laser range request
            String rangeKey = controller.getRemoteKeys(type).get(15);
            // Edge detection: the request goes out when the range key changes from not held to
            // held, so holding it across many updates triggers it once. The previous session
            // counts only if it is unexpired and has the same controller and type.
            boolean wasPressed = previous != null
                    && previous.controller == controller
                    && previous.type == type
                    && previous.expiresAt >= player.level().getGameTime()
                    && previous.pressed.contains(rangeKey);
            // An empty key in slot 15 turns the range request off.
            if (!rangeKey.isEmpty() && accepted.contains(rangeKey) && !wasPressed) {
                controller.requestLaserRange(player, sample);
            }
        }
        SESSIONS.put(player.getUUID(), new Session(
                player,
                same ? previous.token : UUID.randomUUID(),
                acceptedObserved,
                controller,
                player.level().dimension().location().toString(),
                hubPos.immutable(),
                type,
                accepted,
                player.level().getGameTime() + TIMEOUT_TICKS,
                wheel,
                Set.copyOf(wheelKeys)
        ));
    }

    /**
     * A key counts as held if any session for this controller and type has it pressed, or has it
     * active in its pulse queue at the controller level's current time.
     */
    public static boolean isPressed(StabilizerControllerBlockEntity controller, RemoteControllerCompat.Type type, String key) {
        if (controller.getLevel() == null) {
            return false;
        }
        long now = controller.getLevel().getGameTime();
        prune();
        return SESSIONS.values().stream().anyMatch(session ->
                session.controller == controller
                        && session.type == type
                        && (session.pressed.contains(key) || session.wheel.active(now).contains(key)));
    }

    /**
     * Unlike isPressed, this does not prune; it checks expiry itself and reports whether the key
     * has been delivered as a pulse in a live session.
     */
    public static boolean usesPulses(StabilizerControllerBlockEntity controller, RemoteControllerCompat.Type type, String key) {
        return SESSIONS.values().stream().anyMatch(session ->
                session.controller == controller
                        && session.type == type
                        && controller.getLevel() != null
                        && session.expiresAt >= controller.getLevel().getGameTime()
                        && session.wheelKeys.contains(key));
    }

    public static void clear(ServerPlayer player) {
        SESSIONS.remove(player.getUUID());
    }

    /**
     * Merges the live sessions in this level that have this type and hub. Each pressed or
     * pulse-active key gets signal 15, and the observed and pulse key sets are unioned. The token
     * comes from the first matching session met in map iteration, and with no match the result is
     * NativeInputSnapshot.EMPTY.
     */
    public static NativeInputSnapshot snapshot(Level level, RemoteControllerCompat.Type type, BlockPos hubPos) {
        prune();
        Map<String, Integer> signals = new HashMap<>();
        Set<String> observed = new HashSet<>();
        Set<String> pulses = new HashSet<>();
        UUID token = null;
        for (Session session : SESSIONS.values()) {
            if (session.player.level() == level && session.type == type && session.hubPos.equals(hubPos)) {
                if (token == null) {
                    token = session.token;
                }
                observed.addAll(session.observed);
                pulses.addAll(session.wheelKeys);
                session.pressed.forEach(key -> signals.put(key, 15));
                session.wheel.active(level.getGameTime()).forEach(key -> signals.put(key, 15));
            }
        }
        return token == null ? NativeInputSnapshot.EMPTY : new NativeInputSnapshot(token, signals, observed, pulses);
    }

    private static void prune() {
        // A session is dropped when it is past expiry by its player's level time, or when the
        // player is dead, disconnected or spectating, or no longer has a matching hub session.
        SESSIONS.values().removeIf(session -> session.expiresAt < session.player.level().getGameTime()
                || !session.player.isAlive()
                || session.player.hasDisconnected()
                || session.player.isSpectator()
                || !RemoteControlTracker.matchesActiveHubSession(session.player, session.type, session.hubPos));
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        SESSIONS.clear();
    }

    /**
     * Hub-side variant that matches sessions by dimension id string, hub position and type instead
     * of by controller; a null level, or a null or empty key, gives false.
     */
    public static boolean isPressed(Level level, RemoteControllerCompat.Type type, BlockPos hubPos, String key) {
        if (level == null || key == null || key.isEmpty()) {
            return false;
        }
        long now = level.getGameTime();
        prune();
        String dimension = level.dimension().location().toString();
        return SESSIONS.values().stream().anyMatch(session ->
                session.dimension.equals(dimension)
                        && session.hubPos.equals(hubPos)
                        && session.type == type
                        && (session.pressed.contains(key) || session.wheel.active(now).contains(key)));
    }

    private RemoteInputTracker() {
    }

    private record Session(
            ServerPlayer player,
            UUID token,
            Set<String> observed,
            StabilizerControllerBlockEntity controller,
            String dimension,
            BlockPos hubPos,
            RemoteControllerCompat.Type type,
            Set<String> pressed,
            long expiresAt,
            ControllerPulseQueue wheel,
            Set<String> wheelKeys
    ) {
    }
}
