/*
 * Guards three external rocket explosion procedures for server-side entities flagged
 * CreateFireControlRocket. A rocket already flagged as detonated has the procedure cancelled
 * outright. Otherwise its world position is computed, and the procedure is cancelled only if
 * MianbaoRocketPodCompat defers the detonation.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.content.controller.MianbaoMissileCompat;
import com.ralnevan.stabilizedturret.content.controller.MianbaoRocketPodCompat;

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
    "net.mcreator.myfirstmod.procedures.Rocket_explodeProcedure",
    "net.mcreator.myfirstmod.procedures.HeavyRocketexplodeProcedure",
    "net.mcreator.myfirstmod.procedures.Heavyrocketfireexplode2Procedure"
}, remap = false, priority = 2100)
public abstract class MianbaoRocketExplosionProcedureMixin {
    // This persistent-data key blocks a repeated explosion for a rocket already marked as
    // detonated; this class only reads it.
    private static final String DETONATED = "CreateFireControlRocketDetonated";

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, require = 0)
    private static void createFireControl$queueRocketTerrainDamage(LevelAccessor world, double x, double y, double z, Entity source, CallbackInfo ci) {
        // Returning without cancelling lets the original procedure run for anything that is not a
        // server-side fire-control rocket.
        if (source == null || source.level().isClientSide() || !source.getPersistentData().getBoolean("CreateFireControlRocket")) return;
        if (source.getPersistentData().getBoolean(DETONATED)) { ci.cancel(); return; }
        Vec3 worldPosition = MianbaoMissileCompat.getWorldPosition(source, new Vec3(x, y, z));
        if (MianbaoRocketPodCompat.deferDetonation(source, worldPosition)) ci.cancel();
    }
}
