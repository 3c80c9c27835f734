/*
 * Where equivalent armour is active at the hit block, recomputes the surface bounce bonus that the
 * block penetration calculation passes to Math.max. The new bonus comes from the equivalent-armour
 * ricochet hardness instead. The slice limits the wrap to the Math.max call lying between the
 * ballistics penetration() and deflection() reads. require = 1 makes the mixin fail if no such
 * call is found. Outside equivalent armour, the native bonus passes through unchanged.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.content.armor.EquivalentArmor;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Slice;

import rbasamoyai.createbigcannons.block_armor_properties.BlockArmorPropertiesHandler;
import rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile;
import rbasamoyai.createbigcannons.munitions.ProjectileContext;
import rbasamoyai.createbigcannons.munitions.config.components.BallisticPropertiesComponent;

/**
 * Replaces the surface bounce bonus in the block penetration calculation with one derived from the
 * equivalent-armour ricochet hardness. Targets are named as strings so either mod may be absent.
 */
@Pseudo
@Mixin(targets = {
        "rbasamoyai.createbigcannons.munitions.big_cannon.AbstractBigCannonProjectile",
        "riftyboi.cbcmodernwarfare.munitions.medium_cannon.AbstractMediumcannonProjectile"
}, remap = false)
public abstract class EquivalentArmorNativeRicochetMixin {

    @WrapOperation(method = "calculateBlockPenetration", at = @At(value = "INVOKE",
            target = "Ljava/lang/Math;max(DD)D"),
            slice = @Slice(
                    from = @At(value = "INVOKE",
                            target = "Lrbasamoyai/createbigcannons/munitions/config/components/BallisticPropertiesComponent;penetration()F"),
                    to = @At(value = "INVOKE",
                            target = "Lrbasamoyai/createbigcannons/munitions/config/components/BallisticPropertiesComponent;deflection()F")),
            require = 1)
    private double fireControl$surfaceBounceBonus(double bonus, double minimum, Operation<Double> original,
            ProjectileContext context, BlockState state, BlockHitResult hit,
            @Local BallisticPropertiesComponent ballistics) {
        // The cast through Object treats this mixin as the projectile, which needs both targets to
        // be AbstractCannonProjectile subclasses.
        Level level = ((AbstractCannonProjectile) (Object) this).level();
        BlockPos pos = hit.getBlockPos();
        if (EquivalentArmor.activeAt(level, pos)) {
            // The supplier defers the block-property hardness lookup, leaving
            // EquivalentArmor.ricochetMaterial to decide whether to call it.
            double hardness = EquivalentArmor.ricochetMaterial(
                    () -> BlockArmorPropertiesHandler.getProperties(state).hardness(level, state, pos, true));
            // The bonus drops as hardness exceeds penetration. Hardness 3 against penetration 2
            // gives 1 - (3 - 2) = 0, while hardness 1 gives 2.
            bonus = 1.0 - (hardness - ballistics.penetration());
        }
        // Both branches go through the original Math.max, so the minimum still bounds the bonus.
        return original.call(bonus, minimum);
    }
}
