/*
 * Makes a mounted big cannon's contraption tick run inside a managed launch whenever its mount has
 * automatic fire active. Wrapping the tick lets any projectiles fired during it be handled as
 * managed rounds. In every other case the original tick runs unchanged.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.content.controller.CannonMountCompat;
import com.ralnevan.stabilizedturret.content.controller.ManagedCannonDamage;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import rbasamoyai.createbigcannons.cannon_control.contraption.AbstractMountedCannonContraption;
import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;

/**
 * Runs the mounted contraption tick inside a managed launch while the mount's automatic fire is active.
 */
@Mixin(value = PitchOrientedContraptionEntity.class, remap = false)
public abstract class ManagedCannonLaunchMixin {
    /**
     * Wraps only the contraption's tick call inside the cannon entity's tickContraption, so the
     * surrounding entity logic is left alone.
     */
    @WrapOperation(
        method = "tickContraption",
        at = @At(
            value = "INVOKE",
            target = "Lrbasamoyai/createbigcannons/cannon_control/contraption/AbstractMountedCannonContraption;tick(Lnet/minecraft/world/level/Level;Lrbasamoyai/createbigcannons/cannon_control/contraption/PitchOrientedContraptionEntity;)V"
        )
    )
    private void fireControl$markAutomaticRounds(
        AbstractMountedCannonContraption contraption,
        Level level,
        PitchOrientedContraptionEntity cannon,
        Operation<Void> original
    ) {
        // Client worlds, controllers that are not block entities, and mounts without active
        // automatic fire all run the original tick directly and return.
        if (level.isClientSide()
            || !(cannon.getController() instanceof BlockEntity mount)
            || !CannonMountCompat.isAutomaticFireActive(mount)) {
            original.call(contraption, level, cannon);
            return;
        }

        // The original call is passed in as a callback, so the tick still happens exactly once,
        // but inside runLaunch.
        ManagedCannonDamage.runLaunch(() -> original.call(contraption, level, cannon));
    }
}
