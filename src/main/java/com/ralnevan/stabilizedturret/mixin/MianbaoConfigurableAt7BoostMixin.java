/*
 * Stretches or shrinks the motor timing of the AT-7 trail procedure for missiles that
 * MissileSettings adopts, and leaves other missiles unchanged. The third tickCount read is divided
 * by the powered scale and the 15-tick exhaust end is multiplied by it, so both move together.
 * With scale 2.0, a tickCount of 30 reads as 15 and the exhaust end becomes 30; with 0.5, 30 reads
 * as 60 and 15 becomes 8. require = 1 on every injection means a missing target point fails the
 * mixin instead of being skipped.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.config.MissileSettings;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Pseudo
@Mixin(targets = "net.mcreator.myfirstmod.procedures.Antitankmissile_7tanshe_trailProcedure", remap = false)
public abstract class MianbaoConfigurableAt7BoostMixin {
    /**
     * Only the third tickCount read in execute is changed; earlier reads still see the real age.
     */
    @ModifyExpressionValue(method = "execute", at = @At(value = "FIELD",
            target = "Lnet/minecraft/world/entity/Entity;tickCount:I", ordinal = 2), require = 1)
    private static int createFireControl$motorAge(int original, LevelAccessor lvl, double x,
            double y, double z, Entity sourceEntity, Entity missile) {
        return MissileSettings.adopted(missile)
                ? (int) Math.floor(original / MissileSettings.poweredScale(missile))
                : original;
    }

    // Replaces the 250-tick expiry with Integer.MAX_VALUE when the missile's lifetime is customized.
    @ModifyConstant(method = "execute", constant = @Constant(intValue = 250), require = 1)
    private static int createFireControl$deviceOwnsExpiry(int original, LevelAccessor lvl,
            double x, double y, double z, Entity sourceEntity, Entity missile) {
        // An adopted missile with default lifetime keeps the 250-tick expiry.
        return MissileSettings.adopted(missile) && MissileSettings.lifetimeCustomized(missile)
                ? Integer.MAX_VALUE : original;
    }

    @ModifyConstant(method = "execute", constant = @Constant(intValue = 15), require = 1)
    private static int createFireControl$exhaustEnd(int original, LevelAccessor lvl,
            double x, double y, double z, Entity sourceEntity, Entity missile) {
        // The floor of 1 keeps a window: scale 0.02 gives round(0.3) = 0, raised to 1.
        return MissileSettings.adopted(missile)
                ? Math.max(1, (int) Math.round(original * MissileSettings.poweredScale(missile))) : original;
    }
}
