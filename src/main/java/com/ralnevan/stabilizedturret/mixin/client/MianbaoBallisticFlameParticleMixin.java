/*
 * Doubles the 7.0 float constant in the constructor of a trail particle from another mod, but only
 * while Df26BallisticMissileVisuals reports that particle scaling is active; otherwise the
 * constant passes through unchanged.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.client.Df26BallisticMissileVisuals;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Pseudo
@Mixin(targets = "net.mcreator.myfirstmod.client.particle.Rocketmissiletrail3Particle",
        remap = false, priority = 2_000)
public abstract class MianbaoBallisticFlameParticleMixin {
    @ModifyConstant(method = "<init>", constant = @Constant(floatValue = 7.0F), require = 1)
    private float createFireControl$thickenDf26Flame(float nativeScale) {
        // The flag is read once, when the particle is built, so only particles created inside a
        // scaling window are enlarged (7.0 becomes 14.0).
        return Df26BallisticMissileVisuals.scalingParticles() ? nativeScale * 2.0F : nativeScale;
    }
}
