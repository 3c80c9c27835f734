/*
 * Wraps each isIgnited() call in the target sound's tick and canPlaySound so the missile counts as
 * ignited only when LandAttackMissileFlight.emitting(missile) also returns true.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.content.controller.LandAttackMissileFlight;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;

@Pseudo
@Mixin(targets = "net.mcreator.myfirstmod.client.sound.BallisticMissileBoosterSound", remap = false)
public abstract class MianbaoBallisticBoosterSoundMixin {
    @WrapOperation(
            method = {"tick", "canPlaySound"},
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/mcreator/myfirstmod/entity/BallisticMissileEntity;isIgnited()Z"
            )
    )
    private boolean createFireControl$poweredSound(@Coerce Entity missile, Operation<Boolean> original) {
        // The && short-circuits, so emitting is not called for a missile that is not ignited.
        return original.call(missile) && LandAttackMissileFlight.emitting(missile);
    }
}
