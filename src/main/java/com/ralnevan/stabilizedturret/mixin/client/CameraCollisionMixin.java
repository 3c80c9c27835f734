/*
 * Answers the camera's max-zoom query itself whenever the Sable zoom check says the current camera
 * qualifies. It returns the distance computed from the requested distance and this frame's partial
 * tick. In every other case, vanilla's block-collision probe runs as usual.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.client.SableCameraZoomCompat;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces the vanilla camera collision probe with the desired Sable zoom distance when eligible.
 */
@Mixin(value = Camera.class, priority = 900)
public abstract class CameraCollisionMixin {
    @Inject(method = "getMaxZoom", at = @At("HEAD"), cancellable = true)
    private void stabilizedTurret$disableSableContraptionCameraCollision(float requestedDistance,
            CallbackInfoReturnable<Float> cir) {
        Minecraft minecraft = Minecraft.getInstance();
        // When not eligible, returning without a value lets vanilla compute the clipped distance.
        if (!SableCameraZoomCompat.isEligible(minecraft)) return;

        float partialTick = minecraft.getTimer().getGameTimeDeltaPartialTick(true);
        cir.setReturnValue(SableCameraZoomCompat.desiredDistance(
                minecraft, (Camera)(Object)this, requestedDistance, partialTick));
    }
}
