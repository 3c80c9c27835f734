/*
 * Passes a fluid's light emission into the packed light values of Sodium's fluid quads. At the
 * head of render, the emission of the fluid's block form is stored in a per-instance field. Each
 * writeQuad then rewrites every entry of the light array through
 * ThermalEmissionLightmap.encodeSodium using that stored value. A render call must therefore come
 * before the quads it writes on the same renderer instance.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.client.ThermalEmissionLightmap;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Encodes the rendered fluid's light emission into the packed light values
 * written by Sodium's fluid renderer.
 */
@Pseudo
@Mixin(
        targets = "net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline.DefaultFluidRenderer",
        remap = false
)
public abstract class SodiumThermalFluidEmissionMixin {
    /**
     * Holds the last fluid's emission until the next render call replaces it. It starts at zero.
     */
    @Unique
    private int createFireControl$fluidEmission;

    @ModifyVariable(method = "render", at = @At("HEAD"), argsOnly = true, require = 0)
    private FluidState createFireControl$beginFluid(FluidState fluidState) {
        // The fluid is converted to its legacy block state, because light emission is read from
        // block states.
        createFireControl$fluidEmission = fluidState.createLegacyBlock().getLightEmission();
        return fluidState;
    }

    @ModifyExpressionValue(
            method = "writeQuad",
            require = 0,
            at = @At(
                    value = "FIELD",
                    target = "Lnet/caffeinemc/mods/sodium/client/model/light/data/QuadLightData;lm:[I",
                    remap = false
            )
    )
    private int[] createFireControl$encodeFluidEmission(int[] packedLights) {
        // The array is the QuadLightData field's own array, so the in-place writes change the
        // light values Sodium reads afterwards, not a copy.
        int emission = createFireControl$fluidEmission;
        for (int index = 0; index < packedLights.length; index++) {
            packedLights[index] = ThermalEmissionLightmap.encodeSodium(packedLights[index], emission);
        }
        return packedLights;
    }
}
