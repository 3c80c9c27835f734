// Stand-in for net.minecraft.client.renderer.FogRenderer (host/library code not served by any registry): only the members this mod calls.
// Rendering is a plain stand-in: the fog colour and distances are handed to the stand-in RenderSystem, which draws nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;

public class FogRenderer {
    private static float fogRed = 0.75f;
    private static float fogGreen = 0.85f;
    private static float fogBlue = 1.0f;

    /** Sets the clear colour to the fog colour (a fixed sky colour in the stand-in). */
    public static void setupColor(Camera camera, float partialTick, ClientLevel level, int renderDistanceChunks, float bossColorModifier) {
        RenderSystem.clearColor(fogRed, fogGreen, fogBlue, 0.0f);
    }

    /** Sky fog runs from the camera to the view distance; terrain fog covers the last tenth of it. */
    public static void setupFog(Camera camera, FogMode fogMode, float viewDistance, boolean thickFog, float partialTick) {
        RenderSystem.setShaderFogStart(fogMode == FogMode.FOG_SKY ? 0.0f : viewDistance * 0.9f);
        RenderSystem.setShaderFogEnd(viewDistance);
        RenderSystem.setShaderFogShape(FogShape.SPHERE);
    }

    public enum FogMode {
        FOG_SKY,
        FOG_TERRAIN
    }
}
