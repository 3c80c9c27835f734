/*
 * In thermal mode, renderSky is replaced by a clear of the color buffer to a flat dark gray.
 * renderClouds is skipped when thermal mode or the pod view is active.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.client.ClientAimState;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11C;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces the sky with a flat gray clear in thermal mode.
 */
@Mixin(LevelRenderer.class)
public abstract class LevelRendererThermalMixin {
    @Inject(method = "renderSky", at = @At("HEAD"), cancellable = true)
    private void stabilizedTurret$hideVisibleSpectrumSky(
            Matrix4f frustumMatrix, Matrix4f projectionMatrix, float partialTick,
            Camera camera, boolean isFoggy, Runnable skyFogSetup, CallbackInfo ci
    ) {
        if (ClientAimState.isThermal()) {
            // 0.12 on each channel is about 31 of 255. This clear color stays set after the method
            // returns.
            RenderSystem.clearColor(0.12F, 0.12F, 0.12F, 1.0F);
            // Clears only the color buffer, so depth is kept; Minecraft.ON_OSX is passed as the
            // clear call's error-check flag.
            RenderSystem.clear(GL11C.GL_COLOR_BUFFER_BIT, Minecraft.ON_OSX);
            ci.cancel();
        }
    }

    /**
     * Clouds are skipped in thermal mode and in the pod view.
     */
    @Inject(method = "renderClouds", at = @At("HEAD"), cancellable = true)
    private void stabilizedTurret$hideVisibleSpectrumClouds(
            PoseStack poseStack,
            Matrix4f frustumMatrix,
            Matrix4f projectionMatrix,
            float partialTick,
            double cameraX,
            double cameraY,
            double cameraZ,
            CallbackInfo ci
    ) {
        // The pod view hides clouds even when thermal mode is off.
        if (ClientAimState.isThermal() || ClientAimState.isPodView()) {
            ci.cancel();
        }
    }
}
