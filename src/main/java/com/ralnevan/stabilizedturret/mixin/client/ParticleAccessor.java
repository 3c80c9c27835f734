/*
 * Gives access to private Particle fields through Mixin accessors; code casts a Particle to this
 * interface to set its previous position, read its age, and read or write its lifetime and alpha.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import net.minecraft.client.particle.Particle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Particle.class)
public interface ParticleAccessor {
    /**
     * Particle rendering interpolates from these previous-tick position fields, so setting them
     * together with the current position controls where the particle appears between ticks.
     */
    @Accessor("xo")
    void createFireControl$setXo(double value);

    @Accessor("yo")
    void createFireControl$setYo(double value);

    @Accessor("zo")
    void createFireControl$setZo(double value);

    @Accessor("age")
    int createFireControl$getAge();

    @Accessor("lifetime")
    int createFireControl$getLifetime();

    /**
     * The lifetime getter and setter work as a pair: MissileSmokeLifetimeMixin reads the current
     * value and writes back the result of ClientVisualConfig.smokeLifetime.
     */
    @Accessor("lifetime")
    void createFireControl$setLifetime(int value);

    @Accessor("alpha")
    float createFireControl$getAlpha();

    @Accessor("alpha")
    void createFireControl$setAlpha(float value);
}
