/*
 * Checks each client tick whether the player is operating a bound linked controller, either the
 * standard Create one or an advanced one found by reflection, and reports that to the server. A
 * state payload is sent on any change of active flag, controller kind or hub, and every fifth
 * player tick while active. While active, an input payload carries the pressed signal set, a laser
 * range sample when a signal is newly pressed, the wheel pulses onMouseScroll queued since the
 * previous tick, and the observed signals. The last* fields hold the previous tick's values, and
 * comparing against them decides what is resent.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.content.controller.RemoteControllerCompat;
import com.ralnevan.stabilizedturret.content.remote.ControllerInput;
import com.ralnevan.stabilizedturret.content.remote.ControllerPulseQueue;
import com.ralnevan.stabilizedturret.network.RemoteControlStatePayload;
import com.ralnevan.stabilizedturret.network.RemoteInputStatePayload;
import com.simibubi.create.content.redstone.link.controller.LinkedControllerClientHandler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "create_fire_control", value = Dist.CLIENT)
public final class RemoteControlClientHandler {
    /**
     * Looked up by name at each check, so the advanced controller class need not be present.
     */
    private static final String ADVANCED_HANDLER =
            "com.getitemfromblock.create_tweaked_controllers.controller.TweakedLinkedControllerClientHandler";
    private static boolean lastActive;
    private static boolean lastAdvanced;
    private static BlockPos lastHub = BlockPos.ZERO;
    private static Set<String> lastPressed = Set.of();
    /**
     * Wheel pulses collected between ticks; cleared every tick, whether or not they were sent.
     */
    private static final List<ControllerPulseQueue.Pulse> pendingWheelSignals = new ArrayList<>();

    /** Queues wheel pulses for an active advanced controller until the next client tick. */
    @SubscribeEvent
    public static void onMouseScroll(InputEvent.MouseScrollingEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null || minecraft.screen != null) return;
        RemoteState state = detectState(minecraft);
        // Only an active advanced controller queues wheel pulses, and the scroll event is not
        // cancelled here.
        if (!state.active || !state.advanced) return;

        Set<String> matched = ControllerKeyMappingCompat.signalsForMouseScroll(
                RemoteControllerCompat.Type.ADVANCED, event.getScrollDeltaY());
        if (matched.isEmpty()) return;
        // Capped at 64 pulses per tick; further scrolls in the same tick are dropped.
        if (pendingWheelSignals.size() < 64) {
            pendingWheelSignals.add(new ControllerPulseQueue.Pulse(
                    matched, ControllerInput.scrollSteps(event.getScrollDeltaY())));
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a player or level the session counts as inactive; lastAdvanced and lastHub are
        // kept.
        if (minecraft.player == null || minecraft.level == null) {
            lastActive = false;
            lastPressed = Set.of();
            pendingWheelSignals.clear();
            return;
        }

        RemoteState state = detectState(minecraft);
        boolean changed = state.active != lastActive || state.advanced != lastAdvanced || !state.hubPos.equals(lastHub);
        // Heartbeat: while active, the state is resent every fifth tick even if unchanged; on
        // becoming inactive, only the single change payload goes out.
        if (changed || state.active && minecraft.player.tickCount % 5 == 0) {
            PacketDistributor.sendToServer(
                    new RemoteControlStatePayload(state.active, state.advanced, state.hubPos));
            lastActive = state.active;
            lastAdvanced = state.advanced;
            lastHub = state.hubPos;
        }

        Set<String> pressed = state.active
                ? ControllerKeyMappingCompat.pressedSignals(state.advanced
                ? RemoteControllerCompat.Type.ADVANCED
                : RemoteControllerCompat.Type.NORMAL)
                : Set.of();
        Set<String> transmitted = pressed;
        // True when any signal held last tick is no longer held, which forces an input payload on
        // release.
        boolean releaseWheelPulse = state.active && lastPressed.stream()
                .anyMatch(signal -> !pressed.contains(signal));
        // Nothing is sent while inactive; otherwise a state change, queued pulses, a changed
        // signal set, a release or the five-tick heartbeat triggers a send.
        if (state.active && (changed || !pendingWheelSignals.isEmpty() || !transmitted.equals(lastPressed)
                || releaseWheelPulse || minecraft.player.tickCount % 5 == 0)) {
            PacketDistributor.sendToServer(new RemoteInputStatePayload(state.advanced, state.hubPos, transmitted,
                    transmitted.stream().anyMatch(key -> !lastPressed.contains(key))
                            ? ClientAimState.captureLaserRangeSample() : null, List.copyOf(pendingWheelSignals),
                    ControllerKeyMappingCompat.observedSignals(state.advanced
                    ? RemoteControllerCompat.Type.ADVANCED
                    : RemoteControllerCompat.Type.NORMAL)));
        }
        // Becomes the empty set while inactive, so signals already held when a session starts
        // count as new presses.
        lastPressed = transmitted;
        pendingWheelSignals.clear();
    }

    private static RemoteState detectState(Minecraft minecraft) {
        // The Create linked controller is checked before the advanced one, and each counts only
        // when findHeldBoundHub finds a hub for that kind.
        if (LinkedControllerClientHandler.MODE == LinkedControllerClientHandler.Mode.ACTIVE) {
            Optional<BlockPos> hub = RemoteControllerCompat.findHeldBoundHub(
                    minecraft.player, RemoteControllerCompat.Type.NORMAL);
            if (hub.isPresent()) return new RemoteState(true, false, hub.get());
        }
        if (isAdvancedControllerActive()) {
            Optional<BlockPos> hub = RemoteControllerCompat.findHeldBoundHub(
                    minecraft.player, RemoteControllerCompat.Type.ADVANCED);
            if (hub.isPresent()) return new RemoteState(true, true, hub.get());
        }
        // While television guidance is active, keep the previous session if the same hub is still held.
        if (ClientTelevisionGuidanceState.isActive() && lastActive) {
            RemoteControllerCompat.Type type = lastAdvanced
                    ? RemoteControllerCompat.Type.ADVANCED : RemoteControllerCompat.Type.NORMAL;
            Optional<BlockPos> hub = RemoteControllerCompat.findHeldBoundHub(minecraft.player, type);
            if (hub.isPresent() && hub.get().equals(lastHub)) {
                return new RemoteState(true, lastAdvanced, lastHub);
            }
        }
        // The inactive state uses BlockPos.ZERO as its hub, the same as lastHub's initial value.
        return new RemoteState(false, false, BlockPos.ZERO);
    }

    private static boolean isAdvancedControllerActive() {
        try {
            Class<?> handler = Class.forName(ADVANCED_HANDLER);
            Field modeField = handler.getField("MODE");
            Object mode = modeField.get(null);
            // Active only when the static MODE field holds an enum constant named ACTIVE; a
            // missing class or field yields false.
            return mode instanceof Enum<?> value && "ACTIVE".equals(value.name());
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return false;
        }
    }

    private RemoteControlClientHandler() {}

    private record RemoteState(boolean active, boolean advanced, BlockPos hubPos) {}
}
