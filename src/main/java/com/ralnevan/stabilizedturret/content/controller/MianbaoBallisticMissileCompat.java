/*
 * Connects this mod's fire-control bindings to another mod's ballistic missile launchers and
 * missile entities, and reaches that mod's classes only through reflection. A binding reference is
 * first resolved into a LauncherContext, either a five-block native launcher or a multi-block
 * DF-26 structure, and fire, isLoaded and findMissile all start from that step. Each group of
 * reflected methods is looked up lazily under a class-wide lock, guarded by a volatile flag, and a
 * method that is still null afterwards means that feature is unavailable. Missile state that must
 * last between calls lives in the entity's persistent NBT data: the DF-26 marker, the docked flag,
 * the base rotation and the remote render rotation.
 */
package com.ralnevan.stabilizedturret.content.controller;

import com.ralnevan.stabilizedturret.StabilizedTurret;
import com.ralnevan.stabilizedturret.content.missile.Df26BallisticMissileBlock;

import dev.ryanhcode.sable.Sable;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Holds only static members; the private constructor at the end keeps it from being instantiated.
 */
public final class MianbaoBallisticMissileCompat {
    /**
     * Namespace that id() uses for both registry ids below, so matching works only if the other
     * mod registers its launcher block and missile entity under it.
     */
    public static final String MOD_ID = "mianbaos_modernwarfare";

    /**
     * Registry id that isBindingTarget compares against a block's key to recognize the native
     * launcher.
     */
    private static final ResourceLocation LAUNCHER_ID =
            id("ballistic_missile_launcher");
    /**
     * Registry id used both to recognize missile entities and, in fireDf26, to create a new one.
     */
    private static final ResourceLocation MISSILE_ID =
            id("ballistic_missile_entity");

    /**
     * Fully qualified class names that resolveApiMethods loads with Class.forName; if a class is
     * missing, the API methods stay null.
     */
    private static final String API =
            "net.mcreator.myfirstmod.api.BallisticMissileApi";
    private static final String CONTROLLER =
            "net.mcreator.myfirstmod.api.BallisticMissileController";

    /**
     * Cached static launcher method; fireResolved records that the lookup ran even when it found
     * nothing, so a missing method is not searched for again.
     */
    @Nullable private static volatile Method fireMethod;
    private static volatile boolean fireResolved;
    /**
     * API group, filled by resolveApiMethods and guarded by apiResolved; setFlightControl needs
     * the controller pair, and telemetry needs the getter plus all five accessors.
     */
    @Nullable private static volatile Method findControllerMethod;
    @Nullable private static volatile Method setFlightControlMethod;
    /**
     * Entity methods that set direction and speed directly, guarded by unrestrictedResolved; both
     * must be present, or setUnrestrictedFlightControl falls back to the controller API.
     */
    @Nullable private static volatile Method unrestrictedDirectionMethod;
    @Nullable private static volatile Method unrestrictedSpeedMethod;
    private static volatile boolean unrestrictedResolved;
    @Nullable private static volatile Method getTelemetryMethod;
    @Nullable private static volatile Method telemetryPositionMethod;
    @Nullable private static volatile Method telemetryDirectionMethod;
    @Nullable private static volatile Method telemetryVelocityMethod;
    @Nullable private static volatile Method telemetryIgnitedMethod;
    @Nullable private static volatile Method telemetryDockedMethod;
    private static volatile boolean apiResolved;
    /**
     * Each of these single-method caches has its own resolved flag, checked with double-checked
     * locking in the method that uses it.
     */
    @Nullable private static volatile Method launchAgeMethod;
    private static volatile boolean launchAgeResolved;
    @Nullable private static volatile Method renderRotationMethod;
    private static volatile boolean renderRotationResolved;
    /**
     * Lifecycle group, filled by resolveLifecycleMethods and guarded by lifecycleResolved; it
     * covers mounting, igniting, reading the mounted position and detaching DF-26 missiles.
     */
    @Nullable private static volatile Method mountMethod;
    @Nullable private static volatile Method igniteMethod;
    @Nullable private static volatile Method mountedWorldPositionMethod;
    @Nullable private static volatile Method detachMethod;
    @Nullable private static volatile Method setFlightRotationMethod;
    private static volatile boolean lifecycleResolved;

    /**
     * One-shot handoff from fireDf26 to findMissile, keyed by the binding reference. findMissile
     * removes the entry when it reads it, so a fired missile is returned directly once, and later
     * lookups fall back to the area search. Only DF-26 fires add entries.
     */
    private static final Map<BindingRef, Entity> RECENTLY_FIRED = new HashMap<>();

    /**
     * Persistent-data boolean that marks a missile fired from a DF-26 structure; isDf26 reads it
     * and setDf26 writes it.
     */
    public static final String DF26_TAG = "CreateFireControlDf26";
    public static final double DF26_NOSE_OFFSET = 42.1875D;
    /**
     * Set true by setDf26BaseRotation when the missile is mounted and cleared by detachDf26; while
     * it is true, renderRotation returns the stored base rotation.
     */
    private static final String DF26_DOCKED_TAG = "CreateFireControlDf26Docked";
    /**
     * Four float tags holding the x, y, z and w components of the DF-26 base rotation quaternion;
     * setDf26BaseRotation writes them together.
     */
    private static final String DF26_BASE_ROTATION_X_TAG =
            "CreateFireControlDf26BaseRotationX";
    private static final String DF26_BASE_ROTATION_Y_TAG =
            "CreateFireControlDf26BaseRotationY";
    private static final String DF26_BASE_ROTATION_Z_TAG =
            "CreateFireControlDf26BaseRotationZ";
    private static final String DF26_BASE_ROTATION_W_TAG =
            "CreateFireControlDf26BaseRotationW";
    /**
     * Four float tags for the remote render rotation, written by setRemoteRenderRotation and read
     * back only when all four are present.
     */
    private static final String REMOTE_ROTATION_X_TAG =
            "CreateFireControlRemoteRotationX";
    private static final String REMOTE_ROTATION_Y_TAG =
            "CreateFireControlRemoteRotationY";
    private static final String REMOTE_ROTATION_Z_TAG =
            "CreateFireControlRemoteRotationZ";
    private static final String REMOTE_ROTATION_W_TAG =
            "CreateFireControlRemoteRotationW";

    /**
     * Cache for the instance method used by detonateAt; detonateResolved limits the lookup to a
     * single attempt.
     */
    @Nullable private static volatile Method detonateMethod;
    private static volatile boolean detonateResolved;

    /**
     * True for a block whose registry key is LAUNCHER_ID or for any Df26BallisticMissileBlock; a
     * null state is rejected before either check.
     */
    public static boolean isBindingTarget(BlockState state) {
        return state != null && (LAUNCHER_ID.equals(
                BuiltInRegistries.BLOCK.getKey(state.getBlock()))
                || state.getBlock() instanceof Df26BallisticMissileBlock);
    }

    /**
     * Compares the entity type's registry key with MISSILE_ID, so every entity of that type
     * counts, whatever its Java class.
     */
    public static boolean isMissile(Entity entity) {
        return entity != null && MISSILE_ID.equals(
                BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()));
    }

    public static boolean isMissileType(EntityType<?> type) {
        return type != null && MISSILE_ID.equals(
                BuiltInRegistries.ENTITY_TYPE.getKey(type));
    }

    /**
     * A DF-26 structure counts as loaded whenever it resolves. A native launcher must resolve and
     * also have a boolean "loaded" property set to true; a block without that property reads as
     * not loaded.
     */
    public static boolean isLoaded(Level level, BindingRef ref) {
        LauncherContext context = resolve(level, ref);
        if (context == null) {
            return false;
        }
        if (context.type() == Type.DF_26) {
            return true;
        }
        Property<?> property = context.state().getBlock().getStateDefinition().getProperty("loaded");
        return property instanceof BooleanProperty loaded
                && context.state().getValue(loaded);
    }

    /**
     * DF-26 structures spawn their own missile through fireDf26. Native launchers call the other
     * mod's static fire(Level, BlockPos, BlockState) with the bound block's level, position and
     * state.
     */
    public static boolean fire(Level level, BindingRef ref) {
        LauncherContext context = resolve(level, ref);
        if (context == null) {
            return false;
        }
        if (context.type() == Type.DF_26) {
            return fireDf26(context, ref);
        }

        // Native launchers need the reflected fire method; when it is missing, firing reports
        // false instead of throwing.
        Method method = resolveFireMethod();
        if (method == null) {
            return false;
        }
        try {
            Object result = method.invoke(
                    null,
                    context.level(), context.pos(), context.state());
            // Only a PASS or FAIL result counts as a failed fire. SUCCESS, CONSUME or any value
            // that is not an InteractionResult counts as fired. For example, a void fire method
            // makes invoke return null, so the instanceof test fails and the method returns true.
            return !(result instanceof InteractionResult interaction)
                    || interaction != InteractionResult.PASS
                    && interaction != InteractionResult.FAIL;
        } catch (ReflectiveOperationException | RuntimeException
                | LinkageError exception) {
            StabilizedTurret.LOGGER.error(
                    "Unable to fire bound Mianbao ballistic missile launcher at {}",
                    context.pos(), exception);
            return false;
        }
    }

    /**
     * A live missile recorded by fireDf26 wins. Otherwise the result is the missile entity nearest
     * the binding's world center, or nearest the root block's center when there is no world
     * center.
     */
    @Nullable
    public static Entity findMissile(Level level, BindingRef ref) {
        // The entry is removed even if its entity has since been removed, so a stale entry is
        // dropped rather than returned.
        Entity fired = RECENTLY_FIRED.remove(ref);
        if (fired != null && !fired.isRemoved()) {
            return fired;
        }
        LauncherContext context = resolve(level, ref);
        if (context == null) {
            return null;
        }
        BlockPos root = context.root();
        Vec3 center = ref.worldCenter(context.level());
        if (center == null) {
            center = Vec3.atCenterOf(root);
        }
        // A zero-size box at the center, inflated by 16 on each axis, gives a 32-block cube. The
        // squared-distance loop picks the closest missile in it, a tie keeps the first one found,
        // and an empty area returns null.
        AABB search = new AABB(center, center).inflate(16.0D);

        Entity best = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (Entity entity : context.level().getEntitiesOfClass(
                Entity.class, search, MianbaoBallisticMissileCompat::isMissile)) {
            double distance = entity.position().distanceToSqr(center);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = entity;
            }
        }
        return best;
    }

    /**
     * Returns the launcher type only while the launcher both resolves and reports loaded; isLoaded
     * resolves the reference again internally.
     */
    @Nullable
    public static Type availableType(Level level, BindingRef reference) {
        LauncherContext context = resolve(level, reference);
        return context != null && isLoaded(level, reference)
                ? context.type()
                : null;
    }

    /**
     * A null expected type returns false, so the null that availableType gives for an unresolved
     * or unloaded launcher never matches.
     */
    public static boolean hasType(
            Level level,
            BindingRef reference,
            Type expected
    ) {
        return expected != null && availableType(level, reference) == expected;
    }

    /**
     * Reads DF26_TAG; a missing tag reads as false, so only missiles marked through setDf26 count.
     */
    public static boolean isDf26(Entity missile) {
        return missile != null
                && missile.getPersistentData().getBoolean(DF26_TAG);
    }

    public static void setDf26(Entity missile, boolean df26) {
        if (missile == null) {
            return;
        }
        missile.getPersistentData().putBoolean(DF26_TAG, df26);
    }

    /**
     * Steers a missile through the other mod's controller API. findController must return a
     * non-empty Optional, and its controller receives the normalized direction and the speed
     * unchanged.
     */
    public static boolean setFlightControl(
            Entity missile,
            Vec3 directionWorld,
            double speed
    ) {
        // Rejects non-missiles, non-finite vectors, directions with squared length below 1e-8
        // (length under 1e-4) and negative or non-finite speeds. A speed of zero is accepted.
        if (missile == null
                || directionWorld == null
                || !isMissile(missile)
                || !finite(directionWorld)
                || directionWorld.lengthSqr() < 1.0E-8D
                || !Double.isFinite(speed)
                || speed < 0.0D) {
            return false;
        }
        // The lookup runs only once; after that, a null method means the API was not found, and
        // the call reports false instead of throwing.
        resolveApiMethods();
        Method find = findControllerMethod;
        Method set = setFlightControlMethod;
        if (find == null || set == null) {
            return false;
        }

        try {
            Object optional = find.invoke(null, missile);
            // A return value that is not an Optional, including null, is treated like an empty
            // Optional: no controller is found and no control is applied.
            if (!(optional instanceof Optional<?> controller)
                    || controller.isEmpty()) {
                return false;
            }
            set.invoke(
                    controller.get(),
                    directionWorld.normalize(), speed);
            return true;
        } catch (ReflectiveOperationException | RuntimeException
                | LinkageError exception) {
            StabilizedTurret.LOGGER.error(
                    "Unable to control Mianbao ballistic missile {}",
                    missile.getUUID(), exception);
            return false;
        }
    }

    /**
     * Applies direction and speed directly through the missile entity,
     * falling back to the controller API when those methods are unavailable.
     */
    public static boolean setUnrestrictedFlightControl(
            Entity missile,
            Vec3 directionWorld,
            double speed
    ) {
        // Same input rules as setFlightControl, checked before either path is tried, so invalid
        // input never reaches the fallback either.
        if (missile == null
                || directionWorld == null
                || !isMissile(missile)
                || !finite(directionWorld)
                || directionWorld.lengthSqr() < 1.0E-8D
                || !Double.isFinite(speed)
                || speed < 0.0D) {
            return false;
        }
        resolveUnrestrictedMethods();
        Method rotate = unrestrictedDirectionMethod;
        Method accelerate = unrestrictedSpeedMethod;
        // If either entity method is missing, the whole request goes through the controller API,
        // so direction and speed are never split across the two paths.
        if (rotate == null || accelerate == null) {
            return setFlightControl(missile, directionWorld, speed);
        }
        try {
            // The direction is normalized here as in setFlightControl, so callers may pass a
            // vector of any non-negligible length.
            rotate.invoke(missile, directionWorld.normalize());
            accelerate.invoke(missile, speed);
            return true;
        } catch (ReflectiveOperationException | RuntimeException
                | LinkageError exception) {
            StabilizedTurret.LOGGER.error(
                    "Unable to apply unrestricted ballistic flight control {}",
                    missile.getUUID(), exception);
            return false;
        }
    }

    /**
     * Copies the other mod's telemetry snapshot into a Telemetry record. getTelemetry returns an
     * Optional, and its state object is queried for position, warhead direction, velocity, ignited
     * and docked.
     */
    @Nullable
    public static Telemetry telemetry(Entity missile) {
        if (missile == null || !isMissile(missile)) {
            return null;
        }
        resolveApiMethods();
        Method get = getTelemetryMethod;
        // All six methods are required because a lookup that fails part way through
        // resolveApiMethods can leave later accessors null while earlier ones are set.
        if (get == null
                || telemetryPositionMethod == null
                || telemetryDirectionMethod == null
                || telemetryVelocityMethod == null
                || telemetryIgnitedMethod == null
                || telemetryDockedMethod == null) {
            return null;
        }

        try {
            Object optional = get.invoke(null, missile);
            if (!(optional instanceof Optional<?> telemetry)
                    || telemetry.isEmpty()) {
                return null;
            }
            Object state = telemetry.get();
            Object position =
                    telemetryPositionMethod.invoke(state);
            Object direction =
                    telemetryDirectionMethod.invoke(state);
            Object velocity =
                    telemetryVelocityMethod.invoke(state);
            Object ignited = telemetryIgnitedMethod.invoke(state);
            Object docked = telemetryDockedMethod.invoke(state);
            // Every value must have the expected runtime type; any mismatch, including null, gives
            // null rather than a partly filled record.
            if (!(position instanceof Vec3 p)
                    || !(direction instanceof Vec3 d)
                    || !(velocity instanceof Vec3 v)
                    || !(ignited instanceof Boolean i)
                    || !(docked instanceof Boolean k)) {
                return null;
            }
            return new Telemetry(p, d, v, i, k);
        } catch (ReflectiveOperationException | RuntimeException
                | LinkageError exception) {
            StabilizedTurret.LOGGER.error(
                    "Unable to read Mianbao ballistic telemetry {}",
                    missile.getUUID(), exception);
            return null;
        }
    }

    /**
     * Launch age reported by the missile entity, or -1 when it cannot be read.
     */
    public static int launchAge(Entity missile) {
        if (missile == null || !isMissile(missile)) {
            return -1;
        }
        // The unsynchronized flag read skips the lock once the lookup is done, and the second read
        // inside the lock stops two threads from both resolving; the flag is set even when no
        // method is found.
        if (!launchAgeResolved) {
            synchronized (MianbaoBallisticMissileCompat.class) {
                if (!launchAgeResolved) {
                    launchAgeMethod = findInstanceMethod(
                            "net.mcreator.myfirstmod.entity"
                                    + ".BallisticMissileEntity",
                            "launchAge");
                    launchAgeResolved = true;
                }
            }
        }
        Method method = launchAgeMethod;
        if (method == null) {
            return -1;
        }
        try {
            Object value = method.invoke(missile);
            // A result that is not an Integer maps to -1, the same value used for a missing method
            // or a failed call, so callers cannot tell these cases apart.
            return value instanceof Integer age ? age : -1;
        } catch (ReflectiveOperationException | RuntimeException
                | LinkageError exception) {
            StabilizedTurret.LOGGER.debug(
                    "Unable to read Mianbao ballistic launch age {}",
                    missile.getUUID(), exception);
            return -1;
        }
    }

    /**
     * Render rotation of the missile. Docked DF-26 missiles use their stored
     * base rotation.
     */
    @Nullable
    public static Quaternionf renderRotation(Entity missile) {
        if (missile == null || !isMissile(missile)) {
            return null;
        }
        // For a docked DF-26 the stored base rotation wins; if it is missing or degenerate, the
        // method falls through to the entity's own renderRotation.
        if (isDf26(missile)
                && missile.getPersistentData().getBoolean(DF26_DOCKED_TAG)) {
            Quaternionf mounted = df26BaseRotation(missile);
            if (mounted != null) {
                return mounted;
            }
        }
        if (!renderRotationResolved) {
            synchronized (MianbaoBallisticMissileCompat.class) {
                if (!renderRotationResolved) {
                    renderRotationMethod = findInstanceMethod(
                            "net.mcreator.myfirstmod.entity"
                                    + ".BallisticMissileEntity",
                            "renderRotation");
                    renderRotationResolved = true;
                }
            }
        }
        Method method = renderRotationMethod;
        if (method == null) {
            return null;
        }
        try {
            Object value = method.invoke(missile);
            // The entity's quaternion is copied and normalized, so callers never hold the entity's
            // own instance; non-finite or near-zero values give null.
            return value instanceof Quaternionf rotation
                    ? normalizedRotation(rotation)
                    : null;
        } catch (ReflectiveOperationException | RuntimeException
                | LinkageError exception) {
            StabilizedTurret.LOGGER.debug(
                    "Unable to read Mianbao ballistic render rotation {}",
                    missile.getUUID(), exception);
            return null;
        }
    }

    /**
     * Stores a normalized render rotation in the missile's persistent data.
     */
    public static void setRemoteRenderRotation(
            Entity missile,
            Quaternionf rotation
    ) {
        // Normalizing first means a null, non-finite or near-zero rotation writes nothing and
        // leaves any earlier stored rotation in place.
        Quaternionf normalized = normalizedRotation(rotation);
        if (missile == null || normalized == null) {
            return;
        }
        CompoundTag data = missile.getPersistentData();
        data.putFloat(REMOTE_ROTATION_X_TAG, normalized.x);
        data.putFloat(REMOTE_ROTATION_Y_TAG, normalized.y);
        data.putFloat(REMOTE_ROTATION_Z_TAG, normalized.z);
        data.putFloat(REMOTE_ROTATION_W_TAG, normalized.w);
    }

    @Nullable
    public static Quaternionf remoteRenderRotation(Entity missile) {
        if (missile == null) {
            return null;
        }
        CompoundTag data = missile.getPersistentData();
        // All four components must be present, so a partly written rotation reads as absent. The
        // result is normalized again, so stored data with non-finite values or near-zero length
        // also returns null.
        if (!data.contains(REMOTE_ROTATION_X_TAG)
                || !data.contains(REMOTE_ROTATION_Y_TAG)
                || !data.contains(REMOTE_ROTATION_Z_TAG)
                || !data.contains(REMOTE_ROTATION_W_TAG)) {
            return null;
        }
        return normalizedRotation(new Quaternionf(
                data.getFloat(REMOTE_ROTATION_X_TAG),
                data.getFloat(REMOTE_ROTATION_Y_TAG),
                data.getFloat(REMOTE_ROTATION_Z_TAG),
                data.getFloat(REMOTE_ROTATION_W_TAG)));
    }

    /**
     * Returns a normalized copy, or null for a null, non-finite or near-zero quaternion. Example:
     * (0, 0, 0, 2) has squared length 4 and becomes (0, 0, 0, 1); (0, 0, 0, 1e-5) has squared
     * length 1e-10, which is below 1e-8, so it returns null.
     */
    @Nullable
    private static Quaternionf normalizedRotation(Quaternionf rotation) {
        if (rotation == null || !Float.isFinite(rotation.x)
                || !Float.isFinite(rotation.y)
                || !Float.isFinite(rotation.z)
                || !Float.isFinite(rotation.w)) {
            return null;
        }
        float lengthSquared = rotation.lengthSquared();
        if (lengthSquared < 1.0E-8F) {
            return null;
        }
        return new Quaternionf(rotation).normalize();
    }

    /**
     * Detonates through the missile entity; the missile is discarded when
     * that method is unavailable or fails.
     */
    public static void detonateAt(Entity missile, Vec3 position) {
        // Null input, an already removed entity or a non-finite position does nothing, so a
        // removed missile is not discarded a second time.
        if (missile == null
                || position == null
                || missile.isRemoved()
                || !finite(position)) {
            return;
        }
        if (!detonateResolved) {
            synchronized (MianbaoBallisticMissileCompat.class) {
                if (!detonateResolved) {
                    detonateMethod = findInstanceMethod(
                            "net.mcreator.myfirstmod.entity"
                                    + ".BallisticMissileEntity",
                            "detonateAt",
                            Vec3.class);
                    detonateResolved = true;
                }
            }
        }
        Method method = detonateMethod;
        // Without a detonateAt method, or when that method throws, the missile is discarded so a
        // failed detonation does not leave it in the world.
        if (method == null) {
            missile.discard();
            return;
        }
        try {
            method.invoke(missile, position);
        } catch (ReflectiveOperationException | RuntimeException
                | LinkageError exception) {
            StabilizedTurret.LOGGER.error(
                    "Unable to detonate Mianbao ballistic missile {}",
                    missile.getUUID(), exception);
            missile.discard();
        }
    }

    /**
     * Mounted world position reported by the missile entity, or null when it
     * is unavailable or not finite.
     */
    @Nullable
    public static Vec3 mountedWorldPosition(Entity missile) {
        if (missile == null || !isMissile(missile)) {
            return null;
        }
        resolveLifecycleMethods();
        Method method = mountedWorldPositionMethod;
        if (method == null) {
            return null;
        }
        try {
            Object value = method.invoke(missile);
            // A result that is not a Vec3, or that has any NaN or infinite coordinate, is reported
            // as null, so callers get either a usable position or nothing.
            return value instanceof Vec3 position && finite(position)
                    ? position
                    : null;
        } catch (ReflectiveOperationException | RuntimeException
                | LinkageError exception) {
            StabilizedTurret.LOGGER.debug(
                    "Unable to read mounted ballistic position {}",
                    missile.getUUID(), exception);
            return null;
        }
    }

    /**
     * Releases a docked DF-26 missile on the server. It calls the entity's detach, restores the
     * stored base rotation as the flight rotation when both are available, and clears the docked
     * tag so renderRotation stops using the base rotation.
     */
    public static boolean detachDf26(Entity missile) {
        // Client-side calls return false; isDf26 also rejects null, so missile.level() is reached
        // only for a marked missile.
        if (!isDf26(missile) || missile.level().isClientSide()) {
            return false;
        }
        resolveLifecycleMethods();
        Method method = detachMethod;
        if (method == null) {
            return false;
        }
        try {
            method.invoke(missile);
            Quaternionf baseRotation = df26BaseRotation(missile);
            // setFlightRotationMethod is assigned after detachMethod in the same lookup, so a
            // non-null detachMethod does not guarantee that it is set.
            if (baseRotation != null && setFlightRotationMethod != null) {
                setFlightRotationMethod.invoke(missile, baseRotation);
            }
            // The docked tag is cleared only after detach succeeds; an exception leaves the
            // missile still marked as docked.
            missile.getPersistentData().putBoolean(DF26_DOCKED_TAG, false);
            return true;
        } catch (ReflectiveOperationException | RuntimeException
                | LinkageError exception) {
            StabilizedTurret.LOGGER.error(
                    "Unable to detach DF-26 ballistic missile {}",
                    missile.getUUID(), exception);
            return false;
        }
    }

    /**
     * Creates the missile from MISSILE_ID and mounts it at the structure root with its facing and
     * orientation. It is then tagged, given its base rotation and spawned, and afterwards ignited,
     * broadcast and remembered for findMissile.
     */
    private static boolean fireDf26(
            LauncherContext context,
            BindingRef reference
    ) {
        resolveLifecycleMethods();
        Method mount = mountMethod;
        Method ignite = igniteMethod;
        // Both methods are checked before the entity is created, so a missing mount or ignite
        // method is caught before any missile spawns or any structure is removed.
        if (mount == null || ignite == null) {
            return false;
        }
        try {
            EntityType<?> entityType =
                    BuiltInRegistries.ENTITY_TYPE.get(MISSILE_ID);
            // A null result from create ends the attempt before anything is spawned or removed.
            Entity missile = entityType.create(context.level());
            if (missile == null) {
                return false;
            }
            mount.invoke(
                    missile,
                    context.root(), context.facing(), context.orientation());
            // The marker, base rotation and guided tag are written before spawning, so the data is
            // already on the entity when it enters the level.
            setDf26(missile, true);
            setDf26BaseRotation(
                    missile,
                    context.level(), context.root(), context.facing());
            // Marks the missile as guided.
            missile.getPersistentData().putBoolean(
                    "CreateFireControlBallisticGuided", true);
            if (!context.level().addFreshEntity(missile)) {
                return false;
            }
            // The structure is removed only after the missile has spawned, so
            // a failed spawn leaves it in place.
            Df26BallisticMissileBlock.removeStructure(
                    context.level(), context.pos(), context.state());
            ignite.invoke(missile);
            // Broadcasting and the RECENTLY_FIRED entry come last, once the missile is in the
            // level and has been ignited.
            MianbaoMissileRemoteSync.broadcast(missile);
            RECENTLY_FIRED.put(reference, missile);
            return true;
        } catch (ReflectiveOperationException | RuntimeException
                | LinkageError exception) {
            StabilizedTurret.LOGGER.error(
                    "Unable to fire bound DF-26 ballistic missile at {}",
                    context.root(), exception);
            return false;
        }
    }

    /**
     * Public mount, ignite and mountedWorldPosition come from getMethod. Detach and
     * setFlightRotation come from getDeclaredMethod and are made accessible, so they must be
     * declared on the missile entity class itself. Lookups run in order and stop at the first
     * failure, leaving later methods null.
     */
    private static void resolveLifecycleMethods() {
        if (lifecycleResolved) {
            return;
        }
        synchronized (MianbaoBallisticMissileCompat.class) {
            if (lifecycleResolved) {
                return;
            }
            try {
                Class<?> type = Class.forName("net.mcreator.myfirstmod.entity"
                                + ".BallisticMissileEntity",
                        false, MianbaoBallisticMissileCompat.class.getClassLoader());
                mountMethod = type.getMethod(
                        "mount",
                        BlockPos.class, Direction.class, int.class);
                igniteMethod = type.getMethod("ignite");
                mountedWorldPositionMethod = type.getMethod("mountedWorldPosition");
                detachMethod = type.getDeclaredMethod("detach");
                setFlightRotationMethod = type.getDeclaredMethod(
                        "setFlightRotation", Quaternionf.class);
                detachMethod.setAccessible(true);
                setFlightRotationMethod.setAccessible(true);
            } catch (ReflectiveOperationException | RuntimeException
                    | LinkageError exception) {
                StabilizedTurret.LOGGER.debug(
                        "Mianbao ballistic lifecycle API is unavailable",
                        exception);
            }
            // The flag is set outside the try, so a failed lookup is not retried on every call.
            lifecycleResolved = true;
        }
    }

    /**
     * Looks up the launcher block's static fire(Level, BlockPos, BlockState) once; if it is null
     * afterwards, native launchers cannot fire.
     */
    @Nullable
    private static Method resolveFireMethod() {
        if (!fireResolved) {
            synchronized (MianbaoBallisticMissileCompat.class) {
                if (!fireResolved) {
                    fireMethod = findMethod(
                            "net.mcreator.myfirstmod.block"
                                    + ".BallisticMissileLauncherBlock",
                            "fire", Level.class, BlockPos.class,
                            BlockState.class);
                    fireResolved = true;
                }
            }
        }
        return fireMethod;
    }

    /**
     * Loads the API, controller and telemetry classes without running their static initializers,
     * then caches their methods. A failure part way through leaves earlier methods set and later
     * ones null, which is why callers check each method they use.
     */
    private static void resolveApiMethods() {
        if (apiResolved) {
            return;
        }
        synchronized (MianbaoBallisticMissileCompat.class) {
            if (apiResolved) {
                return;
            }
            try {
                Class<?> apiClass = Class.forName(
                        API, false,
                        MianbaoBallisticMissileCompat.class.getClassLoader());
                Class<?> controllerClass = Class.forName(
                        CONTROLLER, false,
                        MianbaoBallisticMissileCompat.class.getClassLoader());
                Class<?> telemetryClass = Class.forName(
                        "net.mcreator.myfirstmod.api"
                                + ".BallisticMissileTelemetry",
                        false,
                        MianbaoBallisticMissileCompat.class.getClassLoader());
                findControllerMethod = apiClass.getMethod(
                        "findController", Entity.class);
                getTelemetryMethod = apiClass.getMethod(
                        "getTelemetry", Entity.class);
                setFlightControlMethod = controllerClass.getMethod(
                        "setFlightControl",
                        Vec3.class, double.class);
                telemetryPositionMethod = telemetryClass.getMethod("position");
                telemetryDirectionMethod = telemetryClass.getMethod(
                        "warheadDirection");
                telemetryVelocityMethod = telemetryClass.getMethod("velocity");
                telemetryIgnitedMethod = telemetryClass.getMethod("ignited");
                telemetryDockedMethod = telemetryClass.getMethod("docked");
            } catch (ReflectiveOperationException | RuntimeException
                    | LinkageError exception) {
                StabilizedTurret.LOGGER.debug(
                        "Mianbao ballistic missile API is unavailable", exception);
            }
            apiResolved = true;
        }
    }

    /**
     * Both entity methods are found with getDeclaredMethod and made accessible. If only the first
     * is found, the second stays null and callers fall back to the controller API.
     */
    private static void resolveUnrestrictedMethods() {
        if (unrestrictedResolved) {
            return;
        }
        synchronized (MianbaoBallisticMissileCompat.class) {
            if (unrestrictedResolved) {
                return;
            }
            try {
                Class<?> type = Class.forName(
                        "net.mcreator.myfirstmod.entity"
                                + ".BallisticMissileEntity",
                        false,
                        MianbaoBallisticMissileCompat.class.getClassLoader());
                unrestrictedDirectionMethod =
                        type.getDeclaredMethod("applyFlightDirection", Vec3.class);
                unrestrictedSpeedMethod =
                        type.getDeclaredMethod("applyControlledSpeed", double.class);
                unrestrictedDirectionMethod.setAccessible(true);
                unrestrictedSpeedMethod.setAccessible(true);
            } catch (ReflectiveOperationException | RuntimeException
                    | LinkageError exception) {
                StabilizedTurret.LOGGER.debug(
                        "Mianbao unrestricted ballistic control is unavailable",
                        exception);
            }
            unrestrictedResolved = true;
        }
    }

    /**
     * Returns an accessible static method, or null when the class or method is missing or the
     * method is an instance method. getDeclaredMethod looks only at the named class itself, not
     * its superclasses.
     */
    @Nullable
    private static Method findMethod(
            String className,
            String name,
            Class<?>... parameters
    ) {
        try {
            Class<?> type = Class.forName(
                    className, false,
                    MianbaoBallisticMissileCompat.class.getClassLoader());
            Method method = type.getDeclaredMethod(name, parameters);
            // Callers invoke this method with a null receiver, which only a static method accepts,
            // so instance methods are rejected here.
            if (!Modifier.isStatic(method.getModifiers())) {
                return null;
            }
            method.setAccessible(true);
            return method;
        } catch (ReflectiveOperationException | RuntimeException
                | LinkageError exception) {
            StabilizedTurret.LOGGER.debug(
                    "Mianbao ballistic launcher API is unavailable",
                    exception);
            return null;
        }
    }

    /**
     * Mirror of findMethod for instance methods: a static match is rejected because callers invoke
     * the method on the missile entity.
     */
    @Nullable
    private static Method findInstanceMethod(
            String className,
            String name,
            Class<?>... parameters
    ) {
        try {
            Class<?> type = Class.forName(
                    className, false,
                    MianbaoBallisticMissileCompat.class.getClassLoader());
            Method method = type.getDeclaredMethod(name, parameters);
            if (Modifier.isStatic(method.getModifiers())) {
                return null;
            }
            method.setAccessible(true);
            return method;
        } catch (ReflectiveOperationException | RuntimeException
                | LinkageError exception) {
            StabilizedTurret.LOGGER.debug(
                    "Mianbao ballistic missile API is unavailable",
                    exception);
            return null;
        }
    }

    /**
     * Returns a checked LauncherContext, or null when the level, reference or structure does not
     * match. DF-26 blocks are validated through their structure root. Other launchers must form a
     * straight line of five launcher blocks that share one facing and carry part indices 0 to 4.
     */
    @Nullable
    private static LauncherContext resolve(
            Level level,
            BindingRef reference
    ) {
        // The reference must accept this level through isSameTarget before any block is read.
        if (level == null || reference == null
                || !reference.isSameTarget(level)) {
            return null;
        }
        BlockState state = level.getBlockState(reference.pos());
        if (!isBindingTarget(state)) {
            return null;
        }
        if (state.getBlock() instanceof Df26BallisticMissileBlock) {
            BlockPos df26Root = Df26BallisticMissileBlock.structureRoot(
                    reference.pos(), state);
            BlockState rootState = level.getBlockState(df26Root);
            // The root must itself be a DF-26 block with the same facing, part 0 and cross values
            // 1 and 1; otherwise resolution fails. DF-26 contexts always carry orientation 0.
            if (rootState.getBlock()
                    instanceof Df26BallisticMissileBlock
                    && rootState.getValue(
                    Df26BallisticMissileBlock.FACING)
                    == state.getValue(Df26BallisticMissileBlock.FACING)
                    && rootState.getValue(
                    Df26BallisticMissileBlock.PART) == 0
                    && rootState.getValue(
                    Df26BallisticMissileBlock.CROSS_U) == 1
                    && rootState.getValue(
                    Df26BallisticMissileBlock.CROSS_V) == 1) {
                return new LauncherContext(
                        level,
                        reference.pos(), state, df26Root,
                        level.getBlockEntity(df26Root), Type.DF_26,
                        state.getValue(Df26BallisticMissileBlock.FACING), 0);
            }
            return null;
        }

        Property<?> facingProperty =
                state.getBlock().getStateDefinition().getProperty("facing");
        Property<?> partProperty =
                state.getBlock().getStateDefinition().getProperty("part");
        // The "facing" and "part" properties are looked up by name and must have the expected
        // property types; otherwise the block is not treated as a launcher.
        if (!(facingProperty instanceof DirectionProperty directionProperty)
                || !(partProperty instanceof IntegerProperty indexProperty)) {
            return null;
        }
        Direction facing = state.getValue(directionProperty);
        int part = state.getValue(indexProperty);

        // The root is found by stepping back along the facing by the part index. Example: a block
        // at z = 0 facing north with part 2 gives a root at z = 2, and the loop then checks z = 2,
        // 1, 0, -1 and -2 for parts 0 to 4.
        BlockPos root = reference.pos().relative(facing.getOpposite(), part);
        for (int index = 0; index < 5; index++) {
            BlockState structureState =
                    level.getBlockState(root.relative(facing, index));
            // Each of the five blocks must be a binding target with the same facing and an index
            // equal to its distance from the root; one wrong block makes the whole launcher
            // unresolvable.
            if (!isBindingTarget(structureState)
                    || structureState.getValue(directionProperty)
                    != facing
                    || structureState.getValue(indexProperty)
                    != index) {
                return null;
            }
        }
        BlockEntity blockEntity = level.getBlockEntity(root);
        // Orientation comes from the bound block's own state and defaults to 0 when that block has
        // no integer "orientation" property.
        Property<?> orientationProperty = state.getBlock()
                .getStateDefinition()
                .getProperty("orientation");
        int orientation = orientationProperty instanceof IntegerProperty property
                ? state.getValue(property)
                : 0;
        return new LauncherContext(
                level,
                reference.pos(), state, root, blockEntity, Type.NATIVE, facing,
                orientation);
    }

    /**
     * True only when all three coordinates are neither NaN nor infinite.
     */
    private static boolean finite(Vec3 vector) {
        return Double.isFinite(vector.x)
                && Double.isFinite(vector.y)
                && Double.isFinite(vector.z);
    }

    /**
     * The facing switch picks a local rotation that turns local +Y toward the facing. Each of the
     * three rotated unit axes is projected out of the Sable sub-level around the structure root.
     * The projected axes become the columns of a matrix, whose quaternion is stored together with
     * the docked flag.
     */
    private static void setDf26BaseRotation(
            Entity missile,
            Level level,
            BlockPos root,
            Direction facing
    ) {
        // Example: NORTH rotates -90 degrees about X, which takes +Y (0, 1, 0) to (0, 0, -1), the
        // north direction. SOUTH's +90 degrees gives (0, 0, 1), WEST's +90 degrees about Z gives
        // (-1, 0, 0), and EAST's -90 degrees gives (1, 0, 0).
        Quaternionf localRotation = switch (facing) {
            case UP -> new Quaternionf();
            case DOWN -> new Quaternionf().rotationX((float) Math.PI);
            case NORTH -> new Quaternionf().rotationX((float) -Math.PI / 2.0F);
            case SOUTH -> new Quaternionf().rotationX((float) Math.PI / 2.0F);
            case WEST -> new Quaternionf().rotationZ((float) Math.PI / 2.0F);
            case EAST -> new Quaternionf().rotationZ((float) -Math.PI / 2.0F);
        };
        Vec3 localOrigin = Vec3.atCenterOf(root);
        // Both the origin and each axis endpoint are projected, and their difference gives the
        // axis direction after projection, so the stored rotation follows what Sable.HELPER
        // reports for the structure's position.
        Vec3 worldOrigin = Sable.HELPER.projectOutOfSubLevel(level, localOrigin);
        Vec3 axisX = projectedAxis(level, localOrigin, worldOrigin, localRotation.transform(new Vector3f(1.0F, 0.0F, 0.0F)));
        Vec3 axisY = projectedAxis(level, localOrigin, worldOrigin, localRotation.transform(new Vector3f(0.0F, 1.0F, 0.0F)));
        Vec3 axisZ = projectedAxis(level, localOrigin, worldOrigin, localRotation.transform(new Vector3f(0.0F, 0.0F, 1.0F)));
        Matrix3f matrix = new Matrix3f();
        matrix.setColumn(0, new Vector3f((float) axisX.x, (float) axisX.y, (float) axisX.z));
        matrix.setColumn(1, new Vector3f((float) axisY.x, (float) axisY.y, (float) axisY.z));
        matrix.setColumn(2, new Vector3f((float) axisZ.x, (float) axisZ.y, (float) axisZ.z));
        // setFromNormalized expects orthonormal columns; the extra normalize keeps small float
        // drift from the projection out of the stored quaternion.
        Quaternionf rotation = new Quaternionf().setFromNormalized(matrix).normalize();
        CompoundTag data = missile.getPersistentData();
        data.putBoolean(DF26_DOCKED_TAG, true);
        data.putFloat(DF26_BASE_ROTATION_X_TAG, rotation.x);
        data.putFloat(DF26_BASE_ROTATION_Y_TAG, rotation.y);
        data.putFloat(DF26_BASE_ROTATION_Z_TAG, rotation.z);
        data.putFloat(DF26_BASE_ROTATION_W_TAG, rotation.w);
    }

    /**
     * Returns the unit direction of one local axis after projection. When the projected difference
     * is shorter than 1e-4 (squared length 1e-8), the unprojected local axis is used instead, so
     * the matrix never gets a zero column.
     */
    private static Vec3 projectedAxis(Level level, Vec3 localOrigin, Vec3 worldOrigin, Vector3f localAxis) {
        Vec3 endpoint = Sable.HELPER.projectOutOfSubLevel(level, localOrigin.add(localAxis.x, localAxis.y, localAxis.z));
        Vec3 projected = endpoint.subtract(worldOrigin);
        return projected.lengthSqr() < 1.0E-8D ? new Vec3(localAxis.x, localAxis.y, localAxis.z) : projected.normalize();
    }

    /**
     * Reads the stored base rotation only for DF-26 missiles. Only the W tag is checked for
     * presence, and a missing X, Y or Z reads as 0. The result is then normalized, so a non-finite
     * or near-zero quaternion returns null.
     */
    @Nullable
    private static Quaternionf df26BaseRotation(Entity missile) {
        if (missile == null || !isDf26(missile)) {
            return null;
        }
        CompoundTag data = missile.getPersistentData();
        if (!data.contains(DF26_BASE_ROTATION_W_TAG)) {
            return null;
        }
        return normalizedRotation(new Quaternionf(data.getFloat(DF26_BASE_ROTATION_X_TAG), data.getFloat(DF26_BASE_ROTATION_Y_TAG), data.getFloat(DF26_BASE_ROTATION_Z_TAG), data.getFloat(DF26_BASE_ROTATION_W_TAG)));
    }

    /**
     * Builds a ResourceLocation in the MOD_ID namespace.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }

    /**
     * Each launcher kind has a lookup key and a display name; resolve assigns NATIVE to five-block
     * launchers and DF_26 to DF-26 structures.
     */
    public enum Type {
        NATIVE("native", "原版弹道导弹"),
        DF_26("df_26", "DF-26洲际弹道导弹");
        private final String key;
        private final String displayName;
        Type(String key, String displayName) { this.key = key; this.displayName = displayName; }
        public String key() { return key; }
        public String displayName() { return displayName; }
        /**
         * Searches the values in order by key; an unknown or null key returns null instead of
         * throwing.
         */
        @Nullable public static Type byKey(String key) {
            for (Type value : values()) if (value.key.equals(key)) return value;
            return null;
        }
    }

    /**
     * Result of resolve: pos and state are the bound block, root is the structure root, and facing
     * and orientation are used for mounting. blockEntity is read at the root and may be null.
     */
    private record LauncherContext(Level level, BlockPos pos,
                                   BlockState state, BlockPos root,
                                   @Nullable BlockEntity blockEntity,
                                   Type type, Direction facing,
                                   int orientation) {
    }

    /**
     * Snapshot of one telemetry read, copied out of the other mod's telemetry object so callers
     * need no reflection.
     */
    public record Telemetry(Vec3 position, Vec3 warheadDirection,
                            Vec3 velocity, boolean ignited, boolean docked) {
    }
    private MianbaoBallisticMissileCompat() {}
}
