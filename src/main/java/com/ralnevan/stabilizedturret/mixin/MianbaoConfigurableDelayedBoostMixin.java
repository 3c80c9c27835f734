/*
 * Lengthens or shortens the boost phase of two anti-tank trail procedures for adopted missiles,
 * keeping the first 10 ticks fixed. The engine mixin changes other constants in these same two
 * procedures.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.config.MissileSettings;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.Slice;

// Scales the part of the boost window after age 10 by the missile's powered scale.
@Pseudo
@Mixin(targets = {
        "net.mcreator.myfirstmod.procedures.Antitankemissile2trailProcedure",
        "net.mcreator.myfirstmod.procedures.Antitankmissile5trailProcedure"
}, remap = false)
public abstract class MianbaoConfigurableDelayedBoostMixin {
    // Only 20s before the first setDeltaMovement call are changed; later 20s in execute keep their
    // value.
    @ModifyConstant(method = "execute", constant = @Constant(intValue = 20),
            slice = @Slice(to = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/Entity;setDeltaMovement(Lnet/minecraft/world/phys/Vec3;)V", ordinal = 0)),
            require = 1)
    private static int createFireControl$boostEnd(int original, LevelAccessor lvl, double x,
            double y, double z, Entity missile) {
        // Scale 1.5 gives 10 + round(15) = 25; scale 0.04 gives 10 + max(1, 0) = 11, so the boost
        // ends no earlier than age 11.
        return MissileSettings.adopted(missile)
                ? 10 + Math.max(1, (int) Math.round((original - 10) * MissileSettings.poweredScale(missile)))
                : original;
    }
}
