/*
 * Two static hooks on the fog renderer. After setupColor, thermal view overwrites the computed fog
 * color and the GL clear color with a flat gray. After setupFog, when the camera is not in a
 * fluid, the fog is pushed out to the largest far distance reported by four effect sources. This
 * keeps distant impacts, hit particles, missiles and trails from being hidden in fog.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.client.AircraftHitParticles;
import com.ralnevan.stabilizedturret.client.ClientAimState;
import com.ralnevan.stabilizedturret.client.ClientWeaponViewState;
import com.ralnevan.stabilizedturret.client.MathematicalMissileVisuals;
import com.ralnevan.stabilizedturret.client.RemoteImpactRenderManager;
import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.world.level.material.FogType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 热成像模式下将背景雾色设为深灰，并为远距离效果延伸雾距。
 */
@Mixin(FogRenderer.class)
public abstract class FogRendererMixin {

    /**
     * One gray level used for the red, green and blue of both the fog color and the clear color.
     */
    private static final float THERMAL_BACKGROUND = 0.12f;

    /**
     * These shadowed fields let the hook overwrite the fog color setupColor just computed.
     */
    @Shadow private static float fogRed;
    @Shadow private static float fogGreen;
    @Shadow private static float fogBlue;

    @Inject(method = "setupColor", at = @At("RETURN"))
    private static void stabilizedTurret$useThermalFogColor(
            Camera camera, float partialTick, ClientLevel level,
            int renderDistanceChunks, float bossColorModifier,
            CallbackInfo ci) {
        if (!ClientAimState.isThermal()) {
            return;
        }
        fogRed = THERMAL_BACKGROUND;
        fogGreen = THERMAL_BACKGROUND;
        fogBlue = THERMAL_BACKGROUND;
        // The clear color is set to the same gray so the sky background matches the thermal fog.
        RenderSystem.clearColor(
                THERMAL_BACKGROUND,
                THERMAL_BACKGROUND,
                THERMAL_BACKGROUND,
                0.0f);
    }

    @Inject(method = "setupFog", at = @At("RETURN"))
    private static void stabilizedTurret$extendRemoteImpactFog(
            Camera camera, FogRenderer.FogMode fogMode,
            float viewDistance, boolean entity, float partialTick,
            CallbackInfo ci) {
        // Underwater, lava and similar fluid fog is left as vanilla sets it.
        if (camera.getFluidInCamera() != FogType.NONE) return;

        // 取所有远距离效果所需的最大距离，雾在其前 768 格内过渡。
        float required = Math.max(
                RemoteImpactRenderManager.requiredFarDistance(),
                AircraftHitParticles.requiredFarDistance());
        required = Math.max(required, MathematicalMissileVisuals.antiRadiationFarDistance());
        required = Math.max(required, ClientWeaponViewState.requiredTrailFarDistance());
        // When no effect needs extra range, or the view distance already covers it, the vanilla
        // fog stays.
        if (required <= 0.0f) return;
        if (required <= viewDistance) return;

        // Example: if required is 2000 and viewDistance is 512, fog runs from 1232 to 2000; if
        // required is 900, the start is clamped to 512, so fog never starts nearer than vanilla.
        float fogStart = Math.max(viewDistance, required - 768.0f);
        RenderSystem.setShaderFogStart(fogStart);
        RenderSystem.setShaderFogEnd(required);
        RenderSystem.setShaderFogShape(FogShape.CYLINDER);
    }
}
