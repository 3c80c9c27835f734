/*
 * Hands the countermeasure trail procedure over to MianbaoCountermeasureCompat for source entities
 * flagged as tracked or as remote visuals; all other calls run the target procedure normally.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.content.controller.MianbaoCountermeasureCompat;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.mcreator.myfirstmod.procedures.CountermeasureTtrailProcedure", remap = false)
public abstract class MianbaoCountermeasureTrailProcedureMixin {
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true)
    private static void createFireControl$begin(LevelAccessor level, double x, double y, double z, Entity sourceEntity, CallbackInfo ci) {
        // A null source entity falls through to the target procedure; the remote-visual key must
        // match the literal used by the ballistic missile mixin.
        if (sourceEntity != null && (sourceEntity.getPersistentData().getBoolean("CreateFireControlCountermeasureTracked")
                || sourceEntity.getPersistentData().getBoolean("CreateFireControlRemoteVisual"))) {
            MianbaoCountermeasureCompat.runManagedTrail(sourceEntity);
            // Cancelling at HEAD skips the whole target body, so the managed trail is the only
            // trail logic that runs for flagged entities.
            ci.cancel();
        }
    }
}
