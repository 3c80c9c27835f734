/*
 * Runs a wireless controller session on the client. Raw key, mouse-button and wheel events become
 * channel presses in one shared ControllerInputRouting, alongside the radar handler, and the
 * routed pressed set is sent to the server. receive() starts, updates and ends sessions from state
 * payloads. stop() tears a session down and snapshots the fold position so the held model can
 * finish closing. The pre-tick handler reconciles routing with the physically held keys, ends the
 * session when the controller, focus or player is gone, and resends input. The blocks() queries
 * report which keys the controller, radar or selector currently claims.
 */
package com.ralnevan.stabilizedturret.client.remote;

import com.ralnevan.stabilizedturret.client.RadarKeyHandler;
import com.ralnevan.stabilizedturret.content.controller.BindingRef;
import com.ralnevan.stabilizedturret.content.remote.ControllerChords;
import com.ralnevan.stabilizedturret.content.remote.ControllerInput;
import com.ralnevan.stabilizedturret.content.remote.ControllerInputRouting;
import com.ralnevan.stabilizedturret.content.remote.ControllerSessions;
import com.ralnevan.stabilizedturret.content.remote.ControllerSettings;
import com.ralnevan.stabilizedturret.content.remote.ControllerWireBridge;
import com.ralnevan.stabilizedturret.content.remote.WirelessLecternControllerBlockEntity;
import com.ralnevan.stabilizedturret.network.WirelessControllerActionPayload;
import com.ralnevan.stabilizedturret.network.WirelessControllerStatePayload;
import com.ralnevan.stabilizedturret.registry.ModItems;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "create_fire_control", value = Dist.CLIENT)
public final class WirelessControllerClient {
    /**
     * Opens the channel picker, defaulting to H; register() adds it to the key mapping event,
     * input() and blocks() match it by code, and its translated name fills the periodic select
     * hint.
     */
    public static final KeyMapping SELECT_CHANNEL = new KeyMapping(
            "key.create_fire_control.controller_channel",
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_H,
            "key.categories.create_fire_control");
    /**
     * Shared by every path here: key events, wheel steps, tick reconciliation and stop all feed
     * it, and its pressed() set, minus radar chord keys, is what the server receives.
     */
    private static final ControllerInputRouting ROUTING = new ControllerInputRouting();
    /**
     * Non-null exactly while a session is active; stamped on every outgoing action, and compared
     * in receive() so a STOPPED or update payload for another session is ignored.
     */
    private static UUID session;
    /**
     * Matched against ControllerSettings.id of the held stack or the lectern's controller to tell
     * whether the session's controller is still there.
     */
    private static UUID controller;
    /**
     * Captured at activation; for the main hand, moving the hotbar selection away from slot ends
     * the session in controllerStillPresent().
     */
    private static InteractionHand hand;
    private static int slot;
    /**
     * Resend counter; because of the short-circuit in tick() it only advances on ticks whose
     * routed set is unchanged, so every fifth such tick resends anyway.
     */
    private static int ticks;
    /**
     * The pressed set last sent; compared with routedPressed() to detect changes worth resending.
     */
    private static Set<String> sent = Set.of();
    /**
     * Kept after stop() so a still-held exit key keeps being swallowed while routing blocks it.
     */
    private static String exitChannel = ControllerInput.DEFAULT_EXIT;
    /**
     * With outputUses and exitChannel, passed to ControllerChords.outputs only to decide when a
     * press or wheel step turns on a new output and earns the key sound.
     */
    private static Map<String, String> chords = Map.of();
    private static Set<String> outputUses = Set.of();
    /**
     * The effective inputs, without the exit channel, from the last state update; used to find
     * channels newly granted while already held.
     */
    private static Set<String> liveInputs = Set.of();
    // Set while polling physical key state so that blocks() does not interfere with the poll.
    private static boolean readingPhysical;
    /**
     * World time plus partial tick at activation; modelElapsedSeconds() divides the distance from
     * it by 20 ticks per second.
     */
    private static double modelEnabledAt;
    private static Set<String> modelPressed = Set.of();
    /**
     * Non-null for a lectern-mounted session, which changes the presence check, keeps the equip
     * centering at 0 and adds VisualPressed to input payloads.
     */
    private static BindingRef lectern;
    /**
     * Closing snapshot set by stop(): closingFrom is the fold time at stop and closingAt the
     * visual clock then. Closing lasts while closingFrom plus elapsed seconds stays under the
     * animation length. With a length of 1.0, stopping at 0.25 gives 0.75 after 10 ticks, and
     * closing ends after 15 ticks.
     */
    private static UUID closingController;
    private static boolean closingMounted;
    private static double closingAt;
    private static double closingFrom;
    /**
     * Chased toward 1 while a held (not mounted) session is active and toward 0 otherwise,
     * exponentially at 0.2 per unpaused tick; read with the partial tick by modelCenterProgress().
     */
    private static final net.createmod.catnip.animation.LerpedFloat equipProgress =
            net.createmod.catnip.animation.LerpedFloat.linear().startWithValue(0.0);

    /**
     * Only the key mapping registration goes through this bus; tick() is picked up through the
     * EventBusSubscriber annotation.
     */
    public static void register(IEventBus bus) {
        bus.addListener(WirelessControllerClient::keys);
    }

    private static void keys(RegisterKeyMappingsEvent event) {
        event.register(SELECT_CHANNEL);
    }

    /** Whether this client owns an active controller session, mounted or held. */
    public static boolean active() {
        return session != null;
    }

    /** Whether {@code stack} is the very controller the active session owns. */
    public static boolean activeFor(ItemStack stack) {
        // False for lectern sessions, so a held stack with the same id does not unfold while its
        // twin is mounted.
        return active()
                && lectern == null
                && stack.is(ModItems.WIRELESS_CONTROLLER.get())
                && controller.equals(ControllerSettings.id(stack));
    }

    /** Game-clock-plus-partial-tick, the same clock the unfolding animation advances on. */
    private static double visualClock() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // Falls back to 0.0 without a level, so closing timing is meaningless then; tick() clears
        // the closing controller in that case.
        return mc.level == null
                ? 0.0
                : mc.level.getGameTime() + (double) mc.getTimer().getGameTimeDeltaPartialTick(false);
    }

    /** Whether {@code stack} is still playing its closing animation. */
    private static boolean closingFor(ItemStack stack) {
        // Lectern sessions are excluded, so the closing animation applies only to a held stack.
        return !closingMounted
                && closingController != null
                && closingController.equals(ControllerSettings.id(stack))
                && closingFrom + (visualClock() - closingAt) / 20.0
                        < KeyboardControllerModel.animationLength();
    }

    /**
     * The fold position to render for {@code stack}: counting down from fully folded while its
     * session is active, continuing from the snapshot taken at stop while closing, or fully
     * folded otherwise.
     */
    public static double modelFoldTime(ItemStack stack) {
        // While active the fold counts down by elapsed seconds: with length 1.0, 0.3 s after
        // activation this returns 0.7 and is clamped at 0 from 1 s on. While closing it counts
        // back up from the snapshot, capped at length.
        double length = KeyboardControllerModel.animationLength();
        if (activeFor(stack)) {
            return Math.max(0.0, length - modelElapsedSeconds());
        }
        if (closingFor(stack)) {
            return Math.min(length, closingFrom + (visualClock() - closingAt) / 20.0);
        }
        return length;
    }

    /**
     * The [0,1] smooth-step equip progress for {@code stack} while it is active or closing,
     * 0 otherwise.
     */
    public static double modelCenterProgress(ItemStack stack) {
        if (!activeFor(stack) && !closingFor(stack)) {
            return 0.0;
        }
        // Smooth-step of the lerped value: t = 0.5 gives 0.5, t = 0.25 gives 0.0625 × 2.5 =
        // 0.15625, easing both ends.
        double t = equipProgress.getValue(
                net.minecraft.client.Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false));
        return t * t * (3.0 - 2.0 * t);
    }

    /** The typewriter tap played when a press turns on an output. */
    public static net.minecraft.client.resources.sounds.SimpleSoundInstance keySound() {
        return net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(
                dev.simulated_team.simulated.index.SimSoundEvents.LINKED_TYPEWRITER_TAP.event(), 1.0f,
                1.0f);
    }

    /** The sound played when a session activates. */
    static net.minecraft.client.resources.sounds.SimpleSoundInstance activationSound() {
        return net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(
                com.simibubi.create.AllSoundEvents.CONTROLLER_PUT.getMainEvent(), 1.0f, 1.0f);
    }

    public static java.util.Set<String> modelPressed() {
        return modelPressed;
    }

    public static double modelElapsedSeconds() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // Zero when inactive or without a level, and clamped so a clock behind the anchor never
        // goes negative. Anchored at 1000.0 with the clock at 1010.5, this gives 0.525 s.
        return active() && mc.level != null
                ? Math.max(
                        0.0,
                        (mc.level.getGameTime()
                                        + (double) mc.getTimer().getGameTimeDeltaPartialTick(false)
                                        - modelEnabledAt)
                                / 20.0)
                : 0.0;
    }

    /** Whether a raw key or mouse code is claimed by the controller, the radar or the selector binding. */
    public static boolean blocks(boolean mouse, int code) {
        // Negative codes are never claimed, and neither is anything while physicallyDown() is
        // polling.
        if (code < 0 || readingPhysical) {
            return false;
        }
        String channel = ControllerInput.channel(mouse, code);
        // The exit channel is claimed while a session runs, even when routing has no use for it.
        if (ROUTING.blocks(channel) || (active() && channel.equals(exitChannel))) {
            return true;
        }
        if (RadarKeyHandler.blocks(
                (mouse ? InputConstants.Type.MOUSE : InputConstants.Type.KEYSYM).getOrCreate(code))) {
            return true;
        }
        // The selector binding is only claimed while it can actually open the picker.
        if (mouse ? SELECT_CHANNEL.matchesMouse(code) : SELECT_CHANNEL.matches(code, 0)) {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            return mc != null
                    && mc.screen == null
                    && ControllerWireBridge.available()
                    && ControllerWireClient.canSelect();
        }
        return false;
    }

    /** Key-based variant; scancode keys are matched against the scancode of every keyboard input. */
    public static boolean blocks(InputConstants.Key key) {
        // Keysym and mouse keys go to the code-based variant. A scancode binding is claimed when
        // any keyboard ControllerInput whose GLFW scancode equals it is itself claimed.
        if (key.getType() != InputConstants.Type.SCANCODE) {
            return blocks(key.getType() == InputConstants.Type.MOUSE, key.getValue());
        }
        // Programmatic scancode sets during physical polling are not player input.
        if (readingPhysical || key.getValue() < 0) {
            return false;
        }
        if (RadarKeyHandler.blocks(key)) {
            return true;
        }
        for (ControllerInput input : ControllerInput.ALL) {
            if (!input.mouse()
                    && GLFW.glfwGetKeyScancode(input.code()) == key.getValue()
                    && blocks(false, input.code())) {
                return true;
            }
        }
        return false;
    }

    public static Component name(String channel) {
        // Wheel channels use a translation key, unknown channels show their raw text, and other
        // inputs use the platform key name.
        ControllerInput input = ControllerInput.fromChannel(channel);
        if (input != null && input.scroll()) {
            return Component.translatable("remote.create_fire_control." + channel);
        }
        return input == null
                ? Component.literal(channel)
                : (input.mouse() ? InputConstants.Type.MOUSE : InputConstants.Type.KEYSYM)
                        .getOrCreate(input.code())
                        .getDisplayName();
    }

    private static Set<String> physicallyDown() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        Set<String> down = new HashSet<>();
        // An unfocused window reports nothing held, which releases every routed channel on the
        // next reconcile.
        if (!mc.isWindowActive()) {
            return down;
        }
        // While polling, blocks() answers false so the poll reads the real key state.
        readingPhysical = true;
        try {
            long window = mc.getWindow().getWindow();
            for (ControllerInput input : ControllerInput.ALL) {
                // Wheel channels are skipped because a wheel has no held state to poll.
                if (!input.scroll() && (input.mouse()
                        ? GLFW.glfwGetMouseButton(window, input.code()) == GLFW.GLFW_PRESS
                        : InputConstants.isKeyDown(window, input.code()))) {
                    down.add(input.channel());
                }
            }
        } finally {
            readingPhysical = false;
        }
        return down;
    }

    /**
     * Dispatches on mode. CONFIG ends any session without telling the server and refreshes or
     * opens the config screen. STOPPED ends only the matching session. ACTIVE starts a new
     * session, and other modes update settings only for the current session.
     */
    public static void receive(WirelessControllerStatePayload payload) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            return;
        }
        CompoundTag data = payload.data();
        if (payload.mode() == WirelessControllerStatePayload.CONFIG) {
            stop(false);
            // A new screen is opened when none of this type is showing or refreshConfig() declines
            // the data.
            if (!(mc.screen instanceof WirelessControllerScreen screen && screen.refreshConfig(data))) {
                mc.setScreen(new WirelessControllerScreen(data));
            }
            return;
        }
        if (payload.mode() == WirelessControllerStatePayload.STOPPED) {
            // The server ended this session.
            if (session != null && data.hasUUID("Session") && session.equals(data.getUUID("Session"))) {
                stop(false);
            }
            return;
        }
        if (!data.hasUUID("Session") || !data.hasUUID("Id")) {
            return;
        }
        if (payload.mode() == WirelessControllerStatePayload.ACTIVE) {
            // Clears any previous session first, which also takes a closing snapshot of it; the
            // server is not notified because it issued the replacement.
            stop(false);
            session = data.getUUID("Session");
            controller = data.getUUID("Id");
            lectern = data.contains("Lectern") ? BindingRef.loadTag(data.getCompound("Lectern")) : null;
            hand = data.getBoolean("Offhand") ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
            slot = mc.player.getInventory().selected;
            ticks = 0;
            sent = Set.of();
            // Anchor of the unfolding animation: the client world clock at activation.
            modelEnabledAt = mc.level.getGameTime()
                    + (double) mc.getTimer().getGameTimeDeltaPartialTick(false);
            // Unlike the other stops here, this one notifies the server, which already considers
            // the session active.
            if (mc.screen != null || !mc.isWindowActive()) {
                // Activation while a screen is open or the window is unfocused is cancelled.
                stop(true);
                return;
            }
            mc.getSoundManager().play(activationSound());
        } else if (!data.getUUID("Session").equals(session)) {
            return;
        }
        exitChannel = ControllerSettings.exitChannel(data);
        chords = ControllerSettings.chords(data);
        // Fall back to the effective inputs when no separate output set is sent.
        outputUses = data.contains("EffectiveOutputs")
                ? ControllerSessions.readStrings(data, "EffectiveOutputs")
                : ControllerSessions.readStrings(data, "Effective");
        Set<String> effective = new HashSet<>(ControllerSessions.readStrings(data, "Effective"));
        // The exit channel is never routed as a normal input.
        effective.remove(exitChannel);
        Set<String> physical = physicallyDown();
        modelPressed = Set.copyOf(physical);
        // Newly granted inputs that are already held stay suppressed until released.
        Set<String> added = new HashSet<>(effective);
        added.removeAll(liveInputs);
        added.retainAll(physical);
        for (String channel : added) {
            ROUTING.suppressUntilRelease(channel);
        }
        liveInputs = Set.copyOf(effective);
        // Default mouse buttons are added only after liveInputs and the suppression step, so they
        // are never treated as newly granted.
        effective.addAll(ControllerInput.DEFAULT_MOUSE_BUTTONS);
        // Copied into a fresh set before adding, so the set read from the payload is left as it
        // was.
        outputUses = new HashSet<>(outputUses);
        outputUses.addAll(ControllerInput.DEFAULT_MOUSE_BUTTONS);
        ROUTING.updateUses(effective, physical);
        // After routing learns its new uses, vanilla mappings bound to newly claimed keys are
        // released.
        releaseMappings();
        if (payload.mode() == WirelessControllerStatePayload.ACTIVE) {
            mc.player.displayClientMessage(
                    Component.translatable("remote.create_fire_control.active", name(exitChannel)),
                    true);
        }
        // Reports the current pressed state at once instead of waiting for a tick.
        sendInput();
    }

    /**
     * Returns true when the event is consumed. Events from other windows, without a player, or
     * while a screen is open are left alone.
     */
    public static boolean input(long window, boolean mouse, int code, int scanCode, int action) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (window != mc.getWindow().getWindow() || mc.player == null) {
            return false;
        }
        if (mc.screen != null) {
            return false;
        }
        String channel = ControllerInput.channel(mouse, code);
        // Mirror the physical key state into the keycap animation before any suppression return
        // below. Only tracked while a session is active.
        if (active() && !channel.isEmpty()) {
            java.util.Set<String> visual = new java.util.HashSet<>(modelPressed);
            if (action == GLFW.GLFW_RELEASE) {
                visual.remove(channel);
            } else {
                visual.add(channel);
            }
            modelPressed = java.util.Set.copyOf(visual);
        }
        // While active, pressing exit stops the session and tells the server. After that, only the
        // release is fed to routing, so its block can lift. Every exit event is swallowed either
        // way.
        if (channel.equals(exitChannel) && (active() || ROUTING.blocks(channel))) {
            if (active() && action == GLFW.GLFW_PRESS) {
                stop(true);
                // The exit key stays swallowed for the rest of this physical hold.
                ROUTING.suppressUntilRelease(exitChannel);
                releaseMappings();
            } else if (action == GLFW.GLFW_RELEASE) {
                ROUTING.event(channel, false);
            }
            return true;
        }
        // Keyboard keys are built with their scancode so the radar handler can match scancode
        // bindings.
        InputConstants.Key key = mouse ? InputConstants.Type.MOUSE.getOrCreate(code) : InputConstants.getKey(code, scanCode);
        // The radar handler sees every event before routing is consulted.
        boolean radarInput = RadarKeyHandler.input(key, action);
        if (!ROUTING.blocks(channel)) {
            if (radarInput) {
                // The radar owns this press; resend the routed set if it changed.
                if (active() && !sent.equals(routedPressed())) {
                    sendInput();
                }
                // Clears the vanilla mapping state for this key so the consumed event triggers no
                // game action.
                KeyMapping.set(key, false);
                return true;
            }
            // The selector binding opens the channel picker when a wire selection is possible.
            if (mouse ? SELECT_CHANNEL.matchesMouse(code) : SELECT_CHANNEL.matches(code, scanCode)) {
                if (ControllerWireBridge.available() && ControllerWireClient.canSelect()) {
                    if (action == GLFW.GLFW_PRESS) {
                        openSelector();
                    }
                    return true;
                }
            }
            return false;
        }
        // Active presses and repeats go through pressInputs() for the key sound. Releases, and
        // events routed while no session is active, go straight to routing.
        if (active() && action != GLFW.GLFW_RELEASE) {
            // A press the radar also took is passed as a radar input, so pressInputs() registers
            // it before its snapshot and plays no sound for it.
            Set<String> pressed = radarInput ? Set.of(channel) : Set.of();
            pressInputs(mc, Set.of(channel), pressed);
        } else {
            ROUTING.event(channel, action != GLFW.GLFW_RELEASE);
        }
        KeyMapping.set(key, false);
        sendInput();
        return true;
    }

    /** Presses the channels and plays the key sound for each output the press newly turns on. */
    private static void pressInputs(
            net.minecraft.client.Minecraft mc, Set<String> channels, Set<String> radarInputs) {
        // Radar-owned channels are pressed before the before snapshot, so outputs they turn on
        // count as already on. One tap plays per newly on output: before {fire}, after {fire,
        // reload} gives one tap.
        for (String radar : radarInputs) {
            if (channels.contains(radar)) {
                ROUTING.event(radar, true);
            }
        }
        var before = ControllerChords.outputs(routedPressed(), outputUses, chords, exitChannel);
        for (String channel : channels) {
            ROUTING.event(channel, true);
        }
        var after = ControllerChords.outputs(routedPressed(), outputUses, chords, exitChannel);
        for (var output : after) {
            if (!before.contains(output)) {
                mc.getSoundManager().play(keySound());
            }
        }
    }

    /**
     * Presses the channels that missingPresses() reports as physically held but not pressed in
     * routing, with the same sound rules as a live press.
     */
    static void recoverPhysicalPresses(
            net.minecraft.client.Minecraft mc, Set<String> physical, Set<String> radarInputs) {
        Set<String> missing = ROUTING.missingPresses(physical);
        if (!missing.isEmpty()) {
            pressInputs(mc, missing, radarInputs);
        }
    }

    /**
     * Handles wheel input only while a session is active, no screen is open and the delta maps to
     * a channel. An exit-bound wheel stops the session.
     */
    public static boolean scroll(long window, double delta) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        String channel = ControllerInput.scrollChannel(delta);
        if (window != mc.getWindow().getWindow() || mc.player == null || mc.screen != null || !active() || channel.isEmpty()) {
            return false;
        }
        if (channel.equals(exitChannel)) {
            stop(true);
            return true;
        }
        // Gets the physical key state so radar chords combining a held key and the wheel can be
        // recognised.
        boolean radarInput = RadarKeyHandler.scroll(channel, physicallyDown(), exitChannel);
        if (RadarKeyHandler.claimsChordKey(channel)) {
            // A wheel claimed by a radar chord is swallowed and not sent as a wheel step.
            sendInput();
            return true;
        }
        if (!ROUTING.blocks(channel)) {
            // A wheel routing does not use is consumed only if the radar took it.
            return radarInput;
        }
        // The held set is sent before the SCROLL action so the server sees both in order.
        sendInput();
        Set<String> pulse = new HashSet<>(routedPressed());
        pulse.add(channel);
        // Play the key sound only when the wheel pulse changes the active outputs.
        if (!radarInput && !ControllerChords.outputs(pulse, outputUses, chords, exitChannel)
                .equals(ControllerChords.outputs(routedPressed(), outputUses, chords, exitChannel))) {
            mc.getSoundManager().play(keySound());
        }
        CompoundTag data = new CompoundTag();
        data.putUUID("Session", session);
        data.putString("Wheel", channel);
        data.putInt("Steps", ControllerInput.scrollSteps(delta));
        net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                new WirelessControllerActionPayload(WirelessControllerActionPayload.SCROLL, data));
        return true;
    }

    /**
     * The session is stopped, notifying the server, before the picker screen opens.
     */
    private static void openSelector() {
        stop(true);
        net.minecraft.client.Minecraft.getInstance()
                .setScreen(new ControllerChannelScreen(ControllerWireClient.selected()));
    }

    private static void sendInput() {
        // Does nothing without a session. sent is updated before sending, so tick() compares
        // against exactly what went out.
        if (session == null) {
            return;
        }
        CompoundTag data = new CompoundTag();
        data.putUUID("Session", session);
        sent = routedPressed();
        data.put("Pressed", ControllerSessions.strings(sent));
        // Lectern sessions also send the physical key state for the mounted model's animation.
        if (lectern != null) {
            data.put("VisualPressed", ControllerSessions.strings(modelPressed));
        }
        net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                new WirelessControllerActionPayload(WirelessControllerActionPayload.INPUT, data));
    }

    /**
     * Radar chord keys are removed, and the result is immutable so comparisons with sent go by
     * value.
     */
    private static Set<String> routedPressed() {
        Set<String> keys = new HashSet<>(ROUTING.pressed());
        keys.removeIf(RadarKeyHandler::claimsChordKey);
        return Set.copyOf(keys);
    }

    public static void stop(boolean notify) {
        // Snapshotting only when a session exists keeps an earlier closing animation running.
        // Elapsed 0.3 s with length 1.0 snapshots 0.7, which closingFor() counts back up to 1.0
        // over 0.3 s.
        if (session != null) {
            // Snapshot the fold position so the closing animation continues after the session ends.
            closingController = controller;
            closingMounted = lectern != null;
            closingAt = visualClock();
            closingFrom = Math.max(0.0, KeyboardControllerModel.animationLength() - modelElapsedSeconds());
        }
        // A server notice is sent only when asked and while a connection exists.
        if (session != null && notify && net.minecraft.client.Minecraft.getInstance().getConnection() != null) {
            CompoundTag data = new CompoundTag();
            data.putUUID("Session", session);
            net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                    new WirelessControllerActionPayload(WirelessControllerActionPayload.STOP, data));
        }
        // Routing receives the held keys so it can deal with keys still down at stop. exitChannel,
        // chords and outputUses are deliberately kept.
        ROUTING.stop(physicallyDown());
        session = null;
        controller = null;
        sent = Set.of();
        liveInputs = Set.of();
        modelPressed = Set.of();
        lectern = null;
        releaseMappings();
    }

    /**
     * Every vanilla mapping whose bound key is claimed is released and its queued clicks drained,
     * so controller or radar keys cannot fire game actions.
     */
    private static void releaseMappings() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        for (KeyMapping mapping : mc.options.keyMappings) {
            // Release blocked mappings and drain their queued clicks.
            if (blocks(mapping.getKey())) {
                mapping.setDown(false);
                while (mapping.consumeClick()) {
                }
            }
        }
    }

    private static boolean controllerStillPresent(net.minecraft.client.Minecraft mc) {
        // A mounted session needs the lectern at the binding to hold a controller with the
        // session's id, and the player in range. For the first 0.5 s a failed match is tolerated.
        if (lectern != null) {
            boolean valid = lectern.resolve(mc.level) instanceof WirelessLecternControllerBlockEntity lecternController
                    && controller.equals(ControllerSettings.id(lecternController.controller()));
            // Shortly after activation a missing mount is tolerated while the lectern state catches up.
            if (!valid && modelElapsedSeconds() < 0.5) {
                return true;
            }
            return valid && WirelessLecternControllerBlockEntity.playerInRange(mc.player, mc.level, lectern.pos());
        }
        // A held main-hand session also needs the original hotbar slot selected; the offhand
        // ignores the slot.
        return (hand != InteractionHand.MAIN_HAND || mc.player.getInventory().selected == slot)
                && mc.player.getItemInHand(hand).is(ModItems.WIRELESS_CONTROLLER.get())
                && controller.equals(ControllerSettings.id(mc.player.getItemInHand(hand)));
    }

    /**
     * Highest priority so routing, radar state and mapping releases are settled before
     * lower-priority tick listeners run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void tick(ClientTickEvent.Pre event) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // Without a world, all session state is cleared without notifying the server, and the
        // equip animation snaps to 0.
        if (mc.player == null || mc.level == null) {
            session = null;
            controller = null;
            closingController = null;
            lectern = null;
            modelPressed = Set.of();
            ROUTING.reset();
            RadarKeyHandler.resetInputs();
            // Without a world, reset immediately instead of animating.
            equipProgress.startWithValue(0.0);
            return;
        }
        // Pausing freezes the equip animation.
        if (!mc.isPaused()) {
            equipProgress.chase(active() && lectern == null ? 1.0 : 0.0, 0.2,
                            net.createmod.catnip.animation.LerpedFloat.Chaser.EXP)
                    .tickChaser();
        }
        Set<String> physical = physicallyDown();
        // Routing is reconciled with the polled state every tick, with or without a session.
        ROUTING.reconcile(physical);
        // The exit channel is reserved while a session is active or the exit key is still blocked.
        String reservedExit = (active() || ROUTING.blocks(exitChannel)) ? exitChannel : null;
        Set<String> radarInputs = RadarKeyHandler.reconcileInputs(physical, reservedExit);
        modelPressed = active() ? Set.copyOf(physical) : Set.of();
        // The session ends, notifying the server, when a screen opens, focus is lost, the player
        // dies or the controller is no longer where it was.
        if (session != null
                && (mc.screen != null
                        || !mc.isWindowActive()
                        || !mc.player.isAlive()
                        || !controllerStillPresent(mc))) {
            stop(true);
        }
        if (session != null) {
            recoverPhysicalPresses(mc, physical, radarInputs);
            // Input is resent on any change and otherwise every fifth unchanged tick.
            if (!sent.equals(routedPressed()) || ++ticks % 5 == 0) {
                sendInput();
            }
        }
        // Runs even without a session, because radar and still-blocked keys can claim mappings.
        releaseMappings();
        // The select hint shows every 40 ticks of the player's tick count, about every 2 seconds,
        // whenever the picker could open.
        if (mc.screen == null
                && ControllerWireBridge.available()
                && ControllerWireClient.canSelect()
                && mc.player.tickCount % 40 == 0) {
            mc.player.displayClientMessage(
                    Component.translatable(
                            "remote.create_fire_control.select_hint", SELECT_CHANNEL.getTranslatedKeyMessage()),
                    true);
        }
    }

    /**
     * Holds only static state and methods; not meant to be instantiated.
     */
    private WirelessControllerClient() {
    }
}
