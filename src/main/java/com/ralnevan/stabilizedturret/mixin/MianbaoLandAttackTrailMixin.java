/*
 * Hooks eight cruise and ground missile trail procedures. For missiles LandAttackMissileFlight
 * manages, the 1200.0 constant becomes Double.MAX_VALUE. Whenever LandAttackMissileFlight.emitting
 * is false, the procedure's direct particle spawns and its particle commands are dropped while
 * other commands still run. Every injector uses require = 0, so a target lacking the matched
 * constant or call is not an error.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.content.controller.LandAttackMissileFlight;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Pseudo
@Mixin(targets = {
      "net.mcreator.myfirstmod.procedures.CruisemissiletrailProcedure",
      "net.mcreator.myfirstmod.procedures.CruisemissilelowtrailProcedure",
      "net.mcreator.myfirstmod.procedures.NuclearcruisemissiletrailProcedure",
      "net.mcreator.myfirstmod.procedures.Ground_nuclear_cruise_missile_tanshe_trailProcedure",
      "net.mcreator.myfirstmod.procedures.GroundMissile1trailProcedure",
      "net.mcreator.myfirstmod.procedures.GroundMissile2trailProcedure",
      "net.mcreator.myfirstmod.procedures.GroundMissile3trailProcedure",
      "net.mcreator.myfirstmod.procedures.GroundMissile4trailProcedure"
}, remap = false)
public abstract class MianbaoLandAttackTrailMixin {
   @ModifyConstant(method = "execute", constant = @Constant(doubleValue = 1200.0), require = 0)
   private static double createFireControl$deviceLifetime(
      double original, LevelAccessor world, double x, double y, double z, Entity missile) {
      // The trailing parameters capture execute's arguments to reach the missile; unmanaged
      // missiles keep 1200.
      return LandAttackMissileFlight.managed(missile) ? Double.MAX_VALUE : original;
   }

   @WrapOperation(method = "execute", at = @At(
      value = "INVOKE",
      target = "Lnet/minecraft/world/level/LevelAccessor;addParticle(Lnet/minecraft/core/particles/ParticleOptions;DDDDDD)V"
   ), require = 0)
   private static void createFireControl$flame(
      LevelAccessor level, ParticleOptions particle, double px, double py, double pz,
      double vx, double vy, double vz, Operation<Void> original,
      LevelAccessor procedureLevel, double x, double y, double z, Entity missile) {
      // Skipping original.call drops the particle entirely, and nothing is spawned in its place.
      if (LandAttackMissileFlight.emitting(missile)) original.call(level, particle, px, py, pz, vx, vy, vz);
   }

   @WrapOperation(method = "execute", at = @At(
      value = "INVOKE",
      target = "Lnet/minecraft/commands/Commands;performPrefixedCommand(Lnet/minecraft/commands/CommandSourceStack;Ljava/lang/String;)V"
   ), require = 0)
   private static void createFireControl$flameCommand(
      Commands commands, CommandSourceStack source, String command, Operation<Void> original,
      LevelAccessor procedureLevel, double x, double y, double z, Entity missile) {
      // Only text beginning with "particle " is filtered: such a command is skipped while emission
      // is off, and any other command runs regardless.
      if (!command.startsWith("particle ") || LandAttackMissileFlight.emitting(missile)) {
         original.call(commands, source, command);
      }
   }
}
