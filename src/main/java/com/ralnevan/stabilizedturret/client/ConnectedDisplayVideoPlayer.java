package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.content.display.ConnectedDisplayBlockEntity;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Client side of the god-mode video on a connected display. No video source ships with the mod,
 * so no frames are ever decoded: isVideoReady stays false, textureLocation returns null and the
 * renderer shows downloadStatusMessage instead of a picture.
 */
public final class ConnectedDisplayVideoPlayer {
    private ConnectedDisplayVideoPlayer() {
    }

    /** False while no video is available, which hides the god-mode switch. */
    public static boolean isVideoReady() {
        return false;
    }

    /** The current frame's texture, or null when there is no frame to show: always, without a video. */
    public static ResourceLocation textureLocation(ConnectedDisplayBlockEntity controller, float partialTick) {
        return null;
    }

    /** The renderer calls this on every frame the video is off; nothing plays, so nothing stops. */
    public static void stop(ConnectedDisplayBlockEntity controller) {
    }

    /** Shown in place of the picture while textureLocation has no frame. */
    public static Component downloadStatusMessage() {
        return Component.translatableWithFallback(
                "screen.create_fire_control.connected_display.video_unavailable", "No video available");
    }
}
