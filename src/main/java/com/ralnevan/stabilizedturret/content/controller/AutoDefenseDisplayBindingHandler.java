/*
 * Runs the server-side wrench session that links devices to a connected display. Right-clicking a
 * display opens a per-player pending binding holding a source lease and an expiry; later clicks
 * bind a console, bind a detected device slot, or end the session when the clicked device is
 * already bound. Each successful bind renews the expiry and resends the candidate list to the
 * client. A player tick cancels the session on expiry, on leaving the source's dimension or when
 * no wrench is held, and refreshes candidates every 40 ticks; logout and server stop close leases.
 */
package com.ralnevan.stabilizedturret.content.controller;

import com.ralnevan.stabilizedturret.content.bearing.custom.CustomBearingEntity;
import com.ralnevan.stabilizedturret.content.bearing.custom.CustomBearings;
import com.ralnevan.stabilizedturret.content.display.ConnectedDisplayBlock;
import com.ralnevan.stabilizedturret.content.display.ConnectedDisplayBlockEntity;
import com.ralnevan.stabilizedturret.content.display.ConnectedDisplayConsoleBlockEntity;
import com.ralnevan.stabilizedturret.network.BindingSessionPayload;
import com.simibubi.create.AllItems;

import dev.ryanhcode.sable.Sable;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlock;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "create_fire_control")
public final class AutoDefenseDisplayBindingHandler {
    /**
     * 20 × 60 × 10 = 12000 ticks, ten minutes at 20 ticks per second.
     */
    private static final long BINDING_TIMEOUT_TICKS = 20L * 60L * 10L;
    /**
     * At most one session per player, keyed by UUID; every removal path closes the session's
     * lease.
     */
    private static final Map<UUID, PendingBinding> PENDING = new HashMap<>();

    /**
     * Highest priority lets this handler cancel a wrench click before other handlers act on it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void rightClick(PlayerInteractEvent.RightClickBlock event) {
        if (event.getLevel().isClientSide
            || !(event.getEntity() instanceof ServerPlayer player)
            || !AllItems.WRENCH.isIn(event.getItemStack())
        ) {
            return;
        }

        Level level = event.getLevel();
        PendingBinding pending = PENDING.get(player.getUUID());
        ConnectedDisplayBlockEntity clickedDisplay = ConnectedDisplayBlock.findController(level, event.getPos());

        if (clickedDisplay != null) {
            // A display click first ends any stabilizer binding session this player has open.
            StabilizerBindingHandler.cancelBinding(player, false);
            BindingRef ref = BindingRef.capture(level, clickedDisplay.getBlockPos());
            // Clicking the session's own display again ends it; clicking another display closes
            // the old lease before the new session replaces it.
            if (pending != null && ref.equals(pending.source())) {
                cancel(player);
            } else {
                if (pending != null) {
                    pending.lease().close();
                }
                PENDING.put(player.getUUID(), new PendingBinding(ref, level.getGameTime() + BINDING_TIMEOUT_TICKS,
                    new BindingSourceLease(player.serverLevel(), ref)));
                sendCandidates(player, clickedDisplay);
                player.displayClientMessage(Component.translatable(
                    "message.create_fire_control.auto_defense.select_module"), true);
            }
            consume(event);
            return;
        }

        // With no open session, non-display clicks are left untouched.
        if (pending == null) {
            return;
        }
        // An expired session, or one whose source no longer resolves to a display, is cancelled
        // without consuming the click.
        if (pending.expiresAt() < level.getGameTime()
            || !(pending.source().resolve(level) instanceof ConnectedDisplayBlockEntity display)
        ) {
            cancel(player);
            return;
        }

        // A console click binds that console to the display and ends the session.
        if (level.getBlockEntity(event.getPos()) instanceof ConnectedDisplayConsoleBlockEntity console) {
            consume(event);
            console.bind(display);
            player.displayClientMessage(Component.translatable(
                "message.create_fire_control.display_console.bound"), true);
            cancel(player);
            return;
        }

        BindingRef clickedRef = BindingRef.capture(level, event.getPos());
        // Clicking an already bound device ends the session instead of rebinding it, and the click
        // is not consumed.
        if (display.isBound(clickedRef)) {
            cancel(player);
            return;
        }

        // From here the click is consumed even when the bind fails.
        consume(event);
        // Missile launcher checks come before generic slot detection, so those blocks get a
        // launcher slot.
        BindingSlot slot = MianbaoBallisticMissileCompat.isBindingTarget(level.getBlockState(event.getPos()))
            ? BindingSlot.BALLISTIC_MISSILE_LAUNCHER
            : MianbaoCruiseMissileCompat.isBindingTarget(level.getBlockState(event.getPos()))
            ? BindingSlot.CRUISE_MISSILE_LAUNCHER
            : StabilizerBindingHandler.detectBindingSlot(level, event.getPos());
        // A swivel bearing becomes YAW when its rotation axis is vertical and PITCH otherwise.
        if (slot == BindingSlot.BEARING && level.getBlockState(event.getPos()).getBlock() instanceof SwivelBearingBlock swivel) {
            slot = swivel.getRotationAxis(level.getBlockState(event.getPos())) == Direction.Axis.Y
                ? BindingSlot.YAW : BindingSlot.PITCH;
        }
        // On failure the session stays open with its old expiry.
        if (slot == null || !display.bind(slot, clickedRef)) {
            player.displayClientMessage(Component.translatable(
                "message.create_fire_control.binding.invalid_auto"), true);
            return;
        }

        player.displayClientMessage(Component.translatable(
            "message.create_fire_control.binding.success", slot.displayName()), true);
        sendCandidates(player, display);
        // Same source and lease with a fresh expiry, so each success extends the session by
        // another ten minutes.
        PENDING.put(player.getUUID(),
            new PendingBinding(pending.source(), level.getGameTime() + BINDING_TIMEOUT_TICKS,
                pending.lease()));
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        PendingBinding pending = PENDING.get(p.getUUID());
        // Holding the wrench in either hand keeps the session alive; the dimension check runs
        // every tick.
        if (pending != null && (pending.expiresAt() < p.level().getGameTime()
            || !pending.source().isInDimension(p.level())
            || !(AllItems.WRENCH.isIn(p.getMainHandItem()) || AllItems.WRENCH.isIn(p.getOffhandItem())))) {
            cancel(p);
            return;
        }
        // Every 40 player ticks (about two seconds) candidates are resent, or the session ends if
        // the display is gone.
        if (pending != null && p.tickCount % 40 == 0) {
            if (pending.source().resolve(p.level()) instanceof ConnectedDisplayBlockEntity display) {
                sendCandidates(p, display);
            } else {
                cancel(p);
            }
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        PendingBinding pending = PENDING.remove(event.getEntity().getUUID());
        if (pending != null) {
            pending.lease().close();
        }
    }

    /**
     * No-op without a session; otherwise closes the lease and tells the client the session is
     * inactive.
     */
    static void cancel(ServerPlayer p) {
        PendingBinding pending = PENDING.remove(p.getUUID());
        if (pending == null) {
            return;
        }
        pending.lease().close();
        PacketDistributor.sendToPlayer(p, BindingSessionPayload.inactive());
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        // Closes every lease at shutdown without notifying clients.
        PENDING.values().forEach(pending -> pending.lease().close());
        PENDING.clear();
    }

    /**
     * Cancelling with SUCCESS stops the clicked block and held item from running their own use
     * behaviour.
     */
    private static void consume(PlayerInteractEvent.RightClickBlock e) {
        e.setCanceled(true);
        e.setCancellationResult(InteractionResult.SUCCESS);
    }

    private static void sendCandidates(ServerPlayer player, ConnectedDisplayBlockEntity display) {
        // The player's position is projected out of any sub-level into world space before
        // candidates are collected around it.
        BindingSessionPayload.send(player,
            bindingPayload(display, Sable.HELPER.projectOutOfSubLevel(player.level(), player.position())));
    }

    /**
     * Returns true when the click was handled, including cancellations and refusals, and false
     * when no session exists or the display rejects the bind.
     */
    public static boolean bindCustomBearing(ServerPlayer player, CustomBearingEntity bearing) {
        PendingBinding pending = PENDING.get(player.getUUID());
        if (pending == null) {
            return false;
        }
        Level level = player.level();
        if (pending.expiresAt() < level.getGameTime()
            || !(pending.source().resolve(level) instanceof ConnectedDisplayBlockEntity display)) {
            cancel(player);
            return true;
        }
        // A bearing that cannot bind keeps the session open and only shows a message.
        if (!bearing.fireControl().canBind()) {
            player.displayClientMessage(Component.translatable(
                "message.create_fire_control.binding.custom_dynamic"), true);
            return true;
        }
        BindingRef ref = BindingRef.capture(bearing);
        if (display.isBound(ref)) {
            cancel(player);
            return true;
        }
        BindingSlot role = bearing.fireControl().defaultRole();
        if (!display.bind(role, ref)) {
            return false;
        }
        PENDING.put(player.getUUID(), new PendingBinding(pending.source(),
            level.getGameTime() + BINDING_TIMEOUT_TICKS, pending.lease()));
        sendCandidates(player, display);
        player.displayClientMessage(Component.translatable(
            "message.create_fire_control.binding.success", role.displayName()), true);
        return true;
    }

    /**
     * Builds the candidate list: already bound non-custom devices first, then nearby collected
     * blocks with their bound flag, then custom bearings; the linked set keeps that order.
     */
    private static BindingSessionPayload bindingPayload(ConnectedDisplayBlockEntity display, Vec3 observer) {
        Level level = display.getLevel();
        if (level == null) {
            return new BindingSessionPayload(true, List.of());
        }
        Set<Target> bound = new HashSet<>();
        display.getDevices().forEach(device -> {
            // Custom bearings are skipped here because CustomBearings.bindingCandidates adds them
            // at the end.
            if (!device.ref().isCustomBearing()) {
                bound.add(new Target(device.ref().pos(), device.ref().subLevelId()));
            }
        });
        LinkedHashSet<BindingSessionPayload.Candidate> candidates = new LinkedHashSet<>();
        for (Target target : bound) {
            candidates.add(new BindingSessionPayload.Candidate(target.pos(), target.subLevelId(), true));
        }
        BindingCandidateCollector.collect(level, display.getBlockPos(), observer, (pos, body) -> {
            BlockEntity blockEntity = level.getBlockEntity(pos);
            // A console is listed whatever its state and marked bound only when it resolves to
            // this display.
            if (blockEntity instanceof ConnectedDisplayConsoleBlockEntity console) {
                candidates.add(new BindingSessionPayload.Candidate(pos, body, console.resolveDisplay() == display));
                return;
            }
            BindingSlot slot = MianbaoBallisticMissileCompat.isBindingTarget(level.getBlockState(pos))
                ? BindingSlot.BALLISTIC_MISSILE_LAUNCHER
                : MianbaoCruiseMissileCompat.isBindingTarget(level.getBlockState(pos))
                ? BindingSlot.CRUISE_MISSILE_LAUNCHER
                : StabilizerBindingHandler.detectBindingSlot(level, pos);
            if (supported(slot)) {
                candidates.add(new BindingSessionPayload.Candidate(pos, body, bound.contains(new Target(pos, body))));
            }
        });
        candidates.addAll(CustomBearings.bindingCandidates(level, observer, display::isBound));
        return new BindingSessionPayload(true, List.copyOf(candidates));
    }

    /**
     * Eight slot kinds qualify as candidates; a null slot returns false.
     */
    private static boolean supported(BindingSlot slot) {
        return slot == BindingSlot.BEARING || slot == BindingSlot.RADAR_BEARING
            || slot == BindingSlot.CANNON_MOUNT || slot == BindingSlot.AA_MISSILE_LAUNCHER
            || slot == BindingSlot.CRUISE_MISSILE_LAUNCHER
            || slot == BindingSlot.BALLISTIC_MISSILE_LAUNCHER
            || slot == BindingSlot.FORWARD_INDICATOR
            || slot == BindingSlot.IFF_TRANSPONDER;
    }

    private AutoDefenseDisplayBindingHandler() {
    }

    private record PendingBinding(BindingRef source, long expiresAt, BindingSourceLease lease) {
    }

    /**
     * The position is made immutable so entries keep stable equality inside the bound set.
     */
    private record Target(BlockPos pos, UUID subLevelId) {
        Target {
            pos = pos.immutable();
        }
    }
}
