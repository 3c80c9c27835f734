/*
 * Keeps, per player, a timed server-side display of one controller's bindings and informs the
 * client through network payloads. toggle opens or replaces a session and sends the binding list;
 * calling it again for the same controller while the session is live closes it instead. Every
 * player tick ends a session once it expires, once the player's level is another dimension, or
 * once the controller no longer resolves. Logout discards the session. Sessions live in a
 * concurrent map keyed by player UUID, one per player.
 */
package com.ralnevan.stabilizedturret.content.controller;

import com.ralnevan.stabilizedturret.network.BindingInspectionPayload;
import com.ralnevan.stabilizedturret.network.BindingSessionPayload;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "create_fire_control")
public final class BindingInspectionHandler {
    /**
     * 400 game ticks, which is 20 seconds at the normal rate of 20 ticks per second.
     */
    private static final long DISPLAY_TICKS = 400L;
    private static final Map<UUID, InspectionSession> ACTIVE = new ConcurrentHashMap<>();

    public static void toggle(ServerPlayer player, StabilizerControllerBlockEntity controller) {
        Level level = controller.getLevel();
        if (level == null) {
            return;
        }
        BindingRef source = BindingRef.capture(level, controller.getBlockPos());
        long now = level.getGameTime();
        // The match uses BindingRef equality, which compares position, sub-level and bearing id
        // only.
        InspectionSession current = ACTIVE.get(player.getUUID());
        if (current != null && current.expiresAt() > now && current.source().equals(source)) {
            close(player);
            return;
        }
        // Any other session for this player is replaced, whether expired or for a different
        // controller.
        ACTIVE.put(player.getUUID(), new InspectionSession(source, now + DISPLAY_TICKS));
        PacketDistributor.sendToPlayer(player, payload(controller));
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        InspectionSession session = ACTIVE.get(player.getUUID());
        if (session == null) {
            return;
        }
        // resolve returns null when the controller's chunk is unloaded or the block there changed,
        // so either case also closes the session.
        if (session.expiresAt() <= player.level().getGameTime()
                || !session.source().isInDimension(player.level())
                || !(session.source().resolve(player.level())
                instanceof StabilizerControllerBlockEntity)) {
            close(player);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logout drops the session without sending an inactive payload.
        ACTIVE.remove(event.getEntity().getUUID());
    }

    private static BindingInspectionPayload payload(StabilizerControllerBlockEntity controller) {
        // The LinkedHashSet drops duplicate bound devices while keeping their first-seen order;
        // the scope references below are not deduplicated, and every candidate is flagged true.
        LinkedHashSet<BindingSessionPayload.Candidate> bindings = new LinkedHashSet<>();
        for (StabilizerControllerBlockEntity.BoundDevice device : controller.getBoundDevices()) {
            BindingRef ref = device.ref();
            bindings.add(new BindingSessionPayload.Candidate(ref.pos(), ref.subLevelId(), true));
        }
        List<BindingSessionPayload.Candidate> scopeReferences = controller.getScopeReferenceBindings().stream()
                .map(scopeRef -> new BindingSessionPayload.Candidate(scopeRef.pos(), scopeRef.subLevelId(), true))
                .toList();
        Vec3 offset = controller.getScopeOffset();
        return new BindingInspectionPayload(
                true,
                List.copyOf(bindings),
                scopeReferences,
                offset.x,
                offset.y,
                offset.z
        );
    }

    /**
     * The session is removed before the inactive payload goes out, so later ticks find nothing and
     * send no further payload.
     */
    private static void close(ServerPlayer player) {
        ACTIVE.remove(player.getUUID());
        PacketDistributor.sendToPlayer(player, BindingInspectionPayload.inactive());
    }

    private record InspectionSession(BindingRef source, long expiresAt) {}

    private BindingInspectionHandler() {
    }
}
