/*
 * Replaces Create Big Cannons' surface normal for a block hit with the one PolyArmorImpacts
 * computes, whenever it can compute one for that hit.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.content.armor.PolyArmorImpacts;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import rbasamoyai.createbigcannons.utils.CBCUtils;

@Mixin(value = CBCUtils.class, remap = false)
public abstract class PolyArmorSurfaceNormalMixin {
    @Inject(method = "getSurfaceNormalVector(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/phys/BlockHitResult;)Lnet/minecraft/world/phys/Vec3;",
            at = @At("HEAD"), cancellable = true)
    private static void fireControl$realSurface(Level level, BlockHitResult hit, CallbackInfoReturnable<Vec3> cir) {
        var normal = PolyArmorImpacts.surfaceNormal(level, hit);
        // A null normal means PolyArmorImpacts has no answer for this hit, so the original
        // calculation runs instead.
        if (normal != null) cir.setReturnValue(normal);
    }
}
