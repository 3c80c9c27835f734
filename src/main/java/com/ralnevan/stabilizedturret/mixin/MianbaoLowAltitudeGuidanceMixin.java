/*
 * Wraps the low-altitude cruise trail procedure for missiles flagged
 * CreateFireControlCruiseGuided. For such missiles, block probes in chunks that getChunkNow
 * returns null for report not empty. The whole procedure runs at most once per game tick per
 * missile, inside a FireControlMissileCommandGuard scope, and the missile's motion is restored
 * afterwards. Null or unflagged missiles go straight to the native code.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.content.controller.FireControlMissileCommandGuard;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "net.mcreator.myfirstmod.procedures.CruisemissilelowtrailProcedure", remap = false)
public abstract class MianbaoLowAltitudeGuidanceMixin {
   @WrapOperation(method = "execute", at = @At(
      value = "INVOKE",
      target = "Lnet/minecraft/world/level/LevelAccessor;isEmptyBlock(Lnet/minecraft/core/BlockPos;)Z"
   ))
   private static boolean createFireControl$nonLoadingProbe(
      LevelAccessor world, BlockPos pos, Operation<Boolean> original,
      LevelAccessor procedureWorld, double x, double y, double z, Entity missile) {
      // getChunkNow only returns an already loaded chunk, so the probe itself loads nothing; e.g.
      // block x -17, z 40 maps to chunk (-2, 2) through the arithmetic shift.
      if (missile != null
            && missile.getPersistentData().getBoolean("CreateFireControlCruiseGuided")
            && world instanceof ServerLevel serverLevel
            && serverLevel.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null) {
         return false;
      }
      return original.call(world, pos);
   }

   @WrapMethod(method = "execute")
   private static void createFireControl$nativeEffectsOnce(
      LevelAccessor world, double x, double y, double z, Entity missile,
      Operation<Void> original) {
      if (missile == null
            || !missile.getPersistentData().getBoolean("CreateFireControlCruiseGuided")) {
         original.call(world, x, y, z, missile);
         return;
      }
      CompoundTag data = missile.getPersistentData();
      long tick = missile.level().getGameTime();
      String marker = "CreateFireControlLowTrailTick";
      // The marker holds the game time of the last run, so a stored 1000 blocks further calls at
      // time 1000 and the call at 1001 runs.
      if (data.contains(marker) && data.getLong(marker) == tick) return;
      data.putLong(marker, tick);
      // Motion is captured before the native code so any velocity it sets is undone in finally,
      // even if it throws.
      Vec3 motion = missile.getDeltaMovement();
      // The guard scope closes on every exit path, before the finally block restores motion.
      try (FireControlMissileCommandGuard.Scope ignored = FireControlMissileCommandGuard.enter()) {
         original.call(world, x, y, z, missile);
      } finally {
         missile.setDeltaMovement(motion);
      }
   }
}
