/*
 * Hooks the zoom setter that Sable's camera mixin adds to Camera and hands each request to
 * SableCameraZoomCompat first. When the compat call returns true, the setter is cancelled at its
 * head, so Sable's own clamp never runs.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.client.SableCameraZoomCompat;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Dynamic;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces Sable's clamped zoom setter with an unclamped one when the compat
 * layer accepts the request.
 */
@Mixin(value = Camera.class, priority = 900)
public abstract class SableCameraZoomLimitMixin {
    @Inject(
            method = "sable$setZoomAmount",
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 0
    )
    @Dynamic("Added to Camera by Sable's camera_zoom.CameraMixin")
    private void stabilizedTurret$removeSableZoomAmountLimit(float requestedZoom, CallbackInfo ci) {
        // The cast through Object is needed because the mixin class itself is not a Camera
        // subtype. A false return leaves Sable's setter to apply its usual limit.
        if (SableCameraZoomCompat.setZoomUnclamped(Minecraft.getInstance(), (Camera) (Object) this, requestedZoom)) {
            ci.cancel();
        }
    }
}
