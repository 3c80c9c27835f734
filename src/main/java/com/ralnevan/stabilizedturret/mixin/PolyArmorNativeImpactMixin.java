/*
 * Applies the poly armour calculation to the medium cannon projectile, which is targeted by class
 * name, so no compile-time reference to it is needed. The whole penetration method is wrapped, and
 * any setBlock it performs is blocked where PolyArmorImpacts is active.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.content.armor.PolyArmorImpacts;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile;
import rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile.ImpactResult;
import rbasamoyai.createbigcannons.munitions.ProjectileContext;

/**
 * Routes medium cannon block penetration through the poly armour calculation and keeps it from
 * replacing blocks where poly armour impacts are active.
 */
@Mixin(targets = "riftyboi.cbcmodernwarfare.munitions.medium_cannon.AbstractMediumcannonProjectile", remap = false)
public abstract class PolyArmorNativeImpactMixin {

    /**
     * The original body, including the setBlock wrap below, runs only if PolyArmorImpacts calls
     * the supplier.
     */
    @WrapMethod(method = "calculateBlockPenetration")
    private ImpactResult fireControl$scopedMedium(ProjectileContext context, BlockState state, BlockHitResult hit,
                                                  Operation<ImpactResult> original) {
        return PolyArmorImpacts.calculate((AbstractCannonProjectile) (Object) this, context, state, hit,
                () -> original.call(context, state, hit));
    }

    @WrapOperation(
            method = "calculateBlockPenetration",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;I)Z")
    )
    private boolean fireControl$keepArmor(Level level, BlockPos pos, BlockState state, int flags,
                                          Operation<Boolean> original) {
        // Because of the short-circuit, setBlock is never invoked at an active position, and the
        // method sees false as if the placement failed.
        return !PolyArmorImpacts.activeAt(level, pos) && original.call(level, pos, state, flags);
    }
}
