/*
 * At the start of every CannonCarriageEntity.tryFiringShot call, passes the carriage's mounted
 * cannon contraption to MountedHeavyMachineGunCompat.tickFromCannonMount with true, so heavy
 * machine guns on the mount are driven each time the carriage tries to fire. The field is nullable
 * and is passed as is.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.compat.mianbao.MountedHeavyMachineGunCompat;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import rbasamoyai.createbigcannons.cannon_control.carriage.CannonCarriageEntity;
import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;

@Mixin(CannonCarriageEntity.class)
public abstract class CannonCarriageMountedHeavyMachineGunMixin {

	@Shadow
	@Nullable
	private PitchOrientedContraptionEntity cannonContraption;

	@Inject(method = "tryFiringShot", at = @At("HEAD"))
	private void createFireControl$fireMountedHeavyMachineGuns(CallbackInfo ci) {
		MountedHeavyMachineGunCompat.tickFromCannonMount(this.cannonContraption, true);
	}
}
