/*
 * Cancels three exhaust-smoke procedures at their start whenever MissileSettings.emitting reports
 * false for the missile.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.config.MissileSettings;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = {
      "net.mcreator.myfirstmod.procedures.RocketmissiletrailsmokeProcedure",
      "net.mcreator.myfirstmod.procedures.RocketmissiletrailsmokelargeProcedure",
      "net.mcreator.myfirstmod.procedures.GroundmissilesmokeProcedure"
}, remap = false)
public abstract class MianbaoLandAttackExhaustMixin {
   @Inject(method = "execute", at = @At("HEAD"), cancellable = true)
   private static void createFireControl$poweredEffects(
      LevelAccessor world, double x, double y, double z, Entity missile, CallbackInfo ci) {
      // No filter comes first, so emitting decides for every entity reaching these procedures,
      // controlled or not; execute runs natively only while it returns true.
      if (!MissileSettings.emitting(missile)) {
         ci.cancel();
      }
   }
}
