/*
 * Routes the heavy machine gun redstone fire procedure through MianbaoNativeGunfire. The first
 * Vec3 stored in execute becomes mountedMuzzle's value, and the shoot direction becomes
 * mountedDirection's. The spawn of the fired entity is bracketed by beforeMountedSpawn and
 * afterMountedSpawn, which receives the spawn result.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.compat.mianbao.MianbaoNativeGunfire;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Pseudo
@Mixin(targets = "net.mcreator.myfirstmod.procedures.HeavyMachineGunRedstoneFireProcedure", remap = false)
public abstract class MianbaoNativeMountedGunfireMixin {
   /**
    * The field is merged into the target's static initialiser, so mountedHookReady runs once, when
    * the procedure class is initialised.
    */
   @Unique
   private static final boolean createFireControl$nativePoseReady = MianbaoNativeGunfire.mountedHookReady();

   /**
    * ordinal = 0 selects the first Vec3 local stored in execute; later Vec3 locals keep their
    * native values.
    */
   @ModifyVariable(method = "execute", at = @At("STORE"), ordinal = 0)
   private static Vec3 createFireControl$muzzle(Vec3 nativeMuzzle) {
      return MianbaoNativeGunfire.mountedMuzzle(nativeMuzzle);
   }

   @WrapOperation(method = "execute", at = @At(
      value = "INVOKE",
      target = "Lnet/mcreator/myfirstmod/entity/AutocannontansheEntity;shoot(DDDFF)V"
   ))
   private static void createFireControl$aim(
      @Coerce Projectile projectile, double x, double y, double z, float velocity, float inaccuracy,
      Operation<Void> original) {
      // Only the direction is replaced; velocity and inaccuracy pass through unchanged.
      Vec3 aim = MianbaoNativeGunfire.mountedDirection(new Vec3(x, y, z));
      original.call(projectile, aim.x, aim.y, aim.z, velocity, inaccuracy);
   }

   @WrapOperation(method = "execute", at = @At(
      value = "INVOKE",
      target = "Lnet/minecraft/server/level/ServerLevel;addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z"
   ))
   private static boolean createFireControl$spawn(
      ServerLevel level, Entity entity, Operation<Boolean> original) {
      // afterMountedSpawn runs only when addFreshEntity returns normally; if it throws, the after
      // hook is skipped.
      MianbaoNativeGunfire.beforeMountedSpawn(level, entity);
      boolean spawned = original.call(level, entity);
      MianbaoNativeGunfire.afterMountedSpawn(spawned);
      return spawned;
   }
}
