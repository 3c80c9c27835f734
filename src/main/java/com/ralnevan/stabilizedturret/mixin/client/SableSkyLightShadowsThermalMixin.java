/*
 * Forces SableSkyLightShadows.isEnabled to return false whenever ThermalRenderMode reports
 * fixed-light thermal; otherwise the original method runs and its result stands.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.client.ThermalRenderMode;

import dev.ryanhcode.sable.render.sky_light_shadow.SableSkyLightShadows;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reports Sable's sky light shadows as disabled while fixed-light thermal mode is active.
 */
@Mixin(value = SableSkyLightShadows.class, remap = false)
public abstract class SableSkyLightShadowsThermalMixin {
    @Inject(method = "isEnabled", at = @At("HEAD"), cancellable = true)
    private static void createFireControl$disableThermalSkyShadow(CallbackInfoReturnable<Boolean> cir) {
        // The check runs on every call and keeps no state, so shadows come back on the first call
        // after thermal mode ends.
        if (ThermalRenderMode.isFixedLightThermal()) {
            cir.setReturnValue(false);
        }
    }
}
