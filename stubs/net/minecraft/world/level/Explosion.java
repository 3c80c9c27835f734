// Stand-in for Minecraft's Explosion (not served by any registry): the explosion's parameters; blast effects are not simulated.
package net.minecraft.world.level;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Explosion {
    private final Level level;
    private final double x;
    private final double y;
    private final double z;
    private final float radius;
    private final boolean fire;

    public Explosion(Level level, Entity source, DamageSource damageSource, ExplosionDamageCalculator damageCalculator,
                     double x, double y, double z, float radius, boolean fire, BlockInteraction blockInteraction,
                     ParticleOptions smallExplosionParticles, ParticleOptions largeExplosionParticles,
                     Holder<SoundEvent> explosionSound) {
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
        this.fire = fire;
    }

    public static DamageSource getDefaultDamageSource(Level level, Entity source) {
        return level.damageSources().explosion(source, source);
    }

    /** The stand-in does not simulate blasts: no block breaks and no entity is hurt. */
    public void explode() {
    }

    public void finalizeExplosion(boolean spawnParticles) {
    }

    public Level level() {
        return level;
    }

    public Vec3 center() {
        return new Vec3(x, y, z);
    }

    public float radius() {
        return radius;
    }

    public boolean fire() {
        return fire;
    }

    public enum BlockInteraction {
        KEEP,
        DESTROY,
        DESTROY_WITH_DECAY,
        TRIGGER_BLOCK
    }
}
