/*
 * Wraps the whole calculateBlockPenetration method of both cannon projectile families.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.content.armor.PolyArmorImpacts;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;

import rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile;
import rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile.ImpactResult;
import rbasamoyai.createbigcannons.munitions.ProjectileContext;
import rbasamoyai.createbigcannons.munitions.autocannon.AbstractAutocannonProjectile;
import rbasamoyai.createbigcannons.munitions.big_cannon.AbstractBigCannonProjectile;

/**
 * Routes big-cannon and autocannon block penetration through the poly armour calculation, with the
 * original penetration as its fallback.
 */
@Mixin(value = {AbstractBigCannonProjectile.class, AbstractAutocannonProjectile.class}, remap = false)
public abstract class PolyArmorCommonImpactMixin {

    // original.call runs the unwrapped method body with the same arguments. The cast through
    // Object is needed because the mixin class is not a subtype of AbstractCannonProjectile at
    // compile time.
    @WrapMethod(method = "calculateBlockPenetration")
    private ImpactResult fireControl$scopedRound(ProjectileContext context, BlockState state, BlockHitResult hit,
                                                 Operation<ImpactResult> original) {
        return PolyArmorImpacts.calculate((AbstractCannonProjectile) (Object) this, context, state, hit,
                () -> original.call(context, state, hit));
    }
}
