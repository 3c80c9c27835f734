/*
 * Tracks whether the remote weapon station is under control, cancels attack and use key actions
 * while it is, reports the left mouse button to the server and smooths a right-button zoom. accept
 * switches control on or off, the client tick samples the mouse buttons unless a screen is open or
 * WirelessControllerClient.blocks returns true for that button, and the FOV event eases toward the
 * zoom chosen there.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.client.remote.WirelessControllerClient;
import com.ralnevan.stabilizedturret.network.RemoteWeaponStationInputPayload;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

/**
 * Client-side firing and zoom state for the remote weapon station.
 *
 * <p>Left-button firing input is reported to the server. Holding the right button zooms in; the
 * FOV factor is interpolated over time so zooming in and out is smooth.</p>
 */
@EventBusSubscriber(modid = "create_fire_control", value = Dist.CLIENT)
public final class RemoteWeaponStationControlClient {
    /**
     * Zooming targets an FOV factor of 1 / 1.75, about 0.571.
     */
    private static final double ZOOM_MAGNIFICATION = 1.75;
    /**
     * After 0.18 seconds of holding, the factor has covered about 63% of the way to its target.
     */
    private static final double ZOOM_TIME_CONSTANT_SECONDS = 0.18;
    private static boolean active;
    private static boolean lastFiring;
    private static boolean zoomHeld;
    private static double displayedFovFactor = 1.0;
    private static long lastZoomUpdateNanos;

    private RemoteWeaponStationControlClient() {}

    /**
     * Turning control off clears firing and zoom so the FOV eases back to 1; resetting the
     * timestamp keeps the next FOV step from counting time spent before the change.
     */
    public static void accept(boolean nextActive) {
        active = nextActive;
        if (!active) {
            lastFiring = false;
            zoomHeld = false;
        }
        lastZoomUpdateNanos = System.nanoTime();
    }

    @SubscribeEvent
    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        if (!active || !(event.isAttack() || event.isUseItem())) return;
        event.setSwingHand(false);
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        var minecraft = Minecraft.getInstance();
        // No player or level ends control and clears all input state.
        if (minecraft.player == null || minecraft.level == null) {
            active = false;
            lastFiring = false;
            zoomHeld = false;
            return;
        }
        var canCapture = active && minecraft.screen == null && minecraft.getWindow() != null;
        var rawFiring = canCapture
                && !WirelessControllerClient.blocks(true, 0)
                && GLFW.glfwGetMouseButton(minecraft.getWindow().getWindow(),
                        GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;
        zoomHeld = canCapture
                && !WirelessControllerClient.blocks(true, 1)
                && GLFW.glfwGetMouseButton(minecraft.getWindow().getWindow(),
                        GLFW.GLFW_MOUSE_BUTTON_RIGHT) == GLFW.GLFW_PRESS;
        // Sends on every change and, while active, repeats the current state every 5 player ticks.
        if (active && (rawFiring != lastFiring || minecraft.player.tickCount % 5 == 0)) {
            PacketDistributor.sendToServer(new RemoteWeaponStationInputPayload(rawFiring));
        }
        lastFiring = rawFiring;
    }

    @SubscribeEvent
    public static void onComputeFov(ComputeFovModifierEvent event) {
        var now = System.nanoTime();
        if (lastZoomUpdateNanos == 0L) lastZoomUpdateNanos = now;
        // Frame time in seconds, clamped to 0 to 0.1, so even after a long pause one step moves at
        // most 1 - exp(-0.1 / 0.18), about 43% of the way.
        var delta = Math.min(0.1, Math.max(0.0, (now - lastZoomUpdateNanos) / 1_000_000_000.0));
        lastZoomUpdateNanos = now;

        var target = active && zoomHeld ? 1.0 / ZOOM_MAGNIFICATION : 1.0;
        // Blend from the factor visible on screen rather than from the target, so a rapid
        // release/press pair reverses from the current zoom value.
        var alpha = 1.0 - Math.exp(-delta / ZOOM_TIME_CONSTANT_SECONDS);
        // At 60 frames per second delta is about 0.0167, so alpha is about 0.088 per frame.
        displayedFovFactor += (target - displayedFovFactor) * alpha;
        if (Math.abs(target - displayedFovFactor) < 0.0001) displayedFovFactor = target;
        // Once control is off and the zoom has settled at 1, the FOV is left untouched.
        if (!active && Math.abs(displayedFovFactor - 1.0) <= 0.0001) return;
        event.setNewFovModifier((float)(event.getNewFovModifier() * displayedFovFactor));
    }
}
