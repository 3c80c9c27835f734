/*
 * Reads a mounted cannon contraption reached through a BindingRef, walks its bore line and works
 * out the muzzle point, forward axis, carrier velocity and ballistic constants, mostly through
 * name-based reflection, so each optional cannon family resolves only when its classes are
 * present. analyze picks a resolver per cannon family, caches the result per contraption UUID for
 * one game tick, and falls back to a recent cached profile or a material-only profile. The solvers
 * turn a ShotProfile into a launch direction: an analytic drag approximation seeds a refinement
 * loop that repeatedly simulates flight through CannonProjectileFlight. Moving targets are first
 * reduced to an intercept point by MovingTargetIntercept, and predictImpact traces the same flight
 * model against loaded terrain and Sable sublevels.
 */
package com.ralnevan.stabilizedturret.content.controller;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.mixinterface.clip_overwrite.ClipContextExtension;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/** 封装火炮弹道参数解析与弹丸飞行求解。 */
public final class CannonBallisticsCompat {

    /**
     * Fully qualified names of optional munition, cannon, context and config classes. Each is
     * looked up only through optionalClass, so when one is absent the branch that needs it returns
     * null instead of throwing.
     */
    private static final String BIG_PROJECTILE_BLOCK
            = "rbasamoyai.createbigcannons.munitions.big_cannon.ProjectileBlock";
    private static final String BIG_PROPELLANT_BLOCK
            = "rbasamoyai.createbigcannons.munitions.big_cannon.propellant.BigCannonPropellantBlock";
    private static final String INTEGRATED_PROPELLANT
            = "rbasamoyai.createbigcannons.munitions.big_cannon.propellant.IntegratedPropellantProjectile";
    private static final String AUTOCANNON_AMMO
            = "rbasamoyai.createbigcannons.munitions.autocannon.AutocannonAmmoItem";
    private static final String AUTOCANNON_AMMO_CONTAINER
            = "rbasamoyai.createbigcannons.munitions.autocannon.ammo_container.AutocannonAmmoContainerItem";
    private static final String HEAVY_AMMO_CONTAINER
            = "com.dsvv.cbcat.cannon.heavy_autocannon.munitions.box.HeavyAutocannonAmmoContainerItem";
    private static final String MILITARY_PROJECTILE_BLOCK
            = "com.cainiao1053.cbcmoreshells.munitions.dual_cannon.DualCannonProjectileBlock";
    private static final String MILITARY_MUNITION_REGISTRY
            = "com.cainiao1053.cbcmoreshells.munitions.dual_cannon.shaolib.CBCMSDualCannonMunitionRegistry";
    private static final String HEAVY_AUTOCANNON_AMMO
            = "com.dsvv.cbcat.cannon.heavy_autocannon.munitions.HeavyAutocannonAmmoItem";
    private static final String HEAVY_AUTOCANNON_PROJECTILE_ITEM
            = "com.dsvv.cbcat.cannon.heavy_autocannon.munitions.AbstractHeavyAutocannonProjectileItem";
    private static final String MEDIUM_CANNON_AMMO
            = "riftyboi.cbcmodernwarfare.munitions.medium_cannon.MediumcannonAmmoItem";
    private static final String MEDIUM_CANNON_PROJECTILE_ITEM
            = "riftyboi.cbcmodernwarfare.munitions.medium_cannon.MediumcannonRoundItem";
    private static final String ROCKET_POD_AMMO
            = "com.dsvv.cbcat.cannon.rocketpod.munitions.RocketItem";
    private static final String ROCKET_POD_PROJECTILE_ITEM
            = "com.dsvv.cbcat.cannon.rocketpod.munitions.AbstractRocketItem";
    private static final String MEDIUM_ROCKET_POD_AMMO
            = "com.dsvv.cbcat.cannon.medium_rocketpod.munitions.MediumRocketItem";
    private static final String MEDIUM_ROCKET_POD_PROJECTILE_ITEM
            = "com.dsvv.cbcat.cannon.medium_rocketpod.munitions.AbstractMediumRocketItem";
    private static final String ADVANCED_CONTEXT = "com.dsvv.cbcat.base.CustomPropellantContext";
    private static final String ADVANCED_BARREL = "com.dsvv.cbcat.base.IBigCannonBlockPhysics";
    private static final String DIMENSION_MUNITION_PROPERTIES
            = "rbasamoyai.createbigcannons.munitions.config.DimensionMunitionPropertiesHandler";
    /**
     * Bounds collectCannonLine: at most 256 consecutive block positions are walked from the start
     * position.
     */
    private static final int MAX_CANNON_LENGTH = 256;
    /**
     * Upper bound on simulated flight ticks for every solver, and the lifetime given to big
     * cannons and to profiles rebuilt from a spawned projectile.
     */
    private static final int MAX_FLIGHT_TICKS = 1200;
    /**
     * Keyed by the contraption entity UUID; each entry stores the game tick it was computed on.
     * The map is concurrent, and it is pruned only once it grows past 1024 entries.
     */
    private static final Map<UUID, CachedProfile> PROFILE_CACHE = new ConcurrentHashMap<>();

    /** 一次炮身扫描、配装解析和弹道参数求解得到的结果。 */
    public record ShotProfile(Vec3 muzzle, Vec3 currentForward, Vec3 carrierVelocity, double muzzleSpeed,
                              double gravity, double drag, boolean quadraticDrag, String projectile,
                              String cannonType, int barrelLength, int propellantCount, int maxFlightTicks,
                              double propellantCharge, double projectileMass, double recoil) {
    }

    /** 移动目标的截获点、发射方向和飞行时间。 */
    public record MovingTargetSolution(Vec3 target, Vec3 launchDirection, double flightTicks) {
    }

    /** 解析当前炮身的弹道配置；同一 tick 内复用缓存。 */
    @Nullable
    public static ShotProfile analyze(Level level, BindingRef ref) {
        // The geometry is sampled at partial tick 0. A null snapshot means the binding no longer
        // resolves to a live contraption with an orientation, start position, block map and finite
        // muzzle.
        CannonGeometry snapshot = inspectGeometry(level, ref);
        if (snapshot == null) {
            return null;
        }

        AbstractContraptionEntity cannon = snapshot.cannon;
        // The cache key is the contraption's own level game time, so a hit needs the exact same
        // tick; a profile from the previous tick is recomputed.
        long tick = cannon.level().getGameTime();
        CachedProfile cached = PROFILE_CACHE.get(cannon.getUUID());
        if (cached != null && cached.tick == tick) {
            return cached.profile;
        }

        Object contraption = snapshot.contraption;
        Direction orientation = snapshot.orientation;
        BlockPos start = snapshot.start;
        Map<?, ?> blocks = snapshot.blocks;
        Vec3 forward = snapshot.forward;
        CannonFamily familyEnum = snapshot.family;
        // Every family except big and military cannons loads item ammunition and is routed to
        // analyzeItemCannon.
        boolean itemCannon = familyEnum != CannonFamily.BIG_CANNON
                && familyEnum != CannonFamily.MILITARY_CANNON;
        List<BlockPos> line = snapshot.line;
        String initialCannonType = snapshot.cannonType;
        Vec3 muzzle = snapshot.muzzle;
        // The carrier velocity is sampled at the muzzle point rather than at the body centre, so
        // rotation of the carrying sublevel adds to it.
        Vec3 movingVelocity = sampleMuzzleVelocity(cannon, muzzle);
        @SuppressWarnings("unchecked")
        Map<BlockPos, Object> present = (Map<BlockPos, Object>) readField(contraption, "presentBlockEntities");
        // A contraption without the presentBlockEntities field is treated as having no block
        // entities, so each resolver finds no loaded ammunition instead of a null map.
        if (present == null) {
            present = Map.of();
        }
        // Military cannons, item cannons and big cannons each use their own resolver; each returns
        // null when its classes are missing or nothing usable is loaded.
        ShotProfile resolved = familyEnum == CannonFamily.MILITARY_CANNON
                ? analyzeMilitaryCannon(level, snapshot, present) : itemCannon
                ? analyzeItemCannon(level, cannon, contraption, start, line, present, muzzle, forward,
                movingVelocity, initialCannonType, familyEnum)
                : analyzeBigCannon(level, cannon, contraption, orientation, line, present, muzzle, forward,
                movingVelocity, initialCannonType);
        // 解析失败时复用 5 tick 内的上一份配置，只刷新炮口、前向与母体速度。
        boolean reused = resolved == null && cached != null && tick - cached.tick <= 5L;
        // Reuse keeps muzzle speed, drag, lifetime and the other constants from the cached profile
        // but takes barrelLength from the current line. For example, with a profile cached at tick
        // 100, a failed resolve at tick 105 still reuses it, while one at tick 106 does not.
        if (reused) {
            ShotProfile previous = cached.profile;
            resolved = new ShotProfile(muzzle, forward, profileCarrierVelocity(previous, snapshot),
                    previous.muzzleSpeed, previous.gravity, previous.drag, previous.quadraticDrag,
                    previous.projectile, previous.cannonType, line.size(), previous.propellantCount,
                    previous.maxFlightTicks, previous.propellantCharge, previous.projectileMass,
                    previous.recoil);
        }
        // Only item cannons get the material-based fallback; a big or military cannon with nothing
        // usable loaded makes analyze return null.
        if (resolved == null && itemCannon) {
            resolved = fallbackItemCannonProfile(snapshot, movingVelocity);
        }
        if (resolved != null && !reused) {
            PROFILE_CACHE.put(cannon.getUUID(), new CachedProfile(tick, resolved));
            // Only resolved profiles are cached, so a failure never replaces the last good entry
            // and a reused one lapses 5 ticks after it.
            trimCaches(tick);
        }
        // Null here means no resolver, no recent cache entry and no fallback produced a profile;
        // callers must handle it.
        return resolved;
    }

    /** 弹药无法解析时，仅按炮身材质参数给出兜底弹道。 */
    @Nullable
    private static ShotProfile fallbackItemCannonProfile(
            CannonGeometry snapshot, Vec3 carrierVelocity) {
        // Big cannons have no material speed table of this kind, so they never get a fallback.
        if (snapshot == null || snapshot.family == CannonFamily.BIG_CANNON) {
            return null;
        }
        Object material = readField(snapshot.contraption, "cannonMaterial");
        Object properties = material == null ? null : invokeNoArg(material, "properties");
        // Each constant is read first from the injected getter on the contraption and then from
        // the material properties; a missing or non-positive base speed aborts the fallback.
        Number baseSpeed = itemCannonBallisticNumber(snapshot.contraption, properties,
                "stabilizedTurret$getBallisticBaseSpeed", "baseSpeed");
        // The negated comparison also rejects NaN, which a plain less-than test would let through.
        if (baseSpeed == null || !(baseSpeed.doubleValue() > 1.0e-5)) {
            return null;
        }
        Number speedPerBarrel = itemCannonBallisticNumber(snapshot.contraption, properties,
                "stabilizedTurret$getBallisticSpeedIncreasePerBarrel", "speedIncreasePerBarrel");
        Number maxIncreases = itemCannonBallisticNumber(snapshot.contraption, properties,
                "stabilizedTurret$getBallisticMaxSpeedIncreases", "maxSpeedIncreases");
        Number lifetime = itemCannonBallisticNumber(snapshot.contraption, properties,
                "stabilizedTurret$getBallisticProjectileLifetime", "projectileLifetime");
        // The first block of the line is not counted as barrel. For example, a 5-block line gives
        // 4 barrels; with maxIncreases 3, base speed 2.0 and 0.5 per barrel, the speed is 2.0 +
        // 0.5 * 3 = 3.5.
        int barrelLength = Math.max(0, snapshot.line.size() - 1);
        int increases = maxIncreases == null ? barrelLength
                : Math.min(barrelLength, Math.max(0, maxIncreases.intValue()));
        double speed = baseSpeed.doubleValue()
                + (speedPerBarrel == null ? 0.0 : speedPerBarrel.doubleValue() * increases);
        // Rocket pods replace the barrel formula with half the base speed plus a quarter of the
        // per-barrel gain: with base 2.0, 0.5 per barrel and 3 increases the speed becomes 1.0 +
        // 0.375 = 1.375.
        if (snapshot.family == CannonFamily.ROCKET_POD
                || snapshot.family == CannonFamily.MEDIUM_ROCKET_POD) {
            speed = baseSpeed.doubleValue() * 0.5
                    + (speedPerBarrel == null ? 0.0 : speedPerBarrel.doubleValue() * 0.25 * increases);
        }
        if (!(speed > 1.0e-5)) {
            return null;
        }
        // The fallback uses fixed constants: gravity -0.025, linear drag 0.01, charge 1.0 and mass
        // 2.0. The cannonType suffix marks the profile as a fallback, and the lifetime comes from
        // the material or else MAX_FLIGHT_TICKS.
        return new ShotProfile(snapshot.muzzle, snapshot.forward, carrierVelocity, speed, -0.025, 0.01,
                false, "createbigcannons:fallback_autocannon_round",
                snapshot.cannonType + "|fallback_loaded_round",
                barrelLength, 1, lifetime == null ? MAX_FLIGHT_TICKS
                : Math.max(1, lifetime.intValue()), 1.0, 2.0,
                itemCannonRecoil(snapshot.contraption, properties));
    }

    /** 用已生成弹丸的实际物理参数替换配装推断出的弹道参数。 */
    @Nullable
    public static ShotProfile analyzeSpawnedProjectile(
            Level level, BindingRef ref, Entity projectile) {
        if (projectile == null) {
            return null;
        }
        // The registry key names the projectile; when the type has no key, its toString form is
        // used instead.
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(projectile.getType());
        ProjectilePhysics actual = projectilePhysics(
                projectile, key == null ? projectile.getType().toString() : key.toString());
        // When the loaded frame resolves, its muzzle speed, lifetime and charge are kept, and
        // gravity, drag, drag mode, name, mass and recoil come from the live projectile entity.
        // Without entity physics the loaded profile is returned unchanged.
        ShotProfile loadedFrame = analyze(level, ref);
        if (loadedFrame != null) {
            if (actual == null) {
                return loadedFrame;
            }
            return new ShotProfile(loadedFrame.muzzle, loadedFrame.currentForward,
                    loadedFrame.carrierVelocity, loadedFrame.muzzleSpeed, actual.gravity,
                    actual.drag, actual.quadraticDrag, actual.name, loadedFrame.cannonType,
                    loadedFrame.barrelLength, loadedFrame.propellantCount,
                    loadedFrame.maxFlightTicks, loadedFrame.propellantCharge, actual.mass,
                    actual.recoil);
        }
        // Without a loaded profile the projectile's current movement length stands in for muzzle
        // speed; lengths that are not finite or below 1e-5 become 1.0. Propellant count and charge
        // are reported as 0.
        CannonGeometry snapshot = inspectGeometry(level, ref);
        if (snapshot == null || actual == null) {
            return null;
        }
        Vec3 movingVelocity = sampleMuzzleVelocity(snapshot.cannon, snapshot.muzzle);
        double muzzleSpeed = projectile.getDeltaMovement().length();
        if (!Double.isFinite(muzzleSpeed) || muzzleSpeed < 1.0e-5) {
            muzzleSpeed = 1.0;
        }
        return new ShotProfile(snapshot.muzzle, snapshot.forward, movingVelocity, muzzleSpeed,
                actual.gravity, actual.drag, actual.quadraticDrag, actual.name, snapshot.cannonType,
                snapshot.line.size(), 0, MAX_FLIGHT_TICKS, 0.0, actual.mass, actual.recoil);
    }

    /**
     * 求相对母体的发射方向；抛射体世界速度为
     * `direction * muzzleSpeed + carrierVelocity`，调用方不应再次叠加母体速度。
     */
    @Nullable
    public static Vec3 solveLaunchDirection(ShotProfile profile, Vec3 target) {
        // The analytic estimate only seeds the search; refinement can still return null when no
        // tested direction comes within the accepted miss radius.
        Vec3 analytical = analyticalLaunchDirection(profile, target);
        if (analytical == null) {
            return null;
        }
        return refineLaunchDirection(profile, target, analytical);
    }

    /**
     * 先求运动目标的截获点，再由
     * {@link #refineLaunchDirection(ShotProfile, Vec3, Vec3)}
     * 的连续仿真求出命中该点的发射方向。
     */
    @Nullable
    public static MovingTargetSolution solveMovingTarget(
            ShotProfile profile, Vec3 target, Vec3 targetVelocity) {
        // The negated speed test also rejects a NaN muzzle speed.
        if (profile == null || target == null || targetVelocity == null
                || !isFinite(target) || !isFinite(targetVelocity)
                || !(profile.muzzleSpeed > 1.0e-5)) {
            return null;
        }
        // The intercept solver gets the same flight constants as the simulator, with the lifetime
        // capped at MAX_FLIGHT_TICKS.
        MovingTargetIntercept.Solution intercept = MovingTargetIntercept.solve(profile.muzzle,
                profile.carrierVelocity, profile.muzzleSpeed, profile.gravity, profile.drag,
                profile.quadraticDrag, Math.min(profile.maxFlightTicks, MAX_FLIGHT_TICKS),
                target, targetVelocity);
        if (intercept == null) {
            return null;
        }
        // The intercept point is then aimed at as a static target; the returned flight ticks come
        // from the intercept solver, not from this refinement.
        Vec3 direction = solveLaunchDirection(profile, intercept.target());
        if (direction == null || direction.lengthSqr() < 1.0e-10) {
            return null;
        }
        return new MovingTargetSolution(intercept.target(), direction.normalize(),
                intercept.flightTicks());
    }

    /**
     * Corrects the seed direction by simulating full trajectories: each pass measures the miss in
     * a frame perpendicular to the shot, estimates how two small rotations move the closest point,
     * and solves the resulting 2x2 system. It returns the best direction found, or null when even
     * that misses by more than the accepted radius.
     */
    private static Vec3 refineLaunchDirection(ShotProfile profile, Vec3 target, Vec3 initialDirection) {
        Vec3 direction = initialDirection.normalize();
        double distance = target.distanceTo(profile.muzzle);
        // The world speed includes the carrier velocity and is floored at 0.05, so the tick
        // estimate below never divides by zero.
        double worldSpeedEstimate = Math.max(0.05, direction.scale(profile.muzzleSpeed)
                .add(profile.carrierVelocity).length());
        // The tick budget is four times the straight-line travel time plus 40, at least 40, and
        // capped by the profile lifetime and MAX_FLIGHT_TICKS. For example, 200 blocks at speed 4
        // gives 200 / 4 * 4 + 40 = 240 ticks.
        int maximumTicks = Math.min(Math.min(profile.maxFlightTicks, MAX_FLIGHT_TICKS),
                Math.max(40, (int) Math.ceil(distance / worldSpeedEstimate * 4.0) + 40));
        // best tracks the lowest miss among all directions tried, so a later correction that
        // overshoots cannot make the result worse.
        TrajectorySample best = simulateTrajectory(profile, target, direction, maximumTicks);
        Vec3 bestDirection = direction;

        // At most seven passes; each pass costs three full simulations.
        for (int iteration = 0; iteration < 7; iteration++) {
            Vec3 unitDirection = direction.normalize();
            // side is world up crossed with the shot direction. For a shot straight up or down
            // that product vanishes, so world X is used as the sideways axis instead.
            Vec3 side = new Vec3(0.0, 1.0, 0.0).cross(unitDirection);
            if (side.lengthSqr() < 1.0e-8) {
                side = new Vec3(1.0, 0.0, 0.0);
            } else {
                side = side.normalize();
            }
            // up completes an orthonormal basis with side, both perpendicular to the shot
            // direction.
            Vec3 up = unitDirection.cross(side).normalize();
            TrajectorySample sample = simulateTrajectory(profile, target, unitDirection, maximumTicks);
            if (sample.errorSqr < best.errorSqr) {
                best = sample;
                bestDirection = unitDirection;
            }
            // An error of 1e-4 squared blocks is a miss of 0.01 blocks, which ends the loop early.
            if (sample.errorSqr < 1.0e-4) {
                break;
            }

            // 目标残差投影到垂直于射向的基底；两个偏转角同时修正对应的两个正交偏差。
            double epsilon = 1.0e-3;
            Vec3 lateralRotated = unitDirection.add(side.scale(epsilon)).normalize();
            Vec3 verticalRotated = unitDirection.add(up.scale(epsilon)).normalize();
            TrajectorySample lateral = simulateTrajectory(profile, target, lateralRotated, maximumTicks);
            TrajectorySample vertical = simulateTrajectory(profile, target, verticalRotated, maximumTicks);
            // The miss vector runs from the closest point to the target; only its components along
            // side and up can be corrected by turning the barrel.
            Vec3 miss = target.subtract(sample.position);
            double signedLateral = miss.dot(side);
            double signedVertical = miss.dot(up);
            // Finite differences: each sensitivity is the displacement of the closest point per
            // radian of rotation about one basis axis.
            Vec3 lateralSensitivity = lateral.position.subtract(sample.position).scale(1.0 / epsilon);
            Vec3 verticalSensitivity = vertical.position.subtract(sample.position).scale(1.0 / epsilon);
            double a00 = lateralSensitivity.dot(side);
            double a01 = verticalSensitivity.dot(side);
            double a10 = lateralSensitivity.dot(up);
            double a11 = verticalSensitivity.dot(up);
            // The entries form the Jacobian from the two rotation angles to the sideways and
            // vertical miss; its determinant decides between an exact solve and the diagonal
            // approximation.
            double determinant = a00 * a11 - a01 * a10;
            double lateralAngle;
            double verticalAngle;
            if (!Double.isFinite(determinant) || Math.abs(determinant) <= 1.0e-7) {
                // 灵敏度矩阵退化时，按飞行距离近似做对角修正。
                double travelTicks = Math.max(1.0, sample.tick);
                // The diagonal estimate divides the miss by the distance flown. For example, a
                // 2-block sideways miss after 50 ticks at speed 4 gives an angle of 2 / 200 = 0.01
                // rad.
                lateralAngle = signedLateral / Math.max(profile.muzzleSpeed * travelTicks, 1.0);
                verticalAngle = signedVertical / Math.max(profile.muzzleSpeed * travelTicks, 1.0);
            } else {
                // Cramer's rule solves [a00 a01; a10 a11] times the two angles equals the sideways
                // and vertical miss.
                lateralAngle = (signedLateral * a11 - signedVertical * a01) / determinant;
                verticalAngle = (a00 * signedVertical - a10 * signedLateral) / determinant;
            }
            if (!Double.isFinite(lateralAngle) || !Double.isFinite(verticalAngle)) {
                break;
            }
            // 局部线性模型只在小角度内可靠；裁剪单次修正的步长。
            double deltaLength = Math.hypot(lateralAngle, verticalAngle);
            if (deltaLength > 0.2) {
                // For example, angles (0.3, 0.4) have length 0.5 and are scaled by 0.4 to (0.12,
                // 0.16).
                double clamp = 0.2 / deltaLength;
                lateralAngle *= clamp;
                verticalAngle *= clamp;
            }
            // Adding the scaled basis vectors and renormalising is a small-angle rotation of the
            // shot direction.
            direction = unitDirection.add(side.scale(lateralAngle)).add(up.scale(verticalAngle)).normalize();
        }

        // The last corrected direction has not been simulated yet, so it gets one more run before
        // the two candidates are compared.
        TrajectorySample finalSample = simulateTrajectory(profile, target, direction, maximumTicks);
        // The accepted miss radius is 0.1% of the distance, clamped to between 0.15 and 1.0
        // blocks: 50 blocks gives 0.15, 500 gives 0.5, and 2000 gives 1.0.
        double acceptedRadius = Math.max(0.15, Math.min(1.0, distance * 1.0e-3));
        if (Math.min(finalSample.errorSqr, best.errorSqr) > acceptedRadius * acceptedRadius) {
            return null;
        }
        // Whichever of the final direction and the best earlier direction came closer is returned.
        return finalSample.errorSqr < best.errorSqr ? direction : bestDirection;
    }

    /**
     * Steps flight from the muzzle with the launch velocity plus the carrier velocity, and returns
     * the closest point to the target, its squared distance and the tick it happened on. Tick 0
     * means the muzzle itself was closest.
     */
    private static TrajectorySample simulateTrajectory(
            ShotProfile profile, Vec3 target, Vec3 launchDirection, int maximumTicks) {
        Vec3 position = profile.muzzle;
        Vec3 velocity = launchDirection.scale(profile.muzzleSpeed).add(profile.carrierVelocity);
        Vec3 bestPosition = position;
        double bestErrorSqr = position.distanceToSqr(target);
        int bestTick = 0;
        // Negative drag is clamped to zero, so drag can never speed the shell up.
        double drag = Math.max(0.0, profile.drag);
        for (int tick = 1; tick <= maximumTicks; tick++) {
            Vec3 previous = position;
            CannonProjectileFlight.Step step = CannonProjectileFlight.step(position, velocity,
                    profile.gravity, drag, profile.quadraticDrag);
            position = step.position();
            velocity = step.velocity();
            // 高速弹丸可能在相邻两个 tick 之间越过最近点；最近点用本 tick 的线段解析求得。
            Vec3 segment = position.subtract(previous);
            double segmentLengthSq = segment.lengthSqr();
            // The target is projected onto this tick's segment and the projection clamped to the
            // segment. For example, from (0,0,0) to (10,0,0) with the target at (4,3,0), the
            // parameter is 0.4, the closest point is (4,0,0) and the squared error is 9. A
            // zero-length segment uses its end point.
            double parameter = segmentLengthSq < 1.0e-12 ? 1.0
                    : Mth.clamp(target.subtract(previous).dot(segment) / segmentLengthSq, 0.0, 1.0);
            Vec3 closest = previous.add(segment.scale(parameter));
            double errorSqr = closest.distanceToSqr(target);
            if (errorSqr < bestErrorSqr) {
                bestErrorSqr = errorSqr;
                bestPosition = closest;
                bestTick = tick;
            } else if (tick > bestTick + 12 && position.subtract(target).dot(velocity) > 0.0) {
                break;
            }
            // A non-finite position or velocity ends the run; the best sample found so far is
            // still returned.
            if (!isFinite(position) || !isFinite(velocity)) {
                break;
            }
        }
        return new TrajectorySample(bestPosition, bestErrorSqr, bestTick);
    }

    /** 线性阻力下的解析近似，只负责给出初始发射方向。 */
    @Nullable
    private static Vec3 analyticalLaunchDirection(ShotProfile profile, Vec3 target) {
        if (profile == null || target == null || !isFinite(target)
                || !(profile.muzzleSpeed > 1.0e-5)) {
            return null;
        }
        Vec3 relative = target.subtract(profile.muzzle);
        // A target at the muzzle gives no direction of its own, so the current barrel forward is
        // returned.
        if (relative.lengthSqr() < 1.0e-8) {
            return profile.currentForward;
        }
        double drag = Math.max(0.0, profile.drag);
        // Quadratic drag is made linear by scaling it with the muzzle speed (at least 1). The
        // result is capped at 0.999, so the per-tick decay factor in requiredVelocity stays
        // positive.
        if (profile.quadraticDrag) {
            drag *= Math.max(profile.muzzleSpeed, 1.0);
        }
        drag = Math.min(0.999, drag);
        double gravity = profile.gravity;
        double bestError = Double.POSITIVE_INFINITY;
        Vec3 best = null;
        // Flight times are scanned in quarter-tick steps starting at 0.25; the starting value 0.05
        // only provides the first sign to compare against.
        double previousTime = 0.05;
        RequiredVelocity previousNeed = requiredVelocity(relative, previousTime, gravity, drag);
        double previousValue = previousNeed.velocity.subtract(profile.carrierVelocity).length()
                - profile.muzzleSpeed;
        for (double time = 0.25; time <= Math.min(profile.maxFlightTicks, MAX_FLIGHT_TICKS); time += 0.25) {
            RequiredVelocity required = requiredVelocity(relative, time, gravity, drag);
            Vec3 velocity = required.velocity.subtract(profile.carrierVelocity);
            // error is the launch speed needed relative to the carrier minus the speed available.
            // Short flight times need more speed, so the first change from positive to
            // non-positive brackets the shortest reachable flight time, which is the flat
            // trajectory.
            double error = velocity.length() - profile.muzzleSpeed;
            double absolute = Math.abs(error);
            if (absolute < bestError) {
                bestError = absolute;
                best = velocity;
            }
            if (previousValue > 0.0 && error <= 0.0) {
                double low = previousTime;
                double high = time;
                // Twenty-four halvings shrink the 0.25-tick bracket to about 1.5e-8 ticks before
                // the velocity at its midpoint is taken as the direction.
                for (int bisection = 0; bisection < 24; bisection++) {
                    double middle = (low + high) * 0.5;
                    Vec3 middleVelocity = requiredVelocity(relative, middle, gravity, drag).velocity
                            .subtract(profile.carrierVelocity);
                    if (middleVelocity.length() - profile.muzzleSpeed > 0.0) {
                        low = middle;
                    } else {
                        high = middle;
                    }
                }
                Vec3 exact = requiredVelocity(relative, (low + high) * 0.5, gravity, drag).velocity
                        .subtract(profile.carrierVelocity);
                return exact.lengthSqr() < 1.0e-10 ? null : exact.normalize();
            }
            previousTime = time;
            previousValue = error;
            previousNeed = required;
        }
        // Without a sign change, the direction whose required speed came closest to the muzzle
        // speed is used, or the straight line to the target when none is usable.
        return best == null || best.lengthSqr() < 1.0e-10 ? relative.normalize() : best.normalize();
    }

    /**
     * Uses the partial-tick 0 geometry, the same muzzle that analyze stores in its profiles.
     */
    @Nullable
    public static Vec3 getMuzzlePosition(Level level, BindingRef ref) {
        CannonGeometry snapshot = inspectGeometry(level, ref);
        return snapshot == null ? null : snapshot.muzzle;
    }

    /** 以 partialTick 1.0 取当前帧的炮口位置。 */
    @Nullable
    public static Vec3 getCurrentMuzzlePosition(Level level, BindingRef ref) {
        // Evaluating at partial tick 1.0 gives the contraption's current pose instead of the one
        // used by analyze.
        CannonGeometry snapshot = inspectGeometry(level, ref, 1.0f);
        return snapshot == null ? null : snapshot.muzzle;
    }

    /**
     * Builds a diagnostic string of the form "cannonType|family=id|loaded=[...]". The list holds
     * up to eight non-air loaded block ids along the line, plus the item ammunition found for the
     * family, so it can reach nine entries. Missing geometry gives "unavailable-geometry".
     */
    public static String describeLoadedCannon(Level level, BindingRef ref) {
        CannonGeometry snapshot = inspectGeometry(level, ref);
        if (snapshot == null) {
            return "unavailable-geometry";
        }
        List<String> loaded = new ArrayList<>();
        Object rawPresent = readField(snapshot.contraption, "presentBlockEntities");
        if (rawPresent instanceof Map<?, ?> present) {
            for (BlockPos position : snapshot.line) {
                Object blockEntity = present.get(position);
                Object behavior = invokeNoArg(blockEntity, "cannonBehavior");
                Object rawInfo = invokeNoArg(behavior, "block");
                if (rawInfo instanceof StructureTemplate.StructureBlockInfo info
                        && !info.state().isAir()) {
                    loaded.add(BuiltInRegistries.BLOCK.getKey(info.state().getBlock()).toString());
                }
                if (loaded.size() >= 8) {
                    break;
                }
            }
            ItemStack item = findCannonAmmunition(snapshot.contraption,
                    present.get(snapshot.start), ammunitionTypes(snapshot.family));
            if (!item.isEmpty()) {
                loaded.add(BuiltInRegistries.ITEM.getKey(item.getItem()).toString());
            }
        }
        return snapshot.cannonType + "|family=" + snapshot.family.id + "|loaded=" + loaded;
    }

    /** 用当前帧的炮口、前向与母体速度重建弹道配置。 */
    @Nullable
    public static ShotProfile withCurrentFrame(ShotProfile profile, Level level, BindingRef ref) {
        if (profile == null) {
            return null;
        }
        CannonGeometry snapshot = inspectGeometry(level, ref, 1.0f);
        // The ballistic constants are kept while muzzle, forward and carrier velocity are
        // resampled. Going through profileCarrierVelocity keeps military cannons at zero carrier
        // velocity and doubled types doubled.
        return snapshot == null ? null : new ShotProfile(snapshot.muzzle, snapshot.forward,
                profileCarrierVelocity(profile, snapshot), profile.muzzleSpeed, profile.gravity,
                profile.drag, profile.quadraticDrag, profile.projectile, profile.cannonType,
                profile.barrelLength, profile.propellantCount, profile.maxFlightTicks,
                profile.propellantCharge, profile.projectileMass, profile.recoil);
    }

    /** 只替换发射方向。 */
    public static ShotProfile withLaunchDirection(ShotProfile profile, Vec3 launchDirection) {
        // currentForward is the axis predictImpact launches along, so this is how a solved
        // direction is traced.
        return new ShotProfile(profile.muzzle, launchDirection.normalize(), profile.carrierVelocity,
                profile.muzzleSpeed, profile.gravity, profile.drag, profile.quadraticDrag,
                profile.projectile, profile.cannonType, profile.barrelLength,
                profile.propellantCount, profile.maxFlightTicks, profile.propellantCharge,
                profile.projectileMass, profile.recoil);
    }

    /** 只替换母体速度。 */
    public static ShotProfile withCarrierVelocity(
            ShotProfile profile, Vec3 carrierVelocity) {
        // Everything except the carrier velocity is copied unchanged.
        return new ShotProfile(profile.muzzle, profile.currentForward, carrierVelocity,
                profile.muzzleSpeed, profile.gravity, profile.drag, profile.quadraticDrag,
                profile.projectile, profile.cannonType, profile.barrelLength,
                profile.propellantCount, profile.maxFlightTicks, profile.propellantCharge,
                profile.projectileMass, profile.recoil);
    }

    /** 替换炮口、前向与母体速度。 */
    public static ShotProfile withFrame(ShotProfile profile, Vec3 muzzle, Vec3 forward,
                                        Vec3 carrierVelocity) {
        // The three frame vectors are taken as given; no normalisation is applied to forward here.
        return new ShotProfile(muzzle, forward, carrierVelocity, profile.muzzleSpeed,
                profile.gravity, profile.drag, profile.quadraticDrag, profile.projectile,
                profile.cannonType, profile.barrelLength, profile.propellantCount,
                profile.maxFlightTicks, profile.propellantCharge, profile.projectileMass,
                profile.recoil);
    }

    /** 预测弹道上的第一处固体接触：已加载地形与 Sable SubLevel 中较近者。 */
    @Nullable
    public static Vec3 predictImpact(
            ServerLevel level, ShotProfile profile, Set<UUID> ignoredSubLevels) {
        // The negated test also rejects a NaN muzzle speed.
        if (profile == null || !(profile.muzzleSpeed > 0.0)) {
            return null;
        }
        // The launch velocity is forward times muzzle speed plus the carrier velocity. Tracing
        // stops after the profile lifetime or 64 blocks below the level's minimum build height.
        return CannonProjectileFlight.trace(profile.muzzle,
                profile.currentForward.scale(profile.muzzleSpeed).add(profile.carrierVelocity),
                profile.gravity, profile.drag, profile.quadraticDrag,
                profile.maxFlightTicks, level.getMinBuildHeight() - 64.0,
                (from, to) -> {
                    // Called for each flight segment; returns the nearest contact point on it, or
                    // null to keep flying.
                    Vec3 contact = null;
                    // The block clip only runs when every sampled chunk along the segment is
                    // already present in the level.
                    if (loadedSegment(level, from, to)) {
                        // Collider shapes with fluids ignored. The ignoring predicate accepts
                        // every sublevel, so this clip sees world blocks only, and structures are
                        // checked separately below.
                        ClipContext terrainContext = new ClipContext(from, to,
                                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                                CollisionContext.empty());
                        ((ClipContextExtension) terrainContext)
                                .sable$setSubLevelIgnoring(subLevel -> true);
                        BlockHitResult terrain = level.clip(terrainContext);
                        if (terrain.getType() != HitResult.Type.MISS) {
                            contact = terrain.getLocation();
                        }
                    }
                    // The sublevel check runs even over unloaded terrain. Whichever contact is
                    // nearer to the segment start wins.
                    SableMissileFuze.Contact structure = SableMissileFuze
                            .firstBlockContact(level, from, to, ignoredSubLevels);
                    if (structure != null && (contact == null
                            || structure.position().distanceToSqr(from)
                            < contact.distanceToSqr(from))) {
                        contact = structure.position();
                    }
                    return contact;
                });
    }

    private static boolean loadedSegment(ServerLevel level, Vec3 from, Vec3 to) {
        // One sample per 16 blocks of the larger horizontal extent, plus both ends. For example, a
        // 40-block segment gives ceil(2.5) = 3 steps, checked at fractions 0, 1/3, 2/3 and 1.
        int samples = Math.max(1, (int) Math.ceil(Math.max(Math.abs(to.x - from.x),
                Math.abs(to.z - from.z)) / 16.0));
        for (int i = 0; i <= samples; i++) {
            if (!level.hasChunkAt(BlockPos.containing(
                    from.lerp(to, (double) i / samples)))) {
                return false;
            }
        }
        return true;
    }

    /** 当前帧的炮管前向。 */
    @Nullable
    public static Vec3 getCurrentForward(Level level, BindingRef ref) {
        // Repeats the start of inspectGeometry's lookup but computes only the forward axis at
        // partial tick 1.0, without walking the bore line.
        BlockEntity be = ref.resolve(level);
        if (be == null) {
            return null;
        }
        Object contraption = invokeNoArg(be, "getContraption");
        if (contraption instanceof AbstractContraptionEntity cannon && !cannon.isRemoved()) {
            Object cannonContraption = cannon.getContraption();
            Direction orientation = cannonContraption == null ? null : invokeNoArg(cannonContraption, "initialOrientation") instanceof Direction d ? d : null;
            return orientation == null ? null : worldForward(cannon, orientation, 1.0f);
        }
        return null;
    }

    public static Vec3 getInheritedVelocity(Level level, BindingRef ref) {
        // This runs the full analyze, so calls within one tick share its cache; an unresolvable
        // cannon reports zero velocity.
        ShotProfile profile = analyze(level, ref);
        return profile == null ? Vec3.ZERO : profile.carrierVelocity;
    }

    /**
     * 解析军规双联炮：存在 shaolib 注册表时读取其中的弹药参数，
     * 否则回退到弹丸实例自身的参数。
     */
    @Nullable
    private static ShotProfile analyzeMilitaryCannon(
            Level level, CannonGeometry snapshot, Map<BlockPos, Object> present) {
        // Without the projectile block class no military munition can be recognised.
        Class<?> projectileClass = optionalClass(MILITARY_PROJECTILE_BLOCK);
        if (projectileClass == null) {
            return null;
        }
        List<StructureTemplate.StructureBlockInfo> loaded = new ArrayList<>();
        Block projectileBlock = null;
        // Projectile-class blocks are collected in line order, and other blocks are skipped rather
        // than ending the scan. Once the blocks collected so far satisfy isComplete, the next
        // projectile block stops the scan, so only the first complete round counts.
        for (BlockPos position : snapshot.line) {
            Object blockEntity = present.get(position);
            Object behavior = invokeNoArg(blockEntity, "cannonBehavior");
            Object rawInfo = invokeNoArg(behavior, "block");
            if (!(rawInfo instanceof StructureTemplate.StructureBlockInfo info)
                    || info.state().isAir()) {
                continue;
            }
            Block block = info.state().getBlock();
            if (!projectileClass.isInstance(block)) {
                continue;
            }
            if (projectileBlock != null
                    && Boolean.TRUE.equals(invokeCompatible(projectileBlock, "isComplete",
                    List.copyOf(loaded), snapshot.orientation))) {
                break;
            }
            projectileBlock = block;
            loaded.add(info);
        }
        // An incomplete or missing round yields no profile.
        if (projectileBlock == null || !Boolean.TRUE.equals(invokeCompatible(projectileBlock,
                "isComplete", List.copyOf(loaded), snapshot.orientation))) {
            return null;
        }

        Object material = readField(snapshot.contraption, "cannonMaterial");
        Object materialProperties = invokeNoArg(material, "properties");
        if (materialProperties == null) {
            return null;
        }
        // Lifetime modifiers default to neutral values: 0 added ticks and multipliers of 1 when
        // the fields or method are absent.
        int mountedAddedLifetime = numberOr(invokeNumber(materialProperties, "addedLifetime"), 0).intValue();
        float command = numberOr(readNumberField(snapshot.contraption, "commandLifetimeModifier"), 1).floatValue();
        float permanent = numberOr(readNumberField(snapshot.contraption, "equipmentLifetimeModifier"), 1).floatValue();

        Class<?> registryClass = optionalClass(MILITARY_MUNITION_REGISTRY);
        double initialVelocity;
        double gravity;
        double drag;
        boolean quadraticDrag;
        double mass;
        double recoil;
        double minimumCharge;
        int lifetime;
        String physicsSource;
        // Registry path: the entry for the block gives properties with dualCannon and ballistics
        // parts. Initial velocity, gravity, drag and base lifetime are all required; mass, recoil
        // and minimum charge default to 0.
        if (registryClass != null) {
            Object entry = invokeStaticCompatible(registryClass, "of", projectileBlock);
            Object properties = invokeStaticCompatible(registryClass, "properties", entry);
            Object muzzle = invokeNoArg(properties, "dualCannon");
            Object ballistics = invokeNoArg(properties, "ballistics");
            Number velocity = invokeNumber(muzzle, "initialVelocity");
            Number gravityValue = invokeNumber(ballistics, "gravity");
            Number dragValue = invokeNumber(ballistics, "drag");
            Number baseLifetime = invokeNumber(muzzle, "baseLifetime");
            if (velocity == null || gravityValue == null || dragValue == null || baseLifetime == null) {
                return null;
            }
            // The entry's launch profile turns the base lifetime, the mounted bonus and the two
            // multipliers into a tick count; a missing result aborts.
            Number resolved = invokeNumber(invokeNoArg(entry, "launchProfile"),
                    "resolveLifetimeTicks", baseLifetime.intValue(), mountedAddedLifetime, command, permanent);
            if (resolved == null) {
                return null;
            }
            initialVelocity = velocity.doubleValue();
            gravity = gravityValue.doubleValue();
            drag = dragValue.doubleValue();
            quadraticDrag = Boolean.TRUE.equals(invokeNoArg(ballistics, "quadraticDrag"));
            mass = numberOr(invokeNumber(ballistics, "durabilityMass"), 0).doubleValue();
            recoil = numberOr(invokeNumber(muzzle, "baseRecoil"), 0).doubleValue();
            minimumCharge = numberOr(invokeNumber(muzzle, "minimumChargePower"), 0).doubleValue();
            lifetime = resolved.intValue();
            physicsSource = "shaolib";
        } else {
            // Instance path: the projectile built by the block supplies speed and lifetime.
            // Lifetime is (base + mounted bonus) * command * permanent, truncated and at least 1:
            // base 100, bonus 20, command 1.5 and permanent 0.8 give 120 * 1.2 = 144 ticks.
            Object legacyProjectile = invokeCompatible(projectileBlock, "getProjectile", level, List.copyOf(loaded));
            String resourceId = BuiltInRegistries.BLOCK.getKey(projectileBlock).toString();
            ProjectilePhysics physics = projectilePhysics(legacyProjectile, resourceId);
            Number initialVelocity2 = invokeNumber(legacyProjectile, "getInitVel");
            Number baseLifetime2 = invokeNumber(legacyProjectile, "getLifetime");
            if (physics == null || initialVelocity2 == null || baseLifetime2 == null) {
                return null;
            }
            initialVelocity = initialVelocity2.doubleValue();
            gravity = physics.gravity;
            drag = physics.drag;
            quadraticDrag = physics.quadraticDrag;
            mass = physics.mass;
            recoil = numberOr(invokeNumber(legacyProjectile, "addedRecoil"), 0).doubleValue();
            minimumCharge = numberOr(invokeNumber(legacyProjectile, "minimumChargePower"), 0).doubleValue();
            lifetime = Math.max(1, (int) ((double) (baseLifetime2.intValue() + mountedAddedLifetime)
                    * command * permanent));
            physicsSource = "legacy";
        }
        // Both paths are checked the same way: positive finite velocity, finite gravity, finite
        // non-negative drag and at least one tick of lifetime.
        if (!Double.isFinite(initialVelocity) || initialVelocity <= 1.0e-5
                || !Double.isFinite(gravity) || !Double.isFinite(drag) || drag < 0.0 || lifetime < 1) {
            return null;
        }
        // Military shots get zero carrier velocity, matching profileCarrierVelocity.
        // propellantCharge carries the minimum charge power, and cannonType records which physics
        // source was used.
        return new ShotProfile(snapshot.muzzle, snapshot.forward, Vec3.ZERO, initialVelocity, gravity, drag,
                quadraticDrag, BuiltInRegistries.BLOCK.getKey(projectileBlock).toString(),
                snapshot.cannonType + "|family=military_cannon|physics=" + physicsSource, snapshot.line.size(), 1,
                lifetime, minimumCharge, mass, recoil);
    }

    /**
     * Substitutes a default when a reflective read found no number.
     */
    private static Number numberOr(@Nullable Number value, Number fallback) {
        return value == null ? fallback : value;
    }

    @Nullable
    private static ShotProfile analyzeBigCannon(
            Level level, AbstractContraptionEntity cannon, Object contraption, Direction orientation,
            List<BlockPos> line, Map<BlockPos, Object> present, Vec3 muzzle, Vec3 forward,
            Vec3 movingVelocity, String initialCannonType) {
        // Both the projectile and the propellant block classes are required.
        Class<?> projectileClass = optionalClass(BIG_PROJECTILE_BLOCK);
        Class<?> propellantClass = optionalClass(BIG_PROPELLANT_BLOCK);
        if (projectileClass == null || propellantClass == null) {
            return null;
        }

        List<StructureTemplate.StructureBlockInfo> loaded = new ArrayList<>();
        List<StructureTemplate.StructureBlockInfo> projectile = new ArrayList<>();
        List<PropellantEntry> propellants = new ArrayList<>();
        // Every non-air loaded block is recorded. Projectile blocks are also kept in line order
        // for createBigProjectile, and propellant blocks count only when their charge power is
        // positive.
        for (BlockPos position : line) {
            Object blockEntity = present.get(position);
            Object behavior = blockEntity == null ? null : invokeNoArg(blockEntity, "cannonBehavior");
            Object rawInfo = behavior == null ? null : invokeNoArg(behavior, "block");
            if (!(rawInfo instanceof StructureTemplate.StructureBlockInfo info) || info.state().isAir()) {
                continue;
            }
            loaded.add(info);
            Block block = info.state().getBlock();
            if (projectileClass.isInstance(block)) {
                projectile.add(info);
            }
            if (propellantClass.isInstance(block)) {
                Number charge = invokeNumber(block, "getChargePower", info);
                if (charge != null && charge.doubleValue() > 0.0) {
                    propellants.add(new PropellantEntry(block, info, charge.doubleValue()));
                }
            }
        }

        // The first projectile block whose projectile yields entity physics supplies the
        // ballistics; without one there is no profile.
        ProjectilePhysics projectileProfile = createBigProjectile(level, projectile);
        if (projectileProfile == null) {
            return null;
        }
        // Total charge is the propellant power plus the projectile's added charge plus any
        // positive integrated charge. Without the advanced model, muzzle speed equals this charge:
        // two charges of 2.0 and an added 1.0 give 5.0.
        double charge = propellants.stream().mapToDouble(PropellantEntry::power).sum()
                + projectileProfile.addedCharge;
        if (projectileProfile.integratedCharge > 0.0) {
            charge += projectileProfile.integratedCharge;
        }

        double velocity = charge;
        // The advanced model, when present and enabled, replaces the speed only if it returns a
        // positive value; the charge sum is still reported as propellantCharge.
        AdvancedResult advanced = analyzeAdvanced(line, contraption, propellants,
                orientation, projectileProfile.addedCharge + projectileProfile.integratedCharge);
        if (advanced != null && advanced.velocity > 1.0e-5) {
            velocity = advanced.velocity;
        }
        if (!(velocity > 1.0e-5)) {
            return null;
        }
        // Big cannon profiles always use MAX_FLIGHT_TICKS as lifetime. Recoil is the summed
        // propellant power plus the projectile's own recoil.
        return new ShotProfile(muzzle, forward, movingVelocity, velocity, projectileProfile.gravity,
                projectileProfile.drag, projectileProfile.quadraticDrag, projectileProfile.name,
                initialCannonType, line.size(), propellants.size(), MAX_FLIGHT_TICKS,
                charge, projectileProfile.mass,
                propellants.stream().mapToDouble(entry -> entry.power * 1.0).sum()
                        + projectileProfile.recoil);
    }

    @Nullable
    private static ShotProfile analyzeItemCannon(
            Level level, AbstractContraptionEntity cannon, Object contraption,
            BlockPos breechPos, List<BlockPos> line, Map<BlockPos, Object> present,
            Vec3 muzzle, Vec3 forward, Vec3 carrierVelocity, String initialCannonType,
            CannonFamily family) {
        // An empty class list means no ammunition class for this family is loaded, or the family
        // takes no item ammunition.
        Class<?>[] ammoClasses = ammunitionTypes(family);
        if (ammoClasses.length == 0) {
            return null;
        }
        // Ammunition is searched on the contraption and on the block entity at the breech
        // position, in findCannonAmmunition's fixed order.
        ItemStack ammo = findCannonAmmunition(contraption, present.get(breechPos), ammoClasses);
        if (ammo.isEmpty()) {
            return null;
        }

        Object ammoItem = ammo.getItem();
        boolean medium = family == CannonFamily.MEDIUM_CANNON;
        // 中口径炮与其它机炮的弹丸工厂方法名不同。
        Object projectile = invokeCompatible(ammoItem,
                medium ? "getMediumcannonProjectile" : "getAutocannonProjectile", ammo, level);
        // The projectile is named by its entity type when the factory returned an entity,
        // otherwise by the ammunition item id.
        String projectileName = projectile instanceof Entity entity
                ? BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString()
                : BuiltInRegistries.ITEM.getKey(ammo.getItem()).toString();
        ProjectilePhysics physics = projectilePhysics(projectile, projectileName);
        if (physics == null) {
            return null;
        }
        Object material = readField(contraption, "cannonMaterial");
        Object properties = material == null ? null : invokeNoArg(material, "properties");
        Number baseSpeed = itemCannonBallisticNumber(contraption, properties,
                "stabilizedTurret$getBallisticBaseSpeed", "baseSpeed");
        Number perBarrel = itemCannonBallisticNumber(contraption, properties,
                "stabilizedTurret$getBallisticSpeedIncreasePerBarrel", "speedIncreasePerBarrel");
        Number increaseLimit = itemCannonBallisticNumber(contraption, properties,
                "stabilizedTurret$getBallisticMaxSpeedIncreases", "maxSpeedIncreases");
        Number frameLifetime = itemCannonBallisticNumber(contraption, properties,
                "stabilizedTurret$getBallisticProjectileLifetime", "projectileLifetime");
        // Only the base speed is required; a missing per-barrel gain adds nothing, and a missing
        // limit allows every barrel.
        if (baseSpeed == null) {
            return null;
        }
        // For example, a 6-block line gives 5 barrels; with a limit of 3, base 1.5 and 0.25 per
        // barrel, the speed is 1.5 + 0.25 * 3 = 2.25.
        int barrelLength = Math.max(0, line.size() - 1);
        int increases = increaseLimit == null
                ? barrelLength : Math.min(barrelLength, increaseLimit.intValue());
        double velocity = baseSpeed.doubleValue()
                + (perBarrel == null ? 0.0 : perBarrel.doubleValue() * increases);
        // maximum is the speed with every allowed increase. It is only recorded as fixed_speed in
        // cannonType and is never used as the muzzle speed.
        double maximum = baseSpeed.doubleValue()
                + (perBarrel != null && increaseLimit != null
                ? perBarrel.doubleValue() * Math.max(0, increaseLimit.intValue()) : 0.0);
        // The injected multiplier on the projectile applies to both speeds only when it is
        // positive.
        Number supplementVelocity = invokeNumber(projectile,
                "stabilizedTurret$getVelocityMultiplier");
        if (supplementVelocity != null && supplementVelocity.doubleValue() > 0.0) {
            velocity *= supplementVelocity.doubleValue();
            maximum *= supplementVelocity.doubleValue();
        }
        // A projectile whose class name has this prefix and whose highVelocity flag is true
        // doubles both speeds and the carrier velocity. The cannonType tag lets
        // profileCarrierVelocity repeat the doubling when the frame is refreshed.
        boolean inheritedVelocity = projectile != null
                && projectile.getClass().getName().startsWith("com.cbcaddon.")
                && Boolean.TRUE.equals(readField(projectile, "highVelocity"));
        if (inheritedVelocity) {
            velocity *= 2.0;
            maximum *= 2.0;
            carrierVelocity = carrierVelocity.scale(2.0);
        }
        if (family == CannonFamily.ROCKET_POD
                || family == CannonFamily.MEDIUM_ROCKET_POD) {
            // 火箭巢按固定倍率计算初速，覆盖前面的倍率修正。
            velocity = baseSpeed.doubleValue() * 0.5
                    + (perBarrel == null ? 0.0 : perBarrel.doubleValue() * 0.25 * increases);
            // The carrier doubling above is kept for rocket pods, although the speeds are
            // recomputed.
            maximum = baseSpeed.doubleValue() * 0.5
                    + (perBarrel != null && increaseLimit != null
                    ? perBarrel.doubleValue() * 0.25 * Math.max(0, increaseLimit.intValue()) : 0.0);
        }
        // Strong heavy autocannon ammunition multiplies both speeds by 1.5, and that factor is
        // reported as the propellant charge.
        boolean strong = family == CannonFamily.HEAVY_AUTOCANNON
                && Boolean.TRUE.equals(invokeCompatible(ammoItem, "isStrong", ammo));
        if (strong) {
            velocity *= 1.5;
            maximum *= 1.5;
        }
        if (!(velocity > 1.0e-5)) {
            return null;
        }
        double recoil = itemCannonRecoil(contraption, properties);
        // For example: "...|family=autocannon|fixed_speed=2.25|fixed_recoil=0.5|strong=false",
        // with the doubling tag inserted only when it applies.
        String cannonType = initialCannonType + "|family=" + family.id
                + "|fixed_speed=" + maximum + "|fixed_recoil=" + recoil
                + (inheritedVelocity ? "|doubles_inherited_velocity" : "")
                + "|strong=" + strong;
        // Lifetime comes from the cannon frame or defaults to MAX_FLIGHT_TICKS; recoil is the
        // cannon recoil plus the projectile's added recoil.
        return new ShotProfile(muzzle, forward, carrierVelocity, velocity, physics.gravity,
                physics.drag, physics.quadraticDrag, physics.name, cannonType, barrelLength, 1,
                frameLifetime == null ? MAX_FLIGHT_TICKS : Math.max(1, frameLifetime.intValue()),
                strong ? 1.5 : 1.0, physics.mass, recoil + physics.recoil);
    }

    /**
     * Builds a fresh instance of the reflected context class, feeds it the propellants and the
     * barrel-class blocks along the line, and asks it for the muzzle velocity. Returns null when
     * the classes are missing, the config disables the rework, or any reflective step throws.
     */
    @Nullable
    private static AdvancedResult analyzeAdvanced(
            List<BlockPos> line, Object contraption, List<PropellantEntry> propellants,
            Direction orientation, double addedCharge) {
        Class<?> context = optionalClass(ADVANCED_CONTEXT);
        Class<?> barrel = optionalClass(ADVANCED_BARREL);
        if (context == null || barrel == null || advancedPhysicsDisabled()) {
            return null;
        }
        try {
            Object model = context.getConstructor().newInstance();
            for (PropellantEntry propellant : propellants) {
                // Each propellant is added with its block info and the cannon orientation, in line
                // order.
                invokeCompatible(model, "addPropellant", propellant.block, propellant.info, orientation);
            }
            // Barrel blocks come from the contraption's full block map, not from
            // presentBlockEntities, so blocks without a block entity still count.
            Object rawBlocks = invokeNoArg(contraption, "getBlocks");
            if (rawBlocks instanceof Map<?, ?> blocks) {
                for (BlockPos position : line) {
                    Object rawInfo = blocks.get(position);
                    if (rawInfo instanceof StructureTemplate.StructureBlockInfo info) {
                        Block block = info.state().getBlock();
                        if (barrel.isInstance(block)) {
                            invokeCompatible(model, "addBarrel", block);
                        }
                    }
                }
            }
            // Charge from the projectile itself is added straight onto the context's chargesUsed
            // float field, because no propellant block stands for it.
            Field charges = findField(context, "chargesUsed");
            if (charges != null && addedCharge != 0.0) {
                charges.setAccessible(true);
                charges.setFloat(model, charges.getFloat(model) + (float) addedCharge);
            }
            Number velocity = invokeNumber(model, "getVelocity");
            return velocity == null ? null : new AdvancedResult(velocity.doubleValue());
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Follows the static SERVER config through bigCannons and disablePhysicRework and reads its
     * value. A missing class, field or non-Boolean value counts as not disabled.
     */
    private static boolean advancedPhysicsDisabled() {
        try {
            Class<?> configs = Class.forName(
                    "com.dsvv.cbcat.config.CBCATConfigs");
            Object server = configs.getField("SERVER").get(null);
            Object section = server == null ? null : readField(server, "bigCannons");
            Object option = section == null ? null : readField(section, "disablePhysicRework");
            Object value = option == null ? null : invokeNoArg(option, "get");
            return value instanceof Boolean disabled && disabled;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Returns physics for the first projectile block whose built projectile exposes gravity and
     * drag, extended with its added charge and any integrated propellant charge.
     */
    @Nullable
    private static ProjectilePhysics createBigProjectile(
            Level level, List<StructureTemplate.StructureBlockInfo> projectile) {
        Class<?> projectileClass = optionalClass(BIG_PROJECTILE_BLOCK);
        if (projectileClass == null || projectile.isEmpty()) {
            return null;
        }
        for (StructureTemplate.StructureBlockInfo info : projectile) {
            Block block = info.state().getBlock();
            if (!projectileClass.isInstance(block)) {
                continue;
            }
            // The block receives the whole projectile block list, since a round can span several
            // blocks.
            Object instance = invokeCompatible(block, "getProjectile", level, projectile);
            String name = BuiltInRegistries.BLOCK.getKey(block).toString();
            ProjectilePhysics physics = projectilePhysics(instance, name);
            if (physics == null) {
                continue;
            }
            Number addedCharge = invokeNumber(instance, "addedChargePower");
            double integratedCharge = 0.0;
            Class<?> integrated = optionalClass(INTEGRATED_PROPELLANT);
            // Only projectiles of the integrated-propellant class contribute their own charge
            // power.
            if (integrated != null && integrated.isInstance(instance)) {
                Number charge = invokeNumber(instance, "getChargePower");
                if (charge != null) {
                    integratedCharge = charge.doubleValue();
                }
            }
            return new ProjectilePhysics(physics.gravity, physics.drag, physics.quadraticDrag,
                    physics.name,
                    addedCharge == null ? 0.0 : addedCharge.doubleValue(),
                    integratedCharge, physics.mass, physics.recoil);
        }
        return null;
    }

    /**
     * Reads ballistics from a live projectile entity; anything that is not an Entity, or lacks
     * gravity or drag, gives null.
     */
    @Nullable
    private static ProjectilePhysics projectilePhysics(Object projectile, String name) {
        if (!(projectile instanceof Entity)) {
            return null;
        }
        // Gravity and the ballistic properties are fetched through declared-method lookup, so
        // non-public getters anywhere up the class chain are reached.
        Number gravity = invokeNumberDeclared(projectile, "getDefaultGravity");
        Object physics = invokeDeclaredNoArg(projectile, "getBallisticProperties");
        Number drag = physics == null ? null : invokeNumber(physics, "drag");
        Number mass = physics == null ? null : invokeNumber(physics, "durabilityMass");
        Number recoil = physics == null ? null : invokeNumber(physics, "addedRecoil");
        double dimensionMultiplier = 1.0;
        // A per-dimension drag multiplier is applied when the handler class exists and returns
        // one. For example, drag 0.01 with multiplier 1.5 becomes 0.015.
        Class<?> dimensionPropertiesClass = optionalClass(DIMENSION_MUNITION_PROPERTIES);
        if (dimensionPropertiesClass != null && projectile instanceof Entity entity) {
            Object dimensionProperties = invokeStaticCompatible(dimensionPropertiesClass, "getProperties",
                    entity.level());
            Number configuredMultiplier = dimensionProperties == null ? null
                    : invokeNumber(dimensionProperties, "dragMultiplier");
            if (configuredMultiplier != null) {
                dimensionMultiplier = configuredMultiplier.doubleValue();
            }
        }
        // 优先读取 isQuadraticDrag()，取不到布尔值时再读 quadraticDrag()。
        Object quadraticDrag = physics == null ? null : invokeNoArg(physics, "isQuadraticDrag");
        if (!(quadraticDrag instanceof Boolean)) {
            quadraticDrag = physics == null ? null : invokeNoArg(physics, "quadraticDrag");
        }
        // Drag is clamped at zero after scaling, and mass and recoil default to 0 and are never
        // negative; the two charge fields are left at 0 for callers to fill.
        if (gravity == null || drag == null) {
            return null;
        }
        return new ProjectilePhysics(gravity.doubleValue(),
                Math.max(0.0, drag.doubleValue() * dimensionMultiplier),
                quadraticDrag instanceof Boolean q && q, name, 0.0, 0.0,
                mass == null ? 0.0 : Math.max(0.0, mass.doubleValue()),
                recoil == null ? 0.0 : Math.max(0.0, recoil.doubleValue()));
    }

    /**
     * Search order: the injected contraption getter, the block entity input buffer (single stack
     * or collection), its cartridge field, the first ammunition polled from a magazine box, and
     * finally every slot of the contraption item storage. The first stack that matches an accepted
     * class wins; ItemStack.EMPTY means none matched.
     */
    private static ItemStack findCannonAmmunition(
            Object contraption, @Nullable Object blockEntity, Class<?>[] ammunitionTypes) {
        Object bridged = invokeNoArg(contraption, "stabilizedTurret$getBallisticAmmunition");
        if (bridged instanceof ItemStack stack && isAmmunition(stack, ammunitionTypes)) {
            return stack;
        }
        Object input = blockEntity == null ? null : invokeNoArg(blockEntity, "getInputBuffer");
        if (input instanceof ItemStack stack && isAmmunition(stack, ammunitionTypes)) {
            return stack;
        }
        if (input instanceof Collection<?> inputList) {
            for (Object object : inputList) {
                if (object instanceof ItemStack stack
                        && isAmmunition(stack, ammunitionTypes)) {
                    return stack;
                }
            }
        }
        Object loaded = blockEntity == null ? null : readField(blockEntity, "cartridge");
        if (loaded instanceof ItemStack stack && isAmmunition(stack, ammunitionTypes)) {
            return stack;
        }
        Object magazine = blockEntity == null ? null : invokeNoArg(blockEntity, "getMagazine");
        if (magazine instanceof ItemStack box && !box.isEmpty()) {
            for (String className : new String[]{
                    AUTOCANNON_AMMO_CONTAINER, HEAVY_AMMO_CONTAINER}) {
                // Each container class is tried in turn. Polling works on a copy of the box, and a
                // class that is not loaded makes the call return null.
                Object nested = invokeStaticCompatible(optionalClass(className),
                        "pollItemFromContainer", box.copy());
                if (nested instanceof ItemStack stack
                        && isAmmunition(stack, ammunitionTypes)) {
                    return stack;
                }
            }
        }
        // Slots are read with getStackInSlot in index order.
        Object storage = invokeNoArg(contraption, "getItemStorage");
        Number slots = storage == null ? null : invokeNumber(storage, "getSlots");
        if (slots != null) {
            for (int slot = 0; slot < slots.intValue(); slot++) {
                Object value = invokeCompatible(storage, "getStackInSlot", slot);
                if (value instanceof ItemStack stack
                        && isAmmunition(stack, ammunitionTypes)) {
                    return stack;
                }
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * Null or empty stacks never match; null class entries are skipped.
     */
    private static boolean isAmmunition(ItemStack stack, Class<?>[] ammunitionTypes) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        Object item = stack.getItem();
        for (Class<?> ammunitionType : ammunitionTypes) {
            if (ammunitionType != null && ammunitionType.isInstance(item)) {
                return true;
            }
        }
        return false;
    }

    /** 各炮型可接受的弹药物品类；未加载的类被跳过。 */
    private static Class<?>[] ammunitionTypes(CannonFamily family) {
        // Big and military cannons get no ammunition classes, which makes analyzeItemCannon return
        // null for them.
        String[] names = switch (family) {
            case AUTOCANNON, TWIN_AUTOCANNON, ROTARY_CANNON -> new String[]{AUTOCANNON_AMMO};
            case HEAVY_AUTOCANNON -> new String[]{
                    HEAVY_AUTOCANNON_AMMO, HEAVY_AUTOCANNON_PROJECTILE_ITEM};
            case MEDIUM_CANNON -> new String[]{
                    MEDIUM_CANNON_AMMO, MEDIUM_CANNON_PROJECTILE_ITEM};
            case ROCKET_POD -> new String[]{
                    ROCKET_POD_AMMO, ROCKET_POD_PROJECTILE_ITEM};
            case MEDIUM_ROCKET_POD -> new String[]{
                    MEDIUM_ROCKET_POD_AMMO, MEDIUM_ROCKET_POD_PROJECTILE_ITEM};
            default -> new String[0];
        };
        List<Class<?>> result = new ArrayList<>(names.length);
        for (String name : names) {
            Class<?> type = optionalClass(name);
            if (type != null) {
                result.add(type);
            }
        }
        return result.toArray(Class[]::new);
    }

    /**
     * Matches lower-cased class-name fragments; any name that matches none of them, including an
     * empty one, is treated as a big cannon.
     */
    private static CannonFamily cannonFamily(String contraptionClass) {
        String name = contraptionClass == null ? "" : contraptionClass.toLowerCase(Locale.ROOT);
        if (name.contains("mounteddualcannoncontraption")) {
            return CannonFamily.MILITARY_CANNON;
        }
        if (name.contains("mountedheavyautocannoncontraption")) {
            return CannonFamily.HEAVY_AUTOCANNON;
        }
        if (name.contains("mountedtwinautocannoncontraption")) {
            return CannonFamily.TWIN_AUTOCANNON;
        }
        if (name.contains("mountedrotarycannoncontraption")) {
            return CannonFamily.ROTARY_CANNON;
        }
        if (name.contains("mountedmediumcannoncontraption")) {
            return CannonFamily.MEDIUM_CANNON;
        }
        if (name.contains("mountedmediumrocketrailcontraption")) {
            return CannonFamily.MEDIUM_ROCKET_POD;
        }
        if (name.contains("mountedrocketpodcontraption")) {
            return CannonFamily.ROCKET_POD;
        }
        if (name.contains("mountedautocannoncontraption")) {
            return CannonFamily.AUTOCANNON;
        }
        return CannonFamily.BIG_CANNON;
    }

    /**
     * Superclasses are checked too, so a subclass of a recognised contraption keeps its parent's
     * family; BIG_CANNON results only when no class in the chain matches.
     */
    private static CannonFamily cannonFamily(Class<?> contraptionClass) {
        for (Class<?> current = contraptionClass; current != null; current = current.getSuperclass()) {
            CannonFamily family = cannonFamily(current.getName());
            if (family != CannonFamily.BIG_CANNON) {
                return family;
            }
        }
        return CannonFamily.BIG_CANNON;
    }

    /**
     * Builds "SimpleName|material=name|block=id". The block starts as the first line block and is
     * replaced by later ones whose path mentions breech, nethersteel or cast_iron; the scan stops
     * at the first nethersteel block.
     */
    private static String describeCannon(Object contraption, Map<?, ?> blocks, List<BlockPos> line) {
        String material = "";
        Object materialValue = readField(contraption, "cannonMaterial");
        Object materialName = materialValue == null ? null : invokeNoArg(materialValue, "name");
        if (materialName == null) {
            materialName = invokeNoArg(contraption, "stabilizedTurret$getBallisticMaterialName");
        }
        if (materialName != null) {
            material = materialName.toString();
        }
        String block = "";
        for (BlockPos position : line) {
            Object rawInfo = blocks.get(position);
            if (!(rawInfo instanceof StructureTemplate.StructureBlockInfo info)) {
                continue;
            }
            ResourceLocation key = BuiltInRegistries.BLOCK.getKey(info.state().getBlock());
            String path = key.getPath();
            if (block.isEmpty() || path.contains("breech") || path.contains("nethersteel")
                    || path.contains("cast_iron")) {
                block = key.toString();
            }
            if (path.contains("nethersteel")) {
                break;
            }
        }
        return contraption.getClass().getSimpleName() + "|material=" + material + "|block=" + block;
    }

    /**
     * Missing or negative base recoil counts as zero.
     */
    private static double materialRecoil(@Nullable Object properties) {
        Number recoil = properties == null ? null : invokeNumber(properties, "baseRecoil");
        return recoil == null ? 0.0 : Math.max(0.0, recoil.doubleValue());
    }

    /** 优先读取注入到炮身上的弹道参数，否则读取材质属性。 */
    @Nullable
    private static Number itemCannonBallisticNumber(
            Object contraption, @Nullable Object properties, String injectedMethod,
            String fallbackMethod) {
        // The injected getter takes priority; properties may be null, in which case only the
        // injected value can be found.
        Number injected = invokeNumber(contraption, injectedMethod);
        return injected != null ? injected : invokeNumber(properties, fallbackMethod);
    }

    /**
     * An injected recoil is clamped at zero, like the material value.
     */
    private static double itemCannonRecoil(Object contraption, @Nullable Object properties) {
        Number injected = invokeNumber(contraption, "stabilizedTurret$getBallisticBaseRecoil");
        return injected == null ? materialRecoil(properties) : Math.max(0.0, injected.doubleValue());
    }

    /**
     * The line includes the start position and continues along the orientation until the block map
     * lacks a position or MAX_CANNON_LENGTH is reached.
     */
    private static List<BlockPos> collectCannonLine(
            Map<?, ?> blocks, BlockPos start, Direction orientation) {
        List<BlockPos> line = new ArrayList<>();
        for (int length = 0; length < MAX_CANNON_LENGTH && blocks.containsKey(start);
             start = start.relative(orientation), length++) {
            line.add(start);
        }
        return line;
    }

    /**
     * Places the muzzle by stepping two blocks past the last bore block, taking that block's
     * centre, and backing off two blocks along forward. With forward equal to one block step and
     * the bore ending at local z = 4 facing +z, the point is z = 6.5 - 2 = 4.5, the centre of the
     * last bore block.
     */
    @Nullable
    private static Vec3 bigCannonMuzzle(AbstractContraptionEntity cannon, BlockPos startPos,
                                        Direction orientation, List<BlockPos> line, Vec3 forward,
                                        float partialTicks) {
        BlockPos firstAfterBore = line.isEmpty()
                ? startPos.relative(orientation)
                : line.get(line.size() - 1).relative(orientation);
        Vec3 opening = worldPoint(cannon,
                Vec3.atCenterOf(firstAfterBore.relative(orientation)), partialTicks);
        return opening == null ? null : opening.subtract(forward.scale(2.0));
    }

    /**
     * Same construction as bigCannonMuzzle but backing off 1.5 blocks: in the same example, 6.5 -
     * 1.5 = 5.0, the face just past the last barrel block.
     */
    @Nullable
    private static Vec3 autocannonMuzzle(AbstractContraptionEntity cannon, BlockPos startPos,
                                         Direction orientation, List<BlockPos> line, Vec3 forward,
                                         float partialTicks) {
        BlockPos firstAfterBarrel = line.isEmpty()
                ? startPos.relative(orientation)
                : line.get(line.size() - 1).relative(orientation);
        Vec3 opening = worldPoint(cannon,
                Vec3.atCenterOf(firstAfterBarrel.relative(orientation)), partialTicks);
        return opening == null ? null : opening.subtract(forward.scale(1.5));
    }

    @Nullable
    private static Vec3 worldForward(AbstractContraptionEntity cannon, Direction orientation) {
        // Partial tick 0 overload.
        return worldForward(cannon, orientation, 0.0f);
    }

    /**
     * Forward is the normalised world difference between the images of the local origin block
     * centre and its neighbour along the orientation; a degenerate or unprojectable pair gives
     * null.
     */
    @Nullable
    private static Vec3 worldForward(AbstractContraptionEntity cannon, Direction orientation,
                                     float partialTicks) {
        Vec3 origin = worldPoint(cannon, Vec3.atCenterOf(BlockPos.ZERO), partialTicks);
        Vec3 local = worldPoint(cannon,
                Vec3.atCenterOf(BlockPos.ZERO.relative(orientation)), partialTicks);
        if (origin == null || local == null) {
            return null;
        }
        Vec3 forward = local.subtract(origin);
        return forward.lengthSqr() < 1.0e-8 ? null : forward.normalize();
    }

    @Nullable
    private static Vec3 worldPoint(AbstractContraptionEntity cannon, Vec3 localPayloadPoint) {
        // Partial tick 0 overload.
        return worldPoint(cannon, localPayloadPoint, 0.0f);
    }

    @Nullable
    private static Vec3 worldPoint(
            AbstractContraptionEntity cannon, Vec3 localPayloadPoint, float partialTicks) {
        // The contraption maps the local point into the level it lives in, which may be a
        // sublevel's coordinate space.
        Vec3 moving = cannon.toGlobalVector(localPayloadPoint, partialTicks);
        // 从 SubLevel 坐标投影回世界坐标。
        return Sable.HELPER.projectOutOfSubLevel(cannon.level(), moving);
    }

    @Nullable
    private static CannonGeometry inspectGeometry(Level level, BindingRef ref) {
        // Partial tick 0 is the frame analyze and its caches use.
        return inspectGeometry(level, ref, 0.0f);
    }

    @Nullable
    private static CannonGeometry inspectGeometry(
            Level level, BindingRef ref, float partialTick) {
        // Each missing link, from an unresolved binding to a removed entity or a non-Direction
        // orientation, returns null instead of partial geometry.
        BlockEntity be = ref.resolve(level);
        if (be == null) {
            return null;
        }
        Object contraption = invokeNoArg(be, "getContraption");
        if (!(contraption instanceof AbstractContraptionEntity cannon) || cannon.isRemoved()) {
            return null;
        }
        Object cannonContraption = cannon.getContraption();
        if (cannonContraption == null) {
            return null;
        }
        Direction orientation = invokeNoArg(cannonContraption, "initialOrientation") instanceof Direction d
                ? d : null;
        BlockPos start = invokeNoArg(cannonContraption, "getStartPos") instanceof BlockPos pos ? pos : null;
        Object rawBlocks = invokeNoArg(cannonContraption, "getBlocks");
        if (orientation == null || start == null || !(rawBlocks instanceof Map<?, ?> blocks)) {
            return null;
        }
        Vec3 forward = worldForward(cannon, orientation, partialTick);
        if (forward == null) {
            return null;
        }
        // The family is decided from the contraption class chain before the line walk, because the
        // muzzle formula depends on it.
        CannonFamily family = cannonFamily(cannonContraption.getClass());
        List<BlockPos> line = collectCannonLine(blocks, start, orientation);
        String cannonType = describeCannon(cannonContraption, blocks, line);
        Vec3 muzzle = family == CannonFamily.MILITARY_CANNON
                ? militaryCannonMuzzle(cannon, cannonContraption, start, orientation, line, partialTick)
                : family == CannonFamily.BIG_CANNON
                ? bigCannonMuzzle(cannon, start, orientation, line, forward, partialTick)
                : autocannonMuzzle(cannon, start, orientation, line, forward, partialTick);
        // A muzzle with any non-finite coordinate is rejected, so the solvers never start from
        // NaN.
        return muzzle == null || !isFinite(muzzle) ? null
                : new CannonGeometry(cannon, cannonContraption, orientation, start, blocks, forward,
                family, line, cannonType, muzzle);
    }

    /** 军规炮不继承母体速度；带加倍标记的弹型继承双倍母体速度。 */
    private static Vec3 profileCarrierVelocity(ShotProfile profile, CannonGeometry snapshot) {
        if (snapshot.family == CannonFamily.MILITARY_CANNON) {
            return Vec3.ZERO;
        }
        // The velocity is resampled at the current muzzle each call; the doubling is read back
        // from the tag that analyzeItemCannon wrote.
        Vec3 velocity = sampleMuzzleVelocity(snapshot.cannon, snapshot.muzzle);
        return profile.cannonType.contains("|doubles_inherited_velocity")
                ? velocity.scale(2.0) : velocity;
    }

    /** 军规双联炮炮口：炮管末端外两格处后退两格，再按炮管间距向侧面偏移。 */
    @Nullable
    private static Vec3 militaryCannonMuzzle(AbstractContraptionEntity cannon, Object snapshot,
                                             BlockPos startPos, Direction orientation,
                                             List<BlockPos> line, float partialTick) {
        BlockPos afterEnd = line.isEmpty() ? startPos.relative(orientation)
                : line.getLast().relative(orientation);
        // Both points come straight from toGlobalVector, and only the final point is projected out
        // of the sublevel.
        Vec3 afterEndWorld = cannon.toGlobalVector(Vec3.atCenterOf(afterEnd.relative(orientation)), partialTick);
        Vec3 centerWorld = cannon.toGlobalVector(Vec3.atCenterOf(BlockPos.ZERO), partialTick);
        Vec3 axis = afterEndWorld.subtract(centerWorld).normalize();
        Object material = readField(snapshot, "cannonMaterial");
        Object properties = invokeNoArg(material, "properties");
        Number barrelGap = invokeNumber(properties, "barrelGap");
        Number barrelInverter = readNumberField(snapshot, "barrelInverter");
        // The sideways offset is half the barrel gap times the inverter value, so gap 1.0 with
        // inverter -1 moves the muzzle 0.5 blocks to the other side. No gap means no offset.
        double lateral = barrelGap == null ? 0.0
                : barrelGap.doubleValue() * 0.5 * (barrelInverter == null ? 1 : barrelInverter.intValue());
        // The horizontal part of the barrel axis is turned 90 degrees about Y to get the sideways
        // direction.
        Vec3 localPoint = afterEndWorld.subtract(axis.scale(2.0))
                .add(new Vec3(axis.x, 0.0, axis.z).normalize().yRot((float) (Math.PI / 2.0)).scale(lateral));
        return Sable.HELPER.projectOutOfSubLevel(cannon.level(), localPoint);
    }

    /**
     * A cannon not contained in any sublevel gets zero carrier velocity.
     */
    private static Vec3 sampleMuzzleVelocity(AbstractContraptionEntity cannon, Vec3 muzzle) {
        return sampleBodyVelocity(cannon.level(), Sable.HELPER.getContaining(cannon), muzzle);
    }

    /** 采样 SubLevel 上某世界点的速度（格/tick）；物理速度无效时退回两帧姿态差分。 */
    public static Vec3 sampleBodyVelocity(Level level, @Nullable SubLevel subLevel, Vec3 worldPoint) {
        if (subLevel == null || subLevel.isRemoved()) {
            return Vec3.ZERO;
        }
        try {
            Vector3d localPoint = new Vector3d(worldPoint.x, worldPoint.y, worldPoint.z);
            // The world point is turned into sublevel-local coordinates, which the velocity query
            // expects.
            subLevel.logicalPose().transformPositionInverse(localPoint);
            // Dividing by 20 ticks per second gives blocks per tick.
            Vector3d velocity = Sable.HELPER.getVelocity(level, subLevel, localPoint, new Vector3d())
                    .div(20.0);
            if (velocity.isFinite()) {
                return new Vec3(velocity.x, velocity.y, velocity.z);
            }
            // Fallback: the local point mapped through the previous pose is where it was one tick
            // earlier, so the difference is one tick of motion.
            Vector3d previous = new Vector3d(localPoint);
            subLevel.lastPose().transformPosition(previous);
            Vector3d delta = new Vector3d(worldPoint.x, worldPoint.y, worldPoint.z).sub(previous);
            if (delta.isFinite()) {
                return new Vec3(delta.x, delta.y, delta.z);
            }
            return velocity.isFinite() ? new Vec3(velocity.x, velocity.y, velocity.z) : Vec3.ZERO;
        } catch (RuntimeException | LinkageError ignored) {
            return Vec3.ZERO;
        }
    }

    /**
     * Runs only past 1024 entries, and then drops entries more than two ticks old: at tick 500,
     * entries from tick 497 and earlier are removed.
     */
    private static void trimCaches(long tick) {
        if (PROFILE_CACHE.size() > 1024) {
            PROFILE_CACHE.entrySet().removeIf(entry -> entry.getValue().tick < tick - 2L);
        }
    }

    /** 求在给定飞行时间内到达位移所需的初速度。 */
    private static RequiredVelocity requiredVelocity(
            Vec3 displacement, double time, double gravity, double drag) {
        // The time is split into whole ticks and a fraction, so the discrete per-tick motion can
        // be continued part way into the next tick.
        int wholeTicks = Math.max(0, (int) Math.floor(time));
        double fraction = Math.max(0.0, time - wholeTicks);
        if (drag < 1.0e-8) {
            // Without drag the drop is g * (n^2 / 2 + f * (n + 0.5)). For n = 10, f = 0 and g =
            // -0.05 it is -2.5, so reaching y = 10 in 10 ticks needs vy = (10 + 2.5) / 10 = 1.25.
            double gravityDrop = gravity
                    * (0.5 * wholeTicks * wholeTicks + fraction * (wholeTicks + 0.5));
            return new RequiredVelocity(new Vec3(
                    displacement.x / time,
                    (displacement.y - gravityDrop) / time,
                    displacement.z / time));
        }
        // With drag d, speed decays by (1 - d) each tick, and velocityFactor is the geometric sum
        // (1 - (1 - d)^n) / d. For d = 0.1 and n = 10: 0.9^10 is about 0.349, the factor is about
        // 6.51, and with accelerationFactor 0.95 the multiplier is about 6.19.
        double clamped = Math.min(drag, 1.0);
        double decay = 1.0 - clamped;
        double geometric = Math.pow(decay, wholeTicks);
        double velocityFactor = (1.0 - geometric) / clamped;
        double accelerationFactor = 1.0 - clamped * 0.5;
        double requiredMultiplier = accelerationFactor * (velocityFactor + fraction * geometric);
        // Gravity accumulates through the same decay series, plus half a tick of gravity per
        // elapsed tick; the vertical target is offset by this before dividing.
        double gravityTravel = accelerationFactor * gravity / clamped
                * (wholeTicks - velocityFactor + fraction * (1.0 - geometric))
                + 0.5 * gravity * (wholeTicks + fraction);
        // If the multiplier collapses, the plain average velocity over the time is used.
        if (requiredMultiplier < 1.0e-8) {
            return new RequiredVelocity(displacement.scale(1.0 / Math.max(time, 1.0e-8)));
        }
        return new RequiredVelocity(new Vec3(
                displacement.x / requiredMultiplier,
                (displacement.y - gravityTravel) / requiredMultiplier,
                displacement.z / requiredMultiplier));
    }

    /**
     * addedCharge and integratedCharge are only filled by createBigProjectile; projectilePhysics
     * always leaves them at 0.
     */
    private record ProjectilePhysics(double gravity, double drag, boolean quadraticDrag, String name,
                                     double addedCharge, double integratedCharge, double mass, double recoil) {
    }

    /**
     * One propellant block on the bore line together with its positive charge power.
     */
    private record PropellantEntry(Block block, StructureTemplate.StructureBlockInfo info, double power) {
    }

    private record AdvancedResult(double velocity) {
    }

    /**
     * tick is the level game time the profile was computed on.
     */
    private record CachedProfile(long tick, ShotProfile profile) {
    }

    private record RequiredVelocity(Vec3 velocity) {
    }

    /**
     * position is the closest approach point, errorSqr its squared distance to the target, and
     * tick when it occurred.
     */
    private record TrajectorySample(Vec3 position, double errorSqr, int tick) {
    }

    /**
     * Cannon kinds that select the muzzle formula, the ammunition classes and the resolver in
     * analyze.
     */
    private enum CannonFamily {
        BIG_CANNON("big_cannon"),
        MILITARY_CANNON("military_cannon"),
        AUTOCANNON("autocannon"),
        TWIN_AUTOCANNON("twin_autocannon"),
        HEAVY_AUTOCANNON("heavy_autocannon"),
        ROTARY_CANNON("rotary_cannon"),
        MEDIUM_CANNON("medium_cannon"),
        ROCKET_POD("rocket_pod"),
        MEDIUM_ROCKET_POD("medium_rocket_pod");

        /**
         * Written into cannonType and describeLoadedCannon output as "family=" followed by this
         * id.
         */
        private final String id;

        CannonFamily(String id) {
            this.id = id;
        }
    }

    /**
     * One snapshot per inspectGeometry call; line is the bore walked from start, and muzzle is
     * already in world coordinates.
     */
    private record CannonGeometry(AbstractContraptionEntity cannon, Object contraption,
                                  Direction orientation, BlockPos start,
                                  Map<?, ?> blocks, Vec3 forward, CannonFamily family,
                                  List<BlockPos> line, String cannonType, Vec3 muzzle) {
    }

    @Nullable
    private static Class<?> optionalClass(String name) {
        try {
            // Loaded without initialisation through this class's loader; a missing class or a
            // linkage failure gives null.
            return Class.forName(name, false, CannonBallisticsCompat.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError ignored) {
            return null;
        }
    }

    @Nullable
    private static Object invokeNoArg(@Nullable Object owner, String name) {
        // Shares invokeCompatible's lookup with an empty argument list.
        return invokeCompatible(owner, name);
    }

    /** 沿类层级按名称查找无参方法（含非公开方法）并调用。 */
    @Nullable
    private static Object invokeDeclaredNoArg(Object owner, String name) {
        // The first zero-parameter method with this name, searched from the runtime class upward,
        // is the only one tried.
        Method method = findMethod(owner.getClass(), name, 0);
        if (method == null) {
            return null;
        }
        try {
            method.setAccessible(true);
            return method.invoke(owner);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    @Nullable
    private static Number invokeNumber(@Nullable Object owner, String name, Object... args) {
        // Any non-Number result, including a failed call, becomes null.
        Object value = invokeCompatible(owner, name, args);
        return value instanceof Number number ? number : null;
    }

    @Nullable
    private static Number invokeNumberDeclared(Object owner, String name) {
        // Non-Number results become null, as in invokeNumber.
        Object value = invokeDeclaredNoArg(owner, name);
        return value instanceof Number number ? number : null;
    }

    @Nullable
    private static Object invokeCompatible(@Nullable Object owner, String name, Object... args) {
        if (owner == null) {
            return null;
        }
        for (Class<?> current = owner.getClass(); current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (!method.getName().equals(name) || method.getParameterCount() != args.length
                        || !accepts(method.getParameterTypes(), args)) {
                    continue;
                }
                try {
                    method.setAccessible(true);
                    return method.invoke(owner, args);
                } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                    // 调用失败时继续尝试其它匹配的方法。
                }
            }
        }
        return null;
    }

    @Nullable
    private static Object invokeStaticCompatible(@Nullable Class<?> owner, String name,
                                                 Object... args) {
        if (owner == null) {
            return null;
        }
        for (Class<?> current = owner; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (!method.getName().equals(name) || method.getParameterCount() != args.length
                        || !accepts(method.getParameterTypes(), args)) {
                    continue;
                }
                try {
                    method.setAccessible(true);
                    return method.invoke(null, args);
                } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                    // 继续尝试其它匹配的重载。
                }
            }
        }
        return null;
    }

    /**
     * A null argument matches any parameter type, including primitives, in which case the
     * invocation itself throws and is caught by the caller.
     */
    private static boolean accepts(Class<?>[] parameters, Object[] args) {
        for (int i = 0; i < parameters.length; i++) {
            if (args[i] == null) {
                continue;
            }
            Class<?> expected = wrap(parameters[i]);
            if (!expected.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps primitive parameter types to their boxes, since reflective arguments always arrive
     * boxed.
     */
    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) {
            return Integer.class;
        }
        if (type == float.class) {
            return Float.class;
        }
        if (type == double.class) {
            return Double.class;
        }
        if (type == long.class) {
            return Long.class;
        }
        if (type == boolean.class) {
            return Boolean.class;
        }
        if (type == short.class) {
            return Short.class;
        }
        if (type == byte.class) {
            return Byte.class;
        }
        if (type == char.class) {
            return Character.class;
        }
        return type;
    }

    /**
     * Returns the first declared method with this name and parameter count, nearest class first;
     * parameter types are not compared.
     */
    @Nullable
    private static Method findMethod(Class<?> owner, String name, int args) {
        for (Class<?> current = owner; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args) {
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * The nearest class declaring the name wins, so a same-named field in a superclass is hidden.
     */
    @Nullable
    private static Field findField(Class<?> owner, String name) {
        for (Class<?> current = owner; current != null; current = current.getSuperclass()) {
            try {
                return current.getDeclaredField(name);
            } catch (NoSuchFieldException missing) {
            }
        }
        return null;
    }

    /**
     * owner must not be null; a missing field or a failed read gives null.
     */
    @Nullable
    private static Object readField(Object owner, String name) {
        Field field = findField(owner.getClass(), name);
        if (field == null) {
            return null;
        }
        try {
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Non-Number values become null.
     */
    @Nullable
    private static Number readNumberField(Object owner, String name) {
        Object value = readField(owner, name);
        return value instanceof Number number ? number : null;
    }

    /**
     * True only when all three coordinates are finite.
     */
    private static boolean isFinite(Vec3 value) {
        return Double.isFinite(value.x) && Double.isFinite(value.y) && Double.isFinite(value.z);
    }

    /**
     * Static helpers only; no instances.
     */
    private CannonBallisticsCompat() {
    }
}
