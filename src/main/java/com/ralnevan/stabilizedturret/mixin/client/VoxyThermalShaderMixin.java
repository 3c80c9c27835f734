/*
 * Post-processes the strings returned by patchOpaqueShader and patchTranslucentShader in Voxy's
 * Iris pipeline. Each result goes through VoxyThermalShaderPatcher.patch, with true passed for
 * opaque shaders and false for translucent ones. @Coerce lets the renderer parameter be declared
 * as Object, because its real type is not referenced here.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.client.VoxyThermalShaderPatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Routes the opaque and translucent shaders of Voxy's Iris pipeline through
 * the thermal shader patcher.
 */
@Pseudo
@Mixin(targets = "me.cortex.voxy.client.core.IrisVoxyRenderPipeline", remap = false)
public abstract class VoxyThermalShaderMixin {
    @Inject(method = "patchOpaqueShader", at = @At("RETURN"), cancellable = true, require = 0)
    private void createFireControl$patchOpaque(@Coerce final Object renderer,
                                              final String source,
                                              final CallbackInfoReturnable<String> cir) {
        // Runs at RETURN, so the patcher sees the source after Voxy's own opaque patching.
        cir.setReturnValue(VoxyThermalShaderPatcher.patch(cir.getReturnValue(), true));
    }

    @Inject(method = "patchTranslucentShader", at = @At("RETURN"), cancellable = true,
            require = 0)
    private void createFireControl$patchTranslucent(@Coerce final Object renderer,
                                                   final String source,
                                                   final CallbackInfoReturnable<String> cir) {
        final String patched = cir.getReturnValue();
        // A null translucent result is left as null and not patched.
        if (patched != null) {
            cir.setReturnValue(VoxyThermalShaderPatcher.patch(patched, false));
        }
    }
}
