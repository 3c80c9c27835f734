/*
 * Makes direct physical key polls report claimed keys as not held. Code that reads key state
 * through isKeyDown, bypassing key mappings, therefore also ignores keys that
 * WirelessControllerClient owns.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.client.remote.WirelessControllerClient;
import com.mojang.blaze3d.platform.InputConstants;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(InputConstants.class)
public abstract class ControllerPhysicalKeyMixin {
    @Inject(method = "isKeyDown", at = @At("HEAD"), cancellable = true)
    private static void fireControl$ownedKey(long window, int code, CallbackInfoReturnable<Boolean> result) {
        // false marks the code as a keyboard key, matching the flag the keyboard input hook
        // passes.
        if (WirelessControllerClient.blocks(false, code))
            result.setReturnValue(false);
    }
}
