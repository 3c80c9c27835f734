/*
 * For three cruise-missile trail procedures, swaps one numeric constant in execute for land-attack
 * missiles that LandAttackMissileFlight manages, and leaves unmanaged missiles on 75.0.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.content.controller.LandAttackMissileFlight;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.Slice;

// For managed land-attack missiles, the first 75.0 comparison before the smoke call
// is raised to Double.MAX_VALUE so the exhaust keeps running.
@Pseudo
@Mixin(targets = {
        "net.mcreator.myfirstmod.procedures.CruisemissiletrailProcedure",
        "net.mcreator.myfirstmod.procedures.CruisemissilelowtrailProcedure",
        "net.mcreator.myfirstmod.procedures.NuclearcruisemissiletrailProcedure"
}, remap = false)
public abstract class MianbaoCruiseExhaustWindowMixin {
    // The full descriptor pins the execute overload, and the slice ends at the first
    // smoke-procedure call, so ordinal 0 means the first 75.0 before it; require = 0 skips a
    // procedure without that constant.
    @ModifyConstant(method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V",
            constant = @Constant(doubleValue = 75.0, ordinal = 0), require = 0,
            slice = @Slice(to = @At(value = "INVOKE", ordinal = 0,
                    target = "Lnet/mcreator/myfirstmod/procedures/RocketmissiletrailsmokeProcedure;execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V")))
    private static double createFireControl$exhaustWindow(
            double original, LevelAccessor lvl, double x, double y, double z, Entity missile) {
        // Decided on every call, so a missile becoming managed mid-flight takes the new value from
        // its next execute.
        return LandAttackMissileFlight.managed(missile) ? Double.MAX_VALUE : original;
    }
}
