package com.ralnevan.stabilizedturret.content.bearing;

import com.ralnevan.stabilizedturret.StabilizedTurret;
import com.ralnevan.stabilizedturret.mixin.SwivelBearingBlockEntityAccessor;
import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class BearingStabilizer {

    private record CarrierStaffHold(
            ServerSubLevel body,
            GenericConstraintHandle handle,
            Quaterniond heldOrientation
    ) {
    }

    private record StaffGrabReference(Quaterniond initialGoal, boolean rotating) {
    }

    private static final class ConstrainedServo {
        final int originalLockMode;
        double zeroAngle;
        /**
         * These defaults, in degrees, apply only until maintainConstrainedBinding overwrites them
         * from the limits.
         */
        double depression = 20.0;
        double elevation = 45.0;
        boolean yawAxis;
        boolean aimSettled;

        /**
         * The lock mode is read once, when the servo is created. Later resets keep it.
         */
        ConstrainedServo(SwivelBearingBlockEntity bearing, boolean yawAxis) {
            this.originalLockMode = ((SwivelBearingBlockEntityAccessor) bearing)
                    .stabilizedTurret$getLockedDefaultOption().getValue();
            this.reset(assemblyZeroOrCurrent(bearing), yawAxis);
        }

        /**
         * Re-zeroing also clears aimSettled, so a new reference is never treated as already on
         * target.
         */
        void reset(double zeroAngle, boolean yawAxis) {
            this.zeroAngle = zeroAngle;
            this.yawAxis = yawAxis;
            this.aimSettled = false;
        }
    }

    private record AssemblyZero(UUID childId, double angle) {
    }

    private record AssemblyPivot(UUID childId, Vector3d localPivot) {
    }

    private record BoundState(
            Level level,
            UUID childId,
            boolean yawAxis,
            boolean decouplePhysics,
            long lastHeartbeat
    ) {
    }

    private record BodyPair(UUID first, UUID second) {
        private static BodyPair of(UUID left, UUID right) {
            // Sorts the two ids so that (a, b) and (b, a) make the same pair and act as one key in
            // a set.
            return left.compareTo(right) <= 0 ? new BodyPair(left, right) : new BodyPair(right, left);
        }

        /**
         * Returns null when the body is neither member of the pair.
         */
        private UUID other(UUID body) {
            if (this.first.equals(body)) {
                return this.second;
            }
            if (this.second.equals(body)) {
                return this.first;
            }
            return null;
        }
    }

    /**
     * Measured in game ticks.
     */
    private static final long HEARTBEAT_TOLERANCE_TICKS = 2L;
    private static final long NO_CONTACT_REFRESH_INTERVAL_TICKS = 1L;
    private static final double MAX_BINDING_ANCHOR_DISTANCE_BLOCKS = 64.0;
    private static final double CONSTRAINED_AIM_DEADBAND_DEGREES = 0.5;
    private static final double CONSTRAINED_AIM_RELEASE_DEGREES = 0.85;
    private static final String LEGACY_TOOLGUN_NO_COLLISION_TAG = "AstDisableStructureCollision";
    private static final String LEGACY_OWNED_NO_COLLISION_TAG =
            "StabilizedTurretOwnsNoCollision";
    private static final String OWNED_NO_CONTACT_PEERS_TAG =
            "CreateFireControlOwnedNoContactPeers";
    private static final String ASSEMBLY_ZERO_TAG =
            "CreateFireControlAssemblyZero";
    private static final String ASSEMBLY_PIVOT_X_TAG =
            "CreateFireControlAssemblyPivotX";
    private static final String ASSEMBLY_PIVOT_Y_TAG =
            "CreateFireControlAssemblyPivotY";
    private static final String ASSEMBLY_PIVOT_Z_TAG =
            "CreateFireControlAssemblyPivotZ";

    /**
     * Weak keys let entries for unloaded bearings and levels be dropped without explicit removal.
     */
    private static final Map<StabilizerAxis, BoundState> BOUND =
            Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<StabilizerAxis, AxisLock> ACTIVE =
            Collections.synchronizedMap(new WeakHashMap<>());
    private static final Set<StabilizerAxis> LEGACY_BEARINGS =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    private static final Map<SwivelBearingBlockEntity, ConstrainedServo> CONSTRAINED =
            Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<SwivelBearingBlockEntity, AssemblyZero> ASSEMBLY_ZEROS =
            Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<SwivelBearingBlockEntity, AssemblyPivot> ASSEMBLY_PIVOTS =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Strong keys: entries stay until they are removed explicitly.
     */
    private static final Map<UUID, GravityState> GRAVITY_OVERRIDDEN =
            Collections.synchronizedMap(new HashMap<>());
    private static final Map<ServerLevel, Set<BodyPair>> OWNED_NO_CONTACTS =
            Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<ServerLevel, Long> LAST_NO_CONTACT_REFRESH =
            Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<ServerLevel, Long> LAST_PITCH_COLLISION_REFRESH =
            new WeakHashMap<>();
    private static final Map<ServerLevel, CollisionDiscovery> COLLISION_DISCOVERY =
            new WeakHashMap<>();
    private static final Map<ServerLevel, Map<UUID, CarrierStaffHold>> STAFF_CARRIER_HOLDS =
            new WeakHashMap<>();
    private static final Map<ServerLevel, Map<UUID, CarrierStaffHold>> STAFF_TURRET_HOLDS =
            new WeakHashMap<>();
    private static final Map<ServerLevel, Map<UUID, StaffGrabReference>> STAFF_GRAB_REFERENCES =
            new WeakHashMap<>();
    private static final Map<String, Long> SERVO_PLANNING_RESULTS = new HashMap<>();
    private static long lastFiniteDiagnosticTick = Long.MIN_VALUE;
    private static final Map<String, Long> LAST_FINITE_DIAGNOSTIC_COUNTS = new HashMap<>();

    static Consumer<Map<UUID, ArticulatedServoPredictor.BodyState>> servoPredictionObserver;

    private static final Map<StabilizerAxis, YawLimits> YAW_LIMITS =
            Collections.synchronizedMap(new WeakHashMap<>());

    public static void setYawLimits(SwivelBearingBlockEntity bearing, YawLimits limits) {
        setYawLimits(StabilizerAxis.of(bearing), limits);
    }

    public static void setYawLimits(StabilizerAxis bearing, YawLimits limits) {
        // A null previous value never equals limits, so the first call on a bearing counts as a
        // change. limits itself must not be null.
        YawLimits previous = YAW_LIMITS.put(bearing, limits);
        AxisLock active = ACTIVE.get(bearing);
        if (active != null && !limits.equals(previous)) {
            // The joint is released only when limits are switched on or off. Any other change
            // keeps the joint and just clears the accumulated stop state.
            if (active.yawLimits.enabled() != limits.enabled()) {
                active.releaseJoint(bearing, false);
            }
            active.yawStops.reset();
            active.yawLimits = limits;
        }
    }

    static YawLimits yawLimits(SwivelBearingBlockEntity bearing) {
        return yawLimits(StabilizerAxis.of(bearing));
    }

    static YawLimits yawLimits(StabilizerAxis bearing) {
        // Bearings with no stored limits rotate freely.
        return YAW_LIMITS.getOrDefault(bearing, YawLimits.UNLIMITED);
    }

    public static void calibrateYawDirection(SwivelBearingBlockEntity bearing, Vec3 direction) {
        calibrateYawDirection(StabilizerAxis.of(bearing), direction);
    }

    public static void calibrateYawDirection(StabilizerAxis bearing, Vec3 direction) {
        if (usesLegacyImplementation(bearing)) {
            LegacyBearingStabilizer.calibrateYawDirection(bearing, direction);
            return;
        }
        AxisLock active = ACTIVE.get(bearing);
        // Only yaw locks that can initialize take a direction reference. Pitch locks and bearings
        // without a lock ignore the call.
        if (active != null && active.yawAxis && active.initialize(bearing)) {
            active.measureDirectionReference(bearing, direction);
        }
    }

    public static boolean usesLegacyImplementation(SwivelBearingBlockEntity bearing) {
        return usesLegacyImplementation(StabilizerAxis.of(bearing));
    }

    public static boolean usesLegacyImplementation(StabilizerAxis bearing) {
        return LEGACY_BEARINGS.contains(bearing);
    }

    public static void setImplementation(
            SwivelBearingBlockEntity bearing,
            boolean physical
    ) {
        setImplementation(StabilizerAxis.of(bearing), physical);
    }

    public static void setImplementation(StabilizerAxis bearing, boolean physical) {
        boolean currentlyLegacy = usesLegacyImplementation(bearing);
        // Returns early when the bearing already uses the requested backend, so nothing is torn
        // down.
        if (currentlyLegacy == !physical) {
            return;
        }
        // The active backend is shut down before the bearing moves between sets. This leaves no
        // lock or joint running under the backend that no longer owns it.
        if (currentlyLegacy) {
            LegacyBearingStabilizer.disable(bearing);
        } else {
            releasePhysicalServo(bearing, true);
        }
        removeConstrained(bearing);
        if (physical) {
            LEGACY_BEARINGS.remove(bearing);
        } else {
            LEGACY_BEARINGS.add(bearing);
        }
        // Switching backend changes which bodies collide, so the pitch-collision refresh time is
        // dropped to force a refresh.
        LAST_PITCH_COLLISION_REFRESH.remove(rootServerLevel(bearing.getLevel()));
        StabilizedTurret.LOGGER.info(
                "Changed fire-control stabilizer backend: bearing={} reactionEnabled={}",
                bearing.getBlockPos(), physical
        );
    }

    public static void maintainBinding(
            SwivelBearingBlockEntity bearing,
            boolean yawAxis,
            boolean decouplePhysics,
            boolean limitRotation,
            boolean drivePhysics,
            double driveSpeed,
            double leftLimit,
            double rightLimit,
            Vec3 angleOrigin
    ) {
        maintainBinding(
                StabilizerAxis.of(bearing),
                yawAxis,
                decouplePhysics,
                limitRotation,
                drivePhysics,
                driveSpeed,
                leftLimit,
                rightLimit,
                angleOrigin
        );
    }

    public static void maintainBinding(
            StabilizerAxis bearing,
            boolean yawAxis,
            boolean decouplePhysics,
            boolean limitRotation,
            boolean drivePhysics,
            double driveSpeed,
            double leftLimit,
            double rightLimit,
            Vec3 angleOrigin
    ) {
        Level level = bearing.getLevel();
        UUID childId = bearing.getSubLevelID();
        // Runs only on the server, for an assembled bearing that has a child sub-level.
        if (
                level == null
                        || level.isClientSide
                        || childId == null
                        || !bearing.isAssembled()
        ) {
            return;
        }
        // The heartbeat is written before the backend split, so legacy bearings are tracked too.
        BoundState previousState = BOUND.put(
                bearing,
                new BoundState(
                        level,
                        childId,
                        yawAxis,
                        decouplePhysics,
                        level.getGameTime()
                )
        );
        // Any change of level, child body or axis clears the pitch-collision refresh time, so the
        // next refresh is not skipped.
        if (
                previousState == null
                        || previousState.level != level
                        || !previousState.childId.equals(childId)
                        || previousState.yawAxis != yawAxis
        ) {
            LAST_PITCH_COLLISION_REFRESH.remove(rootServerLevel(level));
        }
        if (usesLegacyImplementation(bearing)) {
            LegacyBearingStabilizer.maintainBinding(
                    bearing,
                    yawAxis,
                    decouplePhysics,
                    limitRotation,
                    drivePhysics,
                    driveSpeed,
                    leftLimit,
                    rightLimit,
                    angleOrigin
            );
            return;
        }
        // Without decoupling, no physical servo may stay attached.
        if (!decouplePhysics) {
            releasePhysicalServo(bearing, true);
            return;
        }

        // The reverse of the constrained path: a decoupled binding drops any constrained servo
        // first.
        removeConstrained(bearing);
        AxisLock lock;
        synchronized (ACTIVE) {
            // Lookup and creation happen under one lock, so concurrent callers get the same
            // AxisLock.
            lock = ACTIVE.computeIfAbsent(bearing, key -> new AxisLock());
        }
        // Changing axis on a lock that is already initialized releases its joint and clears its
        // state, so a yaw reference is never reused for pitch.
        if (lock.yawAxis != yawAxis && lock.initialized) {
            lock.releaseJoint(bearing, true);
            lock.reset();
        }
        lock.yawAxis = yawAxis;
        // Pitch locks always run without yaw limits, whatever is stored for the bearing.
        lock.yawLimits = yawAxis
                ? yawLimits(bearing)
                : YawLimits.UNLIMITED;
        lock.setStabilization(bearing, limitRotation);
        lock.maxDegreesPerSecond = Math.max(0.0, driveSpeed);
        lock.setLimits(leftLimit, rightLimit);
        lock.setLocalOffset(angleOrigin);
        lock.lastHeartbeat = level.getGameTime();
        lock.driveSelectionDirty = true;
        // Cleared on every call, so the mechanical rate stays at 0 unless a drive is requested and
        // the lock is ready this tick.
        lock.mechanicalDegreesPerSecond = 0.0;
        boolean ready = lock.initialize(bearing);
        if (ready && drivePhysics) {
            // The mechanical step is per tick; 20 ticks make one second.
            double mechanicalStep = bearing.mechanicalStep();
            // Example: a step of 0.5 gives 10 degrees per second. With driveSpeed 6 that is
            // clamped to 6, and a step of -0.5 gives -6.
            lock.mechanicalDegreesPerSecond = Mth.clamp(
                    mechanicalStep * 20.0,
                    -lock.maxDegreesPerSecond,
                    lock.maxDegreesPerSecond
            );
        }
    }

    public static void commandAim(
            SwivelBearingBlockEntity bearing,
            Vec3 measured,
            Vec3 requested,
            boolean yawAxis,
            double driveSpeed,
            double leftLimit,
            double rightLimit,
            Vec3 angleOrigin
    ) {
        commandAim(
                StabilizerAxis.of(bearing),
                measured,
                requested,
                yawAxis,
                driveSpeed,
                leftLimit,
                rightLimit,
                angleOrigin
        );
    }

    public static void commandAim(
            StabilizerAxis bearing,
            Vec3 measured,
            Vec3 requested,
            boolean yawAxis,
            double driveSpeed,
            double leftLimit,
            double rightLimit,
            Vec3 angleOrigin
    ) {
        // Plain aiming has no finite targets, a null reference, and rotation limiting on.
        commandAim(
                bearing,
                measured,
                requested,
                yawAxis,
                driveSpeed,
                leftLimit,
                rightLimit,
                angleOrigin,
                List.of(),
                null,
                true
        );
    }

    public static void commandFiniteAim(
            SwivelBearingBlockEntity bearing,
            Vec3 measured,
            Vec3 requested,
            boolean yawAxis,
            double driveSpeed,
            double leftLimit,
            double rightLimit,
            Vec3 angleOrigin,
            List<FiniteAimTarget> finiteTargets,
            Vec3 finiteReference
    ) {
        commandFiniteAim(
                StabilizerAxis.of(bearing),
                measured,
                requested,
                yawAxis,
                driveSpeed,
                leftLimit,
                rightLimit,
                angleOrigin,
                finiteTargets,
                finiteReference
        );
    }

    public static void commandFiniteAim(
            StabilizerAxis bearing,
            Vec3 measured,
            Vec3 requested,
            boolean yawAxis,
            double driveSpeed,
            double leftLimit,
            double rightLimit,
            Vec3 angleOrigin,
            List<FiniteAimTarget> finiteTargets,
            Vec3 finiteReference
    ) {
        // This overload defaults limitRotation to true.
        commandAim(
                bearing,
                measured,
                requested,
                yawAxis,
                driveSpeed,
                leftLimit,
                rightLimit,
                angleOrigin,
                finiteTargets,
                finiteReference,
                true
        );
    }

    public static void commandFiniteAim(
            SwivelBearingBlockEntity bearing,
            Vec3 measured,
            Vec3 requested,
            boolean yawAxis,
            double driveSpeed,
            double leftLimit,
            double rightLimit,
            Vec3 angleOrigin,
            List<FiniteAimTarget> finiteTargets,
            Vec3 finiteReference,
            boolean limitRotation
    ) {
        commandFiniteAim(
                StabilizerAxis.of(bearing),
                measured,
                requested,
                yawAxis,
                driveSpeed,
                leftLimit,
                rightLimit,
                angleOrigin,
                finiteTargets,
                finiteReference,
                limitRotation
        );
    }

    public static void commandFiniteAim(
            StabilizerAxis bearing,
            Vec3 measured,
            Vec3 requested,
            boolean yawAxis,
            double driveSpeed,
            double leftLimit,
            double rightLimit,
            Vec3 angleOrigin,
            List<FiniteAimTarget> finiteTargets,
            Vec3 finiteReference,
            boolean limitRotation
    ) {
        commandAim(
                bearing,
                measured,
                requested,
                yawAxis,
                driveSpeed,
                leftLimit,
                rightLimit,
                angleOrigin,
                finiteTargets,
                finiteReference,
                limitRotation
        );
    }

    public static Vec3 scaleAimDirection(
            Vector3d localAxis,
            Vec3 measured,
            Vec3 requested,
            double proportionalGain
    ) {
        // A gain of 1 or an axis of near-zero length means no scaling, so requested is returned
        // exactly as given.
        if (
                Math.abs(proportionalGain - 1.0) < 1.0e-9
                        || localAxis.lengthSquared() < 1.0e-8
        ) {
            return requested;
        }
        // Both directions are normalized, so input lengths do not affect the angle.
        Vector3d current = new Vector3d(
                measured.x,
                measured.y,
                measured.z
        ).normalize();
        Vector3d target = new Vector3d(
                requested.x,
                requested.y,
                requested.z
        ).normalize();
        double error = BearingServoMath.signedDirectionAngle(
                current,
                target,
                localAxis
        );
        if (error == 0.0) {
            return requested;
        }
        // Rotates the measured direction about the axis by a fraction of the error. rotationAxis
        // takes radians, so a 0.6 rad error with gain 0.5 gives 0.3 rad. Gain is clamped to -1..1,
        // so the command never overshoots the target, and a negative gain turns away from it.
        Vector3d command = new Quaterniond()
                .rotationAxis(
                        error * Mth.clamp(proportionalGain, -1.0, 1.0),
                        localAxis.x,
                        localAxis.y,
                        localAxis.z
                )
                .transform(current);
        return new Vec3(command.x, command.y, command.z).normalize();
    }

    private static void commandAim(
            StabilizerAxis bearing,
            Vec3 measured,
            Vec3 requested,
            boolean yawAxis,
            double driveSpeed,
            double leftLimit,
            double rightLimit,
            Vec3 angleOrigin,
            List<FiniteAimTarget> finiteTargets,
            Vec3 finiteReference,
            boolean limitRotation
    ) {
        Level level = bearing.getLevel();
        // Vectors whose squared length is under 1e-8 (length under 1e-4) have no usable direction,
        // so they are dropped before normalizing.
        if (
                level == null
                        || level.isClientSide
                        || !bearing.isAssembled()
                        || measured.lengthSqr() < 1.0e-8
                        || requested.lengthSqr() < 1.0e-8
        ) {
            return;
        }
        // Always binds with decouplePhysics true and no mechanical drive. This refreshes the
        // heartbeat and keeps the physical lock alive for as long as aim commands arrive, and it
        // runs before the legacy check so both backends get the heartbeat.
        maintainBinding(
                bearing,
                yawAxis,
                true,
                limitRotation,
                false,
                0.0,
                leftLimit,
                rightLimit,
                angleOrigin
        );
        if (usesLegacyImplementation(bearing)) {
            LegacyBearingStabilizer.commandAim(
                    bearing,
                    measured,
                    requested,
                    yawAxis,
                    driveSpeed,
                    leftLimit,
                    rightLimit,
                    angleOrigin,
                    finiteTargets,
                    finiteReference,
                    limitRotation
            );
            return;
        }
        AxisLock lock = ACTIVE.get(bearing);
        // initialize runs before driveSpeed is applied, so a lock that is not ready yet keeps its
        // previous speed and gets no aim command.
        if (lock != null && lock.initialize(bearing)) {
            lock.maxDegreesPerSecond = Math.max(0.0, driveSpeed);
            lock.aimAtDirection(
                    bearing,
                    measured.normalize(),
                    requested.normalize(),
                    finiteTargets,
                    finiteReference
            );
        }
    }

    public static void maintainConstrainedBinding(
            SwivelBearingBlockEntity bearing,
            boolean yawAxis,
            double leftLimit,
            double rightLimit
    ) {
        // decouplePhysics false makes maintainBinding release any physical servo, so the
        // constrained and physical paths never drive the same bearing.
        maintainBinding(
                bearing,
                yawAxis,
                false,
                false,
                false,
                0.0,
                leftLimit,
                rightLimit,
                Vec3.ZERO
        );
        ConstrainedServo servo;
        // Creating the servo here, before the lock option is forced to 0 below, lets
        // originalLockMode capture the bearing's own setting rather than the override.
        synchronized (CONSTRAINED) {
            servo = CONSTRAINED.computeIfAbsent(
                    bearing,
                    ignored -> new ConstrainedServo(bearing, yawAxis)
            );
        }
        if (servo.yawAxis != yawAxis) {
            servo.reset(assemblyZeroOrCurrent(bearing), yawAxis);
        }
        ((SwivelBearingBlockEntityAccessor) bearing)
                .stabilizedTurret$getLockedDefaultOption()
                .setValue(0);
        // leftLimit is used as depression and rightLimit as elevation. Both are clamped to 0..180
        // degrees, so negative inputs become 0.
        servo.depression = Mth.clamp(
                leftLimit,
                0.0,
                180.0
        );
        servo.elevation = Mth.clamp(
                rightLimit,
                0.0,
                180.0
        );
    }

    public static void commandConstrainedAim(
            SwivelBearingBlockEntity bearing,
            Vec3 measured,
            Vec3 requested,
            boolean yawAxis,
            double driveSpeed,
            double leftLimit,
            double rightLimit
    ) {
        commandConstrainedAim(
                bearing,
                measured,
                requested,
                yawAxis,
                driveSpeed,
                leftLimit,
                rightLimit,
                false
        );
    }

}
