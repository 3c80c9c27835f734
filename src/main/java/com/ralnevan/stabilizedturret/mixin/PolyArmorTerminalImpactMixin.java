/*
 * Adapts the terminal ballistics impact calculation to poly armor. Each calculate call runs inside
 * a PolyArmorImpacts scope opened from the projectile, block state and hit. The other handlers
 * here run during that call and consult active() or activeAt. They use these checks to switch off
 * integrity degradation, shattering, immediate breaking, explosive block hits and temporary block
 * passage. Material stats are looked up with full toughness and scaled by the armor upgrade level.
 * Mark and crack syncing is cancelled for blocks that use bores.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.cbc_terminal_ballistics.data.MaterialManager;
import com.cbc_terminal_ballistics.data.MaterialStats;
import com.ralnevan.stabilizedturret.content.armor.ArmorUpgrade;
import com.ralnevan.stabilizedturret.content.armor.CompositeArmorTerminalTraits;
import com.ralnevan.stabilizedturret.content.armor.EquivalentArmor;
import com.ralnevan.stabilizedturret.content.armor.PolyArmorImpacts;
import com.ralnevan.stabilizedturret.content.armor.PolyArmorProperties;
import com.ralnevan.stabilizedturret.content.controller.ManagedCannonDamage;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.cbc_terminal_ballistics.ballistics.TBImpactService", remap = false)
public abstract class PolyArmorTerminalImpactMixin {
    @WrapMethod(method = "calculate")
    private static Object fireControl$scopedImpact(Entity projectile, Object context, BlockState state,
            BlockHitResult hit, boolean autocannon, Operation<Object> original) {
        // When ManagedCannonDamage.blocksTerrain() holds, calculate is skipped entirely and no
        // scope is opened; the caller receives null.
        if (ManagedCannonDamage.blocksTerrain()) return null;
        // try-with-resources closes the scope even if calculate throws. In that case complete is
        // not called, so complete only ever receives finished results.
        try (var scope = PolyArmorImpacts.begin(projectile, state, hit)) {
            var result = original.call(projectile, context, state, hit, autocannon);
            scope.complete(result, hit);
            return result;
        }
    }

    @WrapOperation(method = "calculate", at = @At(value = "INVOKE",
            target = "Lcom/cbc_terminal_ballistics/data/MaterialManager;get(Lnet/minecraft/world/level/block/state/BlockState;D)Lcom/cbc_terminal_ballistics/data/MaterialStats;"))
    private static MaterialStats fireControl$fullMaterialTraits(MaterialManager manager, BlockState material,
            double toughness, Operation<MaterialStats> original, Entity projectile, Object context, BlockState state,
            BlockHitResult hit, boolean autocannon) {
        // The toughness that calculate passed in is replaced. With EquivalentArmor enabled,
        // toughness comes from the material and the hit position alone; otherwise it is recovered
        // from the passed value through unscaledMaterialToughness.
        var fullToughness = EquivalentArmor.enabled()
                ? EquivalentArmor.materialToughness(projectile.level(), material, hit.getBlockPos())
                : PolyArmorProperties.unscaledMaterialToughness(projectile.level(), hit.getBlockPos(), toughness);
        var stats = original.call(manager, material, fullToughness);
        // The looked-up stats are then scaled by the ArmorUpgrade level at the hit position.
        return CompositeArmorTerminalTraits.scale(stats, ArmorUpgrade.level(projectile.level(), hit.getBlockPos()));
    }

    @WrapOperation(method = "calculate", at = @At(value = "INVOKE",
            target = "Lcom/cbc_terminal_ballistics/ballistics/TBImpactService;degradedToughness(DDD)D"))
    private static double fireControl$noIntegrityDegradation(double base, double saved, double threshold,
            Operation<Double> original) {
        // Within an active impact, the base toughness is returned as is, and the saved wear and
        // the threshold are ignored.
        return PolyArmorImpacts.active() ? base : original.call(base, saved, threshold);
    }

    @ModifyExpressionValue(method = "calculate", at = @At(value = "INVOKE",
            target = "Lcom/cbc_terminal_ballistics/ballistics/TBImpactService;effectiveDuctility(Lnet/minecraft/world/level/block/state/BlockState;Lcom/cbc_terminal_ballistics/data/MaterialStats;D)D"))
    private static double fireControl$noMaterialShattering(double original) {
        // During an active impact, calculate receives positive infinity in place of the computed
        // ductility; outside one, the computed value passes through.
        return PolyArmorImpacts.active() ? Double.POSITIVE_INFINITY : original;
    }

    @ModifyExpressionValue(method = "calculate", at = @At(value = "INVOKE",
            target = "Lcom/cbc_terminal_ballistics/ballistics/TBImpactService;shouldBreakImmediately(Lnet/minecraft/world/level/block/state/BlockState;Lcom/cbc_terminal_ballistics/data/MaterialStats;DDZ)Z"))
    private static boolean fireControl$noIntegrityBreak(boolean original) {
        // calculate sees false while an impact is active; otherwise it sees the original answer.
        return !PolyArmorImpacts.active() && original;
    }

    @WrapOperation(method = "calculate", at = @At(value = "INVOKE",
            target = "Lcom/cbc_terminal_ballistics/ballistics/TBImpactService;triggerExplosiveBlockHit(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/core/Direction;)Z"))
    private static boolean fireControl$noCopiedBlockDetonation(ServerLevel level, BlockPos pos, BlockState state,
            Direction face, Operation<Boolean> original) {
        // The && short-circuits: when this position belongs to an active impact, the explosive hit
        // is not triggered at all and calculate sees false.
        return !PolyArmorImpacts.activeAt(level, pos) && original.call(level, pos, state, face);
    }

    @WrapOperation(method = "calculate", at = @At(value = "INVOKE",
            target = "Lcom/cbc_terminal_ballistics/state/TemporaryBlockPassage;phaseForThisTick(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;)V"))
    private static void fireControl$neverRemoveArmor(ServerLevel level, BlockPos pos, BlockState state,
            Operation<Void> original) {
        // For positions of an active impact, the temporary passage phase is not entered at all.
        if (!PolyArmorImpacts.activeAt(level, pos)) original.call(level, pos, state);
    }

    @Inject(method = "syncMarks", at = @At("HEAD"), cancellable = true)
    private static void fireControl$noDecals(ServerLevel level, BlockPos pos, List<?> marks, CallbackInfo ci) {
        // The check uses the block's current state at pos. Cancelling skips the whole method, so
        // no marks are synced for blocks that use bores.
        if (PolyArmorImpacts.usesBores(level.getBlockState(pos))) ci.cancel();
    }

    @Inject(method = "syncIntegrityProgress(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/core/BlockPos;I)V",
            at = @At("HEAD"), cancellable = true)
    private static void fireControl$noCracks(ServerLevel level, BlockPos pos, int stage, CallbackInfo ci) {
        // The same test applies to integrity crack stages.
        if (PolyArmorImpacts.usesBores(level.getBlockState(pos))) ci.cancel();
    }
}
