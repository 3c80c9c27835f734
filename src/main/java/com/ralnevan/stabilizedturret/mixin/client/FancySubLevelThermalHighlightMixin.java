/*
 * Brightens sub-level section rendering while the fixed-light thermal mode is on. The HEAD hook of
 * renderSectionLayer saves the shader color and multiplies it, and the RETURN hook restores it.
 * The sky light scale read during that call is pinned to 15, the highest light level. The four
 * saved color fields and the active flag are instance state shared by the two hooks.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.client.ThermalRenderMode;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.ryanhcode.sable.sublevel.render.dispatcher.FancySubLevelRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = FancySubLevelRenderDispatcher.class, remap = false)
public abstract class FancySubLevelThermalHighlightMixin {

    /**
     * The red, green, blue and alpha fields hold the shader color that was current before the
     * boost; they are valid only while the active flag is set.
     */
    @Unique
    private float createFireControl$previousRed;

    @Unique
    private float createFireControl$previousGreen;

    @Unique
    private float createFireControl$previousBlue;

    @Unique
    private float createFireControl$previousAlpha;

    /**
     * Set only when the HEAD hook changed the color, so RETURN restores exactly then, even if the
     * thermal mode changes during the call.
     */
    @Unique
    private boolean createFireControl$thermalColorActive;

    @Inject(method = "renderSectionLayer", at = @At("HEAD"))
    private void createFireControl$beginHotSubLevel(CallbackInfo ci) {
        if (!ThermalRenderMode.isFixedLightThermal()) {
            // Cleared here so a flag left over from an earlier call cannot make RETURN write stale
            // colors.
            createFireControl$thermalColorActive = false;
            return;
        }

        // Indices 0 to 3 are red, green, blue and alpha; the values are copied into fields before
        // the color is overwritten.
        float[] color = RenderSystem.getShaderColor();
        createFireControl$previousRed = color[0];
        createFireControl$previousGreen = color[1];
        createFireControl$previousBlue = color[2];
        createFireControl$previousAlpha = color[3];
        createFireControl$thermalColorActive = true;

        // 热成像时放大子层级的着色颜色，使其显得更亮；原颜色在 RETURN 时恢复。
        RenderSystem.setShaderColor(4.0f, 4.0f, 4.0f, 1.0f);
    }

    @Inject(method = "renderSectionLayer", at = @At("RETURN"))
    private void createFireControl$endHotSubLevel(CallbackInfo ci) {
        // Nothing to restore when HEAD did not boost the color.
        if (!createFireControl$thermalColorActive) return;

        RenderSystem.setShaderColor(
                createFireControl$previousRed,
                createFireControl$previousGreen,
                createFireControl$previousBlue,
                createFireControl$previousAlpha);
        createFireControl$thermalColorActive = false;
    }

    /**
     * Each ClientSubLevel sky light scale read in renderSectionLayer becomes 15 in fixed-light
     * thermal mode, so sub-levels render fully lit regardless of their actual sky light.
     */
    @ModifyExpressionValue(method = "renderSectionLayer", at = @At(value = "INVOKE",
            target = "Ldev/ryanhcode/sable/sublevel/ClientSubLevel;getLatestSkyLightScale()I"))
    private int createFireControl$useFixedSubLevelSkyLight(int original) {
        // 热成像时把子层级的天空光缩放固定为 15。
        return ThermalRenderMode.isFixedLightThermal() ? 15 : original;
    }
}
