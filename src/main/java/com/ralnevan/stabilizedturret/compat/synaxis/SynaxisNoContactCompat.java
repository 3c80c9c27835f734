/*
 * Each public operation first checks that the mod is loaded and that reflection resolved;
 * otherwise it delegates to SablePairNoContactCompat. Reflection is resolved lazily, once, under
 * the class lock, and the outcome stays in static fields for the life of the process. Pair
 * operations reject invalid pairs before choosing a backend, so both backends see the same rules.
 * Reflective call failures are logged at most once, and the call then returns false or an empty
 * set. Later calls still go to the same backend.
 */
package com.ralnevan.stabilizedturret.compat.synaxis;

import com.ralnevan.stabilizedturret.StabilizedTurret;
import com.ralnevan.stabilizedturret.compat.sable.SablePairNoContactCompat;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;

/**
 * Optional bridge from Fire Control's body-pair constraints to Photomancy's
 * Synaxis no-contact service, resolved by reflection. When that backend is not
 * present, calls go to the built-in Sable backend.
 */
public final class SynaxisNoContactCompat {
    /**
     * The reflective backend is tried only while a mod with this id is loaded.
     */
    private static final String PHOTOMANCY_MOD_ID = "sable_schematic_api";
    private static final String PHYSICS_CLASS = "com.verr1.synaxis.foundation.physics.SynaxisPhysics";
    private static final String BODY_ID_CLASS = "com.verr1.synaxis.foundation.physics.BodyId";
    private static final String ACCESS_CLASS = "com.verr1.synaxis.foundation.physics.nocontact.NoContactAccess";

    /**
     * Set before the lookup runs, so a failed lookup is not retried and available keeps its first
     * result.
     */
    private static boolean reflectionResolved;
    private static boolean available;
    private static boolean failureLogged;
    /**
     * These handles are filled by resolveReflection and used only after it has returned true.
     */
    private static Constructor<?> bodyIdConstructor;
    private static Method liveBodiesMethod;
    private static Method noContactsMethod;
    private static Method bodyDimensionMethod;
    private static Method bodyUuidMethod;
    private static Method existsMethod;
    private static Method putMethod;
    private static Method removeMethod;

    public static boolean isAvailable() {
        return usePhotomancyBackend() || SablePairNoContactCompat.isAvailable();
    }

    public static Set<UUID> liveBodyIds(ServerLevel level) {
        if (!usePhotomancyBackend()) {
            return SablePairNoContactCompat.liveBodyIds(level);
        }
        try {
            // liveBodies is invoked statically with the level; any result that is not Iterable
            // gives an empty set.
            Object value = liveBodiesMethod.invoke(null, level);
            if (!(value instanceof Iterable<?> bodies)) return Set.of();
            Set<UUID> result = new HashSet<>();
            for (Object body : bodies) {
                // Bodies from another dimension are skipped, and ids matched by isGround are left
                // out of the result.
                if (body == null || !level.dimension().equals(bodyDimensionMethod.invoke(body))) continue;
                Object id = bodyUuidMethod.invoke(body);
                if (id instanceof UUID uuid && !isGround(uuid)) result.add(uuid);
            }
            return Set.copyOf(result);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            logFailure(exception);
            return Set.of();
        }
    }

    public static boolean exists(ServerLevel level, UUID first, UUID second) {
        if (!valid(first, second)) return false;
        if (!usePhotomancyBackend()) {
            return SablePairNoContactCompat.exists(level, first, second);
        }
        try {
            // noContacts supplies the access object, and each UUID is wrapped in a BodyId built
            // from the level's dimension; a null or non-Boolean result counts as false.
            Object access = noContactsMethod.invoke(null);
            return Boolean.TRUE.equals(existsMethod.invoke(
                access, level, bodyId(level, first), bodyId(level, second)));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            logFailure(exception);
            return false;
        }
    }

    public static boolean put(ServerLevel level, UUID first, UUID second) {
        if (!valid(first, second)) return false;
        if (!usePhotomancyBackend()) {
            return SablePairNoContactCompat.put(level, first, second);
        }
        try {
            Object access = noContactsMethod.invoke(null);
            Object result = putMethod.invoke(
                access, level, bodyId(level, first), bodyId(level, second));
            if (!(result instanceof Enum<?> update)) return false;
            // Constants are matched by name, so no compile-time reference to the enum type is
            // needed; any other constant or a non-enum result reports false.
            return "CREATED".equals(update.name()) || "QUEUED".equals(update.name());
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            logFailure(exception);
            return false;
        }
    }

    public static boolean remove(ServerLevel level, UUID first, UUID second) {
        if (!valid(first, second)) return false;
        if (!usePhotomancyBackend()) {
            return SablePairNoContactCompat.remove(level, first, second);
        }
        try {
            Object access = noContactsMethod.invoke(null);
            Object result = removeMethod.invoke(
                access, level, bodyId(level, first), bodyId(level, second));
            if (!(result instanceof Enum<?> update)) return false;
            // NOT_FOUND also counts as success, so removing a pair that was never stored returns
            // true.
            return "REMOVED".equals(update.name()) || "NOT_FOUND".equals(update.name());
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            logFailure(exception);
            return false;
        }
    }

    public static void clearFallback(ServerLevel level) {
        // Only the built-in Sable fallback is cleared here.
        SablePairNoContactCompat.clear(level);
    }

    public static String backendName() {
        return usePhotomancyBackend() ? "Photomancy/Synaxis" : "built-in Sable";
    }

    public static boolean isPhotomancyBackend() {
        return usePhotomancyBackend();
    }

    /**
     * The && short-circuits, so reflection is never attempted, and its flags stay unset, while the
     * mod is absent.
     */
    private static boolean usePhotomancyBackend() {
        return ModList.get().isLoaded(PHOTOMANCY_MOD_ID) && resolveReflection();
    }

    private static Object bodyId(ServerLevel level, UUID id)
        throws ReflectiveOperationException {
        return bodyIdConstructor.newInstance(level.dimension(), id);
    }

    /**
     * Rejects null ids, a body paired with itself, and any id matched by isGround.
     */
    private static boolean valid(UUID first, UUID second) {
        return first != null && second != null && !first.equals(second)
            && !isGround(first) && !isGround(second);
    }

    private static boolean isGround(UUID id) {
        return id.getMostSignificantBits() == 0L && id.getLeastSignificantBits() == 0L;
    }

    /**
     * Class.forName is called with initialize false, so the classes are looked up without running
     * their static initializers. Missing classes or methods surface as
     * ReflectiveOperationException or LinkageError and leave available false; a RuntimeException
     * is not caught here.
     */
    private static synchronized boolean resolveReflection() {
        if (reflectionResolved) return available;
        reflectionResolved = true;
        try {
            ClassLoader loader = SynaxisNoContactCompat.class.getClassLoader();
            Class<?> physicsClass = Class.forName(PHYSICS_CLASS, false, loader);
            Class<?> bodyIdClass = Class.forName(BODY_ID_CLASS, false, loader);
            Class<?> accessClass = Class.forName(ACCESS_CLASS, false, loader);
            bodyIdConstructor = bodyIdClass.getConstructor(ResourceKey.class, UUID.class);
            liveBodiesMethod = physicsClass.getMethod("liveBodies", Level.class);
            noContactsMethod = physicsClass.getMethod("noContacts");
            bodyDimensionMethod = bodyIdClass.getMethod("dimension");
            bodyUuidMethod = bodyIdClass.getMethod("id");
            existsMethod = accessClass.getMethod(
                "exists", ServerLevel.class, bodyIdClass, bodyIdClass);
            putMethod = accessClass.getMethod("put", ServerLevel.class, bodyIdClass, bodyIdClass);
            removeMethod = accessClass.getMethod("remove", ServerLevel.class, bodyIdClass, bodyIdClass);
            available = true;
        } catch (ReflectiveOperationException | LinkageError exception) {
            available = false;
        }
        return available;
    }

    /**
     * Only the first failure in the process is logged; later failures return their fallback value
     * without logging.
     */
    private static void logFailure(Throwable exception) {
        if (failureLogged) return;
        failureLogged = true;
        StabilizedTurret.LOGGER.warn(
            "Unable to use Photomancy/Synaxis body-pair no-contact constraints; "
                + "Fire Control will use its built-in Sable backend",
            exception);
    }

    private SynaxisNoContactCompat() {}
}
