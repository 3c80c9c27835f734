// Stand-in for net.minecraft.client.renderer.GameRenderer (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;

/** Holds the main camera and light texture. No shaders are loaded, so the shader getters give null. */
public class GameRenderer {
    private final Camera mainCamera = new Camera();
    private final LightTexture lightTexture = new LightTexture();

    public Camera getMainCamera() {
        return mainCamera;
    }

    public LightTexture lightTexture() {
        return lightTexture;
    }

    /** Draws the level for a frame; the stand-in has no window to draw to. */
    public void renderLevel(DeltaTracker deltaTracker) {
    }

    /** The far clipping plane: four times the render distance, in blocks. */
    public float getDepthFar() {
        return Minecraft.getInstance().options.getEffectiveRenderDistance() * 16 * 4.0F;
    }

    /** The field of view in degrees: the normal 70, with no option or effect changing it. */
    private double getFov(Camera camera, float partialTick, boolean useFovSetting) {
        return 70.0D;
    }

    public static ShaderInstance getPositionColorShader() {
        return null;
    }

    public static ShaderInstance getPositionTexShader() {
        return null;
    }

    public static ShaderInstance getPositionTexColorShader() {
        return null;
    }

    public static ShaderInstance getParticleShader() {
        return null;
    }

    public static ShaderInstance getRendertypeSolidShader() {
        return null;
    }

    public static ShaderInstance getRendertypeCutoutMippedShader() {
        return null;
    }

    public static ShaderInstance getRendertypeCutoutShader() {
        return null;
    }

    public static ShaderInstance getRendertypeTranslucentShader() {
        return null;
    }

    public static ShaderInstance getRendertypeTripwireShader() {
        return null;
    }
}
