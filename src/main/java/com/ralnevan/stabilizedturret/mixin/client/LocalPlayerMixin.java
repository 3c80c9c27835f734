/*
 * Keeps the player's world-space look direction across removeVehicle. It is saved at HEAD when
 * ClientAimState says camera rotation is suppressed, then reapplied at TAIL through
 * ClientAimState.applyWorldLook.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.client.ClientAimState;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LocalPlayer.class)
public abstract class LocalPlayerMixin {
    @Unique private Vec3 stabilizedTurret$savedDismountLook;

    @Inject(method = "removeVehicle", at = @At("HEAD"))
    private void stabilizedTurret$captureWorldLookBeforeDismount(CallbackInfo ci) {
        // Nothing is saved when suppression is off, so TAIL does nothing.
        if (ClientAimState.shouldSuppressSableCameraRotation()) {
            stabilizedTurret$savedDismountLook = ((LocalPlayer) (Object) this).getLookAngle();
        }
    }

    @Inject(method = "removeVehicle", at = @At("TAIL"))
    private void stabilizedTurret$restoreWorldLookAfterDismount(CallbackInfo ci) {
        // Null-checked and cleared after use, so each saved look is applied exactly once.
        if (stabilizedTurret$savedDismountLook != null) {
            ClientAimState.applyWorldLook((LocalPlayer) (Object) this, stabilizedTurret$savedDismountLook);
            stabilizedTurret$savedDismountLook = null;
        }
    }
}
