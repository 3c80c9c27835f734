/*
 * Adjusts LegacyProjectileArrow's tick for missiles under this mod's control. The 1200 tick
 * constant becomes a lifetime taken from whichever controller manages the entity. For guided
 * missiles, the distance-from-origin reading becomes 0 and the height read inside the build-height
 * check is clamped to the maximum build height. A missile counts as guided when
 * GuidedMissileMode.eligible passes and one of four persistent-data flags is set.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.config.MissileSettings;
import com.ralnevan.stabilizedturret.content.controller.AirToAirMissileFlight;
import com.ralnevan.stabilizedturret.content.controller.GuidedMissileMode;
import com.ralnevan.stabilizedturret.content.controller.LandAttackMissileFlight;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.Slice;

@Pseudo
@Mixin(targets = "net.mcreator.myfirstmod.entity.LegacyProjectileArrow", remap = false)
public abstract class MianbaoGuidedMissileLifetimeMixin {
   /**
    * Land-attack control is checked before air-to-air. An entity only adopted by MissileSettings
    * keeps at least the native value, e.g. a configured 600 yields 1200 and 2400 yields 2400.
    */
   @ModifyConstant(method = "tick", constant = @Constant(intValue = 1200))
   private int createFireControl$aircraftOwnsTimedExpiry(int original) {
      Entity self = (Entity) (Object) this;
      if (LandAttackMissileFlight.managed(self)) {
         return MissileSettings.lifetimeTicks(self);
      }
      if (AirToAirMissileFlight.managed(self)) {
         return AirToAirMissileFlight.fallbackLifetimeTicks(self);
      }
      return MissileSettings.adopted(self) ? Math.max(original, MissileSettings.lifetimeTicks(self)) : original;
   }

   @WrapOperation(method = "tick", at = @At(
      value = "INVOKE",
      target = "Lnet/mcreator/myfirstmod/entity/LegacyProjectileArrow;distanceToFlightOriginSqr()D"
   ))
   private double createFireControl$noFixedRange(@Coerce Entity self, Operation<Double> original) {
      // Reporting 0 squared distance makes any range comparison see a guided projectile at its
      // origin; unguided projectiles get the native value.
      return createFireControl$hasGuidanceLifetime() ? 0.0D : original.call(self);
   }

   /**
    * The slice limits the match to getY calls between getMinBuildHeight and getMaxBuildHeight, so
    * other getY reads in tick are untouched.
    */
   @ModifyExpressionValue(method = "tick", at = @At(
      value = "INVOKE",
      target = "Lnet/mcreator/myfirstmod/entity/LegacyProjectileArrow;getY()D"
   ), slice = @Slice(
      from = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;getMinBuildHeight()I"),
      to = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;getMaxBuildHeight()I")
   ))
   private double createFireControl$noBuildingCeiling(double original) {
      Entity self = (Entity) (Object) this;
      // With a ceiling of 320, a guided missile at Y 400 reads as 320, so it never appears above
      // the ceiling; below it the real Y passes through.
      return createFireControl$hasGuidanceLifetime()
            ? Math.min(original, self.level().getMaxBuildHeight()) : original;
   }

   @Unique
   private boolean createFireControl$hasGuidanceLifetime() {
      Entity self = (Entity) (Object) this;
      CompoundTag data = self.getPersistentData();
      // The flags are ignored unless eligible passes, and getBoolean treats an absent key as
      // false.
      return GuidedMissileMode.eligible(self) && (
            data.getBoolean("CreateFireControlAircraftGuided")
                  || data.getBoolean("CreateFireControlAaGuided")
                  || data.getBoolean("CreateFireControlDisplayGuided")
                  || data.getBoolean("CreateFireControlCruiseGuided"));
   }
}
