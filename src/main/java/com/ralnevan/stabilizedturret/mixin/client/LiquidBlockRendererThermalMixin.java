/*
 * Records a fluid's light emission at the start of tesselate, writes it into the packed light of
 * each vertex through ThermalEmissionLightmap.encodeBlock while fixed-light thermal mode is on,
 * and clears it when tesselate returns.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.client.ThermalEmissionLightmap;
import com.ralnevan.stabilizedturret.client.ThermalRenderMode;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.block.LiquidBlockRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Carries fluid light emission into the thermal lightmap encoding of fluid vertices. */
@Mixin(LiquidBlockRenderer.class)
public abstract class LiquidBlockRendererThermalMixin {
    /**
     * Thread-local so that tesselate calls running on different threads each keep their own value;
     * it reads 0 until set.
     */
    @Unique
    private static final ThreadLocal<Integer> createFireControl$fluidEmission =
            ThreadLocal.withInitial(() -> 0);

    @Inject(method = "tesselate", at = @At("HEAD"))
    private void createFireControl$beginFluid(
            BlockAndTintGetter level,
            BlockPos pos,
            VertexConsumer buffer,
            BlockState blockState,
            FluidState fluidState,
            CallbackInfo ci
    ) {
        // Takes the larger of the block's emission and that of the fluid's own block form, so a
        // source emitting 15 next to one emitting 0 encodes 15.
        int emission = Math.max(
                blockState.getLightEmission(),
                fluidState.createLegacyBlock().getLightEmission()
        );
        createFireControl$fluidEmission.set(emission);
    }

    @Inject(method = "tesselate", at = @At("RETURN"))
    private void createFireControl$endFluid(
            BlockAndTintGetter level,
            BlockPos pos,
            VertexConsumer buffer,
            BlockState blockState,
            FluidState fluidState,
            CallbackInfo ci
    ) {
        // remove() returns the value to its initial 0, so a vertex call outside tesselate encodes
        // no emission.
        createFireControl$fluidEmission.remove();
    }

    /**
     * Encodes the current fluid's light emission into the packed light of each fluid vertex.
     */
    @ModifyVariable(
            method = "vertex(Lcom/mojang/blaze3d/vertex/VertexConsumer;FFFFFFFFFI)V",
            at = @At("HEAD"),
            argsOnly = true
    )
    private int createFireControl$encodeFluidEmission(int packedLight) {
        // Outside fixed-light thermal mode the packed light passes through unchanged.
        if (!ThermalRenderMode.isFixedLightThermal()) return packedLight;
        return ThermalEmissionLightmap.encodeBlock(
                packedLight,
                createFireControl$fluidEmission.get()
        );
    }
}
