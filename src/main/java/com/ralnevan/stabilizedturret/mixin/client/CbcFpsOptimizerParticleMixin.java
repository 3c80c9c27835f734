package com.ralnevan.stabilizedturret.mixin.client;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Always lets Create Big Cannons particles through Create FPS Optimizer's particle filter.
 *
 * <p>Particles from any other namespace are left to the optimizer's own rules.</p>
 */
@Pseudo @Mixin(targets = "dev.noxora.createfpsoptimizer.OptimizationController", remap = false)
public abstract class CbcFpsOptimizerParticleMixin {
    @Inject(method = "allowParticle", at = @At("HEAD"), cancellable = true)
    private static void stabilizedTurret$preserveCannonEffects(ParticleOptions options, double x, double y, double z,
                                                               CallbackInfoReturnable<Boolean> cir) {
        // getKey can return null for an unregistered type. That case falls through to the
        // optimizer.
        ResourceLocation id = BuiltInRegistries.PARTICLE_TYPE.getKey(options.getType());
        if (id != null && id.getNamespace().equals("createbigcannons")) cir.setReturnValue(true);
    }
}
