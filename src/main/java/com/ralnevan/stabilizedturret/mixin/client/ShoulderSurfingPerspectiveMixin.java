/*
 * Makes Shoulder Surfing treat Sable's two sub-level camera types as its third-person-back
 * perspective. Perspective.of is intercepted at its head: other camera types pass through
 * untouched. For the two Sable types, the THIRD_PERSON_BACK constant is looked up by reflection
 * once, cached in a static field and returned in place of the original result.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import dev.ryanhcode.sable.mixinhelpers.camera.new_camera_types.SableCameraTypes;

import net.minecraft.client.CameraType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Maps Sable's sub-level camera types to Shoulder Surfing's THIRD_PERSON_BACK
 * perspective, looked up reflectively and cached.
 */
@Pseudo
@Mixin(targets = "com.github.exopandora.shouldersurfing.api.model.Perspective", priority = 500, remap = false)
public abstract class ShoulderSurfingPerspectiveMixin {
    /**
     * Null until the first successful lookup, and never cleared afterwards.
     */
    @Unique
    private static Object stabilizedTurret$thirdPersonBack;

    @Inject(method = "of", at = @At("HEAD"), cancellable = true, remap = false)
    private static void stabilizedTurret$mapSableCameraType(
            CameraType cameraType, boolean shoulderSurfing, CallbackInfoReturnable<Object> cir) {
        // Only the two Sable sub-level view types are remapped; every other type reaches the
        // original method unchanged.
        if (cameraType != SableCameraTypes.SUB_LEVEL_VIEW
                && cameraType != SableCameraTypes.SUB_LEVEL_VIEW_UNLOCKED) {
            return;
        }

        Object thirdPersonBack = stabilizedTurret$thirdPersonBack;
        // Two threads racing here would both resolve the same static constant, so writing the
        // cache twice stores an identical value.
        if (thirdPersonBack == null) {
            try {
                // The false argument loads the class without running its static initializer, using
                // the loader that loaded this mixin.
                Class<?> perspective = Class.forName(
                        "com.github.exopandora.shouldersurfing.api.model.Perspective",
                        false,
                        ShoulderSurfingPerspectiveMixin.class.getClassLoader()
                );
                thirdPersonBack = perspective.getField("THIRD_PERSON_BACK").get(null);
                stabilizedTurret$thirdPersonBack = thirdPersonBack;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                // A failed lookup leaves the cache null and does not cancel, so the original
                // method handles this call and the lookup is retried on the next one.
                return;
            }
        }
        cir.setReturnValue(thirdPersonBack);
    }
}
