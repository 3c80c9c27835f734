/*
 * Drives a cannon turret block from another mod through reflection and fires its projectiles from
 * the server. A static finder method is looked up once and cached, and it resolves the turret's
 * controller object. The controller's muzzle position and direction are then read in the block's
 * local frame and moved into world space through the pose of the Sable sub-level holding the
 * block. `pointMuzzleAt` feeds the position, direction and carrier velocity into a ballistic solve
 * and writes the result back in the station's frame. `tickPoweredFire` spawns a projectile while
 * the bound position gets a redstone signal, rate-limited per level and binding through a shared
 * weak map. Reflective and sub-level failures are swallowed and reported as null, false or a zero
 * vector.
 */
package com.ralnevan.stabilizedturret.content.controller;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Optional compatibility with Mianbao's cannon turret.
 *
 * <p>The controller is resolved reflectively through Mianbao's static finder, and only its
 * public muzzle position and direction methods are driven.</p>
 */
public final class MianbaoCannonTurretPodCompat {
    /**
     * Key stored as boolean true in each spawned projectile's persistent data to mark it as fired
     * from a turret pod.
     */
    public static final String PROJECTILE_TAG = "CreateFireControlCannonTurretPodShell";

    /**
     * Passed to `Projectile.shoot` as the launch speed, in blocks per tick.
     */
    public static final double MUZZLE_SPEED = 10.0D;
    public static final double GRAVITY_PER_TICK = 0.035D;
    public static final double DRAG_PER_TICK = 0.01D;

    private static final String MOD_NAMESPACE = "mianbaos_modernwarfare";
    private static final String API_CLASS =
            "net.mcreator.myfirstmod.api.RemoteWeaponStationApi";

    private static final ResourceLocation CANNON_TURRET = id("cannonturret");
    private static final ResourceLocation AUTOCANNON_PROJECTILE = id("autocannontanshe");
    private static final ResourceLocation AUTOCANNON_FIRE_SOUND = id("new_autocannon_fire");
    private static final ResourceLocation AUTOCANNON_FAR_SOUND = id("new_cannonfire_far");
    private static final ResourceLocation AUTOCANNON_SPARK = id("spark");
    /**
     * Minimum gap in game ticks between two shots from one binding. A binding that fired at tick
     * 100 is refused at 101 and allowed again at 102.
     */
    private static final int FIRE_INTERVAL_TICKS = 2;

    /**
     * The outer map is weak so unloaded levels can be collected. The inner map is keyed by
     * `BindingRef` equality. All access goes through `reserveFireTick` under a lock on this map.
     */
    private static final Map<Level, Map<BindingRef, Long>> LAST_FIRE_TICKS = new WeakHashMap<>();
    /**
     * Both fields are volatile so the unlocked fast path in `findControllerMethod` sees values
     * written inside the lock. The method is stored before the flag is set.
     */
    private static volatile boolean apiLookupAttempted;
    private static volatile @Nullable Method findControllerMethod;

    private MianbaoCannonTurretPodCompat() {
    }

    /**
     * Compares the registry key of the block at `pos`, so any block registered under that id
     * qualifies. Returns false for a null level or position.
     */
    public static boolean isCannonTurret(final Level level, final BlockPos pos) {
        return level != null && pos != null
                && CANNON_TURRET.equals(BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock()));
    }

    /**
     * The controller reports the muzzle in the block's local frame. It is returned unchanged when
     * the block is not inside a live sub-level.
     */
    public static @Nullable Vec3 getMuzzlePosition(final Level level, final BindingRef ref) {
        final Vec3 local =
                invokeVec3(resolve(level, ref), "getMuzzlePosition");
        return local == null ? null : toWorldPosition(level, ref, local);
    }

    public static @Nullable Vec3 getMuzzleDirection(final Level level, final BindingRef ref) {
        final Vec3 local =
                invokeVec3(resolve(level, ref), "getMuzzleDirection");
        // A near-zero local vector has no direction worth transforming, so it is rejected before
        // the pose is applied.
        if (local == null || local.lengthSqr() < 1.0E-10D) {
            return null;
        }

        final Vec3 world = toWorldDirection(level, ref, local);
        // The transformed vector is checked again and normalized, so callers only ever get a
        // finite unit vector or null.
        return finite(world) && world.lengthSqr() >= 1.0E-10D ? world.normalize() : null;
    }

    /**
     * Per-tick velocity of the carrying sub-level at the muzzle. Falls back to the delta between
     * the last and the current pose when the direct velocity sample is unavailable.
     */
    public static Vec3 carrierVelocityAtMuzzle(final Level level, final BindingRef ref) {
        // Without a sub-level id there is no carrier to move the muzzle, so the extra velocity is
        // zero.
        if (level == null || ref == null || ref.subLevelId() == null) {
            return Vec3.ZERO;
        }

        final BlockEntity barrelPost = ref.resolve(level);
        final Vec3 localMuzzle = invokeVec3(resolve(level, ref), "getMuzzlePosition");
        if (barrelPost == null || barrelPost.getLevel() == null || localMuzzle == null) {
            return Vec3.ZERO;
        }

        final SubLevel carrier =
                SubLevelContainer.getContainer(level).getSubLevel(ref.subLevelId());
        if (carrier == null || carrier.isRemoved()) {
            return Vec3.ZERO;
        }

        final Vector3d localPoint = new Vector3d(localMuzzle.x, localMuzzle.y, localMuzzle.z);
        try {
            // The helper's sample is divided by 20 to turn a per-second value into a per-tick one.
            // For example, 10 blocks/s becomes 0.5 blocks/tick, the unit used for projectile
            // motion.
            final Vector3d velocity =
                    Sable.HELPER.getVelocity(barrelPost.getLevel(), carrier, localPoint, new Vector3d()).div(20.0D);
            // A non-finite or near-zero sample is treated as unavailable, so the pose delta below
            // still gets a chance.
            if (velocity.isFinite() && velocity.lengthSquared() > 1.0E-10D) {
                return new Vec3(velocity.x, velocity.y, velocity.z);
            }
        } catch (RuntimeException | LinkageError ignored) {
            // Fall back to the pose delta.
        }

        try {
            // The muzzle point is pushed through the current and previous pose, each with its own
            // copy. Their difference is the displacement over one pose step, used as the per-tick
            // velocity.
            final Vector3d current = carrier.logicalPose().transformPosition(new Vector3d(localPoint));
            final Vector3d previous = carrier.lastPose().transformPosition(new Vector3d(localPoint));
            final Vector3d velocity = current.sub(previous);
            return velocity.isFinite() ? new Vec3(velocity.x, velocity.y, velocity.z) : Vec3.ZERO;
        } catch (RuntimeException | LinkageError ignored) {
            return Vec3.ZERO;
        }
    }

    /**
     * Aim the cannon muzzle at a world point using the ballistic solve, falling back to a
     * straight line when no solution exists.
     */
    public static boolean pointMuzzleAt(final Level level, final BindingRef ref, final Vec3 worldTarget) {
        final Vec3 muzzle = getMuzzlePosition(level, ref);
        final Vec3 forward = getMuzzleDirection(level, ref);
        if (muzzle == null || forward == null || !finite(worldTarget)) {
            return false;
        }

        final Vec3 carrierVelocity = carrierVelocityAtMuzzle(level, ref);
        // The solve sees the carrier velocity because `tickPoweredFire` adds the same velocity to
        // the projectile. A null result means no ballistic solution was found.
        Vec3 world = solveDirection(muzzle, forward, carrierVelocity, worldTarget);
        if (world == null) {
            // Fallback aims straight at the target. A target 10 blocks due east of the muzzle
            // gives (1, 0, 0).
            final Vec3 delta = worldTarget.subtract(muzzle);
            // A target on the muzzle itself gives no direction, so aiming fails.
            if (delta.lengthSqr() < 1.0E-10D) {
                return false;
            }
            world = delta.normalize();
        }
        return setMuzzleDirection(level, ref, world);
    }

    /** Delegates to the shared cannon turret pod ballistic solve. */
    static @Nullable Vec3 solveDirection(
            final Vec3 muzzle, final Vec3 forward, final Vec3 carrierVelocity, final Vec3 target) {
        return CannonTurretPodBallistics.solveDirection(muzzle, forward, carrierVelocity, target);
    }

    /** While powered, spawn one server-side Mianbao autocannon projectile, at most once per fire interval. */
    public static boolean tickPoweredFire(final Level level, final BindingRef ref) {
        // Fires only on the server and only while the bound position receives a redstone signal.
        // Returns false on every tick it does not shoot.
        if (level == null || level.isClientSide || ref == null || !level.hasNeighborSignal(ref.pos())) {
            return false;
        }

        final Vec3 muzzle = getMuzzlePosition(level, ref);
        final Vec3 direction = getMuzzleDirection(level, ref);
        if (muzzle == null || direction == null) {
            return false;
        }

        // The server's level for the same dimension is used for the fire-rate entry, the spawned
        // entity and the effects, instead of the level object passed in.
        final ServerLevel root = level.getServer() == null ? null : level.getServer().getLevel(level.dimension());
        // The reservation comes after the muzzle checks but before spawning, so a spawn that fails
        // later still uses up the fire interval.
        if (root == null || !reserveFireTick(root, ref)) {
            return false;
        }

        final EntityType<?> projectileType =
                BuiltInRegistries.ENTITY_TYPE.get(AUTOCANNON_PROJECTILE);
        // `create` may give null or an entity that is not a projectile; the `instanceof` check
        // rejects both.
        final Entity entity = projectileType.create(root);
        if (!(entity instanceof Projectile projectile)) {
            return false;
        }

        entity.setPos(muzzle.x, muzzle.y, muzzle.z);
        // The projectile is silenced because this method plays its own fire sounds.
        entity.setSilent(true);
        entity.getPersistentData().putBoolean(PROJECTILE_TAG, true);
        MianbaoAutocannonProjectileLifetimeHandler.arm(entity, root);
        if (entity instanceof AbstractArrow arrow) {
            arrow.setBaseDamage(5.0D);
        }
        // Zero inaccuracy keeps the shot exactly on the solved direction.
        projectile.shoot(direction.x, direction.y, direction.z, (float) MUZZLE_SPEED, 0.0F);
        // Add the carrier's motion on top of the launch velocity.
        entity.setDeltaMovement(entity.getDeltaMovement().add(carrierVelocityAtMuzzle(level, ref)));
        // Marks the changed motion so it is sent to tracking clients.
        entity.hasImpulse = true;
        // No effects are played when the level refuses the entity.
        if (!root.addFreshEntity(entity)) {
            return false;
        }
        root.sendParticles(ParticleTypes.POOF, muzzle.x, muzzle.y, muzzle.z, 1, 0.25D, 0.25D, 0.25D, 0.1D);
        sendMianbaoParticle(root, AUTOCANNON_SPARK, muzzle, 1, 0.25D, 0.25D, 0.25D, 0.1D);
        play(root, AUTOCANNON_FIRE_SOUND, muzzle, 0.5F);
        play(root, AUTOCANNON_FAR_SOUND, muzzle, 0.5F);
        return true;
    }

    /**
     * Writes a world-space aim back to the controller. Returns false for a non-finite or near-zero
     * direction, or when no controller resolves.
     */
    private static boolean setMuzzleDirection(final Level level, final BindingRef ref, final Vec3 worldDirection) {
        if (!finite(worldDirection) || worldDirection.lengthSqr() < 1.0E-10D) {
            return false;
        }

        final Object station = resolve(level, ref);
        if (station == null) {
            return false;
        }

        // The controller expects a direction in its own frame, so the world direction goes through
        // the inverse of the containing pose.
        final Vec3 localDirection = toStationDirection(level, ref, worldDirection.normalize());
        try {
            final Object result = station.getClass().getMethod("setMuzzleDirection", Vec3.class).invoke(station, localDirection);
            // Only a returned `Boolean` false counts as refusal. A void method yields null and
            // counts as success.
            return !(result instanceof Boolean accepted) || accepted;
        } catch (final ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    private static @Nullable Object resolve(final Level level, final BindingRef ref) {
        // Gives up on the client, when the binding points somewhere else, or when the block is not
        // the cannon turret. This keeps every reflective call server-side and on a matching block.
        if (level == null || level.isClientSide || ref == null || !ref.isSameTarget(level) || !isCannonTurret(level, ref.pos())) {
            return null;
        }
        return findController(level, ref.pos());
    }

    private static @Nullable Vec3 invokeVec3(final @Nullable Object owner, final String methodName) {
        if (owner == null) {
            return null;
        }
        try {
            final Object result = owner.getClass().getMethod(methodName).invoke(owner);
            // A non-`Vec3` result or one with NaN or infinite parts is treated as absent.
            return result instanceof Vec3 vector && finite(vector) ? vector : null;
        } catch (final ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    private static boolean reserveFireTick(final Level level, final BindingRef ref) {
        synchronized (LAST_FIRE_TICKS) {
            final Map<BindingRef, Long> ticks = LAST_FIRE_TICKS.computeIfAbsent(level, ignored -> new HashMap<>());
            final long now = level.getGameTime();
            final Long previous = ticks.get(ref);
            // The `now >= previous` guard means a stored tick ahead of the current game time never
            // blocks firing; it is just overwritten.
            if (previous != null && now >= previous && now - previous < FIRE_INTERVAL_TICKS) {
                return false;
            }
            ticks.put(ref, now);
            return true;
        }
    }

    private static Vec3 toWorldPosition(final Level level, final BindingRef ref, final Vec3 localPosition) {
        final SubLevel containing = containing(level, ref);
        if (containing == null) {
            // Outside a sub-level, local coordinates are already world coordinates.
            return localPosition;
        }
        final Vector3d world =
                containing.logicalPose().transformPosition(new Vector3d(localPosition.x, localPosition.y, localPosition.z));
        return new Vec3(world.x, world.y, world.z);
    }

    private static Vec3 toWorldDirection(final Level level, final BindingRef ref, final Vec3 localDirection) {
        final SubLevel containing = containing(level, ref);
        if (containing == null) {
            return localDirection;
        }
        final Vector3d world =
                containing.logicalPose().transformNormal(new Vector3d(localDirection.x, localDirection.y, localDirection.z));
        return new Vec3(world.x, world.y, world.z);
    }

    private static Vec3 toStationDirection(final Level level, final BindingRef ref, final Vec3 worldDirection) {
        final SubLevel containing = containing(level, ref);
        if (containing == null) {
            return worldDirection;
        }
        final Vector3d local =
                containing.logicalPose().transformNormalInverse(new Vector3d(worldDirection.x, worldDirection.y, worldDirection.z));
        return new Vec3(local.x, local.y, local.z);
    }

    private static @Nullable SubLevel containing(final Level level, final BindingRef ref) {
        if (level == null || ref == null) {
            return null;
        }
        try {
            final SubLevel containing = Sable.HELPER.getContaining(level, ref.pos());
            // A removed sub-level is treated as no sub-level, so the conversions fall back to
            // identity.
            return containing == null || containing.isRemoved() ? null : containing;
        } catch (final RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    private static @Nullable Object findController(final BlockGetter level, final BlockPos pos) {
        // The runtime class of the level is passed so the parameter check can match the finder's
        // declared level type.
        final Method find = findControllerMethod(level.getClass());
        if (find == null) {
            return null;
        }
        try {
            final Object result = find.invoke(null, level, pos);
            // The finder is expected to return an `Optional`; any other result, or an empty
            // optional, yields null.
            return result instanceof Optional<?> optional ? optional.orElse(null) : null;
        } catch (final ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    private static @Nullable Method findControllerMethod(final Class<?> levelClass) {
        // The result is cached after the first attempt, failure included. The level class seen on
        // that first call decides the match for all later callers.
        if (apiLookupAttempted) {
            return findControllerMethod;
        }
        synchronized (MianbaoCannonTurretPodCompat.class) {
            if (apiLookupAttempted) {
                return findControllerMethod;
            }
            try {
                final Class<?> api = Class.forName(API_CLASS);
                for (final Method method : api.getMethods()) {
                    final Class<?>[] parameters = method.getParameterTypes();
                    // The match must be a public static `findController` with a first parameter
                    // that accepts the level class and a `BlockPos` second parameter. The first
                    // such method wins.
                    if (method.getName().equals("findController")
                            && Modifier.isStatic(method.getModifiers())
                            && parameters.length == 2
                            && parameters[0].isAssignableFrom(levelClass)
                            && parameters[1] == BlockPos.class) {
                        findControllerMethod = method;
                        break;
                    }
                }
            } catch (final ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                findControllerMethod = null;
            }
            // The flag is set even when the class is missing, so the lookup is never repeated.
            apiLookupAttempted = true;
            return findControllerMethod;
        }
    }

    private static void play(final ServerLevel level, final ResourceLocation soundId, final Vec3 position, final float volume) {
        final SoundEvent sound =
                BuiltInRegistries.SOUND_EVENT.get(soundId);
        // A sound id with no registered event is skipped instead of played.
        if (sound == null) {
            return;
        }
        // Pitch is randomized between 0.7 and 1.0 so repeated shots do not sound identical.
        level.playSound(null, position.x, position.y, position.z, sound, SoundSource.NEUTRAL,
                volume, Mth.nextFloat(level.random, 0.7F, 1.0F));
    }

    private static void sendMianbaoParticle(
            final ServerLevel level,
            final ResourceLocation particleId,
            final Vec3 position,
            final int count,
            final double spreadX,
            final double spreadY,
            final double spreadZ,
            final double speed) {
        // The particle is sent only when the registered type takes no options. Otherwise the call
        // does nothing.
        if (BuiltInRegistries.PARTICLE_TYPE.get(particleId) instanceof SimpleParticleType particle) {
            level.sendParticles(particle, position.x, position.y, position.z,
                    count, spreadX, spreadY, spreadZ, speed);
        }
    }

    /**
     * Null counts as not finite, so callers can check presence and validity in one call.
     */
    private static boolean finite(final @Nullable Vec3 vector) {
        return vector != null
                && Double.isFinite(vector.x)
                && Double.isFinite(vector.y)
                && Double.isFinite(vector.z);
    }

    /**
     * Every id built here is in the turret mod's namespace.
     */
    private static ResourceLocation id(final String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_NAMESPACE, path);
    }
}
