/*
 * Replaces the hardness penalty on the autocannon ricochet path of the terminal-ballistics impact
 * calculation with one based on equivalent armor hardness. It applies only where EquivalentArmor
 * is active at the hit block and otherwise leaves the value unchanged.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.cbc_terminal_ballistics.util.CBCReflect;
import com.ralnevan.stabilizedturret.content.armor.EquivalentArmor;
import com.llamalad7.mixinextras.expression.Definition;
import com.llamalad7.mixinextras.expression.Expression;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Slice;

/**
 * Substitutes the equivalent armor hardness on the autocannon ricochet path. CBC's legacy projectile
 * ricochet is handled by the companion mixin.
 */
@Mixin(targets = "com.cbc_terminal_ballistics.ballistics.TBImpactService", remap = false)
public abstract class PolyArmorTerminalRicochetMixin {
    /**
     * Matches the one read of hardnessPenaltyRaw that sits between the
     * AUTOCANNON_ARMOR_DAMAGE_MULTIPLIER read and the baseProjectileBounceChance call; require and
     * allow of 1 make injection fail on zero or several matches.
     */
    @ModifyExpressionValue(
            method = "calculate",
            at = @At("MIXINEXTRAS:EXPRESSION"),
            slice = @Slice(
                    from = @At(value = "FIELD", target = "Lcom/cbc_terminal_ballistics/config/TBConfig;AUTOCANNON_ARMOR_DAMAGE_MULTIPLIER:Lnet/neoforged/neoforge/common/ModConfigSpec$DoubleValue;"),
                    to = @At(value = "INVOKE", target = "Lcom/cbc_terminal_ballistics/util/CBCReflect;baseProjectileBounceChance()D")
            ),
            require = 1,
            allow = 1
    )
    @Definition(id = "penalty", local = @Local(type = double.class, name = "hardnessPenaltyRaw"))
    @Expression("penalty")
    private static double fireControl$surfaceBounceHardnessPenalty(double penalty, Entity projectile, Object context, BlockState state, BlockHitResult hit, boolean autocannon,
                                                                   @Local(name = "penetration") double penetration) {
        Level level = projectile.level();
        BlockPos hitPos = hit.getBlockPos();
        // Outside equivalent-armor areas the original penalty is returned.
        if (!EquivalentArmor.activeAt(level, hitPos)) return penalty;
        // Equivalent hardness minus penetration, so penetration above the hardness gives a
        // negative penalty; for example, hardness 4 against penetration 6 gives -2.
        return EquivalentArmor.ricochetMaterial(() -> CBCReflect.armorHardness(level, state, hitPos, 1.0)) - penetration;
    }
}
