/*
 * Changes the lifetime of three smoke particle types from one external namespace as the particle
 * engine creates them. After makeParticle returns, the particle type's registry key is checked
 * against that namespace and path list. A matching particle's lifetime is then read and written
 * through ParticleAccessor, and ClientVisualConfig.smokeLifetime maps the old value to the new
 * one.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.client.ClientVisualConfig;

import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ParticleEngine.class)
public abstract class MissileSmokeLifetimeMixin {
    /**
     * A RETURN injection sees the finished particle; a null particle means the factory made
     * nothing, so the method exits.
     */
    @Inject(method = "makeParticle", at = @At("RETURN"))
    private <T extends ParticleOptions> void createFireControl$smokeLifetime(
        T options,
        double x,
        double y,
        double z,
        double dx,
        double dy,
        double dz,
        CallbackInfoReturnable<Particle> cir
    ) {
        Particle particle = cir.getReturnValue();
        if (particle == null) return;
        ResourceLocation id = BuiltInRegistries.PARTICLE_TYPE.getKey(options.getType());
        // An unregistered type gives a null key and is skipped, as is any type from another
        // namespace.
        if (id == null || !id.getNamespace().equals("mianbaos_modernwarfare")) return;
        // Only these three paths change; other particles from the same namespace keep their
        // lifetime.
        if (!id.getPath().equals("newsmoke_2")
            && !id.getPath().equals("newsmoke_3")
            && !id.getPath().equals("ballistic_flight_smoke")) return;
        ParticleAccessor accessor = (ParticleAccessor) particle;
        accessor.createFireControl$setLifetime(
            ClientVisualConfig.smokeLifetime(accessor.createFireControl$getLifetime())
        );
    }
}
