/*
 * Swaps block-based armor values for equivalent ones inside the terminal-ballistics impact
 * calculation when EquivalentArmor is active at the hit block, and moves the reported bounce
 * position. Two expression hooks rewrite the ricochet toughness and hardness penalty locals in
 * calculate. A wrap around syncImpactOutcome then replaces the position sent for a "BOUNCE"
 * outcome. The toughness hook keeps its result in a per-call shared slot so both of its reads in
 * one calculate call see the same value.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.cbc_terminal_ballistics.ballistics.TBImpactService;
import com.cbc_terminal_ballistics.data.MaterialManager;
import com.cbc_terminal_ballistics.data.MaterialStats;
import com.cbc_terminal_ballistics.util.CBCReflect;
import com.ralnevan.stabilizedturret.content.armor.ArmorRicochet;
import com.ralnevan.stabilizedturret.content.armor.EquivalentArmor;
import com.ralnevan.stabilizedturret.content.armor.PolyArmorImpacts;
import com.llamalad7.mixinextras.expression.Definition;
import com.llamalad7.mixinextras.expression.Expression;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalRef;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Slice;

/**
 * CBC's legacy bounce quotient still reads one block. Substitute its normalized equivalent.
 */
@Mixin(targets = "com.cbc_terminal_ballistics.ballistics.TBImpactService", remap = false)
public abstract class PolyArmorTerminalLegacyRicochetMixin {
    /**
     * Matches each read of the armorToughness local between the RICOCHET_TOUGHNESS_SCALE and
     * RICOCHET_VELOCITY_BASELINE config reads; require and allow of 2 make injection fail unless
     * exactly two reads are found.
     */
    @ModifyExpressionValue(
            method = "calculate",
            at = @At("MIXINEXTRAS:EXPRESSION"),
            slice = @Slice(
                    from = @At(value = "FIELD", target = "Lcom/cbc_terminal_ballistics/config/TBConfig;RICOCHET_TOUGHNESS_SCALE:Lnet/neoforged/neoforge/common/ModConfigSpec$DoubleValue;"),
                    to = @At(value = "FIELD", target = "Lcom/cbc_terminal_ballistics/config/TBConfig;RICOCHET_VELOCITY_BASELINE:Lnet/neoforged/neoforge/common/ModConfigSpec$DoubleValue;")
            ),
            require = 2,
            allow = 2
    )
    @Definition(id = "toughness", local = @Local(type = double.class, name = "armorToughness"))
    @Expression("toughness")
    private static double fireControl$surfaceBounceToughness(double toughness, Entity projectile, Object context, BlockState state, BlockHitResult hit, boolean autocannon,
                                                             @Local(name = "materialState") BlockState materialState, @Local(name = "savedDamage") double savedDamage,
                                                             @Share("ricochetToughness") LocalRef<Double> cachedToughness) {
        Level level = projectile.level();
        BlockPos hitPos = hit.getBlockPos();
        // Outside equivalent-armor areas the original toughness passes through untouched and
        // nothing is cached.
        if (!EquivalentArmor.activeAt(level, hitPos)) return toughness;
        Double cached = cachedToughness.get();
        // The shared slot starts null for each calculate call, so the second of the two reads
        // reuses the first result instead of recomputing or re-degrading it.
        if (cached != null) return cached;
        // The supplier computes the block's own toughness, with explosion resistance clamped to no
        // less than zero, and EquivalentArmor.ricochetMaterial turns it into the equivalent value.
        double equivalent = EquivalentArmor.ricochetMaterial(() -> CBCReflect.armorToughness(level, state, hitPos, Math.max(0.0F, state.getBlock().getExplosionResistance())));
        double result = equivalent;
        // Degradation applies only when the hit carries saved damage and PolyArmorImpacts is not
        // active at the block; a savedDamage of 0 leaves the equivalent value as the result.
        if (savedDamage > 0.0 && !PolyArmorImpacts.activeAt(level, hitPos)) {
            MaterialStats equivalentMaterial = MaterialManager.INSTANCE.get(materialState, equivalent);
            // Looks up material stats for the equivalent toughness and lets TBImpactService reduce
            // that toughness by the saved damage against the material's integrity threshold.
            result = TBImpactService.degradedToughness(equivalent, savedDamage, TBImpactService.integrityThreshold(materialState, equivalentMaterial, equivalent));
        }
        // Stored for the matching second read in this same calculate call.
        cachedToughness.set(result);
        return result;
    }

    /**
     * Matches the single read of hardnessPenaltyRaw between the RICOCHET_VELOCITY_BASELINE read
     * and the projectilesCanBounce call.
     */
    @ModifyExpressionValue(
            method = "calculate",
            at = @At("MIXINEXTRAS:EXPRESSION"),
            slice = @Slice(
                    from = @At(value = "FIELD", target = "Lcom/cbc_terminal_ballistics/config/TBConfig;RICOCHET_VELOCITY_BASELINE:Lnet/neoforged/neoforge/common/ModConfigSpec$DoubleValue;"),
                    to = @At(value = "INVOKE", target = "Lcom/cbc_terminal_ballistics/util/CBCReflect;projectilesCanBounce()Z")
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
        if (!EquivalentArmor.activeAt(level, hitPos)) return penalty;
        // The penalty becomes equivalent hardness minus the projectile's penetration; for example,
        // a hardness of 5 against penetration 3 yields 2. A hardness of 1.0 is passed to the
        // reflection helper.
        return EquivalentArmor.ricochetMaterial(() -> CBCReflect.armorHardness(level, state, hitPos, 1.0)) - penetration;
    }

    /**
     * Wraps every syncImpactOutcome call in calculate; the trailing parameters receive calculate's
     * own arguments, of which only the hit result is used.
     */
    @WrapOperation(
            method = "calculate",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/cbc_terminal_ballistics/ballistics/TBImpactService;syncImpactOutcome(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/entity/Entity;Ljava/lang/String;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;ZLnet/minecraft/core/BlockPos;)V"
            )
    )
    private static void fireControl$syncRicochetDeparture(ServerLevel level, Entity projectile, String outcome, Vec3 position, Vec3 velocity,
                                                          boolean inGround, BlockPos impactPos, Operation<Void> originalSync, Entity shooter, Object arrow,
                                                          BlockState materialState, BlockHitResult hitResult, boolean autocannon) {
        // Only a bounce inside a PolyArmorImpacts area gets the departure point from
        // ArmorRicochet; every other outcome is synced with the original position.
        if (outcome.equals("BOUNCE") && PolyArmorImpacts.activeAt(level, impactPos)) position = ArmorRicochet.departure(level, hitResult);
        originalSync.call(level, projectile, outcome, position, velocity, inGround, impactPos);
    }
}
