/*
 * Keeps contacts switched off between chosen pairs of Sable sub-levels by creating one free
 * constraint per unordered pair and disabling contacts on it. put creates the constraint through
 * the physics pipeline, exists checks it and drops dead handles, and remove and clear tear handles
 * down; all of them share the HANDLES map and hold its lock. The configuration constructor,
 * addConstraint and the handle methods are looked up by reflection once, on first need. If that
 * lookup fails, put and the handle helpers do nothing useful, and a single warning is logged. Pair
 * order does not matter because BodyPair sorts the two ids.
 */
package com.ralnevan.stabilizedturret.compat.sable;

import com.ralnevan.stabilizedturret.StabilizedTurret;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Disables contacts between specific pairs of Sable sub-levels. Each pair is joined by a
 * free constraint (resolved reflectively) with contacts turned off, and one handle is kept
 * per body pair and level.
 */
public final class SablePairNoContactCompat {
    /**
     * The two package locations tried for the configuration class. resolveReflection prefers this
     * one and falls back to LEGACY_CONFIGURATION only on ClassNotFoundException.
     */
    private static final String MODERN_CONFIGURATION =
            "dev.ryanhcode.sable.api.physics.constraint.FreeConstraintConfiguration";
    private static final String LEGACY_CONFIGURATION =
            "dev.ryanhcode.sable.api.physics.constraint.free.FreeConstraintConfiguration";

    /**
     * Constraint handles keyed by level, then by sorted body pair. Weak keys let an unloaded level
     * be collected. Every access happens while synchronized on this map, and empty inner maps are
     * removed, so a level keeps an entry only while it has handles.
     */
    private static final Map<ServerLevel, Map<BodyPair, Object>> HANDLES = new WeakHashMap<>();
    /**
     * Set on the first resolution attempt, whether it succeeds or not, so a failed lookup is never
     * retried and available keeps its first result.
     */
    private static boolean reflectionResolved;
    private static boolean available;
    /**
     * Limits the warning to one per run, no matter how many calls fail.
     */
    private static boolean failureLogged;

    /**
     * Filled only by resolveReflection and used only after it has returned true.
     */
    private static Constructor<?> configurationConstructor;
    private static Method addConstraintMethod;
    private static Method contactsMethod;
    private static Method removeMethod;
    private static Method validMethod;

    public static boolean isAvailable() {
        return resolveReflection();
    }

    /**
     * Collects the ids of every server sub-level in the level that is not removed, skipping null
     * ids and any id isGround matches. It returns an unmodifiable copy.
     */
    public static Set<UUID> liveBodyIds(ServerLevel level) {
        Set<UUID> result = new HashSet<>();
        for (SubLevel candidate : SubLevelContainer.getContainer(level).getAllSubLevels()) {
            if (candidate instanceof ServerSubLevel body && !body.isRemoved()) {
                UUID id = body.getUniqueId();
                if (id != null && !isGround(id)) {
                    result.add(id);
                }
            }
        }
        return Set.copyOf(result);
    }

    public static boolean exists(ServerLevel level, UUID first, UUID second) {
        if (!validPair(first, second)) {
            return false;
        }

        // A stored handle that is no longer valid is pruned here as a side effect, and the level
        // entry goes too once it is empty, so a later put recreates the constraint.
        BodyPair pair = BodyPair.of(first, second);
        synchronized (HANDLES) {
            Map<BodyPair, Object> handles = HANDLES.get(level);
            Object handle = handles == null ? null : handles.get(pair);
            if (handle == null) {
                return false;
            }
            if (isHandleValid(handle)) {
                return true;
            }
            handles.remove(pair);
            if (handles.isEmpty()) {
                HANDLES.remove(level);
            }
            return false;
        }
    }

    /** @return true only when a new constraint was created. */
    public static boolean put(ServerLevel level, UUID first, UUID second) {
        // An invalid pair or unavailable reflection gives false before any state is touched.
        if (!validPair(first, second) || !resolveReflection()) {
            return false;
        }

        BodyPair pair = BodyPair.of(first, second);
        synchronized (HANDLES) {
            // The level map is created up front, and every false return below removes it again if
            // it is still empty, so a failed put leaves no empty entry behind.
            Map<BodyPair, Object> handles = HANDLES.computeIfAbsent(level, ignored -> new HashMap<>());
            Object current = handles.get(pair);
            // A still-valid constraint means nothing new is made. A stale one is dropped and
            // replaced.
            if (current != null && isHandleValid(current)) {
                return false;
            }
            if (current != null) {
                handles.remove(pair);
            }

            SubLevelContainer container = SubLevelContainer.getContainer(level);
            SubLevel firstCandidate = container.getSubLevel(pair.first);
            SubLevel secondCandidate = container.getSubLevel(pair.second);
            // Both bodies must be live server sub-levels with a known centre of mass, because the
            // constraint anchors are built from those centres.
            if (!(firstCandidate instanceof ServerSubLevel firstBody)
                    || !(secondCandidate instanceof ServerSubLevel secondBody)
                    || firstBody.isRemoved()
                    || secondBody.isRemoved()
                    || firstBody.getMassTracker() == null
                    || secondBody.getMassTracker() == null
                    || firstBody.getMassTracker().getCenterOfMass() == null
                    || secondBody.getMassTracker().getCenterOfMass() == null) {
                if (handles.isEmpty()) {
                    HANDLES.remove(level);
                }
                return false;
            }

            try {
                PhysicsPipeline pipeline = SubLevelPhysicsSystem.require(level).getPipeline();
                // The anchors are copies of each body's centre of mass, paired with an identity
                // rotation, and are passed to the constructor resolved as (Vector3dc, Vector3dc,
                // Quaterniondc).
                Object configuration = configurationConstructor.newInstance(
                        new Vector3d(firstBody.getMassTracker().getCenterOfMass()),
                        new Vector3d(secondBody.getMassTracker().getCenterOfMass()),
                        new Quaterniond());
                Object handle = addConstraintMethod.invoke(pipeline, firstBody, secondBody, configuration);
                if (handle == null) {
                    if (handles.isEmpty()) {
                        HANDLES.remove(level);
                    }
                    return false;
                }

                // Contacts are switched off right after creation. If the handle reports invalid
                // afterwards, it is removed and not stored.
                contactsMethod.invoke(handle, false);
                if (!isHandleValid(handle)) {
                    safeRemove(handle);
                    if (handles.isEmpty()) {
                        HANDLES.remove(level);
                    }
                    return false;
                }
                handles.put(pair, handle);
                return true;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
                // Any reflective, runtime or linkage failure is logged once, with an
                // InvocationTargetException unwrapped to its cause, and the call reports that no
                // constraint was created.
                if (handles.isEmpty()) {
                    HANDLES.remove(level);
                }
                logFailure(unwrap(exception));
                return false;
            }
        }
    }

    public static boolean remove(ServerLevel level, UUID first, UUID second) {
        if (!validPair(first, second)) {
            return false;
        }
        // Returns true for any valid pair, whether or not a handle was stored. The map entry is
        // removed before the constraint is torn down.
        synchronized (HANDLES) {
            Map<BodyPair, Object> handles = HANDLES.get(level);
            if (handles == null) {
                return true;
            }
            Object handle = handles.remove(BodyPair.of(first, second));
            if (handles.isEmpty()) {
                HANDLES.remove(level);
            }
            if (handle != null) {
                safeRemove(handle);
            }
            return true;
        }
    }

    public static void clear(ServerLevel level) {
        synchronized (HANDLES) {
            // Detaches the whole level map first, then removes each constraint that is still
            // valid.
            Map<BodyPair, Object> handles = HANDLES.remove(level);
            if (handles == null) {
                return;
            }
            for (Object handle : handles.values()) {
                safeRemove(handle);
            }
        }
    }

    /**
     * Only an isValid result equal to Boolean.TRUE counts. A null or false result, or an
     * exception, means invalid.
     */
    private static boolean isHandleValid(Object handle) {
        if (handle == null || !resolveReflection()) {
            return false;
        }
        try {
            return Boolean.TRUE.equals(validMethod.invoke(handle));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            logFailure(unwrap(exception));
            return false;
        }
    }

    private static void safeRemove(Object handle) {
        if (handle == null || !resolveReflection()) {
            return;
        }
        try {
            // remove is called only while the handle still reports valid, so removing twice, or
            // removing an already-dead constraint, does nothing.
            if (Boolean.TRUE.equals(validMethod.invoke(handle))) {
                removeMethod.invoke(handle);
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            logFailure(unwrap(exception));
        }
    }

    /**
     * Synchronized on the class, so concurrent callers trigger only one lookup. Classes are loaded
     * through this class's loader without being initialized.
     */
    private static synchronized boolean resolveReflection() {
        if (reflectionResolved) {
            return available;
        }
        reflectionResolved = true;

        try {
            ClassLoader loader = SablePairNoContactCompat.class.getClassLoader();
            Class<?> configurationClass;
            try {
                configurationClass = Class.forName(MODERN_CONFIGURATION, false, loader);
            } catch (ClassNotFoundException ignored) {
                configurationClass = Class.forName(LEGACY_CONFIGURATION, false, loader);
            }
            configurationConstructor = configurationClass.getConstructor(
                    Vector3dc.class, Vector3dc.class, Quaterniondc.class);

            // Takes the first public addConstraint method with three parameters without matching
            // its parameter types.
            for (Method method : PhysicsPipeline.class.getMethods()) {
                if ("addConstraint".equals(method.getName()) && method.getParameterCount() == 3) {
                    addConstraintMethod = method;
                    break;
                }
            }
            if (addConstraintMethod == null) {
                // Thrown so that a missing method takes the same failure path as a missing class.
                throw new NoSuchMethodException("addConstraint");
            }

            Class<?> handleClass = Class.forName(
                    "dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle", false, loader);
            contactsMethod = handleClass.getMethod("setContactsEnabled", boolean.class);
            removeMethod = handleClass.getMethod("remove");
            validMethod = handleClass.getMethod("isValid");
            available = true;
        } catch (ReflectiveOperationException | LinkageError exception) {
            available = false;
            logFailure(exception);
        }
        return available;
    }

    /**
     * Returns the cause of an InvocationTargetException, or the exception itself when there is no
     * cause, so the log shows the error thrown inside the invoked method.
     */
    private static Throwable unwrap(Throwable exception) {
        return exception instanceof InvocationTargetException invocation && invocation.getCause() != null
                ? invocation.getCause()
                : exception;
    }

    private static void logFailure(Throwable exception) {
        if (failureLogged) {
            return;
        }
        failureLogged = true;
        StabilizedTurret.LOGGER.warn(
                "Unable to use Fire Control's built-in Sable body-pair no-contact backend", exception);
    }

    /**
     * A usable pair needs two non-null, distinct ids, and isGround must match neither of them.
     */
    private static boolean validPair(UUID first, UUID second) {
        return first != null && second != null && !first.equals(second)
                && !isGround(first) && !isGround(second);
    }

    private static boolean isGround(UUID id) {
        return id.getMostSignificantBits() == 0L && id.getLeastSignificantBits() == 0L;
    }

    private record BodyPair(UUID first, UUID second) {
        private static BodyPair of(UUID first, UUID second) {
            // Orders the ids with UUID.compareTo, so (a, b) and (b, a) produce equal records and
            // share one map key.
            return first.compareTo(second) <= 0
                    ? new BodyPair(first, second)
                    : new BodyPair(second, first);
        }
    }

    private SablePairNoContactCompat() {
    }
}
