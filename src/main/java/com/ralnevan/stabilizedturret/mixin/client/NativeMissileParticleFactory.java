/*
 * Exposes ParticleEngine's makeParticle through an invoker, so code that casts the engine to this
 * interface can build a particle from options, a position and a velocity.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.particles.ParticleOptions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ParticleEngine.class)
public interface NativeMissileParticleFactory {
    /**
     * Calls go through the real makeParticle, so MissileSmokeLifetimeMixin's RETURN injection also
     * adjusts smoke particles made here.
     */
    @Invoker("makeParticle")
    <T extends ParticleOptions> Particle createFireControl$makeParticle(
        T options,
        double x,
        double y,
        double z,
        double dx,
        double dy,
        double dz
    );
}
