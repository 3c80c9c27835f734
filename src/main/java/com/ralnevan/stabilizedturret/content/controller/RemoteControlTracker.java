/*
 * Tracks which remote terminal each player is driving, as a hub position, dimension and controller
 * type, and resolves it to a stabilizer controller. update must be called repeatedly while a
 * remote controller is in use, because each call pushes the expiry 12 game ticks ahead. A session
 * that is not renewed is dropped lazily the next time findInputController sees it. Lookups
 * re-check the player, the loaded chunk, the binding and the terminal block. Each removal, and
 * each switch to another hub, dimension or type, goes through closePreviousViews, which clears
 * remote input and closes scope and pod views. State is a static map keyed by player UUID.
 */
package com.ralnevan.stabilizedturret.content.controller;

import com.ralnevan.stabilizedturret.content.remote.ControllerSessions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

public final class RemoteControlTracker {
    /**
     * A session must be renewed within this many ticks or lookups drop it.
     */
    private static final long TIMEOUT_TICKS = 12L;
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    private record Session(String dimension, BlockPos hubPos, RemoteControllerCompat.Type type, long expiresAt) {
    }

    private RemoteControlTracker() {
    }

    public static void update(
            ServerPlayer player,
            boolean active,
            RemoteControllerCompat.Type type,
            BlockPos hubPos
    ) {
        // While a wireless session exists, updates from other controller types are ignored, even
        // inactive ones; only a wireless update or clear can end it.
        if (type != RemoteControllerCompat.Type.WIRELESS
                && SESSIONS.containsKey(player.getUUID())
                && SESSIONS.get(player.getUUID()).type == RemoteControllerCompat.Type.WIRELESS) {
            return;
        }
        if (!active) {
            Session previous = SESSIONS.remove(player.getUUID());
            closePreviousViews(player, previous);
            return;
        }
        // Failing validation ends the session exactly as deactivation does.
        if (!hasLiveController(player, type, hubPos)
                || !RemoteControllerCompat.isTerminal(player.level(), hubPos, type)) {
            Session previous = SESSIONS.remove(player.getUUID());
            closePreviousViews(player, previous);
            return;
        }
        // The dimension is stamped onto the held item before the session is stored, so later reads
        // of the binding can check dimension.
        RemoteControllerCompat.rememberCurrentDimension(player, type, hubPos);
        Session next = new Session(
                player.level().dimension().location().toString(),
                hubPos.immutable(),
                type,
                player.level().getGameTime() + TIMEOUT_TICKS
        );
        Session previous = SESSIONS.put(player.getUUID(), next);
        // Views are closed only when the session moves to a different dimension, hub or type;
        // renewing the same session leaves them open.
        if (previous != null
                && (!previous.dimension.equals(next.dimension)
                || !previous.hubPos.equals(next.hubPos)
                || previous.type != next.type)) {
            closePreviousViews(player, previous);
        }
    }

    public static StabilizerControllerBlockEntity findController(ServerPlayer player) {
        StabilizerControllerBlockEntity controller = findInputController(player);
        // Remote head aiming additionally requires that feature to be enabled on the controller.
        return controller != null && controller.isRemoteHeadAimEnabled() ? controller : null;
    }

    public static StabilizerControllerBlockEntity findInputController(ServerPlayer player) {
        Session session = SESSIONS.get(player.getUUID());
        // Any failed check removes the session and closes views, so this lookup has side effects.
        // Because the test is expiresAt < now, a session renewed at tick 100 is usable through
        // tick 112 and dropped at 113.
        if (session == null
                || session.expiresAt < player.level().getGameTime()
                || !session.dimension.equals(player.level().dimension().location().toString())
                || !hasLiveController(player, session.type, session.hubPos)
                || !RemoteControllerCompat.isTerminal(player.level(), session.hubPos, session.type)) {
            Session removed = SESSIONS.remove(player.getUUID());
            closePreviousViews(player, removed);
            return null;
        }
        // The controller is resolved through ControllerTracker and can be null even when the
        // session itself is valid.
        return ControllerTracker.findForRemoteTerminal(
                player.level(),
                session.hubPos,
                session.type
        );
    }

    public static boolean matchesActiveSession(
            ServerPlayer player,
            RemoteControllerCompat.Type type,
            BlockPos hubPos
    ) {
        return matchesActiveHubSession(player, type, hubPos) && findInputController(player) != null;
    }

    public static boolean matchesActiveHubSession(
            ServerPlayer player,
            RemoteControllerCompat.Type type,
            BlockPos hubPos
    ) {
        Session session = SESSIONS.get(player.getUUID());
        // A pure check: unlike findInputController, a failing session is not removed here.
        return session != null
                && session.type == type
                && session.hubPos.equals(hubPos)
                && session.expiresAt >= player.level().getGameTime()
                && session.dimension.equals(player.level().dimension().location().toString())
                && hasLiveController(player, type, hubPos)
                && RemoteControllerCompat.isTerminal(player.level(), hubPos, type);
    }

    /**
     * Every online player is resolved in turn, which also prunes the stale sessions of the players
     * checked; controllers are compared by identity.
     */
    public static List<ServerPlayer> findActivePlayers(StabilizerControllerBlockEntity controller) {
        if (controller.getLevel() == null || controller.getLevel().getServer() == null) {
            return List.of();
        }
        return controller.getLevel().getServer().getPlayerList().getPlayers().stream()
                .filter(player -> findInputController(player) == controller)
                .toList();
    }

    public static ServerPlayer findActivePlayer(
            StabilizerControllerBlockEntity controller,
            RemoteControllerCompat.Type type
    ) {
        if (controller.getLevel() == null || controller.getLevel().getServer() == null) {
            return null;
        }
        // Returns the first matching player in server player-list order, restricted to sessions of
        // the given type.
        for (ServerPlayer player : controller.getLevel().getServer().getPlayerList().getPlayers()) {
            Session session = SESSIONS.get(player.getUUID());
            if (session != null
                    && session.type == type
                    && findInputController(player) == controller) {
                return player;
            }
        }
        return null;
    }

    public static void clear(ServerPlayer player) {
        Session previous = SESSIONS.remove(player.getUUID());
        closePreviousViews(player, previous);
    }

    private static boolean hasLiveController(
            ServerPlayer player,
            RemoteControllerCompat.Type type,
            BlockPos hubPos
    ) {
        // A wireless terminal is validated through ControllerSessions, while the other types
        // require a held item bound to this hub.
        return player.isAlive()
                && !player.hasDisconnected()
                && !player.isSpectator()
                && player.level().hasChunkAt(hubPos)
                && (type == RemoteControllerCompat.Type.WIRELESS
                ? ControllerSessions.controls(player, hubPos)
                : RemoteControllerCompat.isHoldingBoundController(player, type, hubPos));
    }

    private static void closePreviousViews(ServerPlayer player, @Nullable Session session) {
        // Remote input is cleared on every call, even when there was no session.
        RemoteInputTracker.clear(player);
        // The controller is looked up in the player's current level, so views are closed only if
        // the session was in that same dimension.
        if (session == null
                || !session.dimension.equals(player.level().dimension().location().toString())) {
            return;
        }
        StabilizerControllerBlockEntity controller = ControllerTracker.findForRemoteTerminal(
                player.level(),
                session.hubPos,
                session.type
        );
        if (controller != null) {
            // The scope stays open if the player may still use it by other means.
            if (!controller.canUseScope(player)) {
                controller.closeScope(player);
            }
            controller.closePodView(player);
        }
    }
}
