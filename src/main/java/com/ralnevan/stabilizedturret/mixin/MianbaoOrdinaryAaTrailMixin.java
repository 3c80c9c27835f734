/*
 * Suppresses an external missile trail procedure on the server when OrdinaryAirDefenseGuidance
 * reports the missile as managed. The procedure still runs for unmanaged missiles, null entities
 * and client-side calls.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.content.controller.OrdinaryAirDefenseGuidance;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.mcreator.myfirstmod.procedures.PortableantiairmissiletrailProcedure", remap = false)
public abstract class MianbaoOrdinaryAaTrailMixin {
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true)
    private static void createFireControl$beamFlight(LevelAccessor level, double x, double y, double z, Entity missile,
            CallbackInfo ci) {
        // The null check must come first because missile.level() is called on the entity;
        // client-side calls are never cancelled here.
        if (missile != null && !missile.level().isClientSide() && OrdinaryAirDefenseGuidance.isManaged(missile)) ci.cancel();
    }
}
