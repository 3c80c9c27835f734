/*
 * The hook runs at the head of the native update. A null entity returns at once and keeps native
 * handling. Any other entity is tested against the launch guard and seven control flags.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.content.controller.FireControlMissileCommandGuard;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Releases the native chunk tickets of Create-controlled missiles and skips the native
 * ticket update for them.
 */
@Pseudo
@Mixin(targets = "net.mcreator.myfirstmod.world.NativeProjectileChunkLoading", remap = false)
public abstract class MianbaoNativeProjectileTicketsMixin {
   /**
    * At runtime calls bind to the target's own release, so this throwing body exists only to
    * compile.
    */
   @Shadow public static void release(LevelAccessor world, Entity entity) {
      throw new AssertionError();
   }

   @Inject(method = "update", at = @At("HEAD"), cancellable = true, require = 0)
   private static void createFireControl$ownNativeTickets(
      LevelAccessor world, Entity entity, CallbackInfo ci) {
      if (entity == null) return;
      CompoundTag data = entity.getPersistentData();
      // isLaunching is checked first, so while it is true every entity passing through update is
      // released and skipped, flagged or not.
      if (FireControlMissileCommandGuard.isLaunching()
            || data.getBoolean("CreateFireControlGuided")
            || data.getBoolean("CreateFireControlAaGuided")
            || data.getBoolean("CreateFireControlAircraftGuided")
            || data.getBoolean("CreateFireControlCruiseGuided")
            || data.getBoolean("CreateFireControlDisplayGuided")
            || data.getBoolean("CreateFireControlOpticalGuided")
            || data.getBoolean("CreateFireControlRocket")) {
         // Release runs before the cancel, so tickets held from earlier updates are dropped once
         // native updates stop for this entity.
         release(world, entity);
         ci.cancel();
      }
   }
}
