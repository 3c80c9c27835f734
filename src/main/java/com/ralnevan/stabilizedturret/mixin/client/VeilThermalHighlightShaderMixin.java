package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.client.ThermalHighlightShaderPatcher;
import com.ralnevan.stabilizedturret.client.ThermalRenderMode;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Applies the thermal highlight patch to shaders processed by Veil's vanilla
 * shader processor.
 */
@Pseudo
@Mixin(targets = "foundry.veil.impl.client.render.shader.processor.VanillaShaderProcessor",
        remap = false)
public abstract class VeilThermalHighlightShaderMixin {
    @Inject(method = "modify", at = @At("RETURN"), cancellable = true, require = 0)
    private static void createFireControl$patchSableWhiteHot(final CallbackInfoReturnable<String> cir) {
        final String source = cir.getReturnValue();
        if (ThermalRenderMode.isShaderPackInUseNow()) {
            // Leave the source untouched while a shader pack is active.
            cir.setReturnValue(source);
            return;
        }
        cir.setReturnValue(ThermalHighlightShaderPatcher.patch(source));
    }
}
