/*
 * Runs after the client handles key bindings and, while ClientAimState is active, pulls the camera
 * type back into a mode that state allows. Optical view pins first person and keeps the GUI shown.
 * Remote control leaves any mode alone. Otherwise a mode that is not allowed is replaced, and the
 * player's look is restored first through ClientAimState.restoreObservedWorldLook.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.client.ClientAimState;

import dev.ryanhcode.sable.mixinhelpers.camera.new_camera_types.SableCameraTypes;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public abstract class MinecraftCameraModeMixin {
    /**
     * Injecting at TAIL means a camera-cycle key press has already changed the mode, so this
     * correction overrides it within the same call.
     */
    @Inject(method = "handleKeybinds", at = @At("TAIL"))
    private void stabilizedTurret$restrictBoundGunnerCameraModes(CallbackInfo ci) {
        if (!ClientAimState.isActive()) {
            return;
        }

        Minecraft minecraft = (Minecraft) (Object) this;
        var current = minecraft.options.getCameraType();
        if (ClientAimState.isOpticalView()) {
            minecraft.options.hideGui = false;
            if (current != CameraType.FIRST_PERSON) {
                // Pod view skips restoring the observed look; other optical views restore it
                // before switching to first person.
                if (!ClientAimState.isPodView()) ClientAimState.restoreObservedWorldLook(minecraft.player);
                minecraft.options.setCameraType(CameraType.FIRST_PERSON);
            }
            return;
        }
        if (ClientAimState.isRemoteControl()) return;
        if (ClientAimState.isAllowedCameraType(current)) return;

        ClientAimState.restoreObservedWorldLook(minecraft.player);
        // Back third person and the locked sub-level view both become the unlocked sub-level view;
        // any other disallowed mode falls back to first person.
        if (current == CameraType.THIRD_PERSON_BACK || current == SableCameraTypes.SUB_LEVEL_VIEW) {
            minecraft.options.setCameraType(SableCameraTypes.SUB_LEVEL_VIEW_UNLOCKED);
        } else {
            minecraft.options.setCameraType(CameraType.FIRST_PERSON);
        }
    }
}
