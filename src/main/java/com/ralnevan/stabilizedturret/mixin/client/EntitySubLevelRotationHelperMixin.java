/*
 * Lets ClientAimState switch off the camera rotation that Sable's sub-level rotation helper would
 * otherwise apply, keeping the gunner's view tied to the world while that state holds.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.client.ClientAimState;

import dev.ryanhcode.sable.mixinhelpers.camera.camera_rotation.EntitySubLevelRotationHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = EntitySubLevelRotationHelper.class, remap = false)
public abstract class EntitySubLevelRotationHelperMixin {
    @Inject(method = "shouldCameraRotate", at = @At("HEAD"), cancellable = true)
    private static void stabilizedTurret$keepGunnerViewWorldStable(CallbackInfoReturnable<Boolean> cir) {
        // When no suppression is requested, the original shouldCameraRotate decides as usual.
        if (ClientAimState.shouldSuppressSableCameraRotation())
            cir.setReturnValue(false);
    }
}
