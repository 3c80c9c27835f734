package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.client.ThermalRenderMode;
import com.ralnevan.stabilizedturret.client.compat.IrisThermalFramebufferBridge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Keeps Sodium terrain on its native program and the thermal base framebuffer while thermal mode uses a shader pack. */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.pipeline.programs.SodiumPrograms", remap = false)
public abstract class IrisThermalSodiumProgramsMixin {
    /**
     * When the bridge holds no framebuffer, because setup failed or did not run this frame,
     * Sodium's own framebuffer is returned unchanged.
     */
    @Inject(method = "getFramebuffer", at = @At("HEAD"), cancellable = true, require = 0)
    private void createFireControl$useThermalBaseFramebuffer(
            CallbackInfoReturnable<Object> cir
    ) {
        // Outside shader-pack thermal, both hooks leave Sodium's lookups untouched.
        if (!ThermalRenderMode.isShaderPackThermal()) {
            return;
        }
        Object baseFramebuffer = IrisThermalFramebufferBridge.get();
        if (baseFramebuffer != null) {
            cir.setReturnValue(baseFramebuffer);
        }
    }

    /**
     * Returning no program keeps Sodium on its own terrain program instead of the shader pack's.
     */
    @Inject(method = "getProgram", at = @At("HEAD"), cancellable = true, require = 0)
    private void createFireControl$useNativeSodiumProgram(
            CallbackInfoReturnable<Object> cir
    ) {
        if (ThermalRenderMode.isShaderPackThermal()) {
            cir.setReturnValue(null);
        }
    }
}
