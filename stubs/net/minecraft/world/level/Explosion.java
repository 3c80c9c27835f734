// Stand-in for Minecraft's Explosion (not served by any registry): the blast breaks the blocks its power overcomes within its radius and hurts and pushes the entities within twice it; no fire, drops or particles.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ExplosionEvent;

public class Explosion {
    private final Level level;
    private final double x;
    private final double y;
    private final double z;
    private final float radius;
    private final boolean fire;
    private final Entity source;
    private final DamageSource damageSource;
    private final ExplosionDamageCalculator damageCalculator;
    private final BlockInteraction blockInteraction;
    private final List<BlockPos> toBlow = new ArrayList<>();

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
        this.source = source;
        this.damageSource = damageSource != null ? damageSource : getDefaultDamageSource(level, source);
        this.damageCalculator = damageCalculator != null ? damageCalculator : new ExplosionDamageCalculator();
        this.blockInteraction = blockInteraction;
    }

    public static DamageSource getDefaultDamageSource(Level level, Entity source) {
        return level.damageSources().explosion(source, source);
    }

    /**
     * The blast's power falls off linearly from the radius at the centre to nothing at the radius; a block goes
     * when its resistance is below the power at its centre. Entities within twice the radius (not the source) are
     * hurt and pushed by the impact falling off linearly over that reach. Listeners of Detonate may edit both lists.
     */
    public void explode() {
        BlockPos origin = BlockPos.containing(x, y, z);
        int reach = (int) Math.ceil(radius);
        for (int dx = -reach; dx <= reach; dx++) for (int dy = -reach; dy <= reach; dy++) for (int dz = -reach; dz <= reach; dz++) {
            BlockPos pos = origin.offset(dx, dy, dz);
            BlockState state = level.getBlockState(pos);
            float power = radius - (float) Vec3.atCenterOf(pos).distanceTo(center());
            if (power > 0 && damageCalculator.getBlockExplosionResistance(this, level, pos, state, level.getFluidState(pos))
                    .filter(resistance -> resistance < power).isPresent()
                    && damageCalculator.shouldBlockExplode(this, level, pos, state, power)) toBlow.add(pos);
        }
        List<Entity> entities = level.getEntities(source, new AABB(center(), center()).inflate(radius * 2.0));
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, this, toBlow, entities));
        for (Entity entity : entities) {
            Vec3 away = entity.position().subtract(center());
            double impact = 1.0 - away.length() / (radius * 2.0);
            if (impact <= 0) continue;
            if (damageCalculator.shouldDamageEntity(this, entity)) entity.hurt(damageSource, (float) (impact * radius * 8.0));
            away = away.normalize().scale(impact * damageCalculator.getKnockbackMultiplier(entity));
            entity.push(away.x, away.y, away.z);
        }
    }

    /** Unless the blast keeps blocks (KEEP, TRIGGER_BLOCK), each affected block still standing is exploded away. */
    public void finalizeExplosion(boolean spawnParticles) {
        if (blockInteraction == BlockInteraction.KEEP || blockInteraction == BlockInteraction.TRIGGER_BLOCK) return;
        for (BlockPos pos : toBlow) {
            BlockState state = level.getBlockState(pos);
            if (!state.isAir()) state.onBlockExploded(level, pos, this);
        }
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
