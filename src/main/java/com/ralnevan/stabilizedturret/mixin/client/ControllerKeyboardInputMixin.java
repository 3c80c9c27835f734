/*
 * Offers every keyboard key event to WirelessControllerClient before vanilla handling. When it
 * returns true, the event is consumed and the vanilla keyPress body does not run.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.client.remote.WirelessControllerClient;

import net.minecraft.client.KeyboardHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = KeyboardHandler.class, priority = 3000)
public abstract class ControllerKeyboardInputMixin {
    @Inject(method = "keyPress", at = @At("HEAD"), cancellable = true, order = 900)
    private void fireControl$remoteKey(long window, int key, int scanCode, int action, int modifiers,
            CallbackInfo callback) {
        // The false argument marks a keyboard source; key, scan code and the press, release or
        // repeat action pass through unchanged.
        if (WirelessControllerClient.input(window, false, key, scanCode, action))
            callback.cancel();
    }
}
