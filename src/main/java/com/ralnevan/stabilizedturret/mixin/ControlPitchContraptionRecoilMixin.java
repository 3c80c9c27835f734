/*
 * Gives the fire-control recoil handler the first say over a pitch-controlled cannon's recoil. At
 * the head of the three-argument onRecoil, it passes the cannon, the recoil point and the force to
 * CannonRecoilCompat.applyBoundRecoil. The native handling is cancelled only when that call
 * returns true.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.compat.cbc.CannonRecoilCompat;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets {@link CannonRecoilCompat} handle recoil before ControlPitchContraption does, cancelling the
 * original when it applied the recoil itself. {@link Pseudo} tolerates soft-dependency absence.
 */
@Pseudo
@Mixin(targets = "rbasamoyai.createbigcannons.cannon_control.ControlPitchContraption", remap = false)
public interface ControlPitchContraptionRecoilMixin {

    /**
     * The full descriptor selects the three-argument overload, not the two-argument default that
     * ControlPitchContraptionCompatMixin adds.
     */
    @Inject(method = "onRecoil(Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;Lcom/simibubi/create/content/contraptions/AbstractContraptionEntity;)V",
            at = @At("HEAD"), cancellable = true)
    default void createFireControl$boundRecoil(Vec3 recoil, Vec3 point,
            AbstractContraptionEntity cannon, CallbackInfo ci) {
        // The argument order differs here: the point comes before the recoil force.
        if (CannonRecoilCompat.applyBoundRecoil(cannon, point, recoil)) {
            ci.cancel();
        }
    }
}
