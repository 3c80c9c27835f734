/*
 * Adjusts ten missile trail procedures around their first setDeltaMovement call, which splits
 * execute into an exhaust part before it and an expiry part after it. For adopted missiles, 15 and
 * 50 before that call are scaled by the powered scale, and the listed expiry ages after it become
 * Integer.MAX_VALUE when a custom lifetime is set. Every addParticle call goes through
 * MissileSettings.emitting. require = 0 lets a procedure that lacks some of these constants or
 * calls be left as it is.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.config.MissileSettings;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.Slice;

// Lifts the expiry ages after the first velocity update, scales the exhaust ages before it,
// and suppresses particles while the missile is not emitting.
@Pseudo
@Mixin(targets = {
        "net.mcreator.myfirstmod.procedures.Antitankmissile1trailProcedure",
        "net.mcreator.myfirstmod.procedures.Antitankemissile2trailProcedure",
        "net.mcreator.myfirstmod.procedures.Antitankmissile5trailProcedure",
        "net.mcreator.myfirstmod.procedures.Antitankmissile6trailProcedure",
        "net.mcreator.myfirstmod.procedures.AntiairmissiletrailProcedure",
        "net.mcreator.myfirstmod.procedures.PortableantiairmissiletrailProcedure",
        "net.mcreator.myfirstmod.procedures.Portableantiairmissile2trailProcedure",
        "net.mcreator.myfirstmod.procedures.Missile3trailProcedure",
        "net.mcreator.myfirstmod.procedures.Agm1trailProcedure",
        "net.mcreator.myfirstmod.procedures.Agm2trailProcedure"
}, remap = false)
public abstract class MianbaoConfigurableEngineMixin {
    // The same numbers before the first setDeltaMovement are untouched; Integer.MAX_VALUE puts
    // those expiry checks beyond any tick age a flight reaches.
    @ModifyConstant(method = "execute", constant = {
            @Constant(intValue = 150), @Constant(intValue = 200), @Constant(intValue = 220),
            @Constant(intValue = 300), @Constant(intValue = 320), @Constant(intValue = 420)
    }, slice = @Slice(from = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/Entity;setDeltaMovement(Lnet/minecraft/world/phys/Vec3;)V", ordinal = 0)),
            require = 0)
    private static int createFireControl$deviceOwnsExpiry(int original, LevelAccessor lvl,
            double x, double y, double z, Entity missile) {
        // An adopted missile with default lifetime keeps whichever listed expiry the procedure
        // uses.
        return MissileSettings.adopted(missile) && MissileSettings.lifetimeCustomized(missile)
                ? Integer.MAX_VALUE : original;
    }

    // Scale 1.2 turns 15 into 18 and 50 into 60; scale 0.01 turns 15 into round(0.15) = 0, raised
    // to 1.
    @ModifyConstant(method = "execute", constant = {
            @Constant(intValue = 15), @Constant(intValue = 50)
    }, slice = @Slice(to = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/Entity;setDeltaMovement(Lnet/minecraft/world/phys/Vec3;)V", ordinal = 0)),
            require = 0)
    private static int createFireControl$exhaustEnd(int original, LevelAccessor lvl,
            double x, double y, double z, Entity missile) {
        return MissileSettings.adopted(missile)
                ? Math.max(1, (int) Math.round(original * MissileSettings.poweredScale(missile))) : original;
    }

    // With no ordinal, every addParticle call in execute is wrapped; the parameters after
    // Operation are execute's own arguments, which give access to the missile.
    @WrapOperation(method = "execute", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/LevelAccessor;addParticle(Lnet/minecraft/core/particles/ParticleOptions;DDDDDD)V"),
            require = 0)
    private static void createFireControl$exhaustWindow(LevelAccessor lvl, ParticleOptions particle,
            double x, double y, double z, double dx, double dy, double dz,
            Operation<Void> original, LevelAccessor sourceLevel,
            double sourceX, double sourceY, double sourceZ, Entity missile) {
        // The check is not gated on adoption, so emitting decides particles for every missile; a
        // skipped call drops only that particle and execute carries on.
        if (MissileSettings.emitting(missile)) {
            original.call(lvl, particle, x, y, z, dx, dy, dz);
        }
    }
}
