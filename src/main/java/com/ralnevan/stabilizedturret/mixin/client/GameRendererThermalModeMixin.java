/*
 * Calls ThermalRenderMode.refresh at the head of renderLevel, so the thermal mode is updated once
 * per frame before world rendering begins. The sub-level and Iris hooks in this package query
 * ThermalRenderMode to decide how to draw.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.client.ThermalRenderMode;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 每帧世界渲染开始前刷新热成像渲染模式。
 */
@Mixin(GameRenderer.class)
public abstract class GameRendererThermalModeMixin {

    @Inject(method = "renderLevel", at = @At("HEAD"))
    private void createFireControl$selectThermalRenderer(DeltaTracker deltaTracker,
                                                          CallbackInfo callback) {
        ThermalRenderMode.refresh();
    }
}
