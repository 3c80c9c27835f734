// Stand-in for Minecraft's Explosion (not served by any registry): the explosion's parameters; blast effects are not simulated.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Explosion {
    private final Level level;
    private final Entity source;
    private final DamageSource damageSource;
    private final ExplosionDamageCalculator damageCalculator;
    private final double x;
    private final double y;
    private final double z;
    private final float radius;
    private final boolean fire;
    private final BlockInteraction blockInteraction;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, Entity source, DamageSource damageSource, ExplosionDamageCalculator damageCalculator,
                     double x, double y, double z, float radius, boolean fire, BlockInteraction blockInteraction,
                     ParticleOptions smallExplosionParticles, ParticleOptions largeExplosionParticles,
                     Holder<SoundEvent> explosionSound) {
        this.level = level;
        this.source = source;
        this.damageSource = damageSource == null ? getDefaultDamageSource(level, source) : damageSource;
        this.damageCalculator = damageCalculator == null ? new ExplosionDamageCalculator() : damageCalculator;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
        this.fire = fire;
        this.blockInteraction = blockInteraction;
    }

    public static DamageSource getDefaultDamageSource(Level level, Entity source) {
        return level.damageSources().explosion(source, source);
    }

    /** The stand-in does not simulate blasts: no blocks are collected and no entity is hurt. */
    public void explode() {
    }

    public void finalizeExplosion(boolean spawnParticles) {
    }

    public Level level() {
        return level;
    }

    public Entity getDirectSourceEntity() {
        return source;
    }

    public DamageSource getDamageSource() {
        return damageSource;
    }

    public ExplosionDamageCalculator getDamageCalculator() {
        return damageCalculator;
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

    public BlockInteraction getBlockInteraction() {
        return blockInteraction;
    }

    public List<BlockPos> getToBlow() {
        return toBlow;
    }

    public enum BlockInteraction {
        KEEP,
        DESTROY,
        DESTROY_WITH_DECAY,
        TRIGGER_BLOCK
    }
}
