package com.ralnevan.stabilizedturret.content.missile.client.depth;

import net.minecraft.world.phys.Vec3;

/** Client-only scene-depth backend. Voxy is used when loaded, vanilla otherwise. */
public interface SceneDepthProvider {
    SceneDepthProvider VANILLA = new VanillaSceneDepthProvider();
    SceneDepthProvider VOXY = new VoxyDepthProvider();

    boolean isAvailable();
    boolean isOccluded(Vec3 point);

    /**
     * Voxy is used whenever its mod is loaded; otherwise the vanilla clip is used. Both are shared
     * instances.
     */
    static SceneDepthProvider current() {
        return VOXY.isAvailable() ? VOXY : VANILLA;
    }
}
