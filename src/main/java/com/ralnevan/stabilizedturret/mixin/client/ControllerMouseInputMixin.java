/*
 * Offers mouse scroll and button events to WirelessControllerClient before vanilla handling. The
 * vanilla handler is cancelled whenever the controller reports that it consumed the event.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.client.remote.WirelessControllerClient;

import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = MouseHandler.class, priority = 3000)
public abstract class ControllerMouseInputMixin {
    @Inject(method = "onScroll", at = @At("HEAD"), cancellable = true, order = 900)
    private void fireControl$remoteScroll(long window, double horizontal, double vertical, CallbackInfo callback) {
        // Only the vertical scroll offset is forwarded; horizontal scrolling always reaches
        // vanilla untouched.
        if (WirelessControllerClient.scroll(window, vertical))
            callback.cancel();
    }

    @Inject(method = "onPress", at = @At("HEAD"), cancellable = true, order = 900)
    private void fireControl$remoteMouse(long window, int button, int action, int modifiers, CallbackInfo callback) {
        // Buttons share the keyboard input path: true marks a mouse source, the button number
        // fills the key slot, and the scan code is 0.
        if (WirelessControllerClient.input(window, true, button, 0, action))
            callback.cancel();
    }
}
