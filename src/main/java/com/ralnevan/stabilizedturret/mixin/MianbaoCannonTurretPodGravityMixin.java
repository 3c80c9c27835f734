/*
 * Replaces the default gravity of arrows flagged as cannon-turret-pod shells with the pod's
 * per-tick gravity constant.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.content.controller.MianbaoCannonTurretPodCompat;

import net.minecraft.world.entity.projectile.AbstractArrow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractArrow.class)
public abstract class MianbaoCannonTurretPodGravityMixin {
    /**
     * Injecting at RETURN lets the target compute its value first; untagged arrows keep that value
     * untouched.
     */
    @Inject(method = "getDefaultGravity", at = @At("RETURN"), cancellable = true)
    private void createFireControl$cannonPodGravity(CallbackInfoReturnable<Double> callback) {
        AbstractArrow arrow = (AbstractArrow) (Object) this;
        // The flag is read from persistent data, so a shell gets pod gravity only if this exact
        // key was set to true.
        if (arrow.getPersistentData().getBoolean("CreateFireControlCannonTurretPodShell")) {
            callback.setReturnValue(MianbaoCannonTurretPodCompat.GRAVITY_PER_TICK);
        }
    }
}
