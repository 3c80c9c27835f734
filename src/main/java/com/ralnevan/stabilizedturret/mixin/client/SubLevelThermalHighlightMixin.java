/*
 * Adjusts the uniforms of the shader Sable prepares for sub-level rendering. After
 * setupDynamicEffects, fixed-light thermal mode switches off Sable's normal lighting and shadows
 * and pins sky-light scale to 1. In the same mode, the colour modulator is set to 4 on sub-levels.
 * Otherwise the modulator is put back to 1, and every value is pushed to GL only when the caller
 * asked for an upload.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.client.ThermalRenderMode;
import com.mojang.blaze3d.shaders.Uniform;

import dev.ryanhcode.sable.sublevel.render.dispatcher.VanillaSubLevelRenderDispatcher;

import net.minecraft.client.renderer.ShaderInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * In fixed-light thermal mode, turns off Sable's normal lighting and shadows and
 * brightens sub-level geometry through the color modulator.
 */
@Mixin(value = VanillaSubLevelRenderDispatcher.class, remap = false)
public abstract class SubLevelThermalHighlightMixin {
    @Inject(method = "setupDynamicEffects", at = @At("TAIL"))
    private static void stabilizedTurret$markPhysicalStructures(
            ShaderInstance shader,
            boolean onSubLevel,
            boolean upload,
            CallbackInfo ci
    ) {
        // The three Sable uniforms are written only in thermal mode. Outside it they keep whatever
        // setupDynamicEffects itself set.
        if (ThermalRenderMode.isFixedLightThermal()) {
            setFloat(shader, "SableEnableNormalLighting", 0.0F, upload);
            setFloat(shader, "SableShadowsEnabled", 0.0F, upload);
            setFloat(shader, "SableSkyLightScale", 1.0F, upload);
        }
        // Shaders without a colour modulator are left alone.
        if (shader.COLOR_MODULATOR != null) {
            // With thermal mode on, sub-level geometry is multiplied by 4 in RGB while alpha stays
            // at 1; a colour channel of 0.2, for example, becomes 0.8 before the shader's own
            // clamping.
            if (onSubLevel && ThermalRenderMode.isFixedLightThermal()) {
                shader.COLOR_MODULATOR.set(4.0F, 4.0F, 4.0F, 1.0F);
            } else {
                // The reset runs on every call, so a modulator left at 4 by a sub-level draw does
                // not carry over to later non-sub-level draws or to draws after thermal mode ends.
                shader.COLOR_MODULATOR.set(1.0F, 1.0F, 1.0F, 1.0F);
            }
            if (upload) {
                shader.COLOR_MODULATOR.upload();
            }
        }
    }

    /**
     * Writes one float uniform by name, uploading it only when asked. Uniforms the shader does not
     * declare are skipped without error.
     */
    private static void setFloat(ShaderInstance shader, String name, float value, boolean upload) {
        Uniform uniform = shader.getUniform(name);
        if (uniform == null) {
            return;
        }
        uniform.set(value);
        if (upload) {
            uniform.upload();
        }
    }
}
