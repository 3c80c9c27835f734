/*
 * Lets a player take direct control of a remote weapon station. A right-click on the station,
 * without sneaking or a wrench, spawns a RemoteStationSeat at the station's control-seat position,
 * mounts the player and records a ControlSession keyed by the player's UUID. On every server
 * player tick the handler checks the session is still valid, moves the seat, points the muzzle
 * along the player's view and drives direct fire from the stored trigger state. Trigger input
 * counts as released once it is older than INPUT_TIMEOUT_TICKS. A session ends through stop,
 * logout or server stop, and each path discards the seat.
 */
package com.ralnevan.stabilizedturret.content.controller;

import com.ralnevan.stabilizedturret.network.RemoteWeaponStationControlStatePayload;
import com.simibubi.create.AllItems;
import com.simibubi.create.content.contraptions.actors.seat.SeatEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server authority for directly controlling a remote weapon station from a temporary seat.
 *
 * <p>This handler owns seat occupancy, muzzle aiming from the player's view and the direct-fire
 * trigger. Discarding the seat ends the control session.</p>
 */
@EventBusSubscriber(modid = "create_fire_control")
public final class MianbaoRemoteWeaponStationControlHandler {
    private static final String CONTROL_SEAT_TAG =
        "CreateFireControlRemoteWeaponStationSeat";
    /**
     * One session per player UUID; onRightClick's scan keeps each station to a single session.
     */
    private static final Map<UUID, ControlSession> SESSIONS = new HashMap<>();
    /**
     * Trigger updates older than this many game ticks are treated as released, so a lost release
     * packet cannot keep the station firing.
     */
    private static final long INPUT_TIMEOUT_TICKS = 10L;

    private MianbaoRemoteWeaponStationControlHandler() {}

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRightClick(PlayerInteractEvent.RightClickBlock event) {
        Level level = event.getLevel();
        // Sneaking or holding a wrench lets the block's normal interaction run instead.
        if (!MianbaoRemoteWeaponStationCompat.isStation(level, event.getPos())
            || event.getEntity().isShiftKeyDown()
            || AllItems.WRENCH.isIn(event.getItemStack())) return;
        // Cancelled on both sides before the server-only checks, so the client also skips its own
        // use action.
        consume(event);
        if (level.isClientSide || !(event.getEntity() instanceof ServerPlayer player)) return;

        BindingRef station = BindingRef.capture(level, event.getPos());
        // Only one player may control a station at a time.
        for (ControlSession session : SESSIONS.values()) {
            if (session.station().equals(station)) {
                player.displayClientMessage(Component.translatable(
                    "message.create_fire_control.remote_weapon_station.occupied"), true);
                return;
            }
        }
        // Quietly ends any session this player holds on another station. Clicking the station the
        // player already controls never gets here, because the scan above reports it as occupied.
        stop(player, false);
        Vec3 seatPosition =
            MianbaoRemoteWeaponStationCompat.getControlSeatPosition(level, station);
        ServerLevel root = level.getServer() == null ? null
            : level.getServer().getLevel(level.dimension());
        // Without a seat position or a server level for this dimension, nothing is spawned.
        if (seatPosition == null || root == null) return;

        RemoteStationSeat seat = new RemoteStationSeat(root);
        seat.setPos(seatPosition.x, seatPosition.y, seatPosition.z);
        seat.getPersistentData().putBoolean(CONTROL_SEAT_TAG, true);
        // If spawning or forced mounting fails, the seat is discarded and no session is recorded.
        if (!root.addFreshEntity(seat) || !player.startRiding(seat, true)) {
            seat.discard();
            return;
        }
        SESSIONS.put(player.getUUID(), new ControlSession(station, seat));
        PacketDistributor.sendToPlayer(player, new RemoteWeaponStationControlStatePayload(true));
        player.displayClientMessage(Component.translatable(
            "message.create_fire_control.remote_weapon_station.controls"), true);
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Player ticks also fire on the client; only server players can hold a session.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ControlSession session = SESSIONS.get(player.getUUID());
        if (session == null) return;
        RemoteStationSeat seat = session.seat();
        Level level = player.level();
        // The session ends when the seat is gone, the player has dismounted, or the bound block no
        // longer matches or is no longer a station.
        if (seat.isRemoved() || player.getVehicle() != seat
            || !session.station().isSameTarget(level)
            || !MianbaoRemoteWeaponStationCompat.isStation(level, session.station().pos())) {
            stop(player, true);
            return;
        }

        Vec3 seatPosition =
            MianbaoRemoteWeaponStationCompat.getControlSeatPosition(level, session.station());
        if (seatPosition == null) {
            stop(player, true);
            return;
        }
        // The seat follows the station here because RemoteStationSeat.tick does nothing.
        seat.setPos(seatPosition.x, seatPosition.y, seatPosition.z);
        // Aim the muzzle along the player's view.
        Vec3 view = player.getLookAngle();
        if (view.lengthSqr() > 1.0E-8D) {
            // Aims at a point 4096 blocks out along the normalized look vector from the eyes.
            MianbaoRemoteWeaponStationCompat.pointMuzzleAt(level, session.station(),
                player.getEyePosition().add(view.normalize().scale(4096.0D)));
        }
        // Example: with the last input at game time 1000, firing stays fresh through 1010 and
        // stops at 1011 unless a new update arrives.
        boolean triggerFresh = session.triggerHeld
            && level.getGameTime() - session.lastInputTick <= INPUT_TIMEOUT_TICKS;
        MianbaoRemoteWeaponStationCompat.tickDirectFire(level, session.station(), triggerFresh);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logout discards the seat without sending the end-of-control payload.
        ControlSession session = SESSIONS.remove(event.getEntity().getUUID());
        if (session != null) session.seat().discard();
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        for (ControlSession session : SESSIONS.values()) session.seat().discard();
        SESSIONS.clear();
    }

    public static boolean isDirectlyControlled(Level level, BindingRef station) {
        // True when any session whose seat still exists targets an equal BindingRef.
        return level != null && station != null && SESSIONS.values().stream().anyMatch(
            session -> !session.seat().isRemoved() && session.station().equals(station));
    }

    public static void updateTrigger(ServerPlayer player, boolean firing) {
        // Trigger updates only refresh the timestamp that onPlayerTick checks; firing itself
        // happens there.
        ControlSession session = SESSIONS.get(player.getUUID());
        // Ignore input from players no longer in the control seat.
        if (session == null || player.getVehicle() != session.seat()) return;
        session.triggerHeld = firing;
        session.lastInputTick = player.level().getGameTime();
    }

    private static void stop(ServerPlayer player, boolean notify) {
        ControlSession session = SESSIONS.remove(player.getUUID());
        if (session == null) return;
        // Dismounts before discarding the seat, then tells the client control has ended; the exit
        // message appears only when notify is set.
        if (player.getVehicle() == session.seat()) player.stopRiding();
        session.seat().discard();
        PacketDistributor.sendToPlayer(player,
            new RemoteWeaponStationControlStatePayload(false));
        if (notify) player.displayClientMessage(Component.translatable(
            "message.create_fire_control.remote_weapon_station.exited"), true);
    }

    private static void consume(PlayerInteractEvent.RightClickBlock event) {
        event.setCanceled(true);
        // Reports SUCCESS so the click counts as handled rather than passing on.
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    private static final class ControlSession {
        private final BindingRef station;
        private final RemoteStationSeat seat;
        private boolean triggerHeld;
        /**
         * Stays at Long.MIN_VALUE until the first trigger update arrives.
         */
        private long lastInputTick = Long.MIN_VALUE;

        private ControlSession(BindingRef station, RemoteStationSeat seat) {
            this.station = station;
            this.seat = seat;
        }
        private BindingRef station() { return station; }
        private RemoteStationSeat seat() { return seat; }
    }

    /** Temporary seat that skips SeatEntity's own ticking. */
    private static final class RemoteStationSeat extends SeatEntity {
        private RemoteStationSeat(Level level) {
            super(level);
        }

        @Override
        public void tick() {
            // The handler updates the seat position every player tick.
        }
    }
}
