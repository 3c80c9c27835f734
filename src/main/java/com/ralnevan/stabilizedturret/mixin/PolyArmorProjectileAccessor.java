/*
 * Exposes four AbstractCannonProjectile methods through Mixin invokers, so code that casts a
 * cannon projectile to this interface can compute forces, read ballistic properties, test whether
 * the projectile can hit a surface and run its impact handling.
 */
package com.ralnevan.stabilizedturret.mixin;

import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

import rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile;
import rbasamoyai.createbigcannons.munitions.ProjectileContext;
import rbasamoyai.createbigcannons.munitions.config.components.BallisticPropertiesComponent;

/**
 * remap is off because the target class and its method names belong to Create Big Cannons, not to
 * Minecraft's mapped code.
 */
@Mixin(value = AbstractCannonProjectile.class, remap = false)
public interface PolyArmorProjectileAccessor {
    @Invoker("getForces") Vec3 fireControl$forces(Vec3 position, Vec3 velocity);
    @Invoker("getBallisticProperties") BallisticPropertiesComponent fireControl$ballistics();
    @Invoker("canHitSurface") boolean fireControl$canHitSurface();

    @Invoker("onImpact")
    boolean fireControl$onImpact(HitResult result, AbstractCannonProjectile.ImpactResult impact, ProjectileContext context);
}
