/*
 * Adjusts setRotationDegrees on two external weapon station block entities. Before the original
 * body runs, an aim write on a heavy cannon station is rejected while still reporting success, but
 * only when no fire-control write is active and ControllerTracker says competing aim must be
 * blocked. Inside the body, each Mth.clamp(float, float, float) call is routed through
 * MianbaoRemoteWeaponStationCompat.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.content.controller.ControllerTracker;
import com.ralnevan.stabilizedturret.content.controller.MianbaoRemoteWeaponStationCompat;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = {
    "net.mcreator.myfirstmod.block.entity.RemoteWeaponStationBlockEntity",
    "net.mcreator.myfirstmod.block.entity.HeavyCannonWeaponStationBlockEntity"
}, remap = false)
public abstract class MianbaoRemoteWeaponStationPitchLimitMixin {
    // With require = 0, a failed injection does not stop loading. Setting the return value to true
    // skips the original write while telling the caller the write succeeded.
    @Inject(method = "setRotationDegrees", at = @At("HEAD"), cancellable = true, require = 0)
    private void createFireControl$rejectCompetingAimWriter(float yawDegrees, float pitchDegrees, CallbackInfoReturnable<Boolean> cir) {
        BlockEntity station = (BlockEntity) (Object) this;
        if (!MianbaoRemoteWeaponStationCompat.isFireControlWriteActive()
                && MianbaoRemoteWeaponStationCompat.isHeavyCannonStation(station.getLevel(), station.getBlockPos())
                && ControllerTracker.shouldBlockCompetingHeavyCannonAim(station.getLevel(), station.getBlockPos())) {
            cir.setReturnValue(true);
        }
    }

    // Receives the same three arguments the original clamp would have, so the native bounds stay
    // available to the compat helper.
    @Redirect(method = "setRotationDegrees", at = @At(value = "INVOKE", target = "Lnet/minecraft/util/Mth;clamp(FFF)F"), require = 0)
    private float createFireControl$useControllerPitchEnvelope(float pitchDegrees, float nativeMinimum, float nativeMaximum) {
        return MianbaoRemoteWeaponStationCompat.clampPitchForActiveFireControl(pitchDegrees, nativeMinimum, nativeMaximum);
    }
}
