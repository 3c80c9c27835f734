/*
 * Adjusts a projectile context in two places. It forces the grief state to no damage whenever
 * ManagedCannonDamage blocks terrain, and cancels queued explosions at positions where
 * PolyArmorImpacts is active. The config grief state and the explosion queue are left as they are
 * otherwise.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.content.armor.PolyArmorImpacts;
import com.ralnevan.stabilizedturret.content.controller.ManagedCannonDamage;

import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import rbasamoyai.createbigcannons.config.CBCCfgMunitions;
import rbasamoyai.createbigcannons.munitions.ProjectileContext;

/**
 * Suppresses terrain damage while managed cannon damage blocks it, and drops queued explosions at
 * positions where poly armour impacts are active.
 */
@Mixin(value = ProjectileContext.class, remap = false)
public abstract class PolyArmorExplosionQueueMixin {

    @Inject(method = "griefState", at = @At("HEAD"), cancellable = true)
    private void fireControl$protectManagedImpacts(CallbackInfoReturnable<CBCCfgMunitions.GriefState> cir) {
        // Cancelling at HEAD replaces whatever state the config would give with NO_DAMAGE, for
        // every caller of griefState.
        if (ManagedCannonDamage.blocksTerrain()) {
            cir.setReturnValue(CBCCfgMunitions.GriefState.NO_DAMAGE);
        }
    }

    @Inject(method = "queueExplosion", at = @At("HEAD"), cancellable = true)
    private void fireControl$noWholeBlockBlast(BlockPos pos, float power, CallbackInfo ci) {
        // The level comes from the context's projectile. Only queueing is cancelled, so an active
        // position never receives a whole-block blast, while other positions still queue normally.
        if (PolyArmorImpacts.activeAt(((ProjectileContext) (Object) this).projectile.level(), pos)) {
            ci.cancel();
        }
    }
}
