/*
 * Routes three points of a pitch-oriented cannon contraption entity to
 * MountedHeavyMachineGunCompat. During player interaction, a handled click ends the original
 * method with true. The other two calls run at the start of tryFiringShot and at the end of each
 * contraption tick.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.compat.mianbao.MountedHeavyMachineGunCompat;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;

@Mixin(PitchOrientedContraptionEntity.class)
public abstract class PitchOrientedContraptionMountedHeavyMachineGunMixin {
    @Inject(method = "handlePlayerInteraction", at = @At("HEAD"), cancellable = true)
    private void createFireControl$mountOrAdjustHeavyMachineGun(Player player, BlockPos localPos, Direction clickedFace,
            InteractionHand hand, CallbackInfoReturnable<Boolean> cir) {
        // When handleInteraction returns false, the original interaction logic runs unchanged.
        if (MountedHeavyMachineGunCompat.handleInteraction((PitchOrientedContraptionEntity) (Object) this, player,
                localPos, clickedFace, hand)) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "tryFiringShot", at = @At("HEAD"))
    private void createFireControl$fireMountedHeavyMachineGuns(CallbackInfo ci) {
        // The extra true argument separates this firing-time call from the per-tick call below,
        // which uses the overload without it.
        MountedHeavyMachineGunCompat.tickFromCannonMount((PitchOrientedContraptionEntity) (Object) this, true);
    }

    @Inject(method = "tickContraption", at = @At("TAIL"))
    private void createFireControl$tickMountedHeavyMachineGuns(CallbackInfo ci) {
        // Injecting at TAIL makes the guns update after the contraption's own tick has finished.
        MountedHeavyMachineGunCompat.tickFromCannonMount((PitchOrientedContraptionEntity) (Object) this);
    }
}
