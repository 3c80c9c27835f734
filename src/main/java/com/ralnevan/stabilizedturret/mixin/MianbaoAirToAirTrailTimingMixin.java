/*
 * Changes the timing of three air-to-air missile trail procedures for missiles that the air-to-air
 * flight code manages. Burn-length constants read before the first particle spawn become the
 * configured powered duration. Expiry constants become maximum values, so the procedure never ends
 * the missile itself. Reads of the entity tick count and of the "fadongji1" data value are
 * replaced with ages from the flight code. Each injector checks managed(entity) and returns the
 * native value when it is false.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.config.MissileSettings;
import com.ralnevan.stabilizedturret.content.controller.AirToAirMissileFlight;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.Slice;

/**
 * The target classes are named as strings and every injector has require = 0, so a missing target
 * or a missing constant leaves the procedure unchanged without failing.
 */
@Pseudo
@Mixin(targets = {
    "net.mcreator.myfirstmod.procedures.FarMissile1trailProcedure",
    "net.mcreator.myfirstmod.procedures.Missile2trailProcedure",
    "net.mcreator.myfirstmod.procedures.CloseMissile1trailProcedure"
}, remap = false)
public abstract class MianbaoAirToAirTrailTimingMixin {
    // The slice ends at the first addParticle call, so only 100, 200 or 300 read before that call
    // are replaced.
    @ModifyConstant(
        method = "execute",
        constant = {
            @Constant(intValue = 100),
            @Constant(intValue = 200),
            @Constant(intValue = 300)
        },
        slice = @Slice(to = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/level/LevelAccessor;addParticle(Lnet/minecraft/core/particles/ParticleOptions;DDDDDD)V"
        )),
        require = 0
    )
    private static int createFireControl$burnTicks(
        int vanilla,
        LevelAccessor world,
        double x,
        double y,
        double z,
        Entity entity
    ) {
        return AirToAirMissileFlight.managed(entity)
            ? MissileSettings.poweredTicks(entity)
            : vanilla;
    }

    @ModifyConstant(
        method = "execute",
        constant = {
            @Constant(doubleValue = 100.0),
            @Constant(doubleValue = 200.0),
            @Constant(doubleValue = 300.0)
        },
        slice = @Slice(to = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/level/LevelAccessor;addParticle(Lnet/minecraft/core/particles/ParticleOptions;DDDDDD)V"
        )),
        require = 0
    )
    private static double createFireControl$burnTicksDouble(
        double vanilla,
        LevelAccessor world,
        double x,
        double y,
        double z,
        Entity entity
    ) {
        // Double constants reuse the int logic: 200.0 becomes 200, then the result widens back to
        // double.
        return createFireControl$burnTicks((int)vanilla, world, x, y, z, entity);
    }

    // There is no slice here, so 220, 320 or 420 anywhere in execute is replaced for managed
    // missiles.
    @ModifyConstant(
        method = "execute",
        constant = {
            @Constant(intValue = 220),
            @Constant(intValue = 320),
            @Constant(intValue = 420)
        },
        require = 0
    )
    private static int createFireControl$deviceOwnsExpiry(
        int vanilla,
        LevelAccessor world,
        double x,
        double y,
        double z,
        Entity entity
    ) {
        // Integer.MAX_VALUE means an expiry comparison against the tick count is never reached.
        return AirToAirMissileFlight.managed(entity) ? Integer.MAX_VALUE : vanilla;
    }

    @ModifyConstant(
        method = "execute",
        constant = {
            @Constant(doubleValue = 220.0),
            @Constant(doubleValue = 320.0),
            @Constant(doubleValue = 420.0)
        },
        require = 0
    )
    private static double createFireControl$deviceOwnsExpiryDouble(
        double vanilla,
        LevelAccessor world,
        double x,
        double y,
        double z,
        Entity entity
    ) {
        return AirToAirMissileFlight.managed(entity) ? Double.MAX_VALUE : vanilla;
    }

    // Each read of Entity.tickCount inside execute is replaced, so the procedure sees the flight
    // code's age instead of the entity's real age.
    @ModifyExpressionValue(
        method = "execute",
        at = @At(value = "FIELD", target = "Lnet/minecraft/world/entity/Entity;tickCount:I"),
        require = 0
    )
    private static int createFireControl$poweredTick(
        int vanilla,
        LevelAccessor world,
        double x,
        double y,
        double z,
        Entity entity
    ) {
        return AirToAirMissileFlight.managed(entity)
            ? AirToAirMissileFlight.nativeTickAge(entity)
            : vanilla;
    }

    // Wraps every getDouble call, but only the "fadongji1" key is replaced, and only for managed
    // missiles; other keys read the real data.
    @WrapOperation(
        method = "execute",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/nbt/CompoundTag;getDouble(Ljava/lang/String;)D"
        ),
        require = 0
    )
    private static double createFireControl$poweredEngine(
        CompoundTag data,
        String key,
        Operation<Double> original,
        LevelAccessor world,
        double x,
        double y,
        double z,
        Entity entity
    ) {
        if (key.equals("fadongji1") && AirToAirMissileFlight.managed(entity)) {
            // Negative ages are clamped to 0 before the int widens to double.
            return Math.max(0, AirToAirMissileFlight.poweredAge(entity));
        }
        return original.call(data, key);
    }
}
