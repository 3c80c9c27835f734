/*
 * Adapts the static tick and emit methods of another mod's ballistic missile launch effects for
 * DF-26 missiles. The whole tick is skipped for an Entity unless LandAttackMissileFlight reports
 * it as emitting. HEAD and RETURN hooks on tick open and close a DF-26 scaling window in
 * Df26BallisticMissileVisuals, so the particle mixins enlarge the particles spawned in between. A
 * further RETURN hook adds ground smoke inside its own window. Every particle added by emit is
 * moved onto a circular tail pattern, and inside a window it is spawned as an always-visible
 * particle.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.client.Df26BallisticMissileVisuals;
import com.ralnevan.stabilizedturret.content.controller.LandAttackMissileFlight;
import com.ralnevan.stabilizedturret.content.controller.MianbaoBallisticMissileCompat;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.mcreator.myfirstmod.entity.BallisticMissileLaunchEffects",
        remap = false, priority = 2_000)
public abstract class MianbaoBallisticMissileLaunchEffectsMixin {
    @WrapMethod(method = "tick")
    private static void createFireControl$poweredEffects(@Coerce Object missile,
                                                         Operation<Void> original) {
        // A non-Entity argument always runs the native tick. An Entity runs it only while
        // emitting, and otherwise the call is dropped.
        if (!(missile instanceof Entity entity)
                || LandAttackMissileFlight.emitting(entity)) {
            original.call(missile);
        }
    }

    // Lengthen the native 3.6-block flame for DF-26 missiles.
    @ModifyConstant(method = "tick", constant = @Constant(doubleValue = 3.6), require = 1)
    private static double createFireControl$lengthenDf26Flame(double nativeLength,
                                                              @Coerce Object missile) {
        // Any argument that is not a DF-26 entity returns the native length unchanged.
        return missile instanceof Entity entity && MianbaoBallisticMissileCompat.isDf26(entity)
                ? 8.0 : nativeLength;
    }

    /* During the first 180 ticks after a DF-26 launch, emit extra ground smoke along the
     * exhaust line behind the nozzle. */
    @Inject(method = "tick", at = @At("RETURN"), require = 0)
    private static void createFireControl$reliableDf26GroundSmoke(@Coerce Object missile,
                                                                  CallbackInfo ci) {
        // Only DF-26 entities in a client level get the extra smoke; the bound ClientLevel is
        // passed on for spawning.
        if (!(missile instanceof Entity entity)
                || !MianbaoBallisticMissileCompat.isDf26(entity)
                || !(entity.level() instanceof ClientLevel level)) return;
        int launchAge = MianbaoBallisticMissileCompat.launchAge(entity);
        // Negative launch ages are rejected along with ages past 180, so the smoke covers ages 0
        // to 180 inclusive.
        if (launchAge < 0 || launchAge > 180) return;
        Quaternionf rotation = MianbaoBallisticMissileCompat.renderRotation(entity);
        // Without a render rotation there is no axis to place the exhaust on, so nothing is
        // emitted.
        if (rotation == null) return;

        // The model's local +Y axis, rotated into world space and normalised, is taken as the
        // missile's forward direction.
        Vector3f axis = rotation.transform(new Vector3f(0.0F, 1.0F, 0.0F));
        Vec3 forward = new Vec3(axis.x, axis.y, axis.z).normalize();
        // The nozzle offset (half a block down and 0.1875 back in model space) is rotated with the
        // missile and then added to its position.
        Vector3f engineOffset = rotation.transform(new Vector3f(0.0F, -0.5F, -0.1875F));
        Vec3 nozzle = entity.position().add(engineOffset.x, engineOffset.y, engineOffset.z);
        // The exhaust line extends 1.35 blocks behind the nozzle per tick of launch age, capped at
        // 24. Age 0 gives 1.35 and age 9 gives 13.5. From age 17 on (18 * 1.35 = 24.3) it stays at
        // 24.
        Vec3 exhaustEnd = nozzle.subtract(forward.scale(Math.min(24.0, (launchAge + 1) * 1.35)));
        // This hook opens its own scaling window so smoke spawned here is enlarged whatever the
        // other hooks did, and the finally block closes it even if emission throws.
        Df26BallisticMissileVisuals.beginScaledParticles(entity);
        try {
            Df26BallisticMissileVisuals.emitReliableGroundSmoke(entity, level, nozzle, exhaustEnd, forward, launchAge);
        } finally {
            Df26BallisticMissileVisuals.endScaledParticles();
        }
    }

    @Inject(method = "tick", at = @At("HEAD"), require = 0)
    private static void createFireControl$beginDf26Particles(@Coerce Object missile,
                                                             CallbackInfo ci) {
        // Opens the window for the native tick body. The RETURN hook below tests the same DF-26
        // condition, so each begin is paired with an end.
        if (missile instanceof Entity entity
                && MianbaoBallisticMissileCompat.isDf26(entity)) {
            Df26BallisticMissileVisuals.beginScaledParticles(entity);
        }
    }

    @Inject(method = "tick", at = @At("RETURN"), require = 0)
    private static void createFireControl$endDf26Particles(@Coerce Object missile,
                                                           CallbackInfo ci) {
        if (missile instanceof Entity entity
                && MianbaoBallisticMissileCompat.isDf26(entity)) {
            Df26BallisticMissileVisuals.endScaledParticles();
        }
    }

    /* Tail particles are placed on a circular pattern; while DF-26 scaling is active on a
     * client level they are spawned as always-visible particles, otherwise through the
     * native call. */
    @Redirect(method = "emit", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/Level;addParticle(Lnet/minecraft/core/particles/ParticleOptions;DDDDDD)V"),
            require = 0)
    private static void createFireControl$roundDf26Tail(Level level,
                                                        ParticleOptions type,
                                                        double x, double y, double z,
                                                        double velocityX, double velocityY,
                                                        double velocityZ) {
        // Every particle added by emit is repositioned, inside or outside a scaling window; only
        // the spawn call differs.
        Vec3 position = Df26BallisticMissileVisuals.circularTailPosition(type, new Vec3(x, y, z));
        if (Df26BallisticMissileVisuals.scalingParticles()
                && level instanceof ClientLevel clientLevel) {
            clientLevel.addAlwaysVisibleParticle(type, true, position.x, position.y, position.z,
                    velocityX, velocityY, velocityZ);
        } else {
            // Non-client levels, and any call outside a scaling window, fall back to the native
            // addParticle with the adjusted position.
            level.addParticle(type, position.x, position.y, position.z, velocityX, velocityY, velocityZ);
        }
    }
}
