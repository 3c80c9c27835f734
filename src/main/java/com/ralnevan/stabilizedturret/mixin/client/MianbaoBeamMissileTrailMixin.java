/*
 * Wraps every LevelAccessor.addParticle call in the execute method of the listed trail procedures.
 * The decision uses the Entity parameter of execute, which MixinExtras' @Local supplies. The
 * checks run in order: non-client worlds and unmanaged missiles are handled first, so the settings
 * and persistent data are only consulted for managed missiles on the client. With require = 1, the
 * mixin fails to apply if no matching call is found.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.client.BeamMissileParticles;
import com.ralnevan.stabilizedturret.client.MissileLongRangeEffects;
import com.ralnevan.stabilizedturret.config.MissileSettings;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/** Replaces the exhaust particles of Mianbao's missile trail procedures with compact beam particles. */
@Pseudo
@Mixin(targets = {
        "net.mcreator.myfirstmod.procedures.PortableantiairmissiletrailProcedure",
        "net.mcreator.myfirstmod.procedures.Antitankmissile1trailProcedure",
        "net.mcreator.myfirstmod.procedures.Antitankemissile2trailProcedure",
        "net.mcreator.myfirstmod.procedures.Antitankmissile5trailProcedure",
        "net.mcreator.myfirstmod.procedures.Antitankmissile6trailProcedure"}, remap = false)
public abstract class MianbaoBeamMissileTrailMixin {
    /* Exhaust particles of managed missiles on the client are dropped while the motor is off,
     * skipped for remote or suppressed visuals, and otherwise spawned as beam particles.
     * Every other particle keeps the native call. */
    @WrapOperation(method = "execute",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/LevelAccessor;addParticle(Lnet/minecraft/core/particles/ParticleOptions;DDDDDD)V"),
            require = 1)
    private static void createFireControl$compactExhaust(LevelAccessor world,
                                                         ParticleOptions options,
                                                         double x, double y, double z,
                                                         double dx, double dy, double dz,
                                                         Operation<Void> original,
                                                         @Local(argsOnly = true) Entity missile) {
        // Server-side or unmanaged calls are forwarded with their original arguments.
        if (!(world instanceof ClientLevel level) || !BeamMissileParticles.isManaged(missile)) {
            original.call(world, options, x, y, z, dx, dy, dz);
            return;
        }
        if (!BeamMissileParticles.isExhaust(options)) {
            original.call(world, options, x, y, z, dx, dy, dz);
        } else if (!MissileSettings.emitting(missile)) {
            // Returning without calling the original drops the exhaust particle entirely.
            return;
        } else if (!missile.getPersistentData().getBoolean("CreateFireControlRemoteVisual")
                && !MissileLongRangeEffects.shouldSuppressNativeMissile(missile)) {
            // getBoolean gives false for a missing key, so missiles never marked as remote visuals
            // keep their beam particles unless suppressed.
            BeamMissileParticles.spawn(level, options, x, y, z, dx, dy, dz);
        }
    }
}
