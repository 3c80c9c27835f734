/*
 * Swaps the 620.0 constant in two ground-missile trail procedures for Double.MAX_VALUE when
 * LandAttackMissileFlight.managed accepts the missile.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.content.controller.LandAttackMissileFlight;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Lifts the native 620-tick trail lifetime of ground-launched missiles that are under
 * land-attack flight control.
 */
@Pseudo
@Mixin(targets = {
      "net.mcreator.myfirstmod.procedures.GroundMissile1trailProcedure",
      "net.mcreator.myfirstmod.procedures.GroundMissile2trailProcedure"
}, remap = false)
public abstract class MianbaoGroundMissileLifetimeMixin {
   @ModifyConstant(method = "execute", constant = @Constant(doubleValue = 620.0))
   private static double createFireControl$deviceLifetime(
      double original, LevelAccessor world, double x, double y, double z, Entity missile) {
      // The trailing parameters capture execute's own arguments so the choice is made per missile;
      // any missile that managed rejects keeps the native 620.
      return LandAttackMissileFlight.managed(missile) ? Double.MAX_VALUE : original;
   }
}
