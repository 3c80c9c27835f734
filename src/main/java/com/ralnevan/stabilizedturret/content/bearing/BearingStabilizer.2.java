package com.ralnevan.stabilizedturret.content.bearing;
import com.ralnevan.stabilizedturret.mixin.SwivelBearingBlockEntityAccessor;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlock;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.link_block.SwivelBearingPlateBlock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class BearingStabilizer {

    /**
     * Weak keys let entries disappear once the key is no longer referenced elsewhere. The
     * synchronized wrappers guard single operations only, not iteration.
     */
    private static final Map<StabilizerAxis, BoundState> BOUND = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<StabilizerAxis, AxisLock> ACTIVE = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Set<StabilizerAxis> LEGACY_BEARINGS = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    private static final Map<SwivelBearingBlockEntity, ConstrainedServo> CONSTRAINED = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<ServerLevel, Long> LAST_PITCH_COLLISION_REFRESH = new WeakHashMap<>();
    private static final Map<StabilizerAxis, YawLimits> YAW_LIMITS = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Servo for normal Simulated bearings, driven through the bearing's own target angle.
     */
    private static final class ConstrainedServo {
        double zeroAngle;
        boolean yawAxis;
        final int originalLockMode;
        /**
         * Default limits in degrees: 20 below and 45 above the zero angle.
         */
        double depression = 20.0;
        double elevation = 45.0;
        /**
         * Set once the aim error falls inside the deadband; further aim commands are skipped until
         * the error leaves it again.
         */
        boolean aimSettled;

        ConstrainedServo(final SwivelBearingBlockEntity bearing, final boolean yawAxis) {
            // The lock mode is captured once at construction, and reset leaves it unchanged.
            this.originalLockMode = ((SwivelBearingBlockEntityAccessor) bearing).stabilizedTurret$getLockedDefaultOption()
                    .getValue();
            this.reset(assemblyZeroOrCurrent(bearing), yawAxis);
        }

        /**
         * Reset changes only the zero angle, axis kind and settled flag. The depression and
         * elevation limits and the lock mode are kept.
         */
        void reset(final double zero, final boolean yaw) {
            this.zeroAngle = zero;
            this.yawAxis = yaw;
            this.aimSettled = false;
        }
    }

    /**
     * lastHeartbeat is a game time, compared against the level's current time for liveness.
     */
    private record BoundState(Level level, UUID childId, boolean yawAxis, boolean decouplePhysics, long lastHeartbeat) {}

    public static void commandConstrainedAim(final SwivelBearingBlockEntity bearing,
                                             final Vec3 currentWorldDirection,
                                             final Vec3 desiredWorldDirection,
                                             final boolean yawAxis,
                                             final double speedDegreesPerSecond,
                                             final double depressionDegrees,
                                             final double elevationDegrees,
                                             final boolean invertDirection) {
        // Server side only, on an assembled bearing, with both directions non-zero.
        if (bearing.getLevel() == null || bearing.getLevel().isClientSide || !bearing.isAssembled()
                || currentWorldDirection.lengthSqr() < 1.0E-8 || desiredWorldDirection.lengthSqr() < 1.0E-8) {
            return;
        }

        // Resolve or create the binding, then drive Simulated's native target angle.
        maintainConstrainedBinding(bearing, yawAxis, depressionDegrees, elevationDegrees);
        final ConstrainedServo servo = CONSTRAINED.get(bearing);
        // The binding step may leave no servo, in which case nothing is commanded.
        if (servo == null) {
            return;
        }

        final Vector3d axis = worldAxis(bearing, new Vector3d(), null);
        final Vector3d current = new Vector3d(currentWorldDirection.x, currentWorldDirection.y, currentWorldDirection.z).normalize();
        final Vector3d desired = new Vector3d(desiredWorldDirection.x, desiredWorldDirection.y, desiredWorldDirection.z).normalize();
        // JOML's sub works in place, so current and currentPerpendicular are the same object.
        // After the normalize below, current holds the projected unit direction, not the caller's
        // direction.
        final Vector3d currentPerpendicular = current.sub(new Vector3d(axis).mul(current.dot(axis)));
        final Vector3d desiredPerpendicular = desired.sub(new Vector3d(axis).mul(desired.dot(axis)));
        // A direction parallel to the axis has no rotation about it, so no error can be measured
        // and the call does nothing.
        if (currentPerpendicular.lengthSquared() < 1.0E-8 || desiredPerpendicular.lengthSquared() < 1.0E-8) {
            return;
        }
        currentPerpendicular.normalize();
        desiredPerpendicular.normalize();
        // Signed angle from current to desired about the axis. The cross product dotted with the
        // axis gives the sine term, and the dot product gives the cosine term. The result lies in
        // [-180, 180] degrees, with positive meaning counter-clockwise about the axis.
        double angularError = Math.toDegrees(Math.atan2(axis.dot(new Vector3d(currentPerpendicular).cross(desiredPerpendicular)),
                Mth.clamp(currentPerpendicular.dot(desiredPerpendicular), -1.0, 1.0)));
        if (invertDirection) {
            angularError = -angularError;
        }

        final double absoluteError = Math.abs(angularError);
        // Hysteresis between 0.5 and 0.85 degrees. An error at or below 0.5 marks the servo
        // settled, and it stays idle until the error exceeds 0.85. This stops it chattering around
        // the aim point.
        if (servo.aimSettled && absoluteError <= 0.85) {
            return;
        }
        if (absoluteError > 0.85) {
            servo.aimSettled = false;
        }

        final double homeAngle = servo.zeroAngle;
        double target = bearing.getTargetAngleDegrees();
        // A non-finite stored target falls back to the zero angle.
        if (!Double.isFinite(target)) {
            target = homeAngle;
        }
        final double persistedTarget = target;
        final double measuredJointAngle = physicalJointAngle(bearing);
        if (Double.isFinite(measuredJointAngle)) {
            // Continue from the physical joint angle, kept in the continuous range around the
            // persisted target.
            target += Mth.wrapDegrees(measuredJointAngle - target);
        }
        final double correctedError = absoluteError <= 0.5 ? 0.0 : angularError;
        if (correctedError == 0.0) {
            servo.aimSettled = true;
        }
        // Per-call step at 20 game ticks per second. For example, 90 deg/s moves at most 4.5
        // degrees per call. A negative speed becomes 0 and freezes the target.
        final double maxStep = Math.max(0.0, speedDegreesPerSecond) / 20.0;
        target += Mth.clamp(correctedError, -maxStep, maxStep);

        if (!yawAxis) {
            // Limit the command to the configured depression/elevation range around the zero angle,
            // signed by the measured elevation direction, then keep it continuous around the
            // persisted target.
            final double factor = jointToElevationSign(bearing, new Vector3d(current), axis);
            // The factor turns joint degrees into elevation-positive degrees, and dividing by it
            // maps them back. For example, with factor -1 and zero 0, a target of -60 becomes
            // relative 60, is clamped to 45, and is written back as -45.
            final double relative = Mth.wrapDegrees(target - servo.zeroAngle) * factor;
            final double limitedRelative = Mth.clamp(relative, -servo.depression, servo.elevation);
            target = servo.zeroAngle + limitedRelative / factor;
            // The clamp above re-bases the target on the zero angle. This step re-anchors it
            // within 180 degrees of the persisted target so the angle does not jump by whole
            // turns.
            target = persistedTarget + Mth.wrapDegrees(target - persistedTarget);
        }

        final SwivelBearingBlockEntityAccessor accessor = (SwivelBearingBlockEntityAccessor) bearing;
        accessor.stabilizedTurret$setTargetAngleDegrees(target);
        // After a new target is written, the servo coefficients are recomputed and the block
        // entity is marked changed, so the new target is saved.
        bearing.updateServoCoefficients();
        bearing.setChanged();
    }

    /**
     * Measures the child body's joint angle in the canonical angle space. Returns NaN when the axis
     * is not active or the child body is missing.
     */
    public static double capturePhysicalJointAngle(final SwivelBearingBlockEntity bearing) {
        return capturePhysicalJointAngle(StabilizerAxis.of(bearing));
    }

    public static double capturePhysicalJointAngle(final StabilizerAxis bearing) {
        final AxisLock lock = ACTIVE.get(bearing);
        if (lock == null || !lock.initialize(bearing)) {
            return Double.NaN;
        }
        final SubLevelContainer container = SubLevelContainer.getContainer(bearing.getLevel());
        final SubLevel child = container.getSubLevel(bearing.getSubLevelID());
        if (child == null) {
            return Double.NaN;
        }
        return lock.canonicalJointAngleDegrees(bearing, child.logicalPose().orientation());
    }

    /**
     * Moves the held target orientation, rate-limited, toward the given joint angle and clears the
     * aim history.
     */
    public static void commandPhysicalNeutral(final SwivelBearingBlockEntity bearing,
                                              final boolean yawAxis,
                                              final double speedDegreesPerSecond,
                                              final double depressionDegrees,
                                              final double elevationDegrees,
                                              final Vec3 offset,
                                              final double targetJointAngleDegrees) {
        commandPhysicalNeutral(StabilizerAxis.of(bearing), yawAxis, speedDegreesPerSecond,
                depressionDegrees, elevationDegrees, offset, targetJointAngleDegrees);
    }

    public static void commandPhysicalNeutral(final StabilizerAxis bearing,
                                              final boolean yawAxis,
                                              final double speedDegreesPerSecond,
                                              final double depressionDegrees,
                                              final double elevationDegrees,
                                              final Vec3 offset,
                                              final double targetJointAngleDegrees) {
        maintainBinding(bearing, yawAxis, true, false, false,
                speedDegreesPerSecond, depressionDegrees, elevationDegrees, offset);
        final AxisLock lock = ACTIVE.get(bearing);
        if (lock == null || !lock.initialize(bearing) || bearing.childFrame() == null) {
            return;
        }
        final SubLevelContainer container = SubLevelContainer.getContainer(bearing.getLevel());
        final SubLevel currentChild = container.getSubLevel(bearing.getSubLevelID());
        if (currentChild == null) {
            return;
        }
        if (yawAxis) {
            // Clearing the observations keeps stale azimuth references from steering the yaw axis
            // while it is neutral.
            lock.azimuthObservations = List.of();
        }
        // Re-seeding happens only on the first neutral call after live aiming. Later calls keep
        // stepping from the held orientation.
        if (lock.aimInputWasLive) {
            // Re-seed from the current child orientation and clear the stale aim history.
            lock.targetOrientation.set(currentChild.logicalPose().orientation());
            lock.resetFiniteModeHistory();
            lock.sightCompensation.reset();
        }

        // This steps from the held target orientation, not the measured child. Repeated calls
        // therefore advance by at most maxStep each, whatever the child lags.
        final double currentJointAngle = lock.canonicalJointAngleDegrees(bearing, lock.targetOrientation);
        final double maxStep = Math.max(0.0, speedDegreesPerSecond) / 20.0;
        // The shortest way round is taken. For example, a current angle of 170 and a target of
        // -170 gives a step of +20 before clamping.
        final double jointStep = Mth.clamp(Mth.wrapDegrees(targetJointAngleDegrees - currentJointAngle), -maxStep, maxStep);
        final double commandedJointAngle = currentJointAngle + jointStep;
        lock.targetOrientation.set(lock.orientationForJointAngle(bearing, commandedJointAngle));
        lock.targetOrientation.transform(lock.aimLocalForward, lock.heldAimDirection).normalize();
        lock.requestedAimDirection.set(lock.heldAimDirection);
        // Record the parent orientation the held aim direction refers to.
        BearingStabilizer.parentOrientation(bearing, lock.lastParentOrientation);
        lock.parentAimTarget.set(lock.heldAimDirection, lock.lastParentOrientation);
        lock.finiteTargets = List.of();
        lock.finiteOperatorDirection = null;
        lock.finiteCompensationActive = false;
        // Long.MIN_VALUE means no aim command has been recorded.
        lock.lastAimCommandTick = Long.MIN_VALUE;
        // Clearing this flag makes the next neutral call skip the re-seed branch.
        lock.aimInputWasLive = false;
        lock.operatorMotion.reset();
        lock.maxDegreesPerSecond = Math.max(0.0, speedDegreesPerSecond);
    }

    public static void commandConstrainedNeutral(final SwivelBearingBlockEntity bearing,
                                                 final boolean yawAxis,
                                                 final double speedDegreesPerSecond,
                                                 final double depressionDegrees,
                                                 final double elevationDegrees) {
        if (bearing.getLevel() == null || bearing.getLevel().isClientSide || !bearing.isAssembled()) {
            return;
        }
        maintainConstrainedBinding(bearing, yawAxis, depressionDegrees, elevationDegrees);
        final ConstrainedServo servo = CONSTRAINED.get(bearing);
        if (servo == null) {
            return;
        }

        // Rate-limited return toward the stored zero angle.
        servo.aimSettled = false;
        double target = bearing.getTargetAngleDegrees();
        if (!Double.isFinite(target)) {
            target = servo.zeroAngle;
        }
        final double maxStep = Math.max(0.0, speedDegreesPerSecond) / 20.0;
        // Rate-limited along the shortest way toward the zero angle. For example, zero 0, target
        // 350 and maxStep 4 gives 354.
        final double delta = Mth.clamp(Mth.wrapDegrees(servo.zeroAngle - target), -maxStep, maxStep);
        target += delta;
        if (!yawAxis) {
            // Stay within the configured bounds around the zero angle.
            target = Mth.clamp(target, servo.zeroAngle - servo.depression, servo.zeroAngle + servo.elevation);
        }

        final SwivelBearingBlockEntityAccessor accessor = (SwivelBearingBlockEntityAccessor) bearing;
        accessor.stabilizedTurret$setTargetAngleDegrees(target);
        bearing.updateServoCoefficients();
        bearing.setChanged();
    }

    public static void disable(final SwivelBearingBlockEntity bearing) {
        disable(StabilizerAxis.of(bearing));
    }

    /**
     * Bindings and limits are dropped first. The legacy state is then cleared, the physical joint
     * is released with the native bearing restored, and the constrained servo is removed last.
     */
    public static void disable(final StabilizerAxis bearing) {
        YAW_LIMITS.remove(bearing);
        BOUND.remove(bearing);
        // This clears the refresh timestamp for the whole root level, not just this bearing.
        LAST_PITCH_COLLISION_REFRESH.remove(rootServerLevel(bearing.getLevel()));
        LegacyBearingStabilizer.disable(bearing);
        LEGACY_BEARINGS.remove(bearing);
        releasePhysicalServo(bearing, true);
        removeConstrained(bearing);
    }

    // Removes the axis lock and releases its joint, optionally restoring the native bearing.
    private static void releasePhysicalServo(StabilizerAxis bearing, boolean restoreNative) {
        // The lock is removed before its joint is released, so lookups during release no longer
        // find it.
        final AxisLock lock = ACTIVE.remove(bearing);
        if (lock != null) {
            lock.releaseJoint(bearing, restoreNative);
        }
    }

    public static boolean isActive(final SwivelBearingBlockEntity bearing) {
        return isActive(StabilizerAxis.of(bearing));
    }

    public static boolean isActive(final StabilizerAxis bearing) {
        if (usesLegacyImplementation(bearing)) {
            return LegacyBearingStabilizer.isActive(bearing);
        }
        final AxisLock lock = ACTIVE.get(bearing);
        final Level level = bearing.getLevel();
        // Active only if the lock's heartbeat is at most 2 game ticks old. A lock that is no
        // longer refreshed stops counting without being removed.
        return lock != null && level != null && level.getGameTime() - lock.lastHeartbeat <= 2L;
    }

    /**
     * Passes a measured elevation direction to an active pitch axis for calibration.
     */
    public static void calibrateElevationDirection(final SwivelBearingBlockEntity bearing, final Vec3 worldDirection) {
        calibrateElevationDirection(StabilizerAxis.of(bearing), worldDirection);
    }

    public static void calibrateElevationDirection(final StabilizerAxis bearing, final Vec3 worldDirection) {
        if (usesLegacyImplementation(bearing)) {
            LegacyBearingStabilizer.calibrateElevationDirection(bearing, worldDirection);
            return;
        }
        if (worldDirection.lengthSqr() < 1.0E-8) {
            return;
        }
        final AxisLock lock = ACTIVE.get(bearing);
        // Only pitch axes are calibrated, and only once the lock initializes.
        if (lock == null || lock.yawAxis || !lock.initialize(bearing)) {
            return;
        }
        lock.calibrateElevationDirection(bearing, worldDirection);
    }

    /**
     * Feeds the measured world direction to the active axis lock; legacy bearings are calibrated
     * instead.
     */
    public static void maintainDirectionReference(final SwivelBearingBlockEntity bearing, final Vec3 worldDirection) {
        maintainDirectionReference(StabilizerAxis.of(bearing), worldDirection);
    }

    public static void maintainDirectionReference(final StabilizerAxis bearing, final Vec3 worldDirection) {
        if (usesLegacyImplementation(bearing)) {
            calibrateElevationDirection(bearing, worldDirection);
            return;
        }
        final AxisLock lock = ACTIVE.get(bearing);
        // Written as !(x > 1e-8) so a NaN length is rejected as well as a near-zero one.
        if (lock == null || !(worldDirection.lengthSqr() > 1.0E-8) || !lock.initialize(bearing)) {
            return;
        }
        lock.measureDirectionReference(bearing, worldDirection);
    }

    /**
     * Like {@link #maintainDirectionReference(StabilizerAxis, Vec3)}, additionally recording the
     * direction in the frame of the given source body when it is fixed to the child.
     */
    public static void maintainDirectionReference(final SwivelBearingBlockEntity bearing,
                                                  final Vec3 worldDirection,
                                                  final UUID sourceId) {
        maintainDirectionReference(StabilizerAxis.of(bearing), worldDirection, sourceId);
    }

    public static void maintainDirectionReference(final StabilizerAxis bearing,
                                                  final Vec3 worldDirection,
                                                  final UUID sourceId) {
        if (usesLegacyImplementation(bearing)) {
            maintainDirectionReference(bearing, worldDirection);
            return;
        }
        final AxisLock lock = ACTIVE.get(bearing);
        if (lock == null || worldDirection == null || worldDirection.lengthSqr() < 1.0E-8
                || !lock.initialize(bearing)) {
            return;
        }
        final Quaterniond childFromLeader =
                SableServoConstraints.fixedRotation(rootServerLevel(bearing.getLevel()), lock.childId, sourceId);
        final SubLevel leader = sourceId == null ? null : SubLevelContainer.getContainer(bearing.getLevel()).getSubLevel(sourceId);
        // Without a fixed rotation to the child or a live leader body, the direction source is
        // dropped. A null sourceId always lands here.
        if (childFromLeader == null || leader == null || leader.isRemoved()) {
            lock.directionSourceId = null;
        } else {
            // sourceId is non-null here because the leader was found.
            if (!sourceId.equals(lock.directionSourceId)) {
                // A new source restarts the elevation frame.
                lock.elevationFrameInitialized = false;
            }
            lock.directionSourceId = sourceId;
            lock.childFromDirectionSource.set(childFromLeader);
            // Store the measured direction in the source body's local frame.
            leader.logicalPose().orientation()
                    .transformInverse(new Vector3d(worldDirection.x, worldDirection.y, worldDirection.z),
                            lock.directionSourceLocalForward)
                    .normalize();
        }
        lock.measureDirectionReference(bearing, worldDirection);
    }

    /** A world-space direction observed on a body. */
    public record AzimuthObservation(UUID bodyId, Vec3 worldDirection) {
    }

    /** A direction in the observed body's local frame. */
    public record LocalAzimuthObservation(UUID bodyId, Vec3 localDirection) {
    }

    /**
     * Stores the given observations, converted to body-local directions, on an active yaw axis.
     */
    public static void maintainAzimuthObservations(final SwivelBearingBlockEntity bearing,
                                                   final List<AzimuthObservation> observations) {
        maintainAzimuthObservations(StabilizerAxis.of(bearing), observations);
    }

    public static void maintainAzimuthObservations(final StabilizerAxis bearing,
                                                   final List<AzimuthObservation> observations) {
        if (usesLegacyImplementation(bearing)) {
            return;
        }
        final AxisLock lock = ACTIVE.get(bearing);
        final Level level = bearing.getLevel();
        if (lock == null || !lock.yawAxis || level == null) {
            return;
        }
        lock.azimuthObservations = captureAzimuthObservations(level, observations);
    }

    /**
     * Converts world-space directions into body-local ones. Returns an empty list if any observation
     * cannot be converted.
     */
    public static List<LocalAzimuthObservation> captureAzimuthObservations(final Level level,
                                                                           final List<AzimuthObservation> observations) {
        // All or nothing. A single missing or removed body, or a null, zero or non-finite
        // direction, yields an empty list.
        if (observations.isEmpty()) {
            return List.of();
        }
        final SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return List.of();
        }
        final List<LocalAzimuthObservation> local = new ArrayList<>(observations.size());
        for (final AzimuthObservation observation : observations) {
            final SubLevel body = observation.bodyId() == null ? null : container.getSubLevel(observation.bodyId());
            final Vec3 world = observation.worldDirection();
            if (body == null || body.isRemoved() || world == null || world.lengthSqr() < 1.0E-8) {
                return List.of();
            }
            final Vector3d localDirection = body.logicalPose().orientation()
                    .transformInverse(new Vector3d(world.x, world.y, world.z));
            if (!localDirection.isFinite() || localDirection.lengthSquared() < 1.0E-8) {
                return List.of();
            }
            localDirection.normalize();
            local.add(new LocalAzimuthObservation(observation.bodyId(),
                    new Vec3(localDirection.x, localDirection.y, localDirection.z)));
        }
        // The returned list is immutable.
        return List.copyOf(local);
    }

    public static void maintainLocalAzimuthObservations(final StabilizerAxis bearing,
                                                        final List<LocalAzimuthObservation> observations) {
        if (usesLegacyImplementation(bearing)) {
            return;
        }
        final AxisLock lock = ACTIVE.get(bearing);
        if (lock != null && lock.yawAxis) {
            // List.copyOf rejects a null list or null elements and decouples the stored list from
            // the caller's.
            lock.azimuthObservations = List.copyOf(observations);
        }
    }

    public static boolean isBound(final SwivelBearingBlockEntity bearing) {
        return isBound(StabilizerAxis.of(bearing));
    }

    public static boolean isBound(final StabilizerAxis bearing) {
        final BoundState state = BOUND.get(bearing);
        final Level level = bearing.getLevel();
        // A binding counts only for the same Level instance, the same child sub-level id and a
        // heartbeat within 2 ticks.
        return state != null && level != null && state.level == level
                && state.childId.equals(bearing.getSubLevelID())
                && level.getGameTime() - state.lastHeartbeat <= 2L;
    }

    public static void suppressMotor(final SwivelBearingBlockEntity bearing) {
        suppressMotor(StabilizerAxis.of(bearing));
    }

    public static void suppressMotor(final StabilizerAxis bearing) {
        // Only the legacy implementation suppresses the motor here.
        if (usesLegacyImplementation(bearing)) {
            LegacyBearingStabilizer.suppressMotor(bearing);
        }
    }

    public static boolean isBoundChild(final ServerSubLevel child) {
        if (child == null || child.isRemoved()) {
            return false;
        }
        final UUID childId = child.getUniqueId();
        for (Map.Entry<StabilizerAxis, BoundState> entry : boundSnapshot()) {
            final StabilizerAxis bearing = entry.getKey();
            final BoundState state = entry.getValue();
            final AxisLock lock = ACTIVE.get(bearing);
            // The entry is skipped unless its child id matches or its lock actuates this exact
            // child (identity). It must also be live and on the child's root server level.
            if ((!childId.equals(state.childId)
                    && (lock == null || lock.jointActuationChild != child))
                    || !isLiveBinding(bearing, state)
                    || rootServerLevel(bearing.getLevel()) != child.getLevel()) {
                continue;
            }
            return true;
        }
        return false;
    }

    /** True when the bearing's stabilizer joint is a valid native bearing joint. */
    public static boolean ownsJoint(final SwivelBearingBlockEntity bearing) {
        return ownsJoint(StabilizerAxis.of(bearing));
    }

    public static boolean ownsJoint(final StabilizerAxis bearing) {
        return bearing.stabilizerJoint() instanceof NativeBearingJoint joint && joint.isValid();
    }

    /**
     * Keeps the owned joint while its bodies, bearing position, pivot and facings still match;
     * otherwise releases it without restoring the native bearing and resets the lock.
     */
    public static boolean preserveOwnedJoint(final SwivelBearingBlockEntity bearing, final ServerSubLevel child) {
        final StabilizerAxis axis = StabilizerAxis.of(bearing);
        final AxisLock lock = ACTIVE.get(axis);
        if (lock == null || !ownsJoint(bearing)) {
            return false;
        }
        final Vector3d pivot = new Vector3d();
        if (child == lock.jointChild
                && axis.parentBody() == lock.jointParent
                && bearing.getBlockPos().equals(lock.jointBearingPos)
                && resolveSimulatedAssemblyPivot(bearing, pivot)
                && !(pivot.distanceSquared(lock.childLocalPivot) > 1.0E-12)
                && bearing.getBlockState().getValue(SwivelBearingBlock.FACING) == lock.jointBearingFacing
                && bearing.getLevel().getBlockState(bearing.getPlatePos())
                        .getValue(SwivelBearingPlateBlock.FACING) == lock.jointPlateFacing) {
            return true;
        }
        // The lock stays registered in ACTIVE but starts over without a joint, and the native
        // bearing is not restored here.
        lock.releaseJoint(axis, false);
        lock.reset();
        return false;
    }

}
