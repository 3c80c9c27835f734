package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.content.loader.MzLoaderAutomation;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;
import riftyboi.cbcmodernwarfare.cannon_control.contraption.MountedMediumcannonContraption;

/**
 * After a mounted medium cannon fires, a ready loader bound to it takes the spent casing and starts its cycle.
 */
@Mixin(value = MountedMediumcannonContraption.class, remap = false)
public abstract class MountedMediumCannonLoaderMixin {
    @Inject(method = "fireShot", at = @At("TAIL"))
    private void fireControl$startLoaderCycle(ServerLevel level, PitchOrientedContraptionEntity entity, CallbackInfo ci) {
        MzLoaderAutomation.onCannonFired(this, entity);
    }
}
