/*
 * Stores each smoke particle's lifetime right after construction. In tick, every read of its age
 * field is rescaled against the current lifetime. Lifetime is read through ParticleAccessor, and
 * age is mapped proportionally only when both lifetimes are positive and differ; otherwise the raw
 * age passes through.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SpriteSet;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Keeps the smoke sprite animation paced to the original lifetime when the particle's
 * lifetime has been changed. */
@Pseudo
@Mixin(targets = {
        "net.mcreator.myfirstmod.client.particle.Newsmoke2Particle",
        "net.mcreator.myfirstmod.client.particle.Newsmoke3Particle"}, remap = false)
public abstract class MianbaoSmokeAnimationMixin {
    @Unique private int createFireControl$originalLifetime;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void createFireControl$rememberLifetime(ClientLevel level, double x, double y, double z,
                                                    double dx, double dy, double dz,
                                                    SpriteSet sprites, CallbackInfo ci) {
        // Read at constructor return, so any lifetime set by the native constructor counts as
        // original, and only later changes are compensated.
        createFireControl$originalLifetime = ((ParticleAccessor) this).createFireControl$getLifetime();
    }

    @ModifyExpressionValue(method = "tick", at = {
            @At(value = "FIELD",
                    target = "Lnet/mcreator/myfirstmod/client/particle/Newsmoke2Particle;age:I"),
            @At(value = "FIELD",
                    target = "Lnet/mcreator/myfirstmod/client/particle/Newsmoke3Particle;age:I")},
            require = 1)
    private int createFireControl$animationAge(int age) {
        int lifetime = ((ParticleAccessor) this).createFireControl$getLifetime();
        // Every age read in tick is changed, not only the sprite lookup. The product is computed
        // in long so it cannot overflow int before dividing. Example: original 20, current 40, age
        // 30 gives 30 * 20 / 40 = 15.
        return lifetime > 0 && createFireControl$originalLifetime > 0
                && lifetime != createFireControl$originalLifetime
                ? (int) ((long) age * createFireControl$originalLifetime / lifetime) : age;
    }
}
