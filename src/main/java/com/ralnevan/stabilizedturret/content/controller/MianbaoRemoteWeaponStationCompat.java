/*
 * Bridges the turret controller to a separately loaded weapon-station mod through reflection and
 * the Sable sub-level helper. Public entry points first resolve a native station controller for a
 * block position, which requires the block id to be in STATION_IDS and the binding to target this
 * level. They then invoke the controller's methods by name, converting positions and directions
 * between station-local and world space when the station sits on a sub-level. Most reflected
 * members are looked up once, under the class lock, and cached in volatile statics; reflective
 * failures become null or false. Aiming is rate-limited per level and binding, and a thread-local
 * pitch envelope exists only while pointMuzzleAt writes the rotation.
 */
package com.ralnevan.stabilizedturret.content.controller;

import com.ralnevan.stabilizedturret.StabilizedTurret;
import com.ralnevan.stabilizedturret.compat.mianbao.MianbaoNativeGunfire;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Static-only helper; the private constructor prevents instances.
 */
public final class MianbaoRemoteWeaponStationCompat {
    /**
     * Default slew rates in degrees per second, turned into per-call steps by dividing by 20 ticks
     * per second, so 60 allows 3 degrees of yaw per tick.
     */
    public static final float MAX_YAW_DEGREES_PER_SECOND = 60.0F;
    public static final float MAX_PITCH_DEGREES_PER_SECOND = 45.0F;
    /**
     * Default pitch range; the short pointMuzzleAt passes the negation of MIN_PITCH_DEGREES as a
     * positive depression, giving a range of -20 to 65.
     */
    public static final float MIN_PITCH_DEGREES = -20.0F;
    public static final float MAX_PITCH_DEGREES = 65.0F;
    /**
     * Persistent-data flag that detonateReducedAutocannon requires on a projectile before it
     * handles the impact.
     */
    public static final String REDUCED_AUTOCANNON_TAG = "CreateFireControlReducedRemoteWeaponStationShell";
    private static final String MOD_NAMESPACE = "mianbaos_modernwarfare";
    /**
     * Native classes are named as strings and loaded with Class.forName, so this class links even
     * when the other mod is absent.
     */
    private static final String API_CLASS =
        "net.mcreator.myfirstmod.api.RemoteWeaponStationApi";
    private static final String SESSION_MANAGER_CLASS =
        "net.mcreator.myfirstmod.remote.RemoteWeaponStationSessionManager";
    private static final String HEAVY_CANNON_MISSILE_GUIDANCE_CLASS =
        "net.mcreator.myfirstmod.remote.HeavyCannonAntiTankGuidanceService";
    /**
     * Persistent-data flag that marks an entity as a heavy cannon missile for
     * isHeavyCannonAntiTankMissile.
     */
    private static final String HEAVY_CANNON_MISSILE_TAG =
        "MianbaoHeavyStationGuidedMissile";

    private static final ResourceLocation HEAVY_CANNON_STATION =
        id("heavycannonweaponstation");
    private static final ResourceLocation AUTOCANNON_EXPLOSION_PARTICLE =
        id("explosionsmall_2");
    private static final ResourceLocation AUTOCANNON_EXPLOSION_SOUND =
        id("new_rocket_explode");
    private static final ResourceLocation AUTOCANNON_EXPLOSION_FAR_SOUND =
        id("explode_far_sound");

    /**
     * Block registry ids accepted by isStation; resolve refuses any position whose block is not
     * one of these.
     */
    private static final Set<ResourceLocation> STATION_IDS = Set.of(
        id("weaponcontrolsystem_1"),
        id("weaponcontrolsystem_2"),
        HEAVY_CANNON_STATION,
        id("heavymachinegunstandlow"),
        id("heavymachinegunstandhigh")
    );

    /**
     * Thermal limits in ticks used by updateThermalState: 300 consecutive powered ticks (15
     * seconds at 20 per second) start a 100-tick cooldown.
     */
    static final int MAX_CONTINUOUS_FIRE_TICKS = 300;
    static final int OVERHEAT_COOLDOWN_TICKS = 100;

    /**
     * Explosion power, plus the extra direct damage given to entities within the radius of a
     * reduced autocannon impact.
     */
    private static final float EXPLOSION_POWER = 1.0F;
    private static final float EXPLOSION_DAMAGE = 12.0F;
    private static final double EXPLOSION_DAMAGE_RADIUS = 2.5D;

    /**
     * Each flag and member pair records that a lookup ran and what it found, so a missing class or
     * member is searched only once and later calls get null at once.
     */
    private static volatile boolean apiLookupAttempted;
    private static volatile Method findControllerMethod;
    private static volatile boolean manualLookupAttempted;
    private static volatile Method manualControlMethod;
    private static volatile boolean sessionManualLookupAttempted;
    private static volatile Method sessionManualControlMethod;
    private static volatile boolean sessionMapLookupAttempted;
    private static volatile Field sessionMapField;
    /**
     * These are not flag-guarded; they are resolved again whenever the runtime class of a session
     * or binding differs from the cached member's declaring class.
     */
    private static volatile Field sessionBindingField;
    private static volatile Method bindingDimensionMethod;
    private static volatile Method bindingPosMethod;
    private static volatile Method bindingSubLevelMethod;
    private static volatile boolean heavyMissileLookupAttempted;
    private static volatile Method heavyMissileLaunchMethod;
    private static volatile Field heavyMissileGuidedMapField;
    /**
     * Set after the first manual-control failure is logged, so later failures stay silent.
     */
    private static volatile boolean manualControlWarningLogged;
    /**
     * Last game tick at which each binding received an aim command, kept per level; the weak outer
     * key lets an unloaded level's entries be collected.
     */
    private static final Map<Level, Map<BindingRef, Long>> LAST_AIM_TICKS =
        new WeakHashMap<>();
    /**
     * Set only around the reflective setRotationDegrees call in pointMuzzleAt, so
     * clampPitchForActiveFireControl, when reached on the same thread during that call, applies
     * the caller's pitch envelope.
     */
    private static final ThreadLocal<PitchEnvelope> ACTIVE_FIRE_CONTROL_PITCH =
        new ThreadLocal<>();

    private MianbaoRemoteWeaponStationCompat() {
    }

    /**
     * Looks up the block at pos in the block registry; a null level or position yields false
     * rather than an exception.
     */
    public static boolean isStation(Level level, BlockPos pos) {
        return level != null && pos != null
            && STATION_IDS.contains(BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock()));
    }

    /**
     * Same registry check as isStation, narrowed to the single heavy cannon block id.
     */
    public static boolean isHeavyCannonStation(Level level, BlockPos pos) {
        return level != null && pos != null
            && HEAVY_CANNON_STATION.equals(
            BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock())
        );
    }

    /**
     * Asks Mianbao's API and session manager on every related level whether the
     * station is manually controlled, then falls back to the native session registry.
     */
    public static boolean isManuallyControlled(Level level, BindingRef ref) {
        if (level == null || ref == null) {
            return false;
        }
        // Each candidate level is tried against the API method and then the session-manager
        // method, and the first true ends the search. Each lookup uses the class of the first
        // level it sees and is cached from then on.
        for (Level candidateLevel : manualControlLevels(level, ref)) {
            if (invokeManualControl(manualControlMethod(candidateLevel.getClass()),
                candidateLevel, ref.pos())) {
                return true;
            }
            if (invokeManualControl(sessionManualControlMethod(candidateLevel.getClass()),
                candidateLevel, ref.pos())) {
                return true;
            }
        }
        // Inspect the native session registry directly, independent of the method lookups.
        return isPresentInNativeSessions(level, ref);
    }

    /**
     * Null when the station cannot be resolved or its native method returns a non-finite vector;
     * otherwise the station-local point is mapped through the sub-level pose.
     */
    public static @Nullable Vec3 getMuzzlePosition(Level level, BindingRef ref) {
        Object station = resolve(level, ref);
        Vec3 local = invokeVec3(station, "getMuzzlePosition");
        return local == null ? null : toWorldPosition(level, ref, local);
    }

    /**
     * Directions go through the pose's normal transform, so translation is ignored. A vector
     * shorter than 1e-4 (squared length under 1e-8) counts as no direction instead of being
     * normalised.
     */
    public static @Nullable Vec3 getMuzzleDirection(Level level, BindingRef ref) {
        Object station = resolve(level, ref);
        Vec3 local = invokeVec3(station, "getMuzzleDirection");
        Vec3 direction = local == null ? null : toWorldDirection(level, ref, local);
        return direction == null || direction.lengthSqr() < 1.0E-8D
            ? null
            : direction.normalize();
    }

    /**
     * Only a heavy cannon station can answer; any other station block gives null.
     */
    public static @Nullable Vec3 getAntiTankMissileLaunchPosition(Level level, BindingRef ref) {
        Object station = resolveHeavyCannon(level, ref);
        Vec3 local = invokeVec3(station, "getAntiTankMissileLaunchPosition");
        return local == null ? null : toWorldPosition(level, ref, local);
    }

    /**
     * A null or non-Boolean reply counts as not loaded.
     */
    public static boolean isAntiTankMissileLoaded(Level level, BindingRef ref) {
        Object station = resolveHeavyCannon(level, ref);
        return Boolean.TRUE.equals(invokeBoolean(station, "isAntiTankMissileLoaded"));
    }

    /**
     * Identifies missiles by the persistent-data flag; an entity without it reads as false.
     */
    public static boolean isHeavyCannonAntiTankMissile(@Nullable Entity entity) {
        return entity != null && entity.getPersistentData().getBoolean(HEAVY_CANNON_MISSILE_TAG);
    }

    /**
     * Launches the loaded anti-tank missile through the native guidance service,
     * cycling to it first if another weapon is selected (the switch is reverted if
     * the launch fails), and removes the new missile from native guidance.
     */
    public static @Nullable Entity fireAntiTankMissile(Level level, BindingRef ref) {
        Object station = resolveHeavyCannon(level, ref);
        if (station == null
            || !Boolean.TRUE.equals(invokeBoolean(station, "isAntiTankMissileLoaded"))) {
            return null;
        }
        // Both the launch method and the native GUIDED map are needed, because the new missile is
        // found afterwards by comparing the map's keys.
        Method launch = heavyMissileLaunchMethod(station.getClass());
        Map<Entity, ?> guided = heavyMissileGuidedMap();
        if (launch == null || guided == null) {
            return null;
        }
        boolean switchedTemporarily = false;
        // cycleWeapon(1) is called once; any reply other than true aborts before anything has been
        // switched.
        if (!Boolean.TRUE.equals(invokeBoolean(station, "isAntiTankMissileSelected"))) {
            if (!Boolean.TRUE.equals(
                invokeBoolean(station, "cycleWeapon", new Class<?>[] { int.class }, 1))) {
                return null;
            }
            switchedTemporarily = true;
        }

        // Snapshot of the already guided entities, compared by identity, so the entity added by
        // this launch can be told apart afterwards. The copy is taken while holding the map's own
        // monitor.
        Set<Entity> before = Collections.newSetFromMap(new IdentityHashMap<>());
        synchronized (guided) {
            before.addAll(guided.keySet());
        }
        boolean launched = false;
        // The guard scope stays open for the reflective launch and is closed by try-with-resources
        // even if the launch throws; a thrown failure or a result other than true counts as not
        // launched.
        try (FireControlMissileCommandGuard.Scope ignored =
                 FireControlMissileCommandGuard.enter()) {
            Object result = launch.invoke(null, station);
            launched = result instanceof Boolean value && value;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            launched = false;
        }
        if (!launched) {
            // Steps the selection once more to undo the temporary switch; the reply is not
            // checked.
            if (switchedTemporarily) {
                invokeBoolean(station, "cycleWeapon", new Class<?>[] { int.class }, 1);
            }
            return null;
        }

        synchronized (guided) {
            // Iterates over a copy so removing from the live map cannot disturb the loop. The
            // first new entity carrying the missile flag leaves native guidance and is returned.
            // If none appears, null is returned even though the launch reported success.
            for (Entity candidate : Set.copyOf(guided.keySet())) {
                if (!before.contains(candidate) && isHeavyCannonAntiTankMissile(candidate)) {
                    guided.remove(candidate);
                    return candidate;
                }
            }
        }
        return null;
    }

    public static @Nullable Vec3 getCameraPosition(Level level, BindingRef ref) {
        Object station = resolve(level, ref);
        Vec3 local = invokeVec3(station, "getCameraPosition");
        return local == null ? null : toWorldPosition(level, ref, local);
    }

    /**
     * Uses the default slew rates and a pitch range of -20 to 65 degrees.
     */
    public static boolean pointMuzzleAt(Level level, BindingRef ref, Vec3 worldTarget) {
        return pointMuzzleAt(level, ref, worldTarget, MAX_YAW_DEGREES_PER_SECOND,
            MAX_PITCH_DEGREES_PER_SECOND, -MIN_PITCH_DEGREES, MAX_PITCH_DEGREES);
    }

    public static boolean pointMuzzleAt(Level level, BindingRef ref, Vec3 worldTarget,
                                        double maximumYawDegreesPerSecond,
                                        double maximumPitchDegreesPerSecond,
                                        double maximumDepressionDegrees,
                                        double maximumElevationDegrees) {
        // Non-finite targets are rejected before any angle is computed.
        if (!finite(worldTarget)) {
            return false;
        }
        Object station = resolve(level, ref);
        if (station == null) {
            return false;
        }
        try {
            // The target is brought into the station's own frame so it can be compared with the
            // native muzzle position, which is station-local.
            Vec3 localTarget = toStationPosition(level, ref, worldTarget);
            Vec3 muzzle = invokeVec3(station, "getMuzzlePosition");
            Direction baseFacing = invokeDirection(station, "getBaseFacing");
            Float yaw = invokeFloat(station, "getYawDegrees");
            Float pitch = invokeFloat(station, "getPitchDegrees");
            if (!finite(localTarget) || muzzle == null || baseFacing == null
                || yaw == null || pitch == null) {
                return false;
            }
            // A target within 1e-6 blocks of the muzzle has no usable direction.
            Vec3 direction = localTarget.subtract(muzzle);
            if (!finite(direction) || direction.lengthSqr() < 1.0E-12D) {
                return false;
            }
            direction = direction.normalize();
            // Pitch is the elevation angle of the normalised y component; clamping y keeps asin
            // inside its domain when rounding passes ±1. Example: direction (0, 0.5, -0.866) gives
            // 30 degrees.
            float targetPitch = (float) Math.toDegrees(Math.asin(Mth.clamp(direction.y, -1.0D, 1.0D)));
            targetPitch = clampPitch(targetPitch, maximumDepressionDegrees,
                maximumElevationDegrees);
            // Yaw is measured from north (-z) toward east (+x). A target due east gives atan2(1,
            // 0) = 90 degrees; subtracting 90 for an EAST base makes it 0 relative to the base,
            // wrapped into -180 to 180.
            float horizontalRotation = (float) Math.toDegrees(Math.atan2(direction.x, -direction.z));
            float targetYaw = Mth.wrapDegrees(horizontalRotation - baseYawDegrees(baseFacing));
            // A second command in the same tick returns true without moving, so several callers in
            // one tick cannot multiply the slew rate.
            long elapsedTicks = reserveAimTick(level, ref);
            if (elapsedTicks == 0L) {
                return true;
            }
            // Step is rate times elapsed ticks over 20: at 60 degrees per second and 2 elapsed
            // ticks, yaw may move 6 degrees. Negative rates count as zero.
            float yawStep = (float) (Math.max(0.0D, maximumYawDegreesPerSecond)
                * elapsedTicks / 20.0D);
            float pitchStep = (float) (Math.max(0.0D, maximumPitchDegreesPerSecond)
                * elapsedTicks / 20.0D);

            // Yaw steps the short way round the circle; pitch steps linearly and is clamped again.
            float nextYaw = stepWrappedDegrees(yaw, targetYaw, yawStep);
            float nextPitch = stepDegrees(pitch, targetPitch, pitchStep);
            nextPitch = clampPitch(nextPitch, maximumDepressionDegrees,
                maximumElevationDegrees);
            // The envelope uses the same bounds as clampPitch and is removed in the finally block,
            // so it never outlasts this call on the thread.
            ACTIVE_FIRE_CONTROL_PITCH.set(new PitchEnvelope(
                (float) -Math.max(0.0D, maximumDepressionDegrees),
                (float) Math.max(0.0D, maximumElevationDegrees)));
            Object result;
            try {
                result = station.getClass()
                    .getMethod("setRotationDegrees", float.class, float.class)
                    .invoke(station, nextYaw, nextPitch);
            } finally {
                ACTIVE_FIRE_CONTROL_PITCH.remove();
            }
            // A void or non-Boolean result counts as success; only an explicit false reports
            // failure.
            return !(result instanceof Boolean commanded) || commanded;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Ticks the native gunfire with no trigger while still allowing native power.
     */
    public static boolean tickPoweredFire(Level level, BindingRef ref) {
        return tickFire(level, ref, false, true);
    }

    public static boolean tickDirectFire(Level level, BindingRef ref, boolean trigger) {
        return tickFire(level, ref, trigger, true);
    }

    /** The Fire Control trigger is ignored while the station is manually controlled. */
    public static boolean tickFireControl(Level level, BindingRef ref, boolean trigger) {
        return tickFire(level, ref, trigger && !isManuallyControlled(level, ref), true);
    }

    /**
     * All three callers pass allowNativePower true; the client side and stations that cannot be
     * resolved give false without calling MianbaoNativeGunfire.
     */
    private static boolean tickFire(Level level, BindingRef ref, boolean trigger,
                                    boolean allowNativePower) {
        if (level == null || level.isClientSide || ref == null) {
            return false;
        }
        Object station = resolve(level, ref);
        if (station == null) {
            return false;
        }
        return MianbaoNativeGunfire.tickStation(station, trigger, allowNativePower);
    }

    public static boolean detonateReducedAutocannon(
        LevelAccessor level,
        double x,
        double y,
        double z,
        Entity projectile
    ) {
        // Only server-side projectiles tagged with REDUCED_AUTOCANNON_TAG are handled; returning
        // false leaves the projectile untouched.
        if (projectile == null
            || projectile.level().isClientSide()
            || !projectile.getPersistentData().getBoolean(REDUCED_AUTOCANNON_TAG)) {
            return false;
        }
        if (!(level instanceof ServerLevel serverLevel)) {
            return false;
        }
        Vec3 impact = new Vec3(x, y, z);
        // Explosion with no source entity, breaking blocks, then two sounds and particles; each
        // cosmetic step is skipped if its id is not registered.
        serverLevel.explode(null, impact.x, impact.y, impact.z,
            EXPLOSION_POWER, Level.ExplosionInteraction.BLOCK);
        play(serverLevel, AUTOCANNON_EXPLOSION_SOUND, impact,
            0.5F, 0.8F, 1.0F);
        play(serverLevel, AUTOCANNON_EXPLOSION_FAR_SOUND, impact,
            0.5F, 0.7F, 1.0F);
        sendMianbaoParticle(serverLevel, AUTOCANNON_EXPLOSION_PARTICLE, impact,
            5, 0.75D, 0.75D, 0.75D, 0.12D);
        // Plain explosion damage type from the registry; getHolderOrThrow throws if it is missing.
        DamageSource damageSource = new DamageSource(serverLevel.registryAccess()
            .registryOrThrow(Registries.DAMAGE_TYPE)
            .getHolderOrThrow(DamageTypes.EXPLOSION));
        // The box reaches 2.5 blocks each way from the impact, a cube rather than a sphere, and
        // leaves out the projectile; each entity inside takes 12 damage on top of the explosion.
        for (Entity target : serverLevel.getEntitiesOfClass(
            Entity.class,
            new AABB(impact, impact).inflate(EXPLOSION_DAMAGE_RADIUS),
            candidate -> candidate != projectile
        )) {
            target.hurt(damageSource, EXPLOSION_DAMAGE);
        }
        // Removes the projectile once the impact is handled.
        projectile.discard();
        return true;
    }

    /**
     * The difference is wrapped first so motion takes the shorter way. Current 170 and target -170
     * give a difference of 20, so with a 5-degree step the result is 175; the sum is then wrapped
     * into -180 to 180.
     */
    static float stepWrappedDegrees(float current, float target, float maximumDelta) {
        return Mth.wrapDegrees(current + Mth.clamp(Mth.wrapDegrees(target - current),
            -maximumDelta, maximumDelta));
    }

    /**
     * Unwrapped step toward the target, limited to maximumDelta either way; 10 toward 30 with a
     * step of 4 gives 14.
     */
    static float stepDegrees(float current, float target, float maximumDelta) {
        return current + Mth.clamp(target - current, -maximumDelta, maximumDelta);
    }

    /**
     * Fixed range of -20 to 65 degrees.
     */
    public static float clampPitch(float pitch) {
        return Mth.clamp(pitch, MIN_PITCH_DEGREES, MAX_PITCH_DEGREES);
    }

    /**
     * Depression arrives as a positive angle and is negated, and negative arguments count as zero,
     * so depression 20 and elevation 65 give the range -20 to 65.
     */
    static float clampPitch(float pitch, double maximumDepressionDegrees,
                            double maximumElevationDegrees) {
        return Mth.clamp(pitch,
            (float) -Math.max(0.0D, maximumDepressionDegrees),
            (float) Math.max(0.0D, maximumElevationDegrees));
    }

    /**
     * Outside an active pointMuzzleAt write the caller's own bounds apply. Inside one, the
     * fire-control envelope replaces them entirely, so it may be wider or narrower than the
     * station's limits.
     */
    public static float clampPitchForActiveFireControl(
        float pitch,
        float minimumPitch,
        float maximumPitch
    ) {
        PitchEnvelope envelope = ACTIVE_FIRE_CONTROL_PITCH.get();
        if (envelope == null) {
            return Mth.clamp(pitch, minimumPitch, maximumPitch);
        }
        return Mth.clamp(pitch, envelope.minimum(), envelope.maximum());
    }

    /**
     * True only on a thread that is inside pointMuzzleAt's setRotationDegrees call.
     */
    public static boolean isFireControlWriteActive() {
        return ACTIVE_FIRE_CONTROL_PITCH.get() != null;
    }

    /**
     * The seat sits 0.9 blocks behind the base facing and 0.35 below the block centre, computed in
     * station-local space and then mapped to world space. Example: facing NORTH at block (0, 0, 0)
     * gives (0.5, 0.15, 1.4).
     */
    public static @Nullable Vec3 getControlSeatPosition(Level level, BindingRef ref) {
        Object station = resolve(level, ref);
        Direction facing = invokeDirection(station, "getBaseFacing");
        if (facing == null) {
            return null;
        }
        Vec3 local = Vec3.atCenterOf(ref.pos())
            .subtract(facing.getStepX() * 0.9D, 0.35D, facing.getStepZ() * 0.9D);
        return toWorldPosition(level, ref, local);
    }

    /**
     * Server side only. The binding must target this level and the block must still be a known
     * station before the native API is asked for the controller.
     */
    private static @Nullable Object resolve(Level level, BindingRef ref) {
        if (level == null || level.isClientSide || ref == null
            || !ref.isSameTarget(level) || !isStation(level, ref.pos())) {
            return null;
        }
        return findController(level, ref.pos());
    }

    /**
     * Checks the block first so that other stations never reach the native lookup.
     */
    private static @Nullable Object resolveHeavyCannon(Level level, BindingRef ref) {
        if (level == null || ref == null || !isHeavyCannonStation(level, ref.pos())) {
            return null;
        }
        return resolve(level, ref);
    }

    /**
     * The lookup uses the first station class passed in; later classes reuse that result.
     */
    private static @Nullable Method heavyMissileLaunchMethod(Class<?> stationClass) {
        ensureHeavyMissileReflection(stationClass);
        return heavyMissileLaunchMethod;
    }

    /**
     * Cast without checking element types; callers only read the keys and test them with
     * isHeavyCannonAntiTankMissile.
     */
    private static @Nullable Map<Entity, ?> heavyMissileGuidedMap() {
        Field field = heavyMissileGuidedMapField;
        if (field == null) {
            return null;
        }
        try {
            Object value = field.get(null);
            return value instanceof Map<?, ?> map ? (Map<Entity, ?>) map : null;
        } catch (IllegalAccessException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Synchronized on the class. The flag is set before trying, so a failure is never retried and
     * leaves both members null together.
     */
    private static synchronized void ensureHeavyMissileReflection(Class<?> stationClass) {
        if (heavyMissileLookupAttempted) {
            return;
        }
        heavyMissileLookupAttempted = true;
        try {
            Class<?> service = Class.forName(HEAVY_CANNON_MISSILE_GUIDANCE_CLASS);
            heavyMissileLaunchMethod = service.getMethod("launch", stationClass);
            Field field = service.getDeclaredField("GUIDED");
            field.setAccessible(true);
            heavyMissileGuidedMapField = field;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            heavyMissileLaunchMethod = null;
            heavyMissileGuidedMapField = null;
        }
    }

    /**
     * Non-finite vectors are treated like a missing result.
     */
    private static @Nullable Vec3 invokeVec3(@Nullable Object station, String methodName) {
        if (station == null) {
            return null;
        }
        try {
            Object value = station.getClass().getMethod(methodName).invoke(station);
            return value instanceof Vec3 vector && finite(vector) ? vector : null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Any Number is accepted and narrowed to float; NaN or infinity yields null.
     */
    private static @Nullable Float invokeFloat(@Nullable Object station, String methodName) {
        if (station == null) {
            return null;
        }
        try {
            Object value = station.getClass().getMethod(methodName).invoke(station);
            return value instanceof Number number && Float.isFinite(number.floatValue())
                ? number.floatValue()
                : null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Convenience overload for native methods that take no parameters.
     */
    private static @Nullable Boolean invokeBoolean(@Nullable Object station,
                                                   String methodName) {
        return invokeBoolean(station, methodName, new Class<?>[0]);
    }

    /**
     * getMethod matches only public methods, inherited ones included; any failure or a non-Boolean
     * reply gives null.
     */
    private static @Nullable Boolean invokeBoolean(@Nullable Object station,
                                                   String methodName,
                                                   Class<?>[] parameterTypes,
                                                   Object... arguments) {
        if (station == null) {
            return null;
        }
        try {
            Object value = station.getClass()
                .getMethod(methodName, parameterTypes)
                .invoke(station, arguments);
            return value instanceof Boolean result ? result : null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Null for a missing station, a failed call or a non-Direction reply.
     */
    private static @Nullable Direction invokeDirection(@Nullable Object station,
                                                       String methodName) {
        if (station == null) {
            return null;
        }
        try {
            Object value = station.getClass().getMethod(methodName).invoke(station);
            return value instanceof Direction direction ? direction : null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Returns the ticks of motion this call may use and records now as the binding's last tick,
     * even when 0 is returned. Example: previous 100 and now 108 clamp to 5; previous 107 and now
     * 108 give 1.
     */
    private static long reserveAimTick(Level level, BindingRef ref) {
        synchronized (LAST_AIM_TICKS) {
            Map<BindingRef, Long> ticks = LAST_AIM_TICKS.computeIfAbsent(
                level, ignoredLevel -> new HashMap<>());
            long now = level.getGameTime();
            Long previous = ticks.put(ref, now);
            if (previous != null && previous == now) {
                return 0L;
            }
            // A first command or a world-time rollback gives one tick of motion.
            if (previous == null || previous > now) {
                return 1L;
            }
            // Catch up after missed ticks; clamping avoids a large snap.
            return Mth.clamp(now - previous, 1L, 5L);
        }
    }

    /**
     * Decides whether the station may fire this tick; repeated calls in the same tick return the
     * cached decision. Powered every tick from tick 1, the streak reaches 300 at tick 300, which
     * is allowed and sets overheatedUntil to 401. Ticks 301 to 400 are refused, and tick 401
     * clears the cooldown and starts a new streak at 1.
     */
    static boolean updateThermalState(ThermalState thermal, long now,
                                      boolean powered) {
        // Losing power clears the streak and the cached decision but leaves a pending cooldown in
        // place.
        if (!powered) {
            thermal.lastUpdateTick = now;
            thermal.lastPoweredTick = Long.MIN_VALUE;
            thermal.continuousTicks = 0;
            thermal.allowedThisTick = false;
            return false;
        }
        if (thermal.lastUpdateTick == now) {
            return thermal.allowedThisTick;
        }
        thermal.lastUpdateTick = now;
        // Powered ticks during the cooldown are still refused; unpowered ticks do not shorten it.
        if (now < thermal.overheatedUntil) {
            thermal.lastPoweredTick = now;
            thermal.allowedThisTick = false;
            return false;
        }
        // The first powered tick after a cooldown starts a fresh streak.
        if (thermal.overheatedUntil != Long.MIN_VALUE) {
            thermal.overheatedUntil = Long.MIN_VALUE;
            thermal.lastPoweredTick = Long.MIN_VALUE;
            thermal.continuousTicks = 0;
        }
        if (thermal.lastPoweredTick != now - 1L) {
            // A gap of at least one unpowered tick ends continuous fire.
            thermal.continuousTicks = 0;
        }
        thermal.lastPoweredTick = now;
        thermal.continuousTicks++;
        thermal.allowedThisTick = true;
        if (thermal.continuousTicks >= MAX_CONTINUOUS_FIRE_TICKS) {
            // The current tick is still allowed; the following ticks are withheld for the cooldown.
            thermal.overheatedUntil = now + OVERHEAT_COOLDOWN_TICKS + 1L;
            thermal.continuousTicks = 0;
        }
        return true;
    }

    /** Mutable per-station thermal state. */
    static final class ThermalState {
        /**
         * Long.MIN_VALUE means no tick has been recorded; no game time equals it, so the same-tick
         * and previous-tick checks fail on first use.
         */
        private long lastUpdateTick = Long.MIN_VALUE;
        private long lastPoweredTick = Long.MIN_VALUE;
        /**
         * First tick at which firing is allowed again, or Long.MIN_VALUE when not overheated.
         */
        private long overheatedUntil = Long.MIN_VALUE;
        private int continuousTicks;
        private boolean allowedThisTick;
    }

    /**
     * Pitch bounds in degrees carried through ACTIVE_FIRE_CONTROL_PITCH.
     */
    private record PitchEnvelope(float minimum, float maximum) {
    }

    /**
     * Yaw of each horizontal facing, measured clockwise from north to match the atan2(x, -z)
     * convention in pointMuzzleAt; NORTH, UP and DOWN all give 0.
     */
    private static float baseYawDegrees(Direction facing) {
        return switch (facing) {
            case EAST -> 90.0F;
            case SOUTH -> 180.0F;
            case WEST -> 270.0F;
            default -> 0.0F;
        };
    }

    /**
     * Skipped when the registry returns null for the id; pitch is drawn uniformly between the two
     * bounds.
     */
    private static void play(ServerLevel level, ResourceLocation soundId, Vec3 position,
                             float volume, float minimumPitch, float maximumPitch) {
        SoundEvent sound = BuiltInRegistries.SOUND_EVENT.get(soundId);
        if (sound == null) {
            return;
        }
        level.playSound(null, position.x, position.y, position.z, sound, SoundSource.NEUTRAL,
            volume, Mth.nextFloat(level.random, minimumPitch, maximumPitch));
    }

    /** Sends Mianbao's particle type when it is registered as a simple particle. */
    private static void sendMianbaoParticle(
        ServerLevel level,
        ResourceLocation particleId,
        Vec3 position,
        int count,
        double spreadX,
        double spreadY,
        double spreadZ,
        double speed
    ) {
        // Any other particle type, or no registered type, sends nothing.
        if (BuiltInRegistries.PARTICLE_TYPE.get(particleId) instanceof SimpleParticleType particle) {
            level.sendParticles(particle, position.x, position.y, position.z,
                count, spreadX, spreadY, spreadZ, speed);
        }
    }

    /**
     * Outside a sub-level, station-local and world coordinates are the same, so the value is
     * returned unchanged.
     */
    private static Vec3 toWorldPosition(Level level, BindingRef ref, Vec3 local) {
        SubLevel subLevel = containing(level, ref);
        if (subLevel == null) {
            return local;
        }
        Vector3d world = subLevel.logicalPose()
            .transformPosition(new Vector3d(local.x, local.y, local.z));
        return new Vec3(world.x, world.y, world.z);
    }

    /**
     * Inverse of toWorldPosition, with the same fallback outside a sub-level.
     */
    private static Vec3 toStationPosition(Level level, BindingRef ref, Vec3 world) {
        SubLevel subLevel = containing(level, ref);
        if (subLevel == null) {
            return world;
        }
        Vector3d local = subLevel.logicalPose()
            .transformPositionInverse(new Vector3d(world.x, world.y, world.z));
        return new Vec3(local.x, local.y, local.z);
    }

    /**
     * Same fallback as toWorldPosition, but uses transformNormal.
     */
    private static Vec3 toWorldDirection(Level level, BindingRef ref, Vec3 local) {
        SubLevel subLevel = containing(level, ref);
        if (subLevel == null) {
            return local;
        }
        Vector3d world = subLevel.logicalPose()
            .transformNormal(new Vector3d(local.x, local.y, local.z));
        return new Vec3(world.x, world.y, world.z);
    }

    /**
     * A removed sub-level or any helper failure counts as not being on a sub-level, so callers
     * fall back to world coordinates.
     */
    private static @Nullable SubLevel containing(Level level, BindingRef ref) {
        if (level == null || ref == null) {
            return null;
        }
        try {
            SubLevel subLevel = Sable.HELPER.getContaining(level, ref.pos());
            return subLevel == null || subLevel.isRemoved() ? null : subLevel;
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * The native API returns an Optional; an empty Optional, another result type or a thrown error
     * all give null.
     */
    private static @Nullable Object findController(BlockGetter level, BlockPos pos) {
        Method method = findControllerMethod(level.getClass());
        if (method == null) {
            return null;
        }
        try {
            Object result = method.invoke(null, level, pos);
            return result instanceof Optional<?> optional ? optional.orElse(null) : null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Double-checked search for a public static findController whose first parameter accepts the
     * level class and whose second is BlockPos; the first match is kept. The flag is set even when
     * nothing matches, so later calls with other level classes get the same answer.
     */
    private static @Nullable Method findControllerMethod(Class<?> levelClass) {
        if (apiLookupAttempted) {
            return findControllerMethod;
        }
        synchronized (MianbaoRemoteWeaponStationCompat.class) {
            if (apiLookupAttempted) {
                return findControllerMethod;
            }
            try {
                Class<?> api = Class.forName(API_CLASS);
                for (Method method : api.getMethods()) {
                    Class<?>[] parameters = method.getParameterTypes();
                    if (!method.getName().equals("findController")
                        || !Modifier.isStatic(method.getModifiers())
                        || parameters.length != 2
                        || !parameters[0].isAssignableFrom(levelClass)
                        || parameters[1] != BlockPos.class) {
                        continue;
                    }
                    findControllerMethod = method;
                    break;
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                findControllerMethod = null;
            }
            apiLookupAttempted = true;
            return findControllerMethod;
        }
    }

    /**
     * Same search as findControllerMethod, for isManuallyControlled on the API class; a failure
     * here is not logged.
     */
    private static @Nullable Method manualControlMethod(Class<?> levelClass) {
        if (manualLookupAttempted) {
            return manualControlMethod;
        }
        synchronized (MianbaoRemoteWeaponStationCompat.class) {
            if (manualLookupAttempted) {
                return manualControlMethod;
            }
            try {
                Class<?> api = Class.forName(API_CLASS);
                for (Method method : api.getMethods()) {
                    Class<?>[] parameters = method.getParameterTypes();
                    if (!method.getName().equals("isManuallyControlled")
                        || !Modifier.isStatic(method.getModifiers())
                        || parameters.length != 2
                        || !parameters[0].isAssignableFrom(levelClass)
                        || parameters[1] != BlockPos.class) {
                        continue;
                    }
                    manualControlMethod = method;
                    break;
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                manualControlMethod = null;
            }
            manualLookupAttempted = true;
            return manualControlMethod;
        }
    }

    /**
     * Candidate levels in insertion order without duplicates: the given level, the level of the
     * containing sub-level, and the server's level for the same dimension.
     */
    private static Set<Level> manualControlLevels(Level level, BindingRef ref) {
        Set<Level> levels = new LinkedHashSet<>();
        levels.add(level);
        try {
            SubLevel subLevel = containing(level, ref);
            if (subLevel != null && subLevel.getLevel() != null) {
                levels.add(subLevel.getLevel());
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        // On a client level getServer is null, so the dimension lookup is skipped.
        if (level.getServer() != null) {
            ServerLevel dimensionLevel = level.getServer().getLevel(level.dimension());
            if (dimensionLevel != null) {
                levels.add(dimensionLevel);
            }
        }
        return levels;
    }

    /**
     * Only an explicit true counts; a failure is logged at most once in total and reads as not
     * controlled.
     */
    private static boolean invokeManualControl(@Nullable Method method, Level level,
                                               BlockPos pos) {
        if (method == null) {
            return false;
        }
        try {
            Object result = method.invoke(null, level, pos);
            return result instanceof Boolean controlled && controlled;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            warnManualControlFailure("调用人工接管检测失败", failure);
            return false;
        }
    }

    /**
     * Same search against the session manager class; unlike the API lookup, a failure here is
     * logged.
     */
    private static @Nullable Method sessionManualControlMethod(Class<?> levelClass) {
        if (sessionManualLookupAttempted) {
            return sessionManualControlMethod;
        }
        synchronized (MianbaoRemoteWeaponStationCompat.class) {
            if (sessionManualLookupAttempted) {
                return sessionManualControlMethod;
            }
            try {
                Class<?> manager = Class.forName(SESSION_MANAGER_CLASS);
                for (Method method : manager.getMethods()) {
                    Class<?>[] parameters = method.getParameterTypes();
                    if (!method.getName().equals("isManuallyControlled")
                        || !Modifier.isStatic(method.getModifiers())
                        || parameters.length != 2
                        || !parameters[0].isAssignableFrom(levelClass)
                        || parameters[1] != BlockPos.class) {
                        continue;
                    }
                    sessionManualControlMethod = method;
                    break;
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
                warnManualControlFailure("找不到人工接管会话接口", failure);
                sessionManualControlMethod = null;
            }
            sessionManualLookupAttempted = true;
            return sessionManualControlMethod;
        }
    }

    /**
     * Scans every native session and compares its binding by dimension, position and sub-level id;
     * a registry that is empty or not a map means no manual control.
     */
    private static boolean isPresentInNativeSessions(Level level, BindingRef ref) {
        Field field = nativeSessionMapField();
        if (field == null) {
            return false;
        }
        try {
            Object value = field.get(null);
            if (!(value instanceof Map<?, ?> sessions) || sessions.isEmpty()) {
                return false;
            }
            for (Object session : sessions.values()) {
                Object binding = nativeSessionBinding(session);
                if (binding != null && nativeBindingMatches(level, ref, binding)) {
                    return true;
                }
            }
            return false;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            warnManualControlFailure("读取人工接管会话失败", failure);
            return false;
        }
    }

    /**
     * SESSIONS must be static and accessible; otherwise the failure is logged once and the field
     * stays null for good.
     */
    private static @Nullable Field nativeSessionMapField() {
        if (sessionMapLookupAttempted) {
            return sessionMapField;
        }
        synchronized (MianbaoRemoteWeaponStationCompat.class) {
            if (sessionMapLookupAttempted) {
                return sessionMapField;
            }
            try {
                Class<?> manager = Class.forName(SESSION_MANAGER_CLASS);
                Field field = manager.getDeclaredField("SESSIONS");
                if (!Modifier.isStatic(field.getModifiers()) || !field.trySetAccessible()) {
                    throw new IllegalAccessException("SESSIONS is not accessible");
                }
                sessionMapField = field;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
                warnManualControlFailure("找不到人工接管会话表", failure);
                sessionMapField = null;
            }
            sessionMapLookupAttempted = true;
            return sessionMapField;
        }
    }

    /**
     * The binding field is cached by declaring class and found again under the lock when a session
     * of another class appears; a missing or inaccessible field throws, and the caller logs it.
     */
    private static @Nullable Object nativeSessionBinding(@Nullable Object session)
        throws ReflectiveOperationException {
        if (session == null) {
            return null;
        }
        Field field = sessionBindingField;
        if (field == null || field.getDeclaringClass() != session.getClass()) {
            synchronized (MianbaoRemoteWeaponStationCompat.class) {
                field = sessionBindingField;
                if (field == null || field.getDeclaringClass() != session.getClass()) {
                    field = session.getClass().getDeclaredField("binding");
                    if (!field.trySetAccessible()) {
                        throw new IllegalAccessException("session binding is not accessible");
                    }
                    sessionBindingField = field;
                }
            }
        }
        return field.get(session);
    }

    /**
     * The dimension, pos and subLevelId accessors are resolved together and refreshed when the
     * binding's class changes; values of unexpected types become null before the comparison.
     */
    private static boolean nativeBindingMatches(Level level, BindingRef ref, Object binding)
        throws ReflectiveOperationException {
        Class<?> bindingClass = binding.getClass();
        Method dimensionMethod = bindingDimensionMethod;
        Method posMethod = bindingPosMethod;
        Method subLevelMethod = bindingSubLevelMethod;
        if (dimensionMethod == null || posMethod == null || subLevelMethod == null
            || dimensionMethod.getDeclaringClass() != bindingClass) {
            synchronized (MianbaoRemoteWeaponStationCompat.class) {
                dimensionMethod = bindingClass.getMethod("dimension");
                posMethod = bindingClass.getMethod("pos");
                subLevelMethod = bindingClass.getMethod("subLevelId");
                bindingDimensionMethod = dimensionMethod;
                bindingPosMethod = posMethod;
                bindingSubLevelMethod = subLevelMethod;
            }
        }
        Object dimension = dimensionMethod.invoke(binding);
        Object pos = posMethod.invoke(binding);
        Object subLevelId = subLevelMethod.invoke(binding);
        return sameManualBinding(
            level.dimension().location(), ref.pos(), ref.subLevelId(),
            dimension instanceof ResourceLocation value ? value : null,
            pos instanceof BlockPos value ? value : null,
            subLevelId instanceof UUID value ? value : null);
    }

    /**
     * All three parts must be equal, with nulls matching only nulls, so a null sub-level id on one
     * side matches only a null on the other.
     */
    static boolean sameManualBinding(@Nullable ResourceLocation existingDimension,
                                     @Nullable BlockPos existingPos,
                                     @Nullable UUID existingSubLevel,
                                     @Nullable ResourceLocation nativeDimension,
                                     @Nullable BlockPos nativePos,
                                     @Nullable UUID nativeSubLevel) {
        return Objects.equals(existingDimension, nativeDimension)
            && Objects.equals(existingPos, nativePos)
            && Objects.equals(existingSubLevel, nativeSubLevel);
    }

    /**
     * Logs only the first failure from any manual-control path. An InvocationTargetException is
     * unwrapped so the message shows the exception thrown by the native code.
     */
    private static void warnManualControlFailure(String action, Throwable failure) {
        if (manualControlWarningLogged) {
            return;
        }
        synchronized (MianbaoRemoteWeaponStationCompat.class) {
            if (manualControlWarningLogged) {
                return;
            }
            manualControlWarningLogged = true;
            Throwable cause = failure instanceof InvocationTargetException invocation
                && invocation.getCause() != null
                ? invocation.getCause()
                : failure;
            StabilizedTurret.LOGGER.warn(
                "{}；火控将继续尝试兼容回退。人工控制检测异常：{}",
                action,
                cause.toString()
            );
        }
    }

    /**
     * Null counts as not finite.
     */
    private static boolean finite(@Nullable Vec3 vector) {
        return vector != null
            && Double.isFinite(vector.x)
            && Double.isFinite(vector.y)
            && Double.isFinite(vector.z);
    }

    /**
     * Builds ids in the other mod's namespace.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_NAMESPACE, path);
    }
}
