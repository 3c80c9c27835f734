/*
 * Hooks the server's per-entity tick. The call to Entity.tick inside ServerLevel.tickNonPassenger
 * is replaced by ManagedCannonDamage.tick, which receives the entity and a callback that runs the
 * original tick.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.content.controller.ManagedCannonDamage;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Runs each server entity's tick through ManagedCannonDamage, so managed cannon shots tick inside
 * the projectile scope.
 */
@Mixin(ServerLevel.class)
public abstract class ManagedCannonTickMixin {
    @WrapOperation(
        method = "tickNonPassenger",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;tick()V")
    )
    private void fireControl$tickManagedShot(Entity entity, Operation<Void> original) {
        // The entity's normal tick happens only through original.call. If ManagedCannonDamage.tick
        // does not run the callback, the entity does not tick at all this step.
        ManagedCannonDamage.tick(entity, () -> original.call(entity));
    }
}
