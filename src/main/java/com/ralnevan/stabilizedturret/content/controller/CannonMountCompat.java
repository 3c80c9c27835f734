/*
 * Aims and fires a cannon mount block entity and the entity its getContraption returns, reaching
 * their members by reflection, by name and signature. The query methods each resolve a BindingRef
 * to the mount, then read that entity, and report null, false or -1 when either is missing or
 * removed. Firing is split in two: setAutomaticFire only records a request tick and power in weak,
 * synchronized maps keyed by mount, and onServerTickPost drives the fire signal each tick while
 * the request is fresh. A caller must therefore repeat the powered request at least every two
 * ticks to keep firing. Aiming runs pointAssembledCannonAt, which solves a direction, into
 * pointAssembledCannonAlong, which turns it into mount yaw and pitch.
 */
package com.ralnevan.stabilizedturret.content.controller;

import com.ralnevan.stabilizedturret.StabilizedTurret;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Subscribing under modid create_fire_control is what delivers ServerTickEvent.Post to
 * onServerTickPost.
 */
@EventBusSubscriber(modid = "create_fire_control")
public final class CannonMountCompat {
    /**
     * A request stays fresh for ages 0 to 2 inclusive, so one made at tick 100 is re-applied
     * through tick 102 and released at tick 103.
     */
    private static final long FIRE_REQUEST_GRACE_TICKS = 2L;
    /**
     * Last signal value this class drove into each mount, recorded only after a drive succeeds; it
     * supplies the "previous" argument and decides whether a release has anything to turn off.
     */
    private static final Map<BlockEntity, Boolean> VIRTUAL_FIRE_STATES =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Server tick of each mount's latest powered request; the tick handler iterates it under its
     * own lock and prunes stale or failed entries.
     */
    private static final Map<BlockEntity, Long> ACTIVE_FIRE_REQUESTS =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Power per mount, already clamped to 1..15; the tick handler reads it with a default of 15
     * when absent.
     */
    private static final Map<BlockEntity, Integer> ACTIVE_FIRE_POWERS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private CannonMountCompat() {
    }

    /**
     * Classification is by shape only: the class must expose public no-argument getContraption and
     * getContraptionDirection methods, whatever they return.
     */
    public static boolean isCannonMount(BlockEntity blockEntity) {
        return findNoArgMethod(blockEntity.getClass(), "getContraption") != null
                && findNoArgMethod(blockEntity.getClass(), "getContraptionDirection") != null;
    }

    /**
     * Prefers the ballistic forward from CannonBallisticsCompat.getCurrentForward; only when that
     * is null or has squared length at most 1e-8 does it fall back to the entity's view vector at
     * partial tick 1. The result is a unit vector or null.
     */
    @Nullable
    public static Vec3 getAssembledCannonDirection(Level level, BindingRef ref) {
        BlockEntity mount = ref.resolve(level);
        if (mount == null) {
            return null;
        }
        Vec3 transformed = CannonBallisticsCompat.getCurrentForward(level, ref);
        if (transformed != null && transformed.lengthSqr() > 1.0e-8) {
            return transformed.normalize();
        }
        Entity cannon = getMountedCannon(mount);
        if (cannon == null || cannon.isRemoved()) {
            return null;
        }
        Vec3 direction = cannon.getViewVector(1.0F);
        return direction.lengthSqr() > 1.0e-8 ? direction.normalize() : null;
    }

    /**
     * With a live entity this is its bounding-box center; otherwise the mount block's center, both
     * passed through Sable.HELPER.projectOutOfSubLevel. Null only when the mount is missing or has
     * no level.
     */
    @Nullable
    public static Vec3 getMountedCannonPosition(Level level, BindingRef ref) {
        BlockEntity mount = ref.resolve(level);
        if (mount == null) {
            return null;
        }
        Entity cannon = getMountedCannon(mount);
        if (cannon != null && !cannon.isRemoved()) {
            return Sable.HELPER.projectOutOfSubLevel(cannon.level(), cannon.getBoundingBox().getCenter());
        }
        Level mountLevel = mount.getLevel();
        return mountLevel == null ? null
                : Sable.HELPER.projectOutOfSubLevel(mountLevel, Vec3.atCenterOf(ref.pos()));
    }

    public static boolean hasAssembledCannon(Level level, BindingRef ref) {
        BlockEntity mount = ref.resolve(level);
        if (mount == null) {
            return false;
        }
        Entity cannon = getMountedCannon(mount);
        return cannon != null && !cannon.isRemoved();
    }

    @Nullable
    public static Entity getMountedCannonEntity(Level level, BindingRef ref) {
        // Unlike its siblings, this accepts a null ref and returns null for it.
        BlockEntity mount = ref == null ? null : ref.resolve(level);
        if (mount == null) {
            return null;
        }
        Entity cannon = getMountedCannon(mount);
        return cannon == null || cannon.isRemoved() ? null : cannon;
    }

    /**
     * Returns the cannon's pitch axis as a pivot point plus a direction. Null when the entity is
     * not an AbstractContraptionEntity, has no contraption, neither accessor yields a Direction,
     * or the forward is UP or DOWN, which has no horizontal right-hand side.
     */
    @Nullable
    public static VirtualScopeGeometry.Axis getMountedCannonPitchAxis(Level level, BindingRef ref) {
        Entity entity = getMountedCannonEntity(level, ref);
        if (!(entity instanceof AbstractContraptionEntity cannon)
                || cannon.getContraption() == null) {
            return null;
        }
        // Try the entity's orientation accessor first, then fall back to the
        // contraption's own accessor.
        Object initial = invokeDeclaredNoArg(cannon, "getInitialOrientation");
        if (!(initial instanceof Direction)) {
            initial = invokeDeclaredNoArg(cannon.getContraption(), "initialOrientation");
        }
        if (!(initial instanceof Direction forward) || forward.getAxis().isVertical()) {
            return null;
        }

        // The pivot is the center of the local origin cell; the side point lies
        // one block to the right of the initial forward direction.
        Vec3 origin = Vec3.atCenterOf(BlockPos.ZERO);
        // getClockWise turns about the vertical axis; for example, a NORTH forward gives EAST, so
        // localRight is (1, 0, 0).
        Vec3 localRight = Vec3.atLowerCornerOf(forward.getClockWise().getNormal());
        // Both points take the same toGlobalVector and projection path, so side minus pivot is the
        // global image of one local block to the right, not necessarily unit length.
        Vec3 pivot = Sable.HELPER.projectOutOfSubLevel(
                cannon.level(), cannon.toGlobalVector(origin, 1.0F));
        Vec3 side = Sable.HELPER.projectOutOfSubLevel(
                cannon.level(), cannon.toGlobalVector(origin.add(localRight), 1.0F));
        return new VirtualScopeGeometry.Axis(pivot, side.subtract(pivot));
    }

    /**
     * Shorthand: powered uses full power 15; the 0 on release is never read, because the release
     * path ignores power.
     */
    public static boolean setAutomaticFire(Level level, BindingRef ref, boolean powered) {
        return setAutomaticFire(level, ref, powered, powered ? 15 : 0);
    }

    public static boolean setAutomaticFire(
            Level level,
            BindingRef ref,
            boolean powered,
            int firePower
    ) {
        // Fails with no state change when the ref is null, the mount is gone, or no entity is
        // assembled.
        BlockEntity mount = ref == null ? null : ref.resolve(level);
        if (mount == null || getMountedCannon(mount) == null) {
            return false;
        }

        // The powered path only timestamps the request; the signal itself is driven by the next
        // server tick. Power is clamped, so 0 becomes 1 and 20 becomes 15.
        if (powered) {
            Level mountLevel = mount.getLevel();
            // A server tick count is needed for the timestamp, so a level without a server yields
            // false.
            if (mountLevel == null || mountLevel.getServer() == null) {
                return false;
            }
            ACTIVE_FIRE_REQUESTS.put(mount, (long) mountLevel.getServer().getTickCount());
            ACTIVE_FIRE_POWERS.put(mount,
                    Math.max(1, Math.min(15, firePower)));
            return true;
        }

        // The remove call inside the condition clears any pending request on both branches. If
        // nothing was pending and the last driven value was not true, there is nothing to switch
        // off, so this succeeds without touching the block.
        if (ACTIVE_FIRE_REQUESTS.remove(mount) == null
                && !Boolean.TRUE.equals(VIRTUAL_FIRE_STATES.get(mount))) {
            ACTIVE_FIRE_POWERS.remove(mount);
            return true;
        }
        ACTIVE_FIRE_POWERS.remove(mount);
        return applyVirtualFireSignal(mount, false);
    }

    @SubscribeEvent
    public static void onServerTickPost(ServerTickEvent.Post event) {
        long now = event.getServer().getTickCount();
        // A synchronizedMap must be locked by hand while its entry set is iterated, or concurrent
        // puts from setAutomaticFire could break the iterator.
        synchronized (ACTIVE_FIRE_REQUESTS) {
            Iterator<Map.Entry<BlockEntity, Long>> iterator = ACTIVE_FIRE_REQUESTS.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<BlockEntity, Long> entry = iterator.next();
                BlockEntity mount = entry.getKey();
                Level level = mount == null ? null : mount.getLevel();
                boolean live = mount != null
                        && !mount.isRemoved()
                        && level != null
                        && level.getServer() == event.getServer()
                        && getMountedCannon(mount) != null
                        && isFireRequestFresh(entry.getValue(), now);
                // A dead entry is released only if this class last drove it on; then its power and
                // request are dropped together, keeping both maps aligned.
                if (!live) {
                    if (mount != null && Boolean.TRUE.equals(VIRTUAL_FIRE_STATES.get(mount))) {
                        applyVirtualFireSignal(mount, false);
                    }
                    ACTIVE_FIRE_POWERS.remove(mount);
                    iterator.remove();
                    continue;
                }
                // Re-apply the held fire signal each tick while the request is fresh.
                if (!applyVirtualFireSignal(mount, true,
                        ACTIVE_FIRE_POWERS.getOrDefault(mount, 15))) {
                    // A failed drive (already logged in updateVirtualFireSignal) removes the
                    // request, so a broken mount is not retried and logged every tick.
                    ACTIVE_FIRE_POWERS.remove(mount);
                    iterator.remove();
                }
            }
        }
    }

    /** A fire request stays fresh for a short grace window after it was made. */
    static boolean isFireRequestFresh(long requestedAt, long serverTick) {
        long age = serverTick - requestedAt;
        return age >= 0L && age <= FIRE_REQUEST_GRACE_TICKS;
    }

    /**
     * Freshness is checked at query time, so an entry the tick handler has not pruned yet can
     * still read as inactive. The mount must be non-null.
     */
    public static boolean isAutomaticFireActive(BlockEntity mount) {
        Level level = mount.getLevel();
        Long requestedAt = ACTIVE_FIRE_REQUESTS.get(mount);
        return requestedAt != null
                && level != null
                && level.getServer() != null
                && isFireRequestFresh(requestedAt, level.getServer().getTickCount());
    }

    private static boolean applyVirtualFireSignal(BlockEntity mount, boolean powered) {
        return applyVirtualFireSignal(mount, powered, powered ? 15 : 0);
    }

    /**
     * Only powered updates run inside ManagedCannonDamage.runLaunch, and its return value is
     * passed back as the result; releases call the update directly.
     */
    private static boolean applyVirtualFireSignal(BlockEntity mount, boolean powered, int firePower) {
        return powered
                ? ManagedCannonDamage.runLaunch(() -> updateVirtualFireSignal(mount, true, firePower))
                : updateVirtualFireSignal(mount, false, firePower);
    }

    /**
     * Tries the contraption endpoint first, then the mount's own input; VIRTUAL_FIRE_STATES is
     * updated only when one of them succeeds.
     */
    private static boolean updateVirtualFireSignal(BlockEntity mount, boolean powered, int firePower) {
        Boolean stateValue = readBooleanProperty(mount.getBlockState(), "fire_powered");
        Boolean virtualPrevious = VIRTUAL_FIRE_STATES.get(mount);
        // The previous level comes first from this class's own record, then from the block's
        // fire_powered property, and is false when neither exists or the property is not Boolean.
        boolean previous = virtualPrevious != null
                ? virtualPrevious
                : stateValue != null && stateValue;

        // Prefer the assembled contraption's redstone endpoint when one exists.
        if (applyMountedContraptionFire(mount, powered, firePower)) {
            VIRTUAL_FIRE_STATES.put(mount, powered);
            return true;
        }

        // Fallback: drive the mount block entity's redstone input directly.
        try {
            // Public onRedstoneUpdate(boolean, boolean, boolean, boolean, int) on the mount; the
            // call passes true, true, the new state, the previous state, and the power, or 0 when
            // releasing.
            Method method = mount.getClass().getMethod("onRedstoneUpdate",
                    boolean.class, boolean.class, boolean.class, boolean.class, int.class);
            method.invoke(mount, true, true, powered, previous, powered ? firePower : 0);
            VIRTUAL_FIRE_STATES.put(mount, powered);
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            // Unwrapping InvocationTargetException logs the exception thrown inside the target,
            // not the reflective wrapper.
            Throwable cause = exception instanceof InvocationTargetException invocation
                    && invocation.getCause() != null ? invocation.getCause() : exception;
            StabilizedTurret.LOGGER.warn(
                    "Unable to drive virtual cannon fire input: mount={} pos={} powered={} previous={}",
                    mount.getClass().getName(), mount.getBlockPos(), powered, previous, cause);
            return false;
        }
    }

    /**
     * Scans the public methods of the entity's own getContraption result, not the mount's, for a
     * five-parameter onRedstoneUpdate. It returns on the first signature match whether that call
     * succeeds or fails, so a later overload is never tried after an exception.
     */
    private static boolean applyMountedContraptionFire(
            BlockEntity mount,
            boolean powered,
            int firePower
    ) {
        Entity cannon = getMountedCannon(mount);
        // Requires a ServerLevel; returning false elsewhere sends the caller to the mount
        // fallback.
        if (cannon == null || cannon.isRemoved() || !(mount.getLevel() instanceof ServerLevel serverLevel)) {
            return false;
        }

        // Find the contraption's five-argument redstone endpoint by reflection.
        Object contraption = invokeNoArg(cannon, "getContraption");
        if (contraption == null) {
            return false;
        }
        for (Method method : contraption.getClass().getMethods()) {
            if (!"onRedstoneUpdate".equals(method.getName()) || method.getParameterCount() != 5) {
                continue;
            }
            Class<?>[] parameters = method.getParameterTypes();
            // isInstance accepts any declared parameter type the actual argument fits, so
            // supertypes of the level, entity and mount match too.
            if (!parameters[0].isInstance(serverLevel)
                    || !parameters[1].isInstance(cannon)
                    || parameters[2] != boolean.class
                    || parameters[3] != int.class
                    || !parameters[4].isInstance(mount)) {
                continue;
            }
            try {
                method.invoke(contraption, serverLevel, cannon, powered,
                        powered ? firePower : 0, mount);
                return true;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
                Throwable cause = exception instanceof InvocationTargetException invocation
                        && invocation.getCause() != null ? invocation.getCause() : exception;
                StabilizedTurret.LOGGER.warn(
                        "Unable to drive assembled cannon redstone endpoint: contraption={} mount={} pos={}",
                        contraption.getClass().getName(), mount.getClass().getName(),
                        mount.getBlockPos(), cause);
                return false;
            }
        }
        // No matching overload: false lets updateVirtualFireSignal fall back to the mount's input.
        return false;
    }

    @Nullable
    private static Boolean readBooleanProperty(BlockState state, String serializedName) {
        for (Property<?> property : state.getProperties()) {
            if (!serializedName.equals(property.getName())) {
                continue;
            }
            Comparable<?> value = state.getValue(property);
            return value instanceof Boolean bool ? bool : null;
        }
        return null;
    }

    /**
     * Point the assembled cannon at a world-space target, using a ballistic
     * launch direction when one can be solved.
     */
    public static boolean pointAssembledCannonAt(Level level, BindingRef ref, Vec3 worldTarget) {
        // Limits of 90 on both sides add no restriction of their own, leaving only the mount's
        // getMaxDepress and getMaxElevate limits.
        return pointAssembledCannonAt(level, ref, worldTarget, 90.0, 90.0);
    }

    public static boolean pointAssembledCannonAt(
            Level level,
            BindingRef ref,
            Vec3 worldTarget,
            double configuredDepression,
            double configuredElevation
    ) {
        BlockEntity mount = ref.resolve(level);
        if (mount == null || !isFinite(worldTarget)) {
            return false;
        }
        Entity cannon = getMountedCannon(mount);
        if (cannon == null || cannon.isRemoved()) {
            return false;
        }
        // A null profile means no ballistic data; the origin then becomes the entity's projected
        // bounding-box center.
        CannonBallisticsCompat.ShotProfile profile =
                CannonBallisticsCompat.analyze(level, ref);
        Vec3 solvedDirection = profile == null
                ? null
                : CannonBallisticsCompat.solveLaunchDirection(profile, worldTarget);
        // The origin is only used when no launch direction was solved, to form the straight line
        // to the target.
        Vec3 origin = profile == null
                ? Sable.HELPER.projectOutOfSubLevel(cannon.level(), cannon.getBoundingBox().getCenter())
                : profile.muzzle();
        // Without a ballistic solution, aim straight at the target.
        Vec3 worldDirection = solvedDirection != null
                ? solvedDirection
                : worldTarget.subtract(origin);
        return pointAssembledCannonAlong(
                level, ref, worldDirection, configuredDepression, configuredElevation);
    }

    /**
     * Drive the mount's yaw/pitch so the cannon points along a world-space
     * direction, limited by the configured and mount depression/elevation.
     */
    public static boolean pointAssembledCannonAlong(
            Level level,
            BindingRef ref,
            Vec3 worldDirection,
            double configuredDepression,
            double configuredElevation
    ) {
        BlockEntity mount = ref.resolve(level);
        if (mount == null || !isFinite(worldDirection)) {
            return false;
        }
        Entity cannon = getMountedCannon(mount);
        if (cannon == null || cannon.isRemoved()) {
            return false;
        }
        // When the mount sits in a live SubLevel, the direction is rotated into that sub-level's
        // frame by the inverse of its logical pose, as a normal, so position is ignored.
        Vector3d localDirection = new Vector3d(worldDirection.x, worldDirection.y, worldDirection.z);
        SubLevel containing = Sable.HELPER.getContaining(mount);
        if (containing != null && !containing.isRemoved()) {
            containing.logicalPose().transformNormalInverse(localDirection);
        }
        // NaN, infinite or near-zero results of that transform abort before any angle is computed.
        if (!Double.isFinite(localDirection.x)
                || !Double.isFinite(localDirection.y)
                || !Double.isFinite(localDirection.z)
                || localDirection.lengthSquared() < 1.0e-8) {
            return false;
        }
        localDirection.normalize();

        // Yaw is atan2(-x, z): +Z gives 0, -X gives 90 and +X gives -90. Elevation is the angle
        // above horizontal; for example, (0, 1, 1) gives 45.
        double horizontal = Math.hypot(localDirection.x, localDirection.z);
        float desiredYaw = Mth.wrapDegrees(
                (float) Math.toDegrees(Math.atan2(-localDirection.x, localDirection.z)));
        float physicalElevation = (float) Math.toDegrees(Math.atan2(localDirection.y, horizontal));
        Float maxDepression = invokeFloatNoArg(mount, "getMaxDepress");
        Float maxElevation = invokeFloatNoArg(mount, "getMaxElevate");
        // Configured limits are clamped to 0..90, then reduced to the absolute mount limits when
        // the mount exposes them. For example, configured depression 30 with a getMaxDepress of
        // -10 allows elevation down to -10 only.
        double depression = Mth.clamp(configuredDepression, 0.0, 90.0);
        double elevation = Mth.clamp(configuredElevation, 0.0, 90.0);
        if (maxDepression != null) {
            depression = Math.min(depression, Math.abs(maxDepression));
        }
        if (maxElevation != null) {
            elevation = Math.min(elevation, Math.abs(maxElevation));
        }
        physicalElevation = Mth.clamp(
                physicalElevation, (float) -depression, (float) elevation);

        // When the current barrel direction can be measured, try paired yaw/pitch
        // corrections and keep the one whose measured barrel best matches the
        // requested world direction.
        Float currentControlYaw = readFloatField(mount, "cannonYaw");
        Float currentControlPitch = readFloatField(mount, "cannonPitch");
        Vec3 currentWorldForward = CannonBallisticsCompat.getCurrentForward(level, ref);
        if (currentControlYaw != null && currentControlPitch != null
                && currentWorldForward != null && currentWorldForward.lengthSqr() > 1.0e-8) {
            Vector3d currentLocal = new Vector3d(
                    currentWorldForward.x, currentWorldForward.y, currentWorldForward.z);
            if (containing != null && !containing.isRemoved()) {
                containing.logicalPose().transformNormalInverse(currentLocal);
            }
            currentLocal.normalize();
            float currentPhysicalYaw = Mth.wrapDegrees(
                    (float) Math.toDegrees(Math.atan2(-currentLocal.x, currentLocal.z)));
            float currentPhysicalPitch = (float) Math.toDegrees(Math.atan2(
                    currentLocal.y, Math.hypot(currentLocal.x, currentLocal.z)));

            // The yaw error is wrapped, so desired 170 against current -170 gives -20, not 340;
            // the pitch error needs no wrap because both pitches lie within -90..90.
            float yawError = Mth.wrapDegrees(desiredYaw - currentPhysicalYaw);
            float pitchError = physicalElevation - currentPhysicalPitch;
            // Try both correction signs on each axis.
            float bestYaw = currentControlYaw;
            float bestPitch = currentControlPitch;
            // Scoring is the cosine to the requested direction, and the current barrel is the
            // baseline, so a candidate wins only when strictly closer.
            double bestScore = normalizedDot(currentWorldForward, worldDirection);
            // Each of the four sign pairs is really applied (setYaw, setPitch, applyRotation) and
            // then measured, because the mapping from control angles to barrel direction is taken
            // from measurement rather than assumed. Candidate pitch is clamped to the same limits;
            // candidate yaw is not wrapped.
            for (float yawSign : new float[]{1.0F, -1.0F}) {
                for (float pitchSign : new float[]{1.0F, -1.0F}) {
                    float candidateYaw = currentControlYaw + yawError * yawSign;
                    float candidatePitch = Mth.clamp(
                            currentControlPitch + pitchError * pitchSign,
                            (float) -depression,
                            (float) elevation);
                    if (invokeFloatArg(mount, "setYaw", candidateYaw)
                            && invokeFloatArg(mount, "setPitch", candidatePitch)) {
                        invokeDeclaredNoArg(mount, "applyRotation");
                        Vec3 measured = CannonBallisticsCompat.getCurrentForward(level, ref);
                        double score = normalizedDot(measured, worldDirection);
                        if (score > bestScore) {
                            bestScore = score;
                            bestYaw = candidateYaw;
                            bestPitch = candidatePitch;
                        }
                    }
                }
            }
            // The mount is left at the last candidate tried, so the best pair, or the original
            // pair if none scored higher, must be written back before the final applyRotation.
            if (!invokeFloatArg(mount, "setYaw", bestYaw)
                    || !invokeFloatArg(mount, "setPitch", bestPitch)) {
                return false;
            }
        } else {
            // Open-loop fallback: control yaw is the desired yaw minus the base direction's
            // toYRot, or minus 0 without one, and control pitch is the clamped elevation. For
            // example, desired -90 with an EAST base (270) gives -360, which wraps to 0.
            Object rawBase = invokeNoArg(mount, "getContraptionDirection");
            float baseYaw = rawBase instanceof Direction direction ? direction.toYRot() : 0.0F;
            float yaw = Mth.wrapDegrees(desiredYaw - baseYaw);
            if (!invokeFloatArg(mount, "setYaw", yaw)
                    || !invokeFloatArg(mount, "setPitch", physicalElevation)) {
                return false;
            }
        }
        // Rotation is applied, the block entity marked changed, and sendData called if it exists;
        // its result is ignored.
        invokeDeclaredNoArg(mount, "applyRotation");
        mount.setChanged();
        invokeNoArg(mount, "sendData");
        return true;
    }

    private static boolean isFinite(Vec3 value) {
        return Double.isFinite(value.x) && Double.isFinite(value.y) && Double.isFinite(value.z);
    }

    /**
     * Cosine of the angle between the vectors, clamped to -1..1; a null or near-zero vector scores
     * -1, the worst possible, so a failed measurement never wins.
     */
    private static double normalizedDot(@Nullable Vec3 first, @Nullable Vec3 second) {
        if (first == null || second == null
                || first.lengthSqr() < 1.0e-10 || second.lengthSqr() < 1.0e-10) {
            return -1.0;
        }
        return Mth.clamp(first.normalize().dot(second.normalize()), -1.0, 1.0);
    }

    /**
     * -1 stands for "no mount or no live entity".
     */
    public static int getMountedCannonEntityId(Level level, BindingRef ref) {
        BlockEntity mount = ref.resolve(level);
        if (mount == null) {
            return -1;
        }
        Entity cannon = getMountedCannon(mount);
        return cannon == null || cannon.isRemoved() ? -1 : cannon.getId();
    }

    @Nullable
    public static UUID getMountedCannonEntityUuid(Level level, BindingRef ref) {
        BlockEntity mount = ref.resolve(level);
        if (mount == null) {
            return null;
        }
        Entity cannon = getMountedCannon(mount);
        return cannon == null || cannon.isRemoved() ? null : cannon.getUUID();
    }

    /**
     * Reports the sub-level containing the entity, not the mount, and null when the entity is in
     * none.
     */
    @Nullable
    public static UUID getMountedCannonSubLevelId(Level level, BindingRef ref) {
        BlockEntity mount = ref.resolve(level);
        if (mount == null) {
            return null;
        }
        Entity cannon = getMountedCannon(mount);
        if (cannon == null || cannon.isRemoved()) {
            return null;
        }
        SubLevel containing = Sable.HELPER.getContaining(cannon);
        return containing == null ? null : containing.getUniqueId();
    }

    /**
     * The mounted cannon is whatever the mount's public getContraption returns, provided it is an
     * Entity.
     */
    @Nullable
    private static Entity getMountedCannon(BlockEntity mount) {
        Object contraption = invokeNoArg(mount, "getContraption");
        return contraption instanceof Entity entity ? entity : null;
    }

    /**
     * Public methods only, inherited ones included; exceptions thrown by the target arrive wrapped
     * in InvocationTargetException and become null.
     */
    @Nullable
    private static Object invokeNoArg(Object owner, String name) {
        Method method = findNoArgMethod(owner.getClass(), name);
        if (method == null) {
            return null;
        }
        try {
            return method.invoke(owner);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Unlike invokeNoArg, this reaches non-public methods up the superclass chain, and any
     * non-Number result yields null.
     */
    @Nullable
    private static Float invokeFloatNoArg(Object owner, String name) {
        Method method = findDeclaredNoArgMethod(owner.getClass(), name);
        if (method == null) {
            return null;
        }
        try {
            method.setAccessible(true);
            Object result = method.invoke(owner);
            return result instanceof Number number ? number.floatValue() : null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Needs a public method taking a primitive float exactly; any failure yields false, which
     * makes the aiming step fail.
     */
    private static boolean invokeFloatArg(Object owner, String name, float value) {
        try {
            Method method = owner.getClass().getMethod(name, float.class);
            method.invoke(owner, value);
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    @Nullable
    private static Float readFloatField(Object owner, String name) {
        Field field = findField(owner.getClass(), name);
        if (field == null) {
            return null;
        }
        try {
            field.setAccessible(true);
            Object value = field.get(owner);
            return value instanceof Number number ? number.floatValue() : null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Walks from the runtime class upward, so a field declared in a subclass shadows one of the
     * same name in a superclass.
     */
    @Nullable
    private static Field findField(Class<?> type, String name) {
        Class<?> current = type;
        while (current != null) {
            try {
                return current.getDeclaredField(name);
            } catch (NoSuchFieldException | LinkageError ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    @Nullable
    private static Object invokeDeclaredNoArg(Object owner, String name) {
        Method method = findDeclaredNoArgMethod(owner.getClass(), name);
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

    /**
     * Public methods only; used where the member is expected on the public surface.
     */
    @Nullable
    private static Method findNoArgMethod(Class<?> type, String name) {
        try {
            return type.getMethod(name);
        } catch (NoSuchMethodException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * The nearest class declaring the name wins, searching upward, regardless of access.
     */
    @Nullable
    private static Method findDeclaredNoArgMethod(Class<?> type, String name) {
        Class<?> current = type;
        while (current != null) {
            try {
                return current.getDeclaredMethod(name);
            } catch (NoSuchMethodException | LinkageError ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

}
