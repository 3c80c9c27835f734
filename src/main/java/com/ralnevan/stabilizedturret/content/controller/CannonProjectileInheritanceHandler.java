/*
 * Server-side event handlers replace the launch velocity of CBC projectiles fired near
 * pod-controlled cannons with a zero-spread solution from the closest bound mount, then guard that
 * velocity for a few ticks. State lives in static UUID-keyed concurrent collections. On join the
 * handler either applies the launch and queues a next-tick reapply, or queues retries. Each
 * pre-tick consumes the reapply, counts retries down, or checks the guarded velocity. Leaving the
 * level clears the entries unless the entity was only unloaded.
 */
package com.ralnevan.stabilizedturret.content.controller;

import com.ralnevan.stabilizedturret.StabilizedTurret;

import dev.ryanhcode.sable.Sable;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

public final class CannonProjectileInheritanceHandler {
    private static final String CBC_PROJECTILE = "rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile";
    /**
     * Projectiles to reapply once on their next tick, after a launch that succeeded at join.
     */
    private static final Set<UUID> VERIFY_NEXT_TICK = ConcurrentHashMap.newKeySet();
    /**
     * Remaining apply attempts per projectile; a stored 1 means the next failure is final.
     */
    private static final Map<UUID, Integer> APPLY_RETRIES = new ConcurrentHashMap<>();
    /**
     * Latest failure reason per projectile, consumed and logged when retries run out.
     */
    private static final Map<UUID, String> LAST_FAILURE = new ConcurrentHashMap<>();
    /**
     * Expected next-tick velocity per launched projectile, used to detect and undo late
     * overwrites.
     */
    private static final Map<UUID, LaunchGuard> LAUNCH_GUARDS = new ConcurrentHashMap<>();
    /**
     * Profile keys and failure reasons already logged, so each distinct value is logged only once.
     */
    private static final java.util.Set<String> LOGGED_SUCCESSFUL_PROFILES = ConcurrentHashMap.newKeySet();
    private static final java.util.Set<String> LOGGED_FAILURE_REASONS = ConcurrentHashMap.newKeySet();

    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        Entity projectile = event.getEntity();
        if (!isCbcProjectile(projectile)) return;
        // applyDeterministicLaunch fails while the projectile is inside a Sable plot, so it is not
        // tried now; it gets four retries instead, but only when a pod-controlled cannon is
        // nearby.
        if (isInsideSablePlot(projectile)) {
            if (ControllerTracker.hasNearbyPodControlledCannon(projectile)) APPLY_RETRIES.put(projectile.getUUID(), 4);
            return;
        }
        if (!ControllerTracker.hasNearbyPodControlledCannon(projectile)) return;

        if (applyDeterministicLaunch(projectile)) {
            // Re-apply the launch on the next tick in case it was overwritten after joining.
            VERIFY_NEXT_TICK.add(projectile.getUUID());
        } else {
            APPLY_RETRIES.put(projectile.getUUID(), 4);
        }
    }

    public static void onEntityTickPre(EntityTickEvent.Pre event) {
        Entity projectile = event.getEntity();
        if (projectile.level().isClientSide()) return;
        // Runs for every entity, so all lookups are skipped while nothing is pending.
        if (VERIFY_NEXT_TICK.isEmpty() && APPLY_RETRIES.isEmpty() && LAUNCH_GUARDS.isEmpty()) return;
        UUID id = projectile.getUUID();
        // The one-shot reapply takes priority over retries and guards; if it fails, three retries
        // follow.
        if (VERIFY_NEXT_TICK.remove(id)) {
            if (!applyDeterministicLaunch(projectile)) APPLY_RETRIES.put(id, 3);
            return;
        }
        Integer retries = APPLY_RETRIES.get(id);
        // With no retries pending, only a launch guard, if any, is checked.
        if (retries == null) {
            verifyDeterministicLaunch(projectile);
            return;
        }
        // Retry countdown: with a count of 4 the ticks see 4, 3 and 2, each storing one less. The
        // tick that sees 1 is the last attempt, after which the reason is logged if it is new.
        if (applyDeterministicLaunch(projectile)) {
            APPLY_RETRIES.remove(id);
        } else if (retries <= 1) {
            APPLY_RETRIES.remove(id);
            String reason = LAST_FAILURE.remove(id);
            if (reason == null) reason = "unknown";
            if (LOGGED_FAILURE_REASONS.add(reason)) StabilizedTurret.LOGGER.warn("Unable to apply pod cannon zero-spread ballistics; further failures with reason={} are suppressed", reason);
        } else APPLY_RETRIES.put(id, retries - 1);
    }

    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        Entity projectile = event.getEntity();
        if (!isCbcProjectile(projectile)) return;
        Entity.RemovalReason reason = projectile.getRemovalReason();
        // Entries for unloaded projectiles stay in the collections; every other removal reason
        // clears all four.
        if (reason == Entity.RemovalReason.UNLOADED_TO_CHUNK || reason == Entity.RemovalReason.UNLOADED_WITH_PLAYER) return;
        UUID id = projectile.getUUID();
        VERIFY_NEXT_TICK.remove(id);
        APPLY_RETRIES.remove(id);
        LAST_FAILURE.remove(id);
        LAUNCH_GUARDS.remove(id);
    }

    private static boolean applyDeterministicLaunch(Entity projectile) {
        // Each failure stores its reason through fail and returns false.
        if (isInsideSablePlot(projectile)) return fail(projectile, "awaiting_sable_world_space_projectile");
        StabilizerControllerBlockEntity controller = ControllerTracker.findForPodControlledCbcProjectile(projectile);
        if (controller == null || controller.getLevel() == null) return fail(projectile, "no_active_controller_or_projected_muzzle_within_32_blocks");
        Vec3 rawTarget = controller.getPodGuidanceTarget();
        if (rawTarget == null) return fail(projectile, "no_pod_guidance_target");

        BindingRef bestMount = null;
        CannonBallisticsCompat.ShotProfile bestProfile = null;
        // Starts at 32 squared, so only mounts whose muzzle lies within 32 blocks of the
        // projectile qualify; because of <=, a later mount wins a tie.
        double best = 32.0 * 32.0;
        Vec3 actualStart = projectile.position();
        for (BindingRef mount : controller.getCannonMountBindings()) {
            // Skips mounts bound to another level or without an assembled cannon, as well as
            // mounts whose adjusted profile is null.
            if (!mount.isSameTarget(controller.getLevel()) || !CannonMountCompat.hasAssembledCannon(controller.getLevel(), mount)) continue;
            CannonBallisticsCompat.ShotProfile profile = CannonBallisticsCompat.analyzeSpawnedProjectile(controller.getLevel(), mount, projectile);
            profile = PodControlledCannonBallistics.apply(profile);
            if (profile == null) continue;
            // The entity position is only used to pick the mount whose muzzle is closest to the projectile.
            double distance = profile.muzzle().distanceToSqr(actualStart);
            if (distance <= best) {
                best = distance;
                bestMount = mount;
                bestProfile = profile;
            }
        }
        if (bestMount == null || bestProfile == null) return fail(projectile, "no_compatible_bound_mount_profile");

        Vec3 direction = controller.getCannonBallisticLaunchDirection(bestMount, bestProfile, rawTarget);
        if (direction == null || direction.lengthSqr() < 1.0e-10) return fail(projectile, "ballistic_launch_solution_failed");
        // Launch velocity is the unit direction times muzzle speed plus the carrier's velocity;
        // e.g. direction (0,0,1), speed 4 and carrier (0.5,0,0) give (0.5,0,4).
        Vec3 launchVelocity = direction.scale(bestProfile.muzzleSpeed()).add(bestProfile.carrierVelocity());
        if (!isFinite(launchVelocity)) return fail(projectile, "non_finite_launch_velocity");

        // Clear CBC's pending nextVelocity so it is not applied on top of the launch velocity.
        writeField(projectile, "nextVelocity", null);
        // Marks the projectile before its motion is set; the orientation is aligned only if a
        // matching one-argument setOrientation exists.
        ManagedCannonDamage.mark(projectile);
        projectile.setDeltaMovement(launchVelocity);
        projectile.hasImpulse = true;
        invokeCompatible(projectile, "setOrientation", launchVelocity.normalize());

        // The guard holds the velocity expected after one tick of the profile's drag and gravity,
        // and is checked on two ticks.
        LAUNCH_GUARDS.put(projectile.getUUID(), new LaunchGuard(
            advanceVelocity(launchVelocity, bestProfile), bestProfile.gravity(), bestProfile.drag(),
            bestProfile.quadraticDrag(), 2, false));
        APPLY_RETRIES.remove(projectile.getUUID());
        LAST_FAILURE.remove(projectile.getUUID());
        // Success is logged once per cannon type and projectile pair.
        String profileKey = bestProfile.cannonType() + "|" + bestProfile.projectile();
        if (LOGGED_SUCCESSFUL_PROFILES.add(profileKey)) StabilizedTurret.LOGGER.info(
            "Pod cannon deterministic profile active: cannon={} projectile={} muzzleSpeed={} carrier=({}, {}, {}) spread=0",
            bestProfile.cannonType(), bestProfile.projectile(), format(bestProfile.muzzleSpeed()),
            format(bestProfile.carrierVelocity().x), format(bestProfile.carrierVelocity().y), format(bestProfile.carrierVelocity().z));
        return true;
    }

    /**
     * Compares the projectile's velocity with the guard's expectation; on a deviation it forces
     * the expected velocity back and clears CBC's pending velocity.
     */
    private static void verifyDeterministicLaunch(Entity projectile) {
        UUID id = projectile.getUUID();
        LaunchGuard guard = LAUNCH_GUARDS.get(id);
        if (guard == null) return;
        Vec3 actual = projectile.getDeltaMovement();
        // Guarding ends without correction on a zero or non-finite velocity, a pending CBC
        // nextVelocity, or an inGround flag that reads true.
        if (!isFinite(actual) || actual.lengthSqr() < 1.0e-8 || readField(projectile, "nextVelocity") != null || readBooleanField(projectile, "inGround")) {
            LAUNCH_GUARDS.remove(id);
            return;
        }
        Vec3 expected = guard.expectedVelocity();
        double dot = MthClamp.dotNormalized(actual, expected);
        double actualSpeed = actual.length();
        double expectedSpeed = expected.length();
        double speedError = expectedSpeed < 1.0e-8 ? 0.0 : Math.abs(actualSpeed - expectedSpeed) / expectedSpeed;
        // A velocity counts as overwritten when its direction differs by more than 0.35 degrees or
        // its speed by more than 2.5%; e.g. expected speed 4 and actual 4.12 is 3% off and is
        // corrected.
        boolean overwritten = dot < Math.cos(Math.toRadians(0.35)) || speedError > 0.025;
        Vec3 accepted = actual;
        boolean logged = guard.logged();
        if (overwritten) {
            projectile.setDeltaMovement(expected);
            projectile.hasImpulse = true;
            invokeCompatible(projectile, "setOrientation", expected.normalize());
            writeField(projectile, "nextVelocity", null);
            // The accepted velocity, corrected or not, is advanced one tick to form the next
            // expectation. The logged flag carries over, so each projectile warns at most once.
            accepted = expected;
            if (!logged) {
                StabilizedTurret.LOGGER.warn("Corrected late CBC projectile launch overwrite: id={} angle={}deg speedError={}%",
                    id, format(Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, dot))))), format(speedError * 100.0));
                logged = true;
            }
        }
        // Starting from 2, the guard checks two ticks and is then dropped.
        int remaining = guard.ticksRemaining() - 1;
        if (remaining <= 0) LAUNCH_GUARDS.remove(id);
        else LAUNCH_GUARDS.put(id, new LaunchGuard(advanceVelocity(accepted, guard.gravity(), guard.drag(), guard.quadraticDrag()),
            guard.gravity(), guard.drag(), guard.quadraticDrag(), remaining, logged));
    }

    private static Vec3 advanceVelocity(Vec3 velocity, CannonBallisticsCompat.ShotProfile profile) {
        return advanceVelocity(velocity, profile.gravity(), profile.drag(), profile.quadraticDrag());
    }

    /**
     * Mirrors the velocity update of CannonProjectileFlight.step: drag along the velocity, capped
     * at the speed, then gravity added to y.
     */
    private static Vec3 advanceVelocity(Vec3 velocity, double gravity, double drag, boolean quadratic) {
        double speed = velocity.length();
        double dragMagnitude = Math.max(0.0, drag) * speed;
        if (quadratic) dragMagnitude *= speed;
        dragMagnitude = Math.min(dragMagnitude, speed);
        Vec3 dragAcceleration = speed > 1.0e-10 ? velocity.normalize().scale(-dragMagnitude) : Vec3.ZERO;
        return velocity.add(dragAcceleration).add(0.0, gravity, 0.0);
    }

    /**
     * Any runtime or linkage error from Sable counts as not inside a plot.
     */
    private static boolean isInsideSablePlot(Entity entity) {
        try {
            return Sable.HELPER.getContaining(entity) != null;
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Matches by class name along the superclass chain, so CBC classes are never referenced
     * directly.
     */
    private static boolean isCbcProjectile(Entity projectile) {
        for (Class<?> type = projectile.getClass(); type != null; type = type.getSuperclass()) {
            if (CBC_PROJECTILE.equals(type.getName())) return true;
        }
        return false;
    }

    /**
     * Always returns false, so callers can return its result directly.
     */
    private static boolean fail(Entity projectile, String reason) {
        LAST_FAILURE.put(projectile.getUUID(), reason);
        return false;
    }

    private static boolean isFinite(Vec3 vector) {
        return vector != null && Double.isFinite(vector.x) && Double.isFinite(vector.y) && Double.isFinite(vector.z);
    }

    private static String format(double value) {
        return String.format(Locale.ROOT, "%.4f", value);
    }

    /**
     * Missing fields and reflective errors are ignored, leaving the value unchanged.
     */
    private static void writeField(Object instance, String name, Object value) {
        Field field = findField(instance.getClass(), name);
        if (field == null) return;
        try { field.setAccessible(true); field.set(instance, value); } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {}
    }

    /**
     * Returns null for a missing field or an error, the same result as a field holding null.
     */
    private static Object readField(Object instance, String name) {
        Field field = findField(instance.getClass(), name);
        if (field == null) return null;
        try { field.setAccessible(true); return field.get(instance); } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) { return null; }
    }

    /**
     * Anything other than a Boolean true, including a missing field, reads as false.
     */
    private static boolean readBooleanField(Object instance, String name) {
        Object value = readField(instance, name);
        return value instanceof Boolean bool && bool;
    }

    private static Field findField(Class<?> type, String name) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            try { return current.getDeclaredField(name); } catch (NoSuchFieldException ignored) {}
        }
        return null;
    }

    /**
     * Holds the expected velocity, the drag model used to advance it, the ticks left to check, and
     * whether a correction was already logged.
     */
    private record LaunchGuard(Vec3 expectedVelocity, double gravity, double drag,
                               boolean quadraticDrag, int ticksRemaining, boolean logged) {
    }

    private static final class MthClamp {
        /**
         * Returns the cosine of the angle between the vectors, clamped to [-1, 1] for acos; a
         * near-zero vector yields 1, as if aligned.
         */
        private static double dotNormalized(Vec3 first, Vec3 second) {
            double denominator = first.length() * second.length();
            return denominator < 1.0e-12 ? 1.0 : Math.max(-1.0, Math.min(1.0, first.dot(second) / denominator));
        }
    }

    /**
     * Calls the first declared one-argument method with this name whose parameter accepts the
     * value's class, searching the most derived class first. A null value matches any such method,
     * and errors give null.
     */
    private static Object invokeCompatible(Object instance, String name, Object value) {
        if (instance == null) return null;
        for (Class<?> type = instance.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (!method.getName().equals(name) || method.getParameterCount() != 1) continue;
                if (value != null && !method.getParameterTypes()[0].isAssignableFrom(value.getClass())) continue;
                try {
                    method.setAccessible(true);
                    return method.invoke(instance, value);
                } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                    return null;
                }
            }
        }
        return null;
    }

    private CannonProjectileInheritanceHandler() {
    }
}
