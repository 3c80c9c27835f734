/*
 * Cancels Iris's CompositeRenderer.renderAll at its head whenever ThermalRenderMode reports
 * shader-pack thermal rendering. @Pseudo and require = 0 let the game run when Iris is absent or
 * when renderAll is not matched.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.client.ThermalRenderMode;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips the whole Iris composite stage while shader-pack thermal
 * rendering is active.
 */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.pipeline.CompositeRenderer", remap = false)
public abstract class IrisThermalCompositeBypassMixin {
    @Inject(method = "renderAll", at = @At("HEAD"), cancellable = true, require = 0)
    private void createFireControl$skipShaderPackComposite(CallbackInfo ci) {
        if (ThermalRenderMode.isShaderPackThermal()) ci.cancel();
    }
}
