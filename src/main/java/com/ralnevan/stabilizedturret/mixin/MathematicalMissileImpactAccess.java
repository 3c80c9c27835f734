/*
 * Invoker that exposes two protected projectile methods: hit-or-deflect handling for a hit result,
 * and the check for whether an entity may be hit.
 */
package com.ralnevan.stabilizedturret.mixin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileDeflection;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Projectile.class)
public interface MathematicalMissileImpactAccess {
    /**
     * Returns whatever deflection the projectile's own hit handling produces.
     */
    @Invoker("hitTargetOrDeflectSelf")
    ProjectileDeflection createFireControl$impact(HitResult result);

    @Invoker("canHitEntity")
    boolean createFireControl$canHit(Entity entity);
}
