/*
 * Adds a three-argument sable$onCollision to the shell sub-level impact callback that forwards to
 * the four-argument version. @Pseudo lets it load even when the target class is absent.
 */
package com.ralnevan.stabilizedturret.mixin;

import dev.ryanhcode.sable.api.physics.callback.BlockSubLevelCollisionCallback;

import net.minecraft.core.BlockPos;

import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;

@Pseudo
@Mixin(targets = "rbasamoyai.createbigcannons.compat.sable.ShellSubLevelImpactCallback", remap = false)
public abstract class CbcSableLegacyCollisionCallbackMixin {

	@Shadow
	public abstract BlockSubLevelCollisionCallback.CollisionResult sable$onCollision(
			BlockPos projectilePos, BlockPos contactedPos, Vector3d impactPoint, double normalImpulse);

	/**
	 * The projectile position fills both the projectile and contacted position arguments.
	 */
	public BlockSubLevelCollisionCallback.CollisionResult sable$onCollision(
			BlockPos projectilePos, Vector3d impactPoint, double normalImpulse) {
		return this.sable$onCollision(projectilePos, projectilePos, impactPoint, normalImpulse);
	}
}
