/*
 * Gives the terminal ballistics inspection snapshot the same material stats that the impact
 * calculation uses. The toughness passed to MaterialManager.get is replaced by full toughness, and
 * the result is scaled by the armor upgrade level. Without this, inspection would report stats
 * from the plain lookup that impacts no longer use.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.cbc_terminal_ballistics.data.MaterialManager;
import com.cbc_terminal_ballistics.data.MaterialStats;
import com.ralnevan.stabilizedturret.content.armor.ArmorUpgrade;
import com.ralnevan.stabilizedturret.content.armor.CompositeArmorTerminalTraits;
import com.ralnevan.stabilizedturret.content.armor.EquivalentArmor;
import com.ralnevan.stabilizedturret.content.armor.PolyArmorProperties;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(targets = "com.cbc_terminal_ballistics.debug.InspectionSnapshot", remap = false)
public abstract class PolyArmorTerminalInspectionMixin {
    @WrapOperation(method = "build", at = @At(value = "INVOKE",
            target = "Lcom/cbc_terminal_ballistics/data/MaterialManager;get(Lnet/minecraft/world/level/block/state/BlockState;D)Lcom/cbc_terminal_ballistics/data/MaterialStats;"))
    private static MaterialStats fireControl$fullMaterialTraits(MaterialManager manager, BlockState material,
            double toughness, Operation<MaterialStats> original, ServerLevel level, BlockPos pos, BlockHitResult hit) {
        // This follows the same choice as the impact mixin: EquivalentArmor's toughness when it is
        // enabled, otherwise the value recovered from the passed toughness.
        var fullToughness = EquivalentArmor.enabled()
                ? EquivalentArmor.materialToughness(level, material, pos)
                : PolyArmorProperties.unscaledMaterialToughness(level, pos, toughness);
        var stats = original.call(manager, material, fullToughness);
        return CompositeArmorTerminalTraits.scale(stats, ArmorUpgrade.level(level, pos));
    }
}
