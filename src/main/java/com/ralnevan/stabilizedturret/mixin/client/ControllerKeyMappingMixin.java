/*
 * Keeps key bindings from reacting to keys that WirelessControllerClient has claimed. Each hook
 * asks blocks(...) and, for a claimed key, stops the input from reaching the mapping: new clicks
 * are dropped, presses are refused with the held state forced off, and clicks already queued are
 * discarded.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.client.remote.WirelessControllerClient;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(KeyMapping.class)
public abstract class ControllerKeyMappingMixin {
    @Shadow
    private int clickCount;

    @Shadow
    boolean isDown;

    @Shadow
    public abstract InputConstants.Key getKey();

    /**
     * Static click hook: cancelling it keeps the mapping bound to this key from gaining a click.
     */
    @Inject(method = "click", at = @At("HEAD"), cancellable = true)
    private static void fireControl$blockMappedClick(InputConstants.Key key, CallbackInfo callback) {
        if (WirelessControllerClient.blocks(key))
            callback.cancel();
    }

    @Inject(method = "setDown", at = @At("HEAD"), cancellable = true)
    private void fireControl$blockMappedPress(boolean down, CallbackInfo callback) {
        // Only presses are blocked; a release with down false still passes through, so a mapping
        // held before its key was claimed can still let go.
        if (down && WirelessControllerClient.blocks(getKey())) {
            // Cleared as well as cancelled, so a mapping already marked down does not stay stuck
            // down.
            isDown = false;
            callback.cancel();
        }
    }

    @Inject(method = "consumeClick", at = @At("HEAD"), cancellable = true)
    private void fireControl$clearCapturedMapping(CallbackInfoReturnable<Boolean> result) {
        // Clicks counted before the key was claimed are wiped here and consumeClick reports false,
        // so they are never acted on later.
        if (WirelessControllerClient.blocks(getKey())) {
            clickCount = 0;
            isDown = false;
            result.setReturnValue(false);
        }
    }
}
