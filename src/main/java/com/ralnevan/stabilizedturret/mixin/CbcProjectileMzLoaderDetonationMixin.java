/*
 * Lets a cannon projectile striking a block set off a loaded MZ rack at that spot. At the start of
 * every AbstractCannonProjectile.onImpact, a block hit passes the projectile's level and the hit
 * block position to MzLoaderDetonation.tryDetonate. Nothing is cancelled, so the normal impact
 * handling still runs afterwards.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.content.loader.MzLoaderDetonation;

import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile;
import rbasamoyai.createbigcannons.munitions.ProjectileContext;

@Mixin(value = AbstractCannonProjectile.class, remap = false)
public abstract class CbcProjectileMzLoaderDetonationMixin {

	@Inject(method = "onImpact", at = @At("HEAD"))
	private void stabilizedTurret$detonateLoadedMzRack(HitResult hit,
			AbstractCannonProjectile.ImpactResult impactResult, ProjectileContext context,
			CallbackInfoReturnable<Boolean> cir) {
		// Only block hit results are passed on; entity hits are skipped.
		if (hit instanceof BlockHitResult blockHit) {
			// The cast through Object is needed because the mixin class is not a subtype of the
			// target at compile time.
			AbstractCannonProjectile projectile = (AbstractCannonProjectile) (Object) this;
			MzLoaderDetonation.tryDetonate(projectile.level(), blockHit.getBlockPos());
		}
	}
}
