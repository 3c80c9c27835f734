/*
 * Accessor giving read and write access to SingleQuadParticle's quadSize, so other code can resize
 * a particle's quad after creation.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import net.minecraft.client.particle.SingleQuadParticle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SingleQuadParticle.class)
public interface SingleQuadParticleAccessor {
    @Accessor("quadSize")
    float createFireControl$getQuadSize();

    @Accessor("quadSize")
    void createFireControl$setQuadSize(float quadSize);
}
