/*
 * Routes keyboard, mouse and wheel input to aircraft radar actions during a wireless controller
 * session with an aircraft-mode radar, and handles the standalone radar lock key outside that
 * mode. input tracks single presses and releases, reconcileInputs replaces the tracked held set
 * with a physical snapshot, and scroll fires one-off taps. All three feed activateBindings, which
 * claims two-key chords before firing the other bindings. The static sets are shared state: scan
 * actions held or tapped between reconciliations become at most one slew per reconcileInputs call.
 * updateSight stores the latest sight ray, and lock requests reuse it while it is at most five
 * ticks old.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.client.remote.WirelessControllerClient;
import com.ralnevan.stabilizedturret.content.controller.AircraftRadarKeys;
import com.ralnevan.stabilizedturret.content.controller.AircraftRadarMode;
import com.ralnevan.stabilizedturret.content.remote.ControllerInput;
import com.ralnevan.stabilizedturret.network.AircraftRadarControlPayload;
import com.ralnevan.stabilizedturret.network.RadarLockPayload;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "create_fire_control", value = Dist.CLIENT)
public final class RadarKeyHandler {
    /**
     * Lock key used outside aircraft mode, defaulting to R; it reaches the game through register
     * and registerMappings.
     */
    public static final KeyMapping RADAR_LOCK = new KeyMapping(
            "key.create_fire_control.radar_lock", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_R,
            "key.categories.create_fire_control");

    /** Signals currently suppressed from game input. */
    private static final Set<String> capturedKeys = new HashSet<>();
    /** Physical channels currently held; used to isolate fresh activations. */
    private static final Set<String> downKeys = new HashSet<>();
    /** Keys claimed by a currently satisfied two-key binding. */
    private static final Set<String> chordKeys = new HashSet<>();
    /** Scan-motion actions whose inputs are still held. */
    private static final Set<AircraftRadarControlPayload.Action> heldScanActions =
            EnumSet.noneOf(AircraftRadarControlPayload.Action.class);
    /** Scan-motion actions activated since the previous reconciliation. */
    private static final Set<AircraftRadarControlPayload.Action> tappedScanActions =
            EnumSet.noneOf(AircraftRadarControlPayload.Action.class);
    /**
     * Whether the previous reconcileInputs call had aircraft control; keys already held when
     * control begins are recorded but do not fire bindings.
     */
    private static boolean wasControllingAircraft;

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // Guidance state advances every client tick, before lock clicks are handled.
        ClientTelevisionGuidanceState.tick();
        // Drains every queued click, so a click skipped by the checks below is still consumed and
        // does not fire later when the conditions change.
        while (RADAR_LOCK.consumeClick()) {
            if (!ClientRadarState.isActive() || ClientRadarState.isAircraftMode()
                    || Minecraft.getInstance().screen != null || AntiRadiationHudRenderer.selected())
                continue;
            UUID current = ClientRadarState.getLockedTarget();
            // Toggle: with a lock held, null is sent to release it; otherwise the contact nearest
            // the reticle is requested, which may itself be null.
            UUID target = current == null ? RadarHudRenderer.findNearestContactToReticle() : null;
            PacketDistributor.sendToServer(new RadarLockPayload(target));
        }
    }

    /** Whether game input must not see this key. */
    public static boolean blocks(InputConstants.Key key) {
        String channel = channel(key);
        // A captured channel stays blocked until it is released, even after control ends; while
        // control is possible, any channel mapped to an enabled binding is blocked too.
        return capturedKeys.contains(channel) || canControlAircraft() && captures(channel);
    }

    /**
     * Tracks a key press or release and fires bindings it completes.
     *
     * @return whether game input should be suppressed
     */
    public static boolean input(InputConstants.Key key, int action) {
        String channel = channel(key);
        // Scancodes with no matching controller key are neither tracked nor blocked.
        if (channel.isEmpty()) return false;
        // Action 0 is a release; 1 is a first press, and any other value such as auto-repeat only
        // keeps the key captured.
        if (action == 0) {
            downKeys.remove(channel);
            chordKeys.remove(channel);
            // A held scan action ends as soon as any of its inputs is up, so a two-key slew stops
            // when either key is released.
            heldScanActions.removeIf(binding -> !downKeys.containsAll(bindingInputs(binding)));
            // True only if the press was captured, so a release is suppressed exactly when its
            // press was.
            return capturedKeys.remove(channel);
        }
        // False for a key already down, so auto-repeat cannot fire bindings again.
        boolean fresh = downKeys.add(channel);
        if (canControlAircraft() && captures(channel)) {
            capturedKeys.add(channel);
            // Only the newly pressed channel counts as fresh, so a binding fires when its last
            // missing input goes down, not because of keys held earlier.
            if (fresh && action == 1) activateBindings(downKeys, Set.of(channel), true);
        }
        return capturedKeys.contains(channel);
    }

    /**
     * Reconciles tracked keys with the physical snapshot, excluding the exit key, fires bindings
     * completed by newly held keys and sends scan motion.
     *
     * @return the channels currently captured
     */
    public static Set<String> reconcileInputs(Set<String> physical, @Nullable String exitChannel) {
        // Keys no longer physically held lose their capture, which covers releases that input
        // never saw.
        capturedKeys.retainAll(physical);
        Set<String> current = new HashSet<>(physical);
        // The exit key is never tracked, so it cannot complete a binding or be captured.
        current.remove(exitChannel);
        chordKeys.retainAll(current);
        boolean controlling = canControlAircraft();
        if (controlling) {
            Set<String> fresh = new HashSet<>(current);
            fresh.removeAll(downKeys);
            // Skipped on the first reconcile with control, so keys held when control begins do not
            // fire.
            if (wasControllingAircraft && !fresh.isEmpty()) {
                activateBindings(current, fresh, true);
            }
            // Every held channel mapped to an enabled binding is captured, including channels
            // pressed before control began.
            current.stream().filter(RadarKeyHandler::captures).forEach(capturedKeys::add);
        }
        downKeys.clear();
        downKeys.addAll(current);
        // Outside search mode, held scan actions are dropped, so slewing does not resume by itself
        // when search mode returns.
        if (controlling && canMoveScan()) {
            heldScanActions.removeIf(binding -> !downKeys.containsAll(bindingInputs(binding)));
            // Runs before tappedScanActions is cleared, so a tap recorded since the last reconcile
            // slews once even if its key is already up.
            sendScanMotion();
        } else {
            heldScanActions.clear();
        }
        tappedScanActions.clear();
        wasControllingAircraft = controlling;
        // Returns a copy, so callers cannot alter capturedKeys.
        return Set.copyOf(capturedKeys);
    }

    /**
     * Fires bindings completed by a wheel pulse as a one-off tap.
     *
     * @return whether the wheel input was consumed
     */
    public static boolean scroll(String wheel, Set<String> physical, String exitChannel) {
        // The wheel is consumed only while control is possible and its channel maps to an enabled
        // binding.
        if (!canControlAircraft() || !captures(wheel)) return false;
        Set<String> pulse = new HashSet<>(physical);
        pulse.remove(exitChannel);
        pulse.add(wheel);
        // hold is false, so scan actions are only tapped: one wheel pulse gives one slew at the
        // next reconcile.
        activateBindings(pulse, Set.of(wheel), false);
        return true;
    }

    /** Activate every enabled binding completed by the fresh inputs. */
    private static void activateBindings(Set<String> down, Set<String> fresh, boolean hold) {
        // The first pass claims the inputs of every newly completed two-key binding before
        // anything fires. Example: with A held and B pressed, a chord on A+B claims both keys, and
        // a binding whose key is A is skipped and dropped from the held and tapped scan actions.
        for (AircraftRadarControlPayload.Action binding : AircraftRadarKeys.ACTIONS) {
            List<String> inputs = bindingInputs(binding);
            if (bindingEnabled(binding) && inputs.size() == 2 && down.containsAll(inputs)
                    && inputs.stream().anyMatch(fresh::contains)) {
                chordKeys.addAll(inputs);
            }
        }
        heldScanActions.removeIf(RadarKeyHandler::blockedSingle);
        tappedScanActions.removeIf(RadarKeyHandler::blockedSingle);
        boolean activated = false;
        for (AircraftRadarControlPayload.Action binding : AircraftRadarKeys.ACTIONS) {
            if (!bindingEnabled(binding) || blockedSingle(binding)) continue;
            List<String> inputs = bindingInputs(binding);
            // A binding fires only when all its inputs are down and at least one is fresh; an
            // empty input list therefore never fires.
            if (!down.containsAll(inputs) || inputs.stream().noneMatch(fresh::contains)) continue;
            if (binding.movesScan()) {
                if (hold) heldScanActions.add(binding);
                tappedScanActions.add(binding);
            } else if (binding == AircraftRadarControlPayload.Action.CYCLE_TARGET) {
                sendTargetCycle();
            } else {
                // LOCK sends the stored sight ray only while hasFreshSight holds; otherwise it
                // sends a zero direction with no origin.
                boolean useSight = binding == AircraftRadarControlPayload.Action.LOCK && hasFreshSight();
                send(binding, useSight ? sightDirection : Vec3.ZERO, useSight ? sightOrigin : null);
            }
            activated = true;
        }
        // Plays one key sound per call, however many bindings fired.
        if (activated) Minecraft.getInstance().getSoundManager()
                .play(WirelessControllerClient.keySound());
    }

    /** Discards all captured and held input state. */
    public static void resetInputs() {
        capturedKeys.clear();
        downKeys.clear();
        chordKeys.clear();
        heldScanActions.clear();
        tappedScanActions.clear();
        wasControllingAircraft = false;
    }

    /** The controller channel for this key; empty when a scancode has no matching key. */
    static String channel(InputConstants.Key key) {
        InputConstants.Key physical = physicalKey(key);
        // Keys still of scancode type after physicalKey map to the empty channel; mouse and keysym
        // keys go to ControllerInput.channel with a mouse flag.
        return physical.getType() == InputConstants.Type.SCANCODE ? ""
                : ControllerInput.channel(physical.getType() == InputConstants.Type.MOUSE,
                        physical.getValue());
    }

    private static InputConstants.Key physicalKey(InputConstants.Key key) {
        // Keysym and mouse keys, and negative scancodes, pass through unchanged.
        if (key.getType() != InputConstants.Type.SCANCODE || key.getValue() < 0) return key;
        // Linear scan over the keyboard entries of ControllerInput.ALL; the first entry whose GLFW
        // scancode matches is returned as a keysym.
        for (ControllerInput input : ControllerInput.ALL) {
            if (!input.mouse()
                    && GLFW.glfwGetKeyScancode(input.code()) == key.getValue()) {
                return InputConstants.Type.KEYSYM.getOrCreate(input.code());
            }
        }
        return key;
    }

    private static boolean canControlAircraft() {
        return WirelessControllerClient.active() && hasAircraftRadarSession();
    }

    private static boolean hasAircraftRadarSession() {
        Minecraft mc = Minecraft.getInstance();
        // Every condition must hold: riding an entity, no screen open, window focused, weapon view
        // and television guidance inactive, and radar in aircraft mode.
        return mc != null && mc.level != null && mc.player != null && mc.player.isPassenger()
                && mc.screen == null
                && mc.isWindowActive() && !ClientWeaponViewState.isActive()
                && !ClientTelevisionGuidanceState.isActive()
                && ClientRadarState.isAircraftMode();
    }

    private static boolean captures(String channel) {
        // A channel captures only while some enabled binding lists it among its inputs, so
        // captures change with radar power and mode.
        return !channel.isEmpty() && AircraftRadarKeys.ACTIONS.stream()
                .anyMatch(binding -> bindingEnabled(binding) && bindingInputs(binding).contains(channel));
    }

    /** Scan and target-cycle bindings need search mode; the rest need an active radar, except the power toggle. */
    private static boolean bindingEnabled(AircraftRadarControlPayload.Action binding) {
        if (binding.movesScan() || binding == AircraftRadarControlPayload.Action.CYCLE_TARGET) return canMoveScan();
        return binding == AircraftRadarControlPayload.Action.TOGGLE_POWER || ClientRadarState.isActive();
    }

    private static List<String> bindingInputs(AircraftRadarControlPayload.Action binding) {
        return ClientRadarState.getAircraftRadarKeys().inputs(binding);
    }

    private static boolean blockedSingle(AircraftRadarControlPayload.Action binding) {
        // Looks up the binding's key channel and checks it against chordKeys.
        return claimsChordKey(ClientRadarState.getAircraftRadarKeys().key(binding));
    }

    /** A single-key binding is blocked while its key belongs to a satisfied two-key binding. */
    public static boolean claimsChordKey(String channel) {
        return chordKeys.contains(channel);
    }

    private static boolean canMoveScan() {
        return ClientRadarState.isActive()
                && ClientRadarState.getAircraftRadarMode() == AircraftRadarMode.SEARCH;
    }

    private static void sendScanMotion() {
        // Each direction counts as 0 or 1, so opposite directions cancel: right and up give (1, 1,
        // 0), while right and left give 0 and nothing is sent.
        int horizontal = scanInput(AircraftRadarControlPayload.Action.SCAN_RIGHT)
                - scanInput(AircraftRadarControlPayload.Action.SCAN_LEFT);
        int vertical = scanInput(AircraftRadarControlPayload.Action.SCAN_UP)
                - scanInput(AircraftRadarControlPayload.Action.SCAN_DOWN);
        if (horizontal != 0 || vertical != 0) {
            send(AircraftRadarControlPayload.Action.SLEW_SCAN, new Vec3(horizontal, vertical, 0D), null);
        }
    }

    private static int scanInput(AircraftRadarControlPayload.Action direction) {
        return tappedScanActions.contains(direction) || heldScanActions.contains(direction) ? 1 : 0;
    }

    private static void sendTargetCycle() {
        Minecraft minecraft = Minecraft.getInstance();
        Window window = minecraft.getWindow();
        RadarHudRenderer.CameraProjection camera = RadarHudRenderer.cameraProjection(
                minecraft, window.getGuiScaledHeight(), minecraft.getTimer().getGameTimeDeltaPartialTick(true));
        // The reticle offset is a percentage of the scaled screen size, e.g. width 480 with offset
        // 10 gives 48; scoped aiming uses a zero offset.
        double x = ClientAimState.isScoped() ? 0D : window.getGuiScaledWidth() * ClientAimState.getViewAimOffsetX() / 100D;
        double y = ClientAimState.isScoped() ? 0D : window.getGuiScaledHeight() * ClientAimState.getViewAimOffsetY() / 100D;
        send(AircraftRadarControlPayload.Action.CYCLE_TARGET, camera.direction(
                new RadarHudRenderer.ProjectedOffset(x, y)), camera.position());
    }

    /** Records the latest sight ray for lock requests and sends it at most once per game tick. */
    static void updateSight(Vec3 origin, Vec3 direction) {
        if (!ClientRadarState.isActive() || !hasAircraftRadarSession()) return;
        // The level is non-null here because hasAircraftRadarSession has just checked it.
        ClientLevel level = Minecraft.getInstance().level;
        long now = level.getGameTime();
        // Sends on the first call in a game tick or after a level change; later calls in the same
        // tick only overwrite the stored ray.
        boolean sendFrame = sightLevel != level || sightTick != now;
        sightLevel = level;
        sightTick = now;
        sightOrigin = origin;
        sightDirection = direction;
        if (sendFrame) {
            send(AircraftRadarControlPayload.Action.AIM, direction, origin);
        }
    }

    private static boolean hasFreshSight() {
        ClientLevel level = Minecraft.getInstance().level;
        // Rejects a ray from another level, and any ray while the radar mode is not an acquisition
        // mode.
        if (level == null || sightLevel != level || !ClientRadarState.getAircraftRadarMode().isAcquisition()) return false;
        long age = level.getGameTime() - sightTick;
        // Age is in game ticks: a ray stored at tick 100 stays fresh through tick 105; a negative
        // age is rejected.
        return age >= 0L && age <= 5L;
    }

    /**
     * Latest ray from updateSight; sightOrigin stays null and sightDirection stays zero until the
     * first update.
     */
    private static ClientLevel sightLevel;
    private static long sightTick;
    private static Vec3 sightOrigin;
    private static Vec3 sightDirection = Vec3.ZERO;

    /**
     * origin may be null; direction is ZERO for actions that carry no aim.
     */
    private static void send(AircraftRadarControlPayload.Action action, Vec3 direction, @Nullable Vec3 origin) {
        PacketDistributor.sendToServer(new AircraftRadarControlPayload(action, direction, origin));
    }

    /**
     * Takes the mod event bus, so RADAR_LOCK is registered through registerMappings.
     */
    public static void register(IEventBus modBus) {
        modBus.addListener(RadarKeyHandler::registerMappings);
    }

    private static void registerMappings(RegisterKeyMappingsEvent event) {
        event.register(RADAR_LOCK);
    }

    private RadarKeyHandler() {}
}
