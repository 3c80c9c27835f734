/*
 * For two anti-tank trail procedures, rescales the third tickCount read for adopted missiles in
 * the same way as the AT-7 motorAge injection.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.config.MissileSettings;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

// Slows the motor age seen by the boost check according to the missile's powered scale.
@Pseudo
@Mixin(targets = {
        "net.mcreator.myfirstmod.procedures.Antitankmissile1trailProcedure",
        "net.mcreator.myfirstmod.procedures.Antitankmissile6trailProcedure"
}, remap = false)
public abstract class MianbaoConfigurableImmediateBoostMixin {
    // require = 1 makes a missing third tickCount read fail the mixin.
    @ModifyExpressionValue(method = "execute", at = @At(value = "FIELD",
            target = "Lnet/minecraft/world/entity/Entity;tickCount:I", ordinal = 2), require = 1)
    private static int createFireControl$motorAge(int original, LevelAccessor lvl, double x,
            double y, double z, Entity missile) {
        // Scale 2.0 turns age 41 into floor(20.5) = 20, so the boost lasts twice as long; scale
        // 0.5 turns 41 into 82.
        return MissileSettings.adopted(missile)
                ? (int) Math.floor(original / MissileSettings.poweredScale(missile))
                : original;
    }
}
