/*
 * Turns a missile entity into an explosion on the server, at most once per entity. Every public
 * detonate and detonateWithoutDrops path goes through beginDetonation, which sets a latch in the
 * entity's persistent data or refuses protected aircraft. After the latch, the path runs aircraft
 * hit effects and broadcasts the visual. Unless the impact is visual-only, it then explodes at
 * once, queues a deferred explosion for unloaded chunks, or explodes without drops, and adds flat
 * area damage for some weapon types. The entity is discarded at the end of each path that passed
 * the latch, and the strength helpers here are also used by MianbaoMissileEffects.
 */
package com.ralnevan.stabilizedturret.content.controller;

import com.ralnevan.stabilizedturret.StabilizedTurret;
import com.ralnevan.stabilizedturret.config.FireControlSettings;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Detonates Mianbao-managed missiles. Each entity's persistent data receives a hard single-detonation
 * latch, so a repeated timeout/impact event cannot create duplicate visuals.
 */
public final class MianbaoMissileDetonation {
    /** Standard blast strength. */
    public static final float STANDARD_STRENGTH = 3.0F;
    /** Air-to-air and precision air-to-ground explosive warheads use this strength. */
    public static final float TRIPLED_STRENGTH = 18.0F;

    /**
     * Latch set by beginDetonation. Once it is true, any later detonate or detonateWithoutDrops
     * call on the same entity returns before doing anything.
     */
    private static final String DETONATED_TAG = "CreateFireControlDetonated";
    /**
     * Package-visible key that holds a cause string. beginDetonation logs it for aircraft-guided
     * missiles and reports impact-or-external when getString yields an empty string.
     */
    static final String CAUSE_TAG = "CreateFireControlDetonationCause";
    /**
     * Rejects every block, so an explosion built with it still hurts entities but leaves terrain
     * untouched; explode uses it when weapon block damage is off.
     */
    private static final ExplosionDamageCalculator ENTITY_ONLY = new ExplosionDamageCalculator() {
        @Override public boolean shouldBlockExplode(Explosion explosion, BlockGetter level, BlockPos pos,
                BlockState state, float power) {
            return false;
        }
    };

    /**
     * With block damage enabled this is a plain BLOCK-interaction explosion. Otherwise the same
     * interaction is passed with ENTITY_ONLY and fire off, so every block position fails the
     * check. The null source entity means no exploding entity is attached.
     */
    static void explode(ServerLevel level, Vec3 position, float strength) {
        if (FireControlSettings.weaponBlockDamageEnabled()) {
            level.explode(null, position.x, position.y, position.z, strength,
                    Level.ExplosionInteraction.BLOCK);
            // Without this return the entity-only explosion below would fire as a second blast.
            return;
        }
        level.explode(null, Explosion.getDefaultDamageSource(level, null), ENTITY_ONLY,
                position.x, position.y, position.z, strength, false, Level.ExplosionInteraction.BLOCK);
    }

    /**
     * Uses the missile's world position and the strength from explosionStrength.
     */
    public static void detonate(Entity missile) {
        detonate(missile, MianbaoMissileCompat.getWorldPosition(missile));
    }

    public static void detonate(Entity missile, Vec3 position) {
        detonate(missile, position, explosionStrength(missile));
    }

    public static void detonate(Entity missile, float strength) {
        detonate(missile, MianbaoMissileCompat.getWorldPosition(missile), strength);
    }

    public static void detonate(Entity missile, Vec3 position, float strength) {
        detonate(missile, position, strength, null);
    }

    /**
     * The latch runs first, so duplicate calls stop before any effect. Hit effects and the visual
     * broadcast still happen when the level is null or the impact is visual-only, but real damage
     * needs a root server level. targetBody only reaches AircraftHitEffects.
     */
    public static void detonate(Entity missile, Vec3 position, float strength, UUID targetBody) {
        if (!beginDetonation(missile, position)) {
            return;
        }
        ServerLevel level = MianbaoMissileCompat.getRootServerLevel(missile);
        AircraftHitEffects.beforeExplosion(level, missile, targetBody);
        MianbaoMissileEffects.broadcastExplosion(missile, position, strength, false);
        if (level != null && !MianbaoMissileCompat.visualOnlyImpact(level, position)) {
            boolean mathematical = MathematicalMissileManager.contains(missile);
            // Radius for the chunk check: mathematical missiles double it, so strength 18 checks
            // 36 blocks around the point, while other missiles check 18.
            double radius = mathematical ? strength * 2.0 : strength;
            if (MianbaoMissileCompat.areRootChunksLoaded(missile, position, radius)) {
                explode(level, position, strength);
                applyTripledNativeDamage(level, missile, position);
            } else if (mathematical && FireControlSettings.weaponBlockDamageEnabled()) {
                MianbaoDeferredDetonation.queueMissileExplosion(
                        level, missile.getUUID(), position, strength, true);
                applyTripledNativeDamage(level, missile, position);
            }
        }
        // Runs on every path that passed the latch, including when no explosion or queued
        // explosion was produced.
        missile.discard();
    }

    /**
     * Same latch, effects and discard as detonate, but the blast goes through
     * MianbaoDeferredDetonation.explodeWithoutDrops with no chunk-loading check in this class.
     */
    public static void detonateWithoutDrops(Entity missile) {
        detonateWithoutDrops(missile, MianbaoMissileCompat.getWorldPosition(missile),
                explosionStrength(missile));
    }

    public static void detonateWithoutDrops(Entity missile, Vec3 position, float strength) {
        detonateWithoutDrops(missile, position, strength, null);
    }

    public static void detonateWithoutDrops(Entity missile, Vec3 position, float strength,
                                            UUID targetBody) {
        if (!beginDetonation(missile, position)) {
            return;
        }
        ServerLevel level = MianbaoMissileCompat.getRootServerLevel(missile);
        AircraftHitEffects.beforeExplosion(level, missile, targetBody);
        MianbaoMissileEffects.broadcastExplosion(missile, position, strength, false);
        if (level != null && !MianbaoMissileCompat.visualOnlyImpact(level, position)) {
            MianbaoDeferredDetonation.explodeWithoutDrops(missile, position, strength);
            applyTripledNativeDamage(level, missile, position);
        }
        missile.discard();
    }

    /**
     * Air-defence missiles use three times their native strength, so native 4 gives 12. Every
     * other entity is resolved as an aircraft weapon through aircraftStrength.
     */
    public static float explosionStrength(Entity missile) {
        if (MianbaoAirDefenseCompat.isMissile(missile)) {
            return MianbaoAirDefenseCompat.nativeExplosionStrength(missile)
                    * 3.0F;
        }
        return aircraftStrength(MianbaoAircraftCompat.typeOf(missile));
    }

    /**
     * Returns true at most once per entity; null, client-side or already latched missiles are
     * refused. Protected aircraft are refused without setting the latch, so a later call can still
     * detonate once protectedAircraft returns false. Their warning is logged only the first time,
     * guarded by a separate flag.
     */
    private static boolean beginDetonation(Entity missile, Vec3 position) {
        if (missile == null || missile.level().isClientSide()
                || missile.getPersistentData().getBoolean(DETONATED_TAG)) {
            return false;
        }
        CompoundTag data = missile.getPersistentData();
        if (MissileFuseSafety.protectedAircraft(missile)) {
            if (!data.getBoolean("CreateFireControlInsuranceBlocked")) {
                data.putBoolean("CreateFireControlInsuranceBlocked", true);
                StabilizedTurret.LOGGER.warn(
                        "Suppressed unarmed aircraft detonation entity={} elapsedTicks={} safetyTicks={} position={}",
                        missile.getUUID(), MissileFuseSafety.elapsedTicks(missile),
                        MissileFuseSafety.aircraftSafetyTicks(missile), position);
            }
            return false;
        }
        // The latch is set before logging and before any of the caller's effects, so a repeated
        // call during this detonation already sees it.
        data.putBoolean(DETONATED_TAG, true);
        if (data.getBoolean("CreateFireControlAircraftGuided")) {
            String cause = data.getString(CAUSE_TAG);
            StabilizedTurret.LOGGER.info(
                    "Detonating aircraft missile type={} entity={} flightAge={} fuseElapsedTicks={} safetyTicks={} cause={} position={}",
                    MianbaoAircraftCompat.typeOf(missile),
                    missile.getUUID(), missile.tickCount,
                    MissileFuseSafety.elapsedTicks(missile),
                    MissileFuseSafety.aircraftSafetyTicks(missile),
                    cause.isEmpty() ? "impact-or-external" : cause,
                    position);
        }
        return true;
    }

    /**
     * Anti-radiation gives 6.0 (3 × 2); air-to-air, air-to-ground and optical-guided give 18.0;
     * anything else gives 3.0.
     */
    public static float aircraftStrength(MianbaoAircraftCompat.WeaponType type) {
        if (MianbaoAircraftCompat.isAntiRadiation(type)) {
            return STANDARD_STRENGTH * 2.0F;
        }
        return usesTripledStrength(type) ? TRIPLED_STRENGTH : STANDARD_STRENGTH;
    }

    /**
     * A null type yields false.
     */
    public static boolean usesTripledStrength(MianbaoAircraftCompat.WeaponType type) {
        return type != null && (MianbaoAircraftCompat.isAirToAir(type)
                || MianbaoAircraftCompat.isAirToGround(type)
                || MianbaoAircraftCompat.isOpticalGuided(type));
    }

    /**
     * Flat damage on top of the explosion: 90 within 22.5 blocks for air-defence missiles, 120
     * within 31.5 for air-to-air, and 135 within 14.5 for air-to-ground or optical-guided. Other
     * types get nothing. The box is axis-aligned, so it reaches about 1.73 times the radius toward
     * its corners.
     */
    private static void applyTripledNativeDamage(ServerLevel level, Entity missile, Vec3 position) {
        double radius;
        float damage;
        if (MianbaoAirDefenseCompat.isMissile(missile)) {
            radius = 22.5;
            damage = 90.0F;
        } else {
            MianbaoAircraftCompat.WeaponType type = MianbaoAircraftCompat.typeOf(missile);
            if (MianbaoAircraftCompat.isAirToAir(type)) {
                radius = 31.5;
                damage = 120.0F;
            } else if (MianbaoAircraftCompat.isAirToGround(type)
                    || MianbaoAircraftCompat.isOpticalGuided(type)) {
                radius = 14.5;
                damage = 135.0F;
            } else {
                return;
            }
        }
        // Plain explosion damage type with no attacker or direct entity.
        DamageSource source = new DamageSource(level.registryAccess()
                .registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(DamageTypes.EXPLOSION));
        AABB area = new AABB(position, position).inflate(radius);
        // The missile itself is excluded and removed entities are skipped. Every other entity
        // whose box meets the area takes the full damage, with no falloff by distance and no
        // line-of-sight check.
        for (Entity target : level.getEntities(missile, area, entity -> !entity.isRemoved())) {
            target.hurt(source, damage);
        }
    }

    private MianbaoMissileDetonation() {
    }
}
