/*
 * Hands the detonation of a controlled cluster warhead or a recognised missile type to
 * MianbaoDeferredDetonation instead of three native explosion procedures, at the start of each
 * procedure's execute on the server. It picks a profile byte and marks the entity's persistent
 * data. It then converts the given coordinates to a world position and cancels the native
 * procedure only when intercept returns true.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.content.controller.MianbaoCruiseMissileCompat;
import com.ralnevan.stabilizedturret.content.controller.MianbaoDeferredDetonation;
import com.ralnevan.stabilizedturret.content.controller.MianbaoMissileCompat;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = {
      "net.mcreator.myfirstmod.procedures.BombexplodeProcedure",
      "net.mcreator.myfirstmod.procedures.GroundMissileexplodeProcedure",
      "net.mcreator.myfirstmod.procedures.LittleBombexplodeProcedure"
}, remap = false, priority = 2000)
public abstract class MianbaoCruiseExplosionProcedureMixin {
   private static final String DETONATED = "CreateFireControlCruiseDetonated";

   // require = 0 means a target whose execute does not match is not an error.
   @Inject(method = "execute", at = @At("HEAD"), cancellable = true, require = 0)
   private static void createFireControl$separateRemoteDetonation(
      LevelAccessor world, double x, double y, double z, Entity bullet, CallbackInfo ci) {
      // Null entities, client-side calls and entities already marked fall through to the native
      // procedure, so a later call for the same entity explodes natively.
      if (bullet == null || bullet.level().isClientSide() || bullet.getPersistentData().getBoolean(DETONATED)) {
         return;
      }

      // Detonation profiles: 0 conventional cruise, 1 other missile, 2 cluster warhead, 3 nuclear
      byte profile;
      if (MianbaoDeferredDetonation.isControlledClusterWarhead(bullet)) {
         profile = 2;
      } else {
         MianbaoCruiseMissileCompat.Type type = MianbaoCruiseMissileCompat.missileType(bullet);
         if (type != null) {
            // A nuclear type gets 3 even if it would also use the conventional cruise warhead;
            // otherwise conventional gives 0 and anything else gives 1.
            profile = type.nuclear()
                  ? (byte) 3
                  : type.usesConventionalCruiseWarhead() ? (byte) 0
                        : (byte) 1;
         } else {
            // An entity that is neither a controlled cluster warhead nor a known missile type
            // keeps native behaviour and is never marked.
            return;
         }
      }

      // The mark is set before intercept runs, so any re-entry of execute skips this hook; it
      // stays set even when intercept returns false and the native blast runs.
      bullet.getPersistentData().putBoolean(DETONATED, true);
      Vec3 impactPosition = MianbaoMissileCompat.getWorldPosition(bullet, new Vec3(x, y, z));
      if (MianbaoDeferredDetonation.intercept(bullet, impactPosition, profile)) {
         ci.cancel();
      }
   }
}
