/*
 * Threads MianbaoNativeGunfire through the remote weapon station fire service. It reports
 * readiness after the service's class initialisation and lets beginStationTick cancel a tick
 * before any native work. It replaces the first stored boolean with stationTrigger's result and
 * marks each entity before it is spawned. Both the anti-tank-missile selection and the missile
 * trigger latch are passed through stationMissileSelected.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.compat.mianbao.MianbaoNativeGunfire;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.mcreator.myfirstmod.remote.RemoteWeaponStationFireService", remap = false)
public abstract class MianbaoNativeStationGunfireMixin {
   /**
    * Injecting at TAIL of <clinit> means readiness is reported only after all of the service's
    * static initialisers have run.
    */
   @Inject(method = "<clinit>", at = @At("TAIL"))
   private static void createFireControl$ready(CallbackInfo ci) {
      MianbaoNativeGunfire.stationHookReady();
   }

   @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
   private static void createFireControl$sampleOnce(@Coerce Object state, CallbackInfo ci) {
      if (!MianbaoNativeGunfire.beginStationTick(state)) {
         ci.cancel();
      }
   }

   /**
    * ordinal = 0 picks the first boolean local stored in tick, and the native trigger value is
    * replaced by stationTrigger's return.
    */
   @ModifyVariable(method = "tick", at = @At("STORE"), ordinal = 0)
   private static boolean createFireControl$trigger(boolean nativeTrigger) {
      return MianbaoNativeGunfire.stationTrigger(nativeTrigger);
   }

   @WrapOperation(method = "tick", at = @At(
      value = "INVOKE",
      target = "Lnet/minecraft/server/level/ServerLevel;addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z"
   ), require = 0)
   private static boolean createFireControl$markControlledRound(
      ServerLevel level, Entity entity, Operation<Boolean> original) {
      // Marking happens before the spawn and does not depend on whether addFreshEntity succeeds.
      MianbaoNativeGunfire.markStationRound(entity);
      return original.call(level, entity);
   }

   @ModifyExpressionValue(method = "tick", at = @At(
      value = "INVOKE",
      target = "Lnet/mcreator/myfirstmod/block/entity/HeavyCannonWeaponStationBlockEntity;isAntiTankMissileSelected()Z"
   ))
   private static boolean createFireControl$gunNotMissile(boolean missile) {
      return MianbaoNativeGunfire.stationMissileSelected(missile);
   }

   /**
    * The latch field read goes through the same filter as the selection call, so both readings
    * follow one rule.
    */
   @ModifyExpressionValue(method = "tick", at = @At(
      value = "FIELD",
      target = "Lnet/mcreator/myfirstmod/remote/RemoteWeaponStationFireService$ThermalState;missileTriggerLatched:Z",
      opcode = Opcodes.GETFIELD
   ))
   private static boolean createFireControl$independentGunLatch(boolean missileLatch) {
      return MianbaoNativeGunfire.stationMissileSelected(missileLatch);
   }
}
