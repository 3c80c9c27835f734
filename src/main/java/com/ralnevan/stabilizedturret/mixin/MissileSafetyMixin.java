/*
 * Hooks collision handling for every Projectile. canHitEntity returns false for entities that
 * AircraftCarrierCollision ties to the launching carrier. hitTargetOrDeflectSelf first drops
 * carrier hits. For fire-control missiles it then skips countermeasure hits, decoy grace periods
 * and unarmed flight. Armed adopted projectiles go to the matching detonation: air-defense or
 * tripled-strength missiles, cruise missiles, rockets, or a generic impact that is either
 * visual-only and discarded or broadcast before the vanilla hit. Persistent-data flags drive each
 * choice.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.content.controller.AircraftCarrierCollision;
import com.ralnevan.stabilizedturret.content.controller.AircraftHitEffects;
import com.ralnevan.stabilizedturret.content.controller.MathematicalMissileManager;
import com.ralnevan.stabilizedturret.content.controller.MianbaoAirDefenseCompat;
import com.ralnevan.stabilizedturret.content.controller.MianbaoAircraftCompat;
import com.ralnevan.stabilizedturret.content.controller.MianbaoCountermeasureCompat;
import com.ralnevan.stabilizedturret.content.controller.MianbaoCruiseMissileCompat;
import com.ralnevan.stabilizedturret.content.controller.MianbaoMissileCompat;
import com.ralnevan.stabilizedturret.content.controller.MianbaoMissileDetonation;
import com.ralnevan.stabilizedturret.content.controller.MianbaoMissileEffects;
import com.ralnevan.stabilizedturret.content.controller.MianbaoRocketPodCompat;
import com.ralnevan.stabilizedturret.content.controller.MissileFuseSafety;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileDeflection;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = Projectile.class, priority = 2000)
public abstract class MissileSafetyMixin {
    /**
     * Default arming delay in ticks. It applies to rockets without a stored
     * CreateFireControlSafetyTicks value and to every projectile that is neither a rocket nor an
     * aircraft weapon.
     */
    private static final int SAFETY_TICKS = 10;

    @Inject(method = "canHitEntity", at = @At("HEAD"), cancellable = true)
    private void createFireControl$ignoreLaunchCarrierEntities(Entity target, CallbackInfoReturnable<Boolean> cir) {
        // Returning false here removes carrier entities from the hit candidates before any hit
        // result is built.
        if (AircraftCarrierCollision.ignoresEntity(target, AircraftCarrierCollision.bodies((Entity) (Object) this))) cir.setReturnValue(false);
    }

    @Inject(method = "hitTargetOrDeflectSelf", at = @At("HEAD"), cancellable = true)
    private void createFireControl$missileSafetyAndLongRangeExplosion(HitResult result, CallbackInfoReturnable<ProjectileDeflection> cir) {
        Entity entity = (Entity) (Object) this;
        // Carrier hits are answered with ProjectileDeflection.NONE. Because the method is
        // cancelled at its head, this consumes the hit without running the vanilla impact.
        if (result instanceof BlockHitResult block && AircraftCarrierCollision.ignoresBlock(entity, block.getBlockPos())
                || result instanceof EntityHitResult target && AircraftCarrierCollision.ignoresEntity(target.getEntity(),
                        AircraftCarrierCollision.bodies(entity))) { cir.setReturnValue(ProjectileDeflection.NONE); return; }
        // Ordinary projectiles keep vanilla behaviour and only gain the aircraft hit effect on the
        // server.
        if (!MianbaoAirDefenseCompat.isAnyFireControlMissile(entity)) {
            if (!entity.level().isClientSide()) createFireControl$aircraftHitEffect(entity, result);
            return;
        }
        if (result instanceof EntityHitResult entityHit && MianbaoCountermeasureCompat.isCountermeasure(entityHit.getEntity())) {
            cir.setReturnValue(ProjectileDeflection.NONE); return;
        }
        // A decoyed missile ignores all hits while its tickCount is at or below the stored grace
        // tick. A missing key reads as 0, so the grace covers only tick 0.
        if (entity.getPersistentData().getBoolean("CreateFireControlCountermeasureDecoyed")
                && entity.tickCount <= entity.getPersistentData().getInt("CreateFireControlCountermeasureGraceUntil")) {
            cir.setReturnValue(ProjectileDeflection.NONE); return;
        }
        MianbaoAircraftCompat.WeaponType aircraftType = MianbaoAircraftCompat.typeOf(entity);
        boolean aircraft = aircraftType != null;
        boolean aircraftAdopted = entity.getPersistentData().getBoolean("CreateFireControlAircraftGuided");
        boolean rocket = MianbaoRocketPodCompat.isRocket(entity);
        boolean adopted = entity.getPersistentData().getBoolean("CreateFireControlGuided")
                || entity.getPersistentData().getBoolean("CreateFireControlAaGuided") || aircraftAdopted
                || entity.getPersistentData().getBoolean("CreateFireControlRocket")
                || entity.getPersistentData().getBoolean("CreateFireControlCruiseGuided");
        int configuredSafety = entity.getPersistentData().getInt("CreateFireControlSafetyTicks");
        // Non-air-to-air aircraft weapons default to 20 safety ticks and air-to-air ones to 6.
        // This value is only used when aircraftType is set.
        int aircraftFallback = aircraftType != null && !MianbaoAircraftCompat.isAirToAir(aircraftType) ? 20 : 6;

        // The rocket check wins over the aircraft check. A rocket or an aircraft weapon uses its
        // stored CreateFireControlSafetyTicks when the key exists, and otherwise falls back to
        // SAFETY_TICKS or aircraftFallback respectively. Everything else gets SAFETY_TICKS.
        // Examples: an air-to-ground aircraft weapon with no stored value gets 20, and a rocket
        // storing 4 gets 4.
        int safetyTicks = rocket
                ? entity.getPersistentData().contains("CreateFireControlSafetyTicks") ? configuredSafety
                        : SAFETY_TICKS
                : aircraft ? entity.getPersistentData().contains("CreateFireControlSafetyTicks") ? configuredSafety
                        : aircraftFallback : SAFETY_TICKS;
        // Before arming, adopted projectiles on the server and every fire-control missile on the
        // client pass through hits. Unadopted server projectiles are not protected.
        boolean protectedFlight = !MissileFuseSafety.armed(entity, safetyTicks) 
                && (adopted || entity.level().isClientSide());
        if (protectedFlight) { cir.setReturnValue(ProjectileDeflection.NONE); return; }
        if (adopted && !entity.level().isClientSide()) {
            if (MianbaoAirDefenseCompat.isMissile(entity) || MianbaoMissileDetonation.usesTripledStrength(aircraftType)) {
                // Projectiles tracked by MathematicalMissileManager are positioned from the hit
                // location; all others are positioned from the entity alone.
                Vec3 position = MathematicalMissileManager.contains(entity)
                        ? MianbaoMissileCompat.getWorldPosition(entity, result.getLocation())
                        : MianbaoMissileCompat.getWorldPosition(entity);
                float strength = MianbaoMissileDetonation.explosionStrength(entity); UUID targetBody = AircraftHitEffects.targetBody(entity, result);
                // Display-guided air-defense missiles detonate without drops; every other case in
                // this branch uses the normal detonation.
                if (MianbaoAirDefenseCompat.isMissile(entity)
                        && entity.getPersistentData().getBoolean("CreateFireControlDisplayGuided"))
                    MianbaoMissileDetonation.detonateWithoutDrops(entity, position, strength, targetBody);
                else MianbaoMissileDetonation.detonate(entity, position, strength, targetBody);
                cir.setReturnValue(ProjectileDeflection.NONE); return;
            }
            // Cruise missiles receive the aircraft hit effect first, then detonate at the world
            // position of the hit.
            if (MianbaoCruiseMissileCompat.isMissile(entity)) {
                Vec3 localImpact = result.getLocation();
                Vec3 position = MianbaoMissileCompat.getWorldPosition(entity, localImpact);
                createFireControl$aircraftHitEffect(entity, result);
                MianbaoCruiseMissileCompat.detonate(entity, position); cir.setReturnValue(ProjectileDeflection.NONE); return;
            }
            if (rocket) {
                Vec3 localImpact = result.getLocation();
                Vec3 position = MianbaoMissileCompat.getWorldPosition(entity, localImpact);
                // If the rocket pod does not defer, no return value is set, so the vanilla hit
                // still runs.
                if (MianbaoRocketPodCompat.deferDetonation(entity, position)) cir.setReturnValue(ProjectileDeflection.NONE);
                return;
            }
            // Impacts that only need visuals discard the projectile here; others keep the vanilla hit.
            Vec3 impact = MianbaoMissileCompat.getWorldPosition(entity, result.getLocation());
            ServerLevel root = MianbaoMissileCompat.getRootServerLevel(entity);
            createFireControl$aircraftHitEffect(entity, result);
            if (root != null && MianbaoMissileCompat.visualOnlyImpact(root, impact)) {
                MianbaoMissileEffects.broadcastExplosion(entity,
                        impact, MianbaoMissileEffects.visualStrength(entity), false);
                entity.discard(); cir.setReturnValue(ProjectileDeflection.NONE); return;
            }
            // No return value is set here, so vanilla hit processing continues after the explosion
            // effect is broadcast.
            MianbaoMissileEffects.broadcastExplosion(entity,
                    MianbaoMissileEffects.visualStrength(entity), true);
        } else if (!entity.level().isClientSide() && MissileFuseSafety.armed(entity, safetyTicks)) createFireControl$aircraftHitEffect(entity, result);
    }

    /**
     * Resolves the hit aircraft body from the result. Only when a body is found does it run
     * AircraftHitEffects.beforeExplosion in the root server level.
     */
    private static void createFireControl$aircraftHitEffect(Entity projectile, HitResult result) {
        UUID target = AircraftHitEffects.targetBody(projectile, result);
        if (target != null) AircraftHitEffects.beforeExplosion(MianbaoMissileCompat.getRootServerLevel(projectile), projectile, target);
    }
}
