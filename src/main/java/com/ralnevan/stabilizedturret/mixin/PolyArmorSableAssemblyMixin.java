/*
 * Lets a damaged poly armor block entity hand its damage state to its copy while Sable moves
 * blocks. Around each loadWithComponents call in moveBlocks, the load runs inside the
 * destination's withAssemblySource, given the source's armor damage. In every other case the load
 * runs unchanged.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.content.armor.PolyArmorAccess;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = SubLevelAssemblyHelper.class, remap = false)
public abstract class PolyArmorSableAssemblyMixin {
    @WrapOperation(method = "moveBlocks", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/block/entity/BlockEntity;loadWithComponents(Lnet/minecraft/nbt/CompoundTag;Lnet/minecraft/core/HolderLookup$Provider;)V"))
    private static void fireControl$reuseArmorGeometry(BlockEntity target, CompoundTag data,
            HolderLookup.Provider registries, Operation<Void> original,
            @Local(ordinal = 0) BlockEntity source) {
        // The plain load is used when the target is the source itself, when either side lacks
        // PolyArmorAccess, or when the source has no damage to carry over.
        if (target == source || !(target instanceof PolyArmorAccess destination)
                || !(source instanceof PolyArmorAccess origin) || !origin.fireControl$armorDamage().damaged()) {
            original.call(target, data, registries);
            return;
        }
        destination.fireControl$armorDamage().withAssemblySource(origin.fireControl$armorDamage(),
                () -> original.call(target, data, registries));
    }
}
