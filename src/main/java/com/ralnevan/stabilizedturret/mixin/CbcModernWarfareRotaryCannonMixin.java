/*
 * Replaces the 0.75 double constant in the rotary cannon's fireShot with 0.0. With require = 0 the
 * mixin still applies if no such constant exists.
 */
package com.ralnevan.stabilizedturret.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(targets = "riftyboi.cbcmodernwarfare.cannon_control.contraption.MountedRotarycannonContraption", remap = false)
public abstract class CbcModernWarfareRotaryCannonMixin {

	@ModifyConstant(method = "fireShot", constant = @Constant(doubleValue = 0.75), require = 0)
	private double stabilizedTurret$spawnAtMuzzle(double original) {
		return 0.0;
	}
}
