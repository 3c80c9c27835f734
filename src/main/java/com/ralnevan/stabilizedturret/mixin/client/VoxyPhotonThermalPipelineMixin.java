/*
 * Adds three independent hooks to Voxy's Iris render pipeline, each marked require = 0 so a
 * missing method is skipped. In Photon thermal mode the render scaling factor returns null. While
 * a Photon shader pack is in use, the generated TAA function source is rewritten by
 * VoxyThermalShaderPatcher.patchTaa. Freeing the pipeline also releases the thermal framebuffer
 * bridge.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.client.ThermalRenderMode;
import com.ralnevan.stabilizedturret.client.VoxyThermalShaderPatcher;
import com.ralnevan.stabilizedturret.client.compat.PhotonVoxyThermalFramebufferBridge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "me.cortex.voxy.client.core.IrisVoxyRenderPipeline", remap = false)
public abstract class VoxyPhotonThermalPipelineMixin {
    @Inject(method = "getRenderScalingFactor", at = @At("HEAD"), cancellable = true,
            require = 0)
    private void createFireControl$nativePhotonThermalResolution(final CallbackInfoReturnable<float[]> cir) {
        if (ThermalRenderMode.isPhotonThermal()) {
            // Setting a return value at HEAD cancels the method, so callers receive null instead
            // of a computed factor.
            cir.setReturnValue(null);
        }
    }

    /**
     * The full descriptor pins the (int, String) overload that returns the generated source.
     */
    @Inject(method = "taaFunction(ILjava/lang/String;)Ljava/lang/String;",
            at = @At("RETURN"), cancellable = true, require = 0)
    private void createFireControl$photonThermalTaa(final int bindingPoint,
                                                    final String functionName,
                                                    final CallbackInfoReturnable<String> cir) {
        if (ThermalRenderMode.isPhotonShaderPackInUseNow()) {
            // Runs at RETURN so the patcher works on the finished source, receiving the same
            // function name the original was given.
            cir.setReturnValue(VoxyThermalShaderPatcher.patchTaa(
                    cir.getReturnValue(), functionName));
        }
    }

    @Inject(method = "free", at = @At("HEAD"), require = 0)
    private void createFireControl$releasePhotonThermalFramebuffer(final CallbackInfo ci) {
        // Runs at the head of free, so the bridge's framebuffer is released every time Voxy frees
        // this pipeline.
        PhotonVoxyThermalFramebufferBridge.release();
    }
}
