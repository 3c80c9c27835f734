package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.content.display.ConnectedDisplayBlockEntity;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Client side of the god-mode video on a connected display. No video source ships with the mod,
 * so no frames are ever decoded: isVideoReady stays false, textureLocation returns null and the
 * renderer shows downloadStatusMessage instead of a picture.
 */
public final class ConnectedDisplayVideoPlayer {
    /**
     * Game time at which each controller's playback was started, recorded while the renderer asks
     * for frames. Weak keys let removed displays drop out on their own.
     */
    private static final Map<ConnectedDisplayBlockEntity, Long> PLAYBACK = new WeakHashMap<>();

    private ConnectedDisplayVideoPlayer() {
    }

    /** False while no video is available, which hides the god-mode switch. */
    public static boolean isVideoReady() {
        return false;
    }

    /**
     * Records the controller's playback start and returns the current frame's texture, or null
     * when there is no frame to show, which is always the case without a video.
     */
    public static ResourceLocation textureLocation(ConnectedDisplayBlockEntity controller, float partialTick) {
        PLAYBACK.put(controller, controller.getGodModeVideoStartedAt());
        return null;
    }

    /** Forgets the controller's playback; the renderer calls this on every frame the video is off. */
    public static void stop(ConnectedDisplayBlockEntity controller) {
        PLAYBACK.remove(controller);
    }

    /** Shown in place of the picture while textureLocation has no frame. */
    public static Component downloadStatusMessage() {
        return Component.translatableWithFallback(
                "screen.create_fire_control.connected_display.video_unavailable", "No video available");
    }
}
