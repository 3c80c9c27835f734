/*
 * Cancels each Create Big Cannons screen-shake effect at the moment it is added, whenever the
 * client aim state reports the player seated at a bound controller. No shake is queued then, and
 * shake added at other times is untouched.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.client.ClientAimState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import rbasamoyai.createbigcannons.effects.CBCScreenShakeHandler;

/**
 * Suppresses Create Big Cannons screen shake while seated at a bound controller.
 */
@Mixin(value = CBCScreenShakeHandler.class, remap = false)
public abstract class CbcScreenShakeHandlerMixin {
    @Inject(method = "addEffect", at = @At("HEAD"), cancellable = true)
    private void stabilizedTurret$suppressBoundSeatCannonShake(CallbackInfo ci) {
        if (ClientAimState.isSeatedAtBoundController()) ci.cancel();
    }
}
