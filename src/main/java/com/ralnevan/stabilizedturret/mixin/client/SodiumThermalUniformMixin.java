/*
 * Uploads the thermal flag to the Sodium terrain shader program that is bound when setupState
 * finishes. The uniform location is cached per shader interface and resolved again only when the
 * current GL program differs from the cached one. The flag is uploaded on every call while the
 * uniform exists.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.client.ThermalRenderMode;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL20C;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Uploads the thermal flag to the current Sodium terrain program, resolving the
 * uniform location again whenever the bound program changes.
 */
@Pseudo
@Mixin(
        targets = "net.caffeinemc.mods.sodium.client.render.chunk.shader.DefaultShaderInterface",
        remap = false
)
public abstract class SodiumThermalUniformMixin {
    /**
     * -1 never matches a real program name, since GL reports names of 0 or more, so the first call
     * always resolves the location.
     */
    @Unique
    private int createFireControl$thermalProgram = -1;
    /**
     * This initial value is replaced on the first call before it is ever read; afterwards a
     * negative value means the program has no such uniform.
     */
    @Unique
    private int createFireControl$thermalUniform = -2;

    @Inject(method = "setupState", at = @At("TAIL"), require = 0)
    private void createFireControl$uploadThermalState(CallbackInfo ci) {
        // Read at TAIL, so this is the program Sodium has just bound for this state.
        int program = GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM);
        if (program != createFireControl$thermalProgram) {
            createFireControl$thermalProgram = program;
            // Program 0 means none is bound, so no lookup is made. GL returns -1 for a uniform
            // missing from the program, and both cases disable the upload below.
            createFireControl$thermalUniform = program > 0
                    ? GL20C.glGetUniformLocation(program, "createFireControlThermalEnabled")
                    : -1;
        }
        if (createFireControl$thermalUniform >= 0) {
            // The flag is sent as a float: 1.0 in fixed-light thermal mode and 0.0 otherwise.
            GL20C.glUniform1f(
                    createFireControl$thermalUniform,
                    ThermalRenderMode.isFixedLightThermal() ? 1.0F : 0.0F
            );
        }
    }
}
