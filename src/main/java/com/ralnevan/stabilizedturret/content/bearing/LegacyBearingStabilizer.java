/*
 * Keeps the body hanging from a swivel bearing pointed where the turret wants it, in one of two
 * ways. In the axis-lock path, callers refresh a binding each tick through maintainBinding or
 * commandAim, aim steps turn a stored target orientation, and enforceWorldLocks teleports the
 * child body to that target, pivot on anchor, during the physics step. In the constrained path,
 * the native bearing keeps its constraint and only its servo target angle is rewritten. Bindings
 * older than two game ticks count as stale, and the physics and tick hooks drop them. The same
 * hooks cancel gravity on bound children, mark them with tags, and keep no-contact relations
 * between the two sides of each bound bearing, storing owned pairs in the bodies' user data.
 */
package com.ralnevan.stabilizedturret.content.bearing;

import com.ralnevan.stabilizedturret.StabilizedTurret;
import com.ralnevan.stabilizedturret.compat.synaxis.SynaxisNoContactCompat;
import com.ralnevan.stabilizedturret.compat.synaxis.SynaxisWeldCompat;
import com.ralnevan.stabilizedturret.mixin.SwivelBearingBlockEntityAccessor;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlock;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.link_block.SwivelBearingPlateBlock;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * A static-only holder: every piece of runtime state lives in the synchronized maps below. Most of
 * them have weak keys, so an entry never keeps a bearing or level object alive by itself.
 */
public final class LegacyBearingStabilizer {
    /**
     * A constrained aim settles once its error is inside the deadband and only starts moving again when the
     * error grows beyond the release angle.
     */
    private static final double CONSTRAINED_AIM_DEADBAND_DEGREES = 0.5;
    /**
     * The release angle is larger than the deadband, which gives hysteresis. Once settled, an
     * error of 0.7° leaves the target alone; an error of 0.9° clears the settled flag and the
     * servo moves again.
     */
    private static final double CONSTRAINED_AIM_RELEASE_DEGREES = 0.85;

    /**
     * Removed only from bodies that also carry the ownership marker below, so a flag set by
     * anything else is left alone.
     */
    private static final String LEGACY_TOOLGUN_NO_COLLISION_TAG = "AstDisableStructureCollision";

    /**
     * Marks that the legacy collision flag on a body belongs to this mod;
     * removeLegacyCollisionTags checks it before deleting both keys.
     */
    private static final String LEGACY_OWNED_NO_COLLISION_TAG = "StabilizedTurretOwnsNoCollision";

    /**
     * Key for a list of compound entries, each holding one "Peer" UUID, written on both bodies of
     * an owned no-contact pair so ownership can be read back from the bodies after a restart.
     */
    private static final String OWNED_NO_CONTACT_PEERS_TAG = "CreateFireControlOwnedNoContactPeers";

    /**
     * Persistent-data key for the joint angle, in degrees, recorded at assembly.
     */
    private static final String ASSEMBLY_ZERO_TAG = "CreateFireControlAssemblyZero";

    /**
     * The pivot is stored as three separate doubles, and a reader needs all three keys before it
     * uses them.
     */
    private static final String ASSEMBLY_PIVOT_X_TAG = "CreateFireControlAssemblyPivotX";

    private static final String ASSEMBLY_PIVOT_Y_TAG = "CreateFireControlAssemblyPivotY";

    private static final String ASSEMBLY_PIVOT_Z_TAG = "CreateFireControlAssemblyPivotZ";

    /**
     * One heartbeat snapshot. Level and child id are compared with the bearing's live values, so a
     * bearing that re-assembles onto a new body or moves level stops counting as bound even if its
     * heartbeat is fresh.
     */
    private record BoundState(Level level, UUID childId, boolean yawAxis, boolean decouplePhysics, long lastHeartbeat) {}

    /**
     * Every bearing that refreshed its binding recently, in either mode. Staleness is judged by
     * the heartbeat, and collectLiveDirectChildren prunes entries that fail isLiveBinding.
     */
    private static final Map<StabilizerAxis, BoundState> BOUND = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Axis locks for decoupled bearings. Code that removes an entry from here calls
     * releaseLegacyControl when the removal actually found a lock, so control is handed back
     * exactly once.
     */
    private static final Map<StabilizerAxis, AxisLock> ACTIVE = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Servo state for bearings that stay under Simulated's native constraint instead of an axis lock.
     */
    private static final Map<SwivelBearingBlockEntity, ConstrainedServo> CONSTRAINED = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Joint angle captured at assembly. This map is the runtime cache; the per-bearing persistent tag is the
     * durable copy.
     */
    private static final Map<SwivelBearingBlockEntity, AssemblyZero> ASSEMBLY_ZEROS = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Child-local constraint pivot captured at assembly. This map is the runtime cache; the per-bearing
     * persistent tags are the durable copy.
     */
    private static final Map<SwivelBearingBlockEntity, AssemblyPivot> ASSEMBLY_PIVOTS = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Remember whether each automatically added NoGravity tag existed before this mod's first bind. We never
     * remove manually configured zero-gravity bodies merely because they are bound.
     */
    private static final Map<UUID, GravityState> GRAVITY_OVERRIDDEN = Collections.synchronizedMap(new HashMap<>());

    /**
     * No-contact pairs this mod created, per level. Reconciliation only ever removes pairs found
     * here, so relations created elsewhere are never torn down.
     */
    private static final Map<ServerLevel, Set<BodyPair>> OWNED_NO_CONTACTS = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Game time of the last reconcile per level. With a one-tick interval this lets a level
     * reconcile at most once per game tick.
     */
    private static final Map<ServerLevel, Long> LAST_NO_CONTACT_REFRESH = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Empties all caches after handing back control: each active lock releases legacy control and
     * each servo restores its saved lock mode. Unlike onServerStopping, it neither restores
     * gravity tags nor removes no-contact relations.
     */
    public static void clearRuntimeState() {
        BOUND.clear();
        ACTIVE.keySet().forEach(StabilizerAxis::releaseLegacyControl);
        ACTIVE.clear();
        // Each servo hands back its saved lock mode before the map is cleared.
        synchronized (CONSTRAINED) {
            // The keys are copied first because removeConstrained deletes from CONSTRAINED while
            // the loop runs.
            List.copyOf(CONSTRAINED.keySet()).forEach(LegacyBearingStabilizer::removeConstrained);
        }
        CONSTRAINED.clear();
        ASSEMBLY_ZEROS.clear();
        ASSEMBLY_PIVOTS.clear();
        GRAVITY_OVERRIDDEN.clear();
        OWNED_NO_CONTACTS.clear();
        LAST_NO_CONTACT_REFRESH.clear();
    }

    /**
     * True while an initialized, active lock belongs to this physics system's level.
     */
    public static boolean hasWorldLocks(SubLevelPhysicsSystem physicsSystem) {
        // A lock counts only if it has initialized and its heartbeat is within tolerance. Levels
        // are compared as root server levels, because a bearing may sit inside a sub-level whose
        // own level differs from the physics system's.
        for (var entry : activeSnapshot()) {
            if (entry.getValue().initialized
                    && isActive(entry.getKey())
                    && rootServerLevel(entry.getKey().getLevel()) == physicsSystem.getLevel()) {
                return true;
            }
        }
        return false;
    }

    /** Child bodies of active, bound locks in this physics system's level. */
    static Set<UUID> activeChildren(SubLevelPhysicsSystem physicsSystem) {
        // Collects ids with the same checks as hasWorldLocks, plus a fresh binding. Duplicate
        // children collapse in the set.
        Set<UUID> children = new HashSet<>();
        for (var entry : activeSnapshot()) {
            var bearing = entry.getKey();
            if (entry.getValue().initialized
                    && isActive(bearing)
                    && isBound(bearing)
                    && rootServerLevel(bearing.getLevel()) == physicsSystem.getLevel()) {
                children.add(entry.getValue().childId);
            }
        }
        return children;
    }

    public static void calibrateYawDirection(SwivelBearingBlockEntity bearing, Vec3 measured) {
        calibrateYawDirection(StabilizerAxis.of(bearing), measured);
    }

    /**
     * Runs only once per initialized yaw lock: the measured world direction is turned into the
     * child body's local frame and stored as aimLocalForward, which the yaw limits and traverse
     * logic use as the gun's forward. Note that initialize may reset the lock if the child is
     * gone, and then returns false.
     */
    public static void calibrateYawDirection(StabilizerAxis bearing, Vec3 measured) {
        var lock = ACTIVE.get(bearing);
        if (lock != null
                && lock.yawAxis
                && lock.initialize(bearing)
                && !lock.yawReferenceInitialized) {
            var child = SubLevelContainer.getContainer(bearing.getLevel())
                    .getSubLevel(bearing.getSubLevelID());
            if (child != null) {
                child.logicalPose().orientation()
                        .transformInverse(new Vector3d(measured.x, measured.y, measured.z), lock.aimLocalForward)
                        .normalize();
                lock.yawReferenceInitialized = true;
            }
        }
    }

    /**
     * Refreshes the binding heartbeat. When physics are decoupled this also keeps the axis lock up to date and
     * applies any mechanical input to it.
     */
    public static void maintainBinding(
            SwivelBearingBlockEntity bearing,
            boolean yawAxis,
            boolean decouplePhysics,
            boolean stabilizeWorld,
            boolean acceptMechanicalInput,
            double maxDegreesPerSecond,
            double depressionLimitDegrees,
            double elevationLimitDegrees,
            Vec3 localOffset) {
        maintainBinding(StabilizerAxis.of(bearing), yawAxis, decouplePhysics, stabilizeWorld, acceptMechanicalInput,
                maxDegreesPerSecond, depressionLimitDegrees, elevationLimitDegrees, localOffset);
    }

    /**
     * Order matters. Without a server level, child or assembly there is no heartbeat, so an
     * existing binding goes stale within two ticks. In coupled mode any axis lock is dropped and
     * control returned. In decoupled mode any constrained servo is removed first (restoring its
     * lock mode), then the lock is created or reused and all settings are re-applied on every
     * call, so changed limits take effect on the next tick.
     */
    public static void maintainBinding(
            StabilizerAxis bearing,
            boolean yawAxis,
            boolean decouplePhysics,
            boolean stabilizeWorld,
            boolean acceptMechanicalInput,
            double maxDegreesPerSecond,
            double depressionLimitDegrees,
            double elevationLimitDegrees,
            Vec3 localOffset) {
        var level = bearing.getLevel();
        var childId = bearing.getSubLevelID();
        if (level == null || level.isClientSide || childId == null || !bearing.isAssembled()) {
            return;
        }

        // The heartbeat is game time; isBound accepts it up to two ticks later.
        BOUND.put(bearing, new BoundState(level, childId, yawAxis, decouplePhysics, level.getGameTime()));
        if (!decouplePhysics) {
            if (ACTIVE.remove(bearing) != null) {
                bearing.releaseLegacyControl();
            }
            return;
        }
        removeConstrained(bearing);
        final AxisLock lock;
        synchronized (ACTIVE) {
            lock = ACTIVE.computeIfAbsent(bearing, ignored -> new AxisLock());
        }
        if (lock.yawAxis != yawAxis && lock.initialized) {
            // Axis identity is part of every cached reference.
            lock.reset();
        }
        lock.yawAxis = yawAxis;
        // Only yaw locks carry limits from BearingStabilizer; elevation locks use depression and
        // elevation angles instead.
        lock.yawLimits = yawAxis ? BearingStabilizer.yawLimits(bearing) : YawLimits.UNLIMITED;
        lock.setStabilization(bearing, stabilizeWorld);
        lock.setLimits(depressionLimitDegrees, elevationLimitDegrees);
        lock.setLocalOffset(localOffset);
        lock.lastHeartbeat = level.getGameTime();
        // False until the child body exists, has mass data and the bearing exposes a child frame,
        // so a freshly assembled bearing may take several ticks to become ready.
        boolean lockReady = lock.initialize(bearing);
        // Mechanical input clears all aim-motion state, so a later aim command starts fresh
        // instead of mixing with the mechanical rotation. The step is capped at
        // maxDegreesPerSecond / 20 per tick, treating a second as 20 ticks: at 90°/s a mechanical
        // step of 10° is cut to 4.5°, and a negative rate caps every step at zero.
        if (lockReady && acceptMechanicalInput) {
            lock.operatorMotion.reset();
            lock.stabilizedAimMotion.reset();
            lock.previousAimTargets = List.of();
            lock.parentRelativeTraverse = false;
            lock.acquisitionRemaining = 0.0;
            lock.inheritedTraverse = 0.0;
            double angularStep = bearing.mechanicalStep();
            double maxStep = Math.max(0.0, maxDegreesPerSecond) / 20.0;
            lock.rotateMechanically(bearing, Mth.clamp(angularStep, -maxStep, maxStep));
        }
        // decoupleReady is set only after a successful enforce, so the native constraint is not
        // suppressed before the lock has placed the body once.
        if (lockReady && lock.decoupleReady) {
            suppressBoundConstraint(bearing);
        }
    }

    public static void commandAim(
            SwivelBearingBlockEntity bearing,
            Vec3 measuredWorldDirection,
            Vec3 requestedWorldDirection,
            boolean yawAxis,
            double maxDegreesPerSecond,
            double depressionLimitDegrees,
            double elevationLimitDegrees,
            Vec3 localOffset) {
        commandAim(StabilizerAxis.of(bearing), measuredWorldDirection, requestedWorldDirection, yawAxis,
                maxDegreesPerSecond, depressionLimitDegrees, elevationLimitDegrees, localOffset);
    }

    /**
     * Defaults to no finite targets, no operator direction and world stabilization on.
     */
    public static void commandAim(
            StabilizerAxis bearing,
            Vec3 measuredWorldDirection,
            Vec3 requestedWorldDirection,
            boolean yawAxis,
            double maxDegreesPerSecond,
            double depressionLimitDegrees,
            double elevationLimitDegrees,
            Vec3 localOffset) {
        commandAim(bearing, measuredWorldDirection, requestedWorldDirection, yawAxis, maxDegreesPerSecond,
                depressionLimitDegrees, elevationLimitDegrees, localOffset, List.of());
    }

    public static void commandAim(
            SwivelBearingBlockEntity bearing,
            Vec3 measuredWorldDirection,
            Vec3 requestedWorldDirection,
            boolean yawAxis,
            double maxDegreesPerSecond,
            double depressionLimitDegrees,
            double elevationLimitDegrees,
            Vec3 localOffset,
            List<FiniteAimTarget> targets) {
        commandAim(StabilizerAxis.of(bearing), measuredWorldDirection, requestedWorldDirection, yawAxis,
                maxDegreesPerSecond, depressionLimitDegrees, elevationLimitDegrees, localOffset, targets);
    }

    public static void commandAim(
            StabilizerAxis bearing,
            Vec3 measuredWorldDirection,
            Vec3 requestedWorldDirection,
            boolean yawAxis,
            double maxDegreesPerSecond,
            double depressionLimitDegrees,
            double elevationLimitDegrees,
            Vec3 localOffset,
            List<FiniteAimTarget> targets) {
        commandAim(bearing, measuredWorldDirection, requestedWorldDirection, yawAxis, maxDegreesPerSecond,
                depressionLimitDegrees, elevationLimitDegrees, localOffset, targets, null, true);
    }

    public static void commandAim(
            SwivelBearingBlockEntity bearing,
            Vec3 measuredWorldDirection,
            Vec3 requestedWorldDirection,
            boolean yawAxis,
            double maxDegreesPerSecond,
            double depressionLimitDegrees,
            double elevationLimitDegrees,
            Vec3 localOffset,
            List<FiniteAimTarget> targets,
            Vec3 operatorDirection,
            boolean stabilizeWorld) {
        commandAim(StabilizerAxis.of(bearing), measuredWorldDirection, requestedWorldDirection, yawAxis,
                maxDegreesPerSecond, depressionLimitDegrees, elevationLimitDegrees, localOffset, targets,
                operatorDirection, stabilizeWorld);
    }

    /**
     * Zero-length inputs are ignored: a squared length under 1e-8 is a length under 1e-4. The
     * maintainBinding call is also this bearing's heartbeat, always in decoupled mode and with no
     * mechanical input. The per-tick limit passed on is maxDegreesPerSecond / 20, so 60°/s allows
     * 3° per call.
     */
    public static void commandAim(
            StabilizerAxis bearing,
            Vec3 measuredWorldDirection,
            Vec3 requestedWorldDirection,
            boolean yawAxis,
            double maxDegreesPerSecond,
            double depressionLimitDegrees,
            double elevationLimitDegrees,
            Vec3 localOffset,
            List<FiniteAimTarget> targets,
            Vec3 operatorDirection,
            boolean stabilizeWorld) {
        var level = bearing.getLevel();
        if (level == null
                || level.isClientSide
                || !bearing.isAssembled()
                || measuredWorldDirection.lengthSqr() < 1.0E-8
                || requestedWorldDirection.lengthSqr() < 1.0E-8) {
            return;
        }

        maintainBinding(bearing, yawAxis, true, stabilizeWorld, false, 0.0, depressionLimitDegrees, elevationLimitDegrees, localOffset);
        var lock = ACTIVE.get(bearing);
        if (lock != null && lock.initialize(bearing)) {
            lock.aimAtDirection(bearing, measuredWorldDirection.normalize(), requestedWorldDirection.normalize(),
                    Math.max(0.0, maxDegreesPerSecond) / 20.0, targets, operatorDirection);
        }
        // Re-checks readiness after aiming, because initialize inside the previous call can reset
        // the lock.
        if (lock != null && lock.initialized && lock.decoupleReady) {
            suppressBoundConstraint(bearing);
        }
    }

    /**
     * Switches a bearing to the native-constraint path. The heartbeat call above removes any axis
     * lock. The first call for a bearing creates a servo, which saves the native locked-default
     * option before it is forced to 0 here. removeConstrained later writes the saved value back.
     */
    public static void maintainConstrainedBinding(
            SwivelBearingBlockEntity bearing,
            boolean yawAxis,
            double depressionLimitDegrees,
            double elevationLimitDegrees) {
        // Refresh the binding without decoupling physics; this also releases any axis lock.
        maintainBinding(bearing, yawAxis, false, false, false, 0.0,
                depressionLimitDegrees, elevationLimitDegrees, Vec3.ZERO);
        ConstrainedServo servo;
        synchronized (CONSTRAINED) {
            servo = CONSTRAINED.computeIfAbsent(bearing, ignored -> new ConstrainedServo(bearing, yawAxis));
        }
        if (servo.yawAxis != yawAxis) {
            // An axis change restarts the servo from the assembly zero.
            servo.reset(assemblyZeroOrCurrent(bearing), yawAxis);
        }
        var accessor = (SwivelBearingBlockEntityAccessor) bearing;
        accessor.stabilizedTurret$getLockedDefaultOption().setValue(0);
        // Clamped to 0–180° here, wider than the axis lock's 0–90°, because this servo limits
        // joint angle rather than elevation measured by asin.
        servo.depression = Mth.clamp(depressionLimitDegrees, 0.0, 180.0);
        servo.elevation = Mth.clamp(elevationLimitDegrees, 0.0, 180.0);
    }

    public static void commandConstrainedAim(
            SwivelBearingBlockEntity bearing,
            Vec3 measuredWorldDirection,
            Vec3 requestedWorldDirection,
            boolean yawAxis,
            double maxDegreesPerSecond,
            double depressionLimitDegrees,
            double elevationLimitDegrees) {
        commandConstrainedAim(bearing, measuredWorldDirection, requestedWorldDirection, yawAxis,
                maxDegreesPerSecond, depressionLimitDegrees, elevationLimitDegrees, false);
    }

    /**
     * Turns one aim command into one step of the native servo target. Both directions are
     * projected onto the plane normal to the bearing's world axis. The signed angle between them
     * is the error, with hysteresis from the two constants. The step starts from the physical
     * joint angle unwrapped near the current target, and pitch bearings then clamp the candidate
     * relative to the assembly zero.
     */
    public static void commandConstrainedAim(
            SwivelBearingBlockEntity bearing,
            Vec3 measuredWorldDirection,
            Vec3 requestedWorldDirection,
            boolean yawAxis,
            double maxDegreesPerSecond,
            double depressionLimitDegrees,
            double elevationLimitDegrees,
            boolean reversed) {
        if (bearing.getLevel() == null
                || bearing.getLevel().isClientSide
                || !bearing.isAssembled()
                || measuredWorldDirection.lengthSqr() < 1.0E-8
                || requestedWorldDirection.lengthSqr() < 1.0E-8) {
            return;
        }

        maintainConstrainedBinding(bearing, yawAxis, depressionLimitDegrees, elevationLimitDegrees);
        ConstrainedServo servo = CONSTRAINED.get(bearing);
        if (servo == null) {
            return;
        }

        var axis = worldAxis(bearing, new Vector3d(), null);
        var measured = new Vector3d(measuredWorldDirection.x, measuredWorldDirection.y, measuredWorldDirection.z)
                .normalize();
        var requested = new Vector3d(requestedWorldDirection.x, requestedWorldDirection.y, requestedWorldDirection.z)
                .normalize();
        var currentProjected = measured.sub(new Vector3d(axis).mul(measured.dot(axis)));
        var requestedProjected = requested.sub(new Vector3d(axis).mul(requested.dot(axis)));
        if (currentProjected.lengthSquared() < 1.0E-8
                || requestedProjected.lengthSquared() < 1.0E-8) {
            // A direction along the axis has no heading; keep the current setpoint.
            return;
        }
        currentProjected.normalize();
        requestedProjected.normalize();
        // atan2(axis·(c×r), c·r) is the signed angle from current to requested about the axis, in
        // (-180°, 180°]. Perpendicular projections give ±90°, with the sign chosen by the
        // right-hand rule around the axis.
        double error = Math.toDegrees(Math.atan2(axis.dot(new Vector3d(currentProjected).cross(requestedProjected)),
                Mth.clamp(currentProjected.dot(requestedProjected), -1.0, 1.0)));
        if (reversed) {
            error = -error;
        }

        double absoluteError = Math.abs(error);
        // A settled servo stays still until the error passes the release angle. Example: settled
        // with 0.7° error returns here; 1.0° error clears aimSettled below and steps again.
        if (servo.aimSettled && absoluteError <= CONSTRAINED_AIM_RELEASE_DEGREES) {
            return;
        }
        if (absoluteError > CONSTRAINED_AIM_RELEASE_DEGREES) {
            servo.aimSettled = false;
        }

        // A non-finite native target falls back to the assembly zero so the arithmetic below stays
        // finite.
        double currentTarget = bearing.getTargetAngleDegrees();
        if (!Double.isFinite(currentTarget)) {
            currentTarget = servo.zeroAngle;
        }
        double physicalAngle = physicalJointAngle(bearing);
        // The physical angle is unwrapped near the current target so the new target stays
        // continuous across the ±180° seam. Target 350° with a physical reading of -5° gives 350 +
        // wrap(-355) = 355°, not -5°.
        double currentAngle = Double.isFinite(physicalAngle)
                ? currentTarget + Mth.wrapDegrees(physicalAngle - currentTarget)
                : currentTarget;

        // Inside the 0.5° deadband the command is zero and the servo is marked settled, so a
        // following error between 0.5° and 0.85° keeps it still.
        double commandedError = absoluteError <= CONSTRAINED_AIM_DEADBAND_DEGREES ? 0.0 : error;
        if (commandedError == 0.0) {
            servo.aimSettled = true;
        }

        // Symmetric per-tick clamp: at 40°/s the step is limited to ±2°.
        double step = Mth.clamp(commandedError,
                -Math.max(0.0, maxDegreesPerSecond) / 20.0,
                Math.max(0.0, maxDegreesPerSecond) / 20.0);
        double candidate = currentAngle + step;

        // Pitch bearings express the candidate as elevation relative to the assembly zero,
        // multiplied by the measured joint-to-elevation sign, clamp it, and map it back. Example:
        // zero 0°, sign -1, candidate -50°, elevation limit 45°: relative 50° clamps to 45°,
        // limited becomes -45°, and it is unwrapped next to the current target.
        if (!yawAxis) {
            // The sign is re-measured on each aim command and stored for
            // commandConstrainedNeutral, which has no measured direction.
            double elevationSign = jointToElevationSign(bearing, measured, axis);
            servo.elevationSign = elevationSign;
            double relativeElevation = Mth.wrapDegrees(candidate - servo.zeroAngle) * elevationSign;
            relativeElevation = Mth.clamp(relativeElevation, -servo.depression, servo.elevation);
            double limited = servo.zeroAngle + relativeElevation / elevationSign;
            candidate = currentTarget + Mth.wrapDegrees(limited - currentTarget);
        }

        var accessor = (SwivelBearingBlockEntityAccessor) bearing;
        // Writes the native target through the mixin accessor; the coefficient update and
        // setChanged that follow make the bearing use and save it.
        accessor.stabilizedTurret$setTargetAngleDegrees(candidate);
        // The new target needs freshly computed servo coefficients.
        bearing.updateServoCoefficients();
        bearing.setChanged();
    }

    /** Steps the servo target back toward its assembly zero. */
    public static void commandConstrainedNeutral(
            SwivelBearingBlockEntity bearing,
            boolean yawAxis,
            double maxDegreesPerSecond,
            double depressionLimitDegrees,
            double elevationLimitDegrees) {
        if (bearing.getLevel() == null
                || bearing.getLevel().isClientSide
                || !bearing.isAssembled()) {
            return;
        }
        maintainConstrainedBinding(bearing, yawAxis, depressionLimitDegrees, elevationLimitDegrees);
        ConstrainedServo servo = CONSTRAINED.get(bearing);
        if (servo == null) {
            return;
        }
        // Clearing the settled flag makes the next aim command re-evaluate its error instead of
        // assuming it is still on target.
        servo.aimSettled = false;
        double current = bearing.getTargetAngleDegrees();
        if (!Double.isFinite(current)) {
            current = servo.zeroAngle;
        }
        // The wrapped error takes the short way home. Zero 10° and target 350° give wrap(-340) =
        // 20°, so the target rises toward 370°, the same heading as 10°.
        double error = Mth.wrapDegrees(servo.zeroAngle - current);
        double step = Mth.clamp(error,
                -Math.max(0.0, maxDegreesPerSecond) / 20.0,
                Math.max(0.0, maxDegreesPerSecond) / 20.0);
        double candidate = current + step;
        // The pitch clamp works on the wrapped angle around zeroAngle in elevation sign, using the
        // sign recorded by the last aim command, and is re-unwrapped next to the current target.
        if (!yawAxis) {
            double relativeElevation = Mth.wrapDegrees(candidate - servo.zeroAngle) * servo.elevationSign;
            relativeElevation = Mth.clamp(relativeElevation, -servo.depression, servo.elevation);
            double limited = servo.zeroAngle + relativeElevation / servo.elevationSign;
            candidate = current + Mth.wrapDegrees(limited - current);
        }
        var accessor = (SwivelBearingBlockEntityAccessor) bearing;
        accessor.stabilizedTurret$setTargetAngleDegrees(candidate);
        bearing.updateServoCoefficients();
        bearing.setChanged();
    }

    public static void disable(SwivelBearingBlockEntity bearing) {
        disable(StabilizerAxis.of(bearing));
    }

    /**
     * Tears down all three kinds of state for the bearing: lock (handing control back), binding
     * and constrained servo.
     */
    public static void disable(StabilizerAxis bearing) {
        if (ACTIVE.remove(bearing) != null) {
            bearing.releaseLegacyControl();
        }
        BOUND.remove(bearing);
        removeConstrained(bearing);
    }

    public static boolean isActive(SwivelBearingBlockEntity bearing) {
        return isActive(StabilizerAxis.of(bearing));
    }

    /**
     * A lock is active for two ticks after its last heartbeat: heartbeat at tick 100 stays active
     * through tick 102 and lapses at 103.
     */
    public static boolean isActive(StabilizerAxis bearing) {
        var lock = ACTIVE.get(bearing);
        var level = bearing.getLevel();
        return lock != null
                && level != null
                && level.getGameTime() - lock.lastHeartbeat <= HEARTBEAT_TOLERANCE_TICKS;
    }

    public static void calibrateElevationDirection(SwivelBearingBlockEntity bearing, Vec3 measuredWorldDirection) {
        calibrateElevationDirection(StabilizerAxis.of(bearing), measuredWorldDirection);
    }

    /**
     * Only elevation locks take this calibration, and the lock method itself ignores it once the
     * elevation frame has been set.
     */
    public static void calibrateElevationDirection(StabilizerAxis bearing, Vec3 measuredWorldDirection) {
        if (measuredWorldDirection.lengthSqr() < 1.0E-8) {
            return;
        }
        var lock = ACTIVE.get(bearing);
        if (lock != null
                && !lock.yawAxis
                && lock.initialize(bearing)) {
            lock.calibrateElevationDirection(bearing, measuredWorldDirection);
        }
    }

    public static boolean isBound(SwivelBearingBlockEntity bearing) {
        return isBound(StabilizerAxis.of(bearing));
    }

    /**
     * A binding holds only while the level is the same object, the bearing still points at the
     * same child id and the heartbeat is at most two ticks old. Re-assembly onto a new body
     * therefore breaks it immediately.
     */
    public static boolean isBound(StabilizerAxis bearing) {
        var state = BOUND.get(bearing);
        var level = bearing.getLevel();
        return state != null
                && level != null
                && state.level == level
                && state.childId.equals(bearing.getSubLevelID())
                && level.getGameTime() - state.lastHeartbeat <= HEARTBEAT_TOLERANCE_TICKS;
    }

    /**
     * Linear scan over a snapshot of all bindings. The level check uses the root server level, so
     * a binding held by a bearing inside a sub-level still matches bodies of the outer level.
     */
    public static boolean isBoundChild(ServerSubLevel body) {
        if (body == null || body.isRemoved()) {
            return false;
        }
        UUID bodyId = body.getUniqueId();
        for (var entry : boundSnapshot()) {
            StabilizerAxis bearing = entry.getKey();
            BoundState state = entry.getValue();
            if (bodyId.equals(state.childId)
                    && isLiveBinding(bearing, state)
                    && rootServerLevel(bearing.getLevel()) == body.getLevel()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Callers must refresh a binding at least every two game ticks or it is treated as stale
     * everywhere in this class.
     */
    private static final long HEARTBEAT_TOLERANCE_TICKS = 2L;

    private static final long NO_CONTACT_REFRESH_INTERVAL_TICKS = 1L;

    /**
     * Largest first teleport allowed before a lock has placed its body once; initialize also uses
     * it to cap how far a trusted pivot may land from the desired anchor.
     */
    private static final double MAX_INITIAL_LOCK_CORRECTION_BLOCKS = 64.0;

    public static void suppressMotor(SwivelBearingBlockEntity bearing) {
        suppressMotor(StabilizerAxis.of(bearing));
    }

    /**
     * Takes control only when the binding is live, decoupled, and its lock has completed at least
     * one enforce. Otherwise the native constraint stays in charge.
     */
    public static void suppressMotor(StabilizerAxis bearing) {
        BoundState state = BOUND.get(bearing);
        AxisLock lock = ACTIVE.get(bearing);
        if (isBound(bearing)
                && state != null
                && state.decouplePhysics
                && lock != null
                && lock.initialized
                && lock.decoupleReady) {
            suppressBoundConstraint(bearing);
        }
    }

    private static void suppressBoundConstraint(StabilizerAxis bearing) {
        bearing.takeLegacyControl();
    }

    /**
     * Physics-step hook. Collecting children also prunes stale bindings and keeps ready locks in
     * control. Children that are no longer bound in this level get their gravity tags restored.
     * Each remaining child with mass data is tagged and receives an impulse cancelling one step of
     * gravity.
     */
    public static void maintainPhysicalProperties(SubLevelPhysicsSystem physicsSystem, double timeStep) {
        var level = physicsSystem.getLevel();
        var pipeline = physicsSystem.getPipeline();
        var directChildren = collectLiveChildren(level);
        restoreUnboundGravityTags(level, directChildren.keySet());
        for (var child : directChildren.values()) {
            var massData = child.getMassTracker();
            if (child.isRemoved() || massData == null || massData.getCenterOfMass() == null) {
                continue;
            }
            var gravityState = gravityStateFor(child);
            gravityState.applyTags();
            cancelGravity(level, pipeline, child, timeStep);
        }
    }

    /**
     * Server-tick hook that keeps the gravity tags in place without applying impulses, then
     * reconciles no-contact relations, level by level.
     */
    public static void onServerTickPost(ServerTickEvent.Post event) {
        for (var level : event.getServer().getAllLevels()) {
            var directChildren = collectLiveDirectChildren(level);
            restoreUnboundGravityTags(level, directChildren.keySet());
            for (var child : directChildren.values()) {
                if (!child.isRemoved()) {
                    gravityStateFor(child).applyTags();
                }
            }
            reconcileNoContacts(level);
        }
    }

    /**
     * Restores tags only for children in this level whose id is not among the live children; the
     * entry is removed before restoring so the next gravityStateFor starts from the body's own
     * tags.
     */
    private static void restoreUnboundGravityTags(ServerLevel level, Set<UUID> liveChildIds) {
        for (var entry : gravitySnapshot()) {
            var state = entry.getValue();
            if (state.child.getLevel() == level && !liveChildIds.contains(entry.getKey())) {
                GRAVITY_OVERRIDDEN.remove(entry.getKey());
                state.restoreTags();
            }
        }
    }

    /**
     * Matched by object identity, not only by id: a new sub-level object reusing a UUID gets a
     * fresh state, so its prior no-gravity flag is read from its own tags.
     */
    private static GravityState gravityStateFor(ServerSubLevel child) {
        UUID childId = child.getUniqueId();
        synchronized (GRAVITY_OVERRIDDEN) {
            var current = GRAVITY_OVERRIDDEN.get(childId);
            if (current != null && current.child == child) {
                return current;
            }
            // A new sub-level object under the same UUID replaces the old state; restore the old tags first.
            if (current != null) {
                current.restoreTags();
            }
            var created = new GravityState(child);
            GRAVITY_OVERRIDDEN.put(childId, created);
            return created;
        }
    }

    /**
     * Shutdown order: owned no-contact pairs and the compat fallback are cleared in each level
     * first, while bodies still exist, then gravity tags are restored, and only after that are the
     * caches emptied. Servos restore their lock modes. Active locks are dropped without calling
     * releaseLegacyControl.
     */
    public static void onServerStopping(ServerStoppingEvent event) {
        for (var level : event.getServer().getAllLevels()) {
            clearOwnedNoContacts(level);
            SynaxisNoContactCompat.clearFallback(level);
        }
        for (var state : gravitySnapshot().stream().map(Map.Entry::getValue).toList()) {
            state.restoreTags();
        }
        GRAVITY_OVERRIDDEN.clear();
        OWNED_NO_CONTACTS.clear();
        LAST_NO_CONTACT_REFRESH.clear();
        BOUND.clear();
        ACTIVE.clear();
        // Each servo hands back its saved lock mode before the map is cleared.
        synchronized (CONSTRAINED) {
            List.copyOf(CONSTRAINED.keySet()).forEach(LegacyBearingStabilizer::removeConstrained);
        }
        CONSTRAINED.clear();
        ASSEMBLY_ZEROS.clear();
    }

    /**
     * Runs at most once per tick per level. It gathers live bodies from the compat layer, from
     * bound children and parents, and from weld links. Legacy collision tags are migrated even
     * when no backend is available. Owned pairs are merged from body tags, compared with the
     * desired set, and adjusted, and every change is written back to the tags of both bodies.
     */
    private static void reconcileNoContacts(ServerLevel level) {
        long now = level.getGameTime();
        synchronized (LAST_NO_CONTACT_REFRESH) {
            Long previous = LAST_NO_CONTACT_REFRESH.get(level);
            // A second call in the same tick returns here; refreshNoContactsNow removes the entry
            // to force an immediate pass.
            if (previous != null && now - previous < NO_CONTACT_REFRESH_INTERVAL_TICKS) {
                return;
            }
            LAST_NO_CONTACT_REFRESH.put(level, now);
        }

        Set<UUID> liveBodyIds = new HashSet<>(SynaxisNoContactCompat.liveBodyIds(level));
        for (var entry : boundSnapshot()) {
            if (isLiveBinding(entry.getKey(), entry.getValue())
                    && rootServerLevel(entry.getKey().getLevel()) == level) {
                liveBodyIds.add(entry.getValue().childId);
                UUID parentId = containingBodyId(entry.getKey());
                if (parentId != null) {
                    liveBodyIds.add(parentId);
                }
            }
        }
        Map<UUID, Set<UUID>> weldGraph = SynaxisWeldCompat.weldedAdjacency(level);
        liveBodyIds.addAll(weldGraph.keySet());
        weldGraph.values().forEach(liveBodyIds::addAll);
        migrateLegacyCollisionTags(level, liveBodyIds);
        if (!SynaxisNoContactCompat.isAvailable()) {
            return;
        }
        Set<BodyPair> owned = ownedNoContacts(level);
        loadOwnedNoContactTags(level, liveBodyIds, owned);
        Set<BodyPair> desired = desiredNoContacts(level, liveBodyIds, weldGraph);
        int removed = 0;
        // Iterates a copy because the loop removes from owned. An owned pair that is still desired
        // but missing from the backend is recreated.
        for (BodyPair pair : Set.copyOf(owned)) {
            if (desired.contains(pair)) {
                if (!SynaxisNoContactCompat.exists(level, pair.first, pair.second)) {
                    SynaxisNoContactCompat.put(level, pair.first, pair.second);
                }
            } else if (SynaxisNoContactCompat.remove(level, pair.first, pair.second)) {
                owned.remove(pair);
                writeOwnedNoContactTags(level, pair.first, owned);
                writeOwnedNoContactTags(level, pair.second, owned);
                removed++;
            }
        }
        int added = 0;
        for (BodyPair pair : desired) {
            // Never take ownership of a pair that already exists, so it is never removed here later.
            if (!owned.contains(pair)
                    && !SynaxisNoContactCompat.exists(level, pair.first, pair.second)
                    && SynaxisNoContactCompat.put(level, pair.first, pair.second)) {
                owned.add(pair);
                writeOwnedNoContactTags(level, pair.first, owned);
                writeOwnedNoContactTags(level, pair.second, owned);
                added++;
            }
        }
        // Logs only when something changed, so a stable scene stays silent.
        if (added > 0 || removed > 0) {
            StabilizedTurret.LOGGER.info("Reconciled {} turret no-contact relations in {}: +{}, -{}, active {}",
                    SynaxisNoContactCompat.backendName(), level.dimension().location(), added, removed, owned.size());
        }
    }

    /**
     * Clears the per-level throttle so the reconcile below runs even if one already ran this tick.
     */
    public static void refreshNoContactsNow(ServerLevel level) {
        if (level == null) {
            return;
        }
        synchronized (LAST_NO_CONTACT_REFRESH) {
            LAST_NO_CONTACT_REFRESH.remove(level);
        }
        reconcileNoContacts(level);
    }


    /** Temporarily removes this mod's owned relations while a blueprint is captured. Only the Photomancy backend is touched. */
    public static List<SuspendedNoContact> suspendOwnedNoContactsForBlueprint(ServerLevel level) {
        // Returns the relations actually removed so resume can put back exactly those. The owned
        // set and tags are left untouched, so a regular reconcile during the capture would
        // recreate them.
        if (level == null || !SynaxisNoContactCompat.isPhotomancyBackend()) {
            return List.of();
        }
        List<SuspendedNoContact> suspended = new ArrayList<>();
        for (BodyPair pair : Set.copyOf(ownedNoContacts(level))) {
            // Only suspend relations that currently exist.
            if (SynaxisNoContactCompat.exists(level, pair.first, pair.second)
                    && SynaxisNoContactCompat.remove(level, pair.first, pair.second)) {
                suspended.add(new SuspendedNoContact(pair.first, pair.second));
            }
        }
        return List.copyOf(suspended);
    }

    /**
     * Pairs whose bodies are gone are skipped, and pairs already present are not duplicated.
     */
    public static void resumeOwnedNoContactsAfterBlueprint(ServerLevel level, List<SuspendedNoContact> suspended) {
        if (level == null || suspended == null || suspended.isEmpty()) {
            return;
        }
        Set<UUID> liveBodies = SynaxisNoContactCompat.liveBodyIds(level);
        for (SuspendedNoContact relation : suspended) {
            if (!liveBodies.contains(relation.first) || !liveBodies.contains(relation.second)) {
                continue;
            }
            if (!SynaxisNoContactCompat.exists(level, relation.first, relation.second)) {
                SynaxisNoContactCompat.put(level, relation.first, relation.second);
            }
        }
    }

    /**
     * Builds an undirected body graph from welds, from assembled swivel bearings inside live
     * bodies, and from bound bearings. For each bound bearing, the graph is split by blocking that
     * one edge. If the two sides stay apart, every cross pair is desired. Example: parent P, bound
     * child C, and D welded to C give child side {C, D} and parent side {P}, so pairs {C,P} and
     * {D,P}. If D were also welded to P, the sides would overlap and nothing is added for that
     * bearing.
     */
    private static Set<BodyPair> desiredNoContacts(
            ServerLevel level, Set<UUID> liveBodyIds, Map<UUID, Set<UUID>> weldGraph) {
        Map<UUID, Set<UUID>> graph = new HashMap<>();
        for (var entry : weldGraph.entrySet()) {
            for (UUID neighbor : entry.getValue()) {
                addBodyEdge(graph, entry.getKey(), neighbor);
            }
        }
        var container = SubLevelContainer.getContainer(level);
        for (UUID parentId : liveBodyIds) {
            if (!(container.getSubLevel(parentId) instanceof ServerSubLevel parent) || parent.isRemoved()) {
                continue;
            }
            List<BlockEntitySubLevelActor> actors = new ArrayList<>();
            for (BlockEntitySubLevelActor actor : parent.getPlot().getBlockEntityActors()) {
                actors.add(actor);
            }
            for (BlockEntitySubLevelActor actor : actors) {
                // Assembled swivel bearings inside the body also connect it to their child bodies.
                if (actor instanceof SwivelBearingBlockEntity bearing
                        && bearing.isAssembled()
                        && bearing.getSubLevelID() != null) {
                    addBodyEdge(graph, parentId, bearing.getSubLevelID());
                }
            }
        }
        List<BearingEdge> boundEdges = new ArrayList<>();
        for (var entry : boundSnapshot()) {
            StabilizerAxis bearing = entry.getKey();
            BoundState state = entry.getValue();
            if (isLiveBinding(bearing, state) && rootServerLevel(bearing.getLevel()) == level) {
                UUID parentId = containingBodyId(bearing);
                // A bearing on the ground, or one whose parent resolves to its own child,
                // contributes no edge.
                if (parentId != null && !parentId.equals(state.childId)) {
                    addBodyEdge(graph, parentId, state.childId);
                    boundEdges.add(new BearingEdge(parentId, state.childId));
                }
            }
        }
        Set<BodyPair> desired = new HashSet<>();
        for (BearingEdge bearingEdge : boundEdges) {
            BodyPair blocked = BodyPair.of(bearingEdge.parent, bearingEdge.child);
            Set<UUID> childSide = connectedBodies(bearingEdge.child, graph, blocked);
            Set<UUID> parentSide = connectedBodies(bearingEdge.parent, graph, blocked);
            // If both sides are still connected some other way, leave their contacts alone.
            if (!Collections.disjoint(childSide, parentSide)) {
                continue;
            }
            for (UUID child : childSide) {
                for (UUID parent : parentSide) {
                    if (!child.equals(parent)) {
                        desired.add(BodyPair.of(child, parent));
                    }
                }
            }
        }
        return Set.copyOf(desired);
    }

    /**
     * Breadth-first search that returns every body reachable from root, root included, without
     * crossing the blocked edge. Because BodyPair is order-independent, the edge is blocked in
     * both directions.
     */
    private static Set<UUID> connectedBodies(
            UUID root, Map<UUID, Set<UUID>> graph, BodyPair blockedEdge) {
        Set<UUID> result = new HashSet<>();
        ArrayDeque<UUID> pending = new ArrayDeque<>();
        result.add(root);
        pending.add(root);
        while (!pending.isEmpty()) {
            UUID current = pending.removeFirst();
            for (UUID neighbor : graph.getOrDefault(current, Set.of())) {
                if (BodyPair.of(current, neighbor).equals(blockedEdge) || !result.add(neighbor)) {
                    continue;
                }
                pending.addLast(neighbor);
            }
        }
        return result;
    }

    /**
     * Edges are stored in both directions. Null ids, self-loops and the ground are skipped, so the
     * ground never joins two bodies into one component.
     */
    private static void addBodyEdge(Map<UUID, Set<UUID>> graph, UUID first, UUID second) {
        if (first == null || second == null || first.equals(second) || isGround(first) || isGround(second)) {
            return;
        }
        graph.computeIfAbsent(first, ignored -> new HashSet<>()).add(second);
        graph.computeIfAbsent(second, ignored -> new HashSet<>()).add(first);
    }

    private static UUID containingBodyId(StabilizerAxis bearing) {
        // The ground is not treated as a body.
        SubLevel containing = bearing.parentBody();
        // A bearing with no containing body, or one on the ground, yields null.
        if (containing == null || isGround(containing.getUniqueId())) {
            return null;
        }
        return containing.getUniqueId();
    }

    private static boolean isGround(UUID id) {
        // Null counts as ground too, so callers can pass an unresolved id without a separate
        // check.
        return id == null || id.getMostSignificantBits() == 0 && id.getLeastSignificantBits() == 0;
    }

    /**
     * Returns the live per-level set, not a copy; callers add and remove pairs in it directly.
     */
    private static Set<BodyPair> ownedNoContacts(ServerLevel level) {
        synchronized (OWNED_NO_CONTACTS) {
            return OWNED_NO_CONTACTS.computeIfAbsent(level, ignored -> new HashSet<>());
        }
    }

    /**
     * Merges every peer listed in the bodies' tags into owned, so pairs created before a restart
     * are still recognised as this mod's. Entries without a Peer UUID, self-peers and ground peers
     * are ignored.
     */
    private static void loadOwnedNoContactTags(ServerLevel level, Set<UUID> liveBodyIds, Set<BodyPair> owned) {
        var container = SubLevelContainer.getContainer(level);
        for (UUID bodyId : liveBodyIds) {
            if (!(container.getSubLevel(bodyId) instanceof ServerSubLevel body) || body.isRemoved()) {
                continue;
            }
            CompoundTag tag = body.getUserDataTag();
            if (tag == null) {
                continue;
            }
            for (Tag value : tag.getList(OWNED_NO_CONTACT_PEERS_TAG, Tag.TAG_COMPOUND)) {
                if (!(value instanceof CompoundTag peerTag) || !peerTag.hasUUID("Peer")) {
                    continue;
                }
                UUID peer = peerTag.getUUID("Peer");
                if (!bodyId.equals(peer) && !isGround(peer)) {
                    owned.add(BodyPair.of(bodyId, peer));
                }
            }
        }
    }

    /**
     * Rewrites the whole peer list for one body from the owned set, keeping only pairs that
     * include it. An empty list removes the key entirely. The tag is set back on the body so the
     * change is stored.
     */
    private static void writeOwnedNoContactTags(ServerLevel level, UUID bodyId, Set<BodyPair> owned) {
        SubLevel candidate = SubLevelContainer.getContainer(level).getSubLevel(bodyId);
        if (!(candidate instanceof ServerSubLevel body) || body.isRemoved()) {
            return;
        }
        CompoundTag tag = body.getUserDataTag();
        if (tag == null) {
            tag = new CompoundTag();
        }
        ListTag peers = new ListTag();
        for (BodyPair pair : owned) {
            UUID peer = pair.other(bodyId);
            if (peer == null) {
                continue;
            }
            CompoundTag peerTag = new CompoundTag();
            peerTag.putUUID("Peer", peer);
            peers.add(peerTag);
        }
        if (peers.isEmpty()) {
            tag.remove(OWNED_NO_CONTACT_PEERS_TAG);
        } else {
            tag.put(OWNED_NO_CONTACT_PEERS_TAG, peers);
        }
        body.setUserDataTag(tag);
    }

    /**
     * Loads tag-recorded pairs first so relations owned in earlier sessions are removed too. A
     * pair stays owned if its removal fails.
     */
    private static void clearOwnedNoContacts(ServerLevel level) {
        Set<BodyPair> owned = ownedNoContacts(level);
        Set<UUID> liveBodyIds = SynaxisNoContactCompat.liveBodyIds(level);
        loadOwnedNoContactTags(level, liveBodyIds, owned);
        for (BodyPair pair : Set.copyOf(owned)) {
            if (SynaxisNoContactCompat.remove(level, pair.first, pair.second)) {
                owned.remove(pair);
                writeOwnedNoContactTags(level, pair.first, owned);
                writeOwnedNoContactTags(level, pair.second, owned);
            }
        }
    }

    private static void migrateLegacyCollisionTags(ServerLevel level, Set<UUID> liveBodyIds) {
        var container = SubLevelContainer.getContainer(level);
        for (UUID bodyId : liveBodyIds) {
            if (container.getSubLevel(bodyId) instanceof ServerSubLevel body && !body.isRemoved()) {
                removeLegacyCollisionTags(body);
            }
        }
    }

    /**
     * Does nothing unless the ownership marker is set, so a collision flag that this mod did not
     * set survives.
     */
    private static void removeLegacyCollisionTags(ServerSubLevel body) {
        CompoundTag tag = body.getUserDataTag();
        if (tag == null || !tag.getBoolean(LEGACY_OWNED_NO_COLLISION_TAG)) {
            return;
        }
        tag.remove(LEGACY_TOOLGUN_NO_COLLISION_TAG);
        tag.remove(LEGACY_OWNED_NO_COLLISION_TAG);
        body.setUserDataTag(tag);
    }

    private static Map<UUID, ServerSubLevel> collectLiveChildren(ServerLevel physicsLevel) {
        return collectLiveDirectChildren(physicsLevel);
    }

    /**
     * Builds the child map and prunes as it goes. A stale binding loses its binding, its lock
     * (with control released) and its servo. A binding in another level is skipped. A binding
     * whose child body is missing or removed loses binding and lock. The snapshot makes removal
     * during the loop possible.
     */
    private static Map<UUID, ServerSubLevel> collectLiveDirectChildren(ServerLevel physicsLevel) {
        Map<UUID, ServerSubLevel> result = new HashMap<>();
        for (var entry : boundSnapshot()) {
            StabilizerAxis bearing = entry.getKey();
            BoundState state = entry.getValue();
            Level bearingLevel = bearing.getLevel();
            boolean stale = !isLiveBinding(bearing, state);
            if (stale) {
                // Drop only this stale binding.
                BOUND.remove(bearing);
                if (ACTIVE.remove(bearing) != null) {
                    bearing.releaseLegacyControl();
                }
                removeConstrained(bearing);
                continue;
            }
            if (rootServerLevel(bearingLevel) != physicsLevel) {
                continue;
            }
            // Keep the native constraint suppressed while a ready lock controls the body.
            if (state.decouplePhysics) {
                AxisLock lock = ACTIVE.get(bearing);
                if (lock != null && lock.initialized && lock.decoupleReady) {
                    suppressBoundConstraint(bearing);
                }
            }
            // The child is looked up through the bearing's own level, not the physics level passed
            // in.
            SubLevel attached = SubLevelContainer.getContainer(bearingLevel).getSubLevel(state.childId);
            if (attached instanceof ServerSubLevel child && !child.isRemoved()) {
                result.put(state.childId, child);
            } else {
                BOUND.remove(bearing);
                if (ACTIVE.remove(bearing) != null) {
                    bearing.releaseLegacyControl();
                }
            }
        }
        return result;
    }

    /**
     * isBound plus the bearing itself: it must not be removed and must still be assembled.
     */
    private static boolean isLiveBinding(StabilizerAxis bearing, BoundState state) {
        Level bearingLevel = bearing.getLevel();
        return bearingLevel != null
                && bearingLevel == state.level
                && bearingLevel.getGameTime() - state.lastHeartbeat <= HEARTBEAT_TOLERANCE_TICKS
                && !bearing.isRemoved()
                && bearing.isAssembled()
                && state.childId.equals(bearing.getSubLevelID());
    }

    /**
     * The impulse is -gravity × mass × timeStep, so one step of gravity is cancelled. Gravity (0,
     * -10, 0), mass 4 and step 0.05 give (0, 2, 0). It is turned into the body's local frame
     * before being passed to the pipeline with no angular part.
     */
    private static void cancelGravity(
            ServerLevel level,
            PhysicsPipeline pipeline,
            ServerSubLevel child,
            double timeStep) {
        var massData = child.getMassTracker();
        if (massData == null || massData.getCenterOfMass() == null) {
            return;
        }
        Vector3d localImpulse = DimensionPhysicsData.getGravity(level, child.logicalPose().position())
                .mul(-massData.getMass() * timeStep);
        child.logicalPose().orientation().transformInverse(localImpulse);
        pipeline.applyLinearAndAngularImpulse(child, localImpulse, new Vector3d(), false);
    }

    /**
     * Enforces every active lock. Yaw locks are applied before elevation locks.
     */
    public static void enforceWorldLocks(SubLevelPhysicsSystem physicsSystem) {
        enforceWorldLocks(physicsSystem, Set.of());
    }

    /**
     * Two passes, yaw locks first and elevation locks second. Locks whose child id is suspended
     * are skipped, but a lock with no child id is still enforced, and enforce then handles the
     * missing body.
     */
    public static void enforceWorldLocks(SubLevelPhysicsSystem physicsSystem, Set<UUID> suspendedBodyIds) {
        Set<Map.Entry<StabilizerAxis, AxisLock>> snapshot = activeSnapshot();
        for (boolean yawPass : new boolean[] {true, false}) {
            for (Map.Entry<StabilizerAxis, AxisLock> entry : snapshot) {
                UUID childId = entry.getKey().getSubLevelID();
                if (entry.getValue().yawAxis == yawPass
                        && (childId == null || !suspendedBodyIds.contains(childId))) {
                    entry.getValue().enforce(entry.getKey(), physicsSystem);
                }
            }
        }
    }

    private static Quaterniond parentOrientation(SwivelBearingBlockEntity bearing, Quaterniond destination) {
        return parentOrientation(StabilizerAxis.of(bearing), destination);
    }

    /**
     * Bearings with no containing body use the identity, so world and parent frames coincide.
     */
    private static Quaterniond parentOrientation(StabilizerAxis bearing, Quaterniond destination) {
        SubLevel containing = bearing.parentBody();
        return containing == null
                ? destination.identity()
                : destination.set(containing.logicalPose().orientation()).normalize();
    }

    /**
     * Resolves through the sub-level container, so a bearing inside a sub-level maps to the server
     * level that owns its physics. Non-server levels give null.
     */
    private static ServerLevel rootServerLevel(Level level) {
        if (level == null) {
            return null;
        }
        Level root = SubLevelContainer.getContainer(level).getLevel();
        return root instanceof ServerLevel serverLevel ? serverLevel : null;
    }

    private static Vector3d worldAxis(SwivelBearingBlockEntity bearing, Vector3d destination, Quaterniond parentOverride) {
        return worldAxis(StabilizerAxis.of(bearing), destination, parentOverride);
    }

    /**
     * parentOverride lets inheritParentSwing compute the axis as it was at the last update, from
     * lastParentOrientation, rather than from the current pose.
     */
    private static Vector3d worldAxis(StabilizerAxis bearing, Vector3d destination, Quaterniond parentOverride) {
        destination.set(bearing.localAxis());
        Quaterniond parent = parentOverride == null ? parentOrientation(bearing, new Quaterniond()) : parentOverride;
        return parent.transform(destination).normalize();
    }

    /**
     * The anchor is given in the parent's local frame and moved into world space by the parent's
     * pose; on the ground it is already in world space.
     */
    private static Vector3d worldAnchor(StabilizerAxis bearing, Vector3d destination) {
        destination.set(bearing.parentAnchor());
        SubLevel parent = bearing.parentBody();
        return parent == null ? destination : parent.logicalPose().transformPosition(destination);
    }

    /**
     * Each snapshot is copied while holding the map's own lock, so callers can iterate and modify
     * the map without racing other threads.
     */
    private static Set<Map.Entry<StabilizerAxis, BoundState>> boundSnapshot() {
        synchronized (BOUND) {
            return Set.copyOf(BOUND.entrySet());
        }
    }

    private static Set<Map.Entry<StabilizerAxis, AxisLock>> activeSnapshot() {
        synchronized (ACTIVE) {
            return Set.copyOf(ACTIVE.entrySet());
        }
    }

    private static Set<Map.Entry<UUID, GravityState>> gravitySnapshot() {
        synchronized (GRAVITY_OVERRIDDEN) {
            return Set.copyOf(GRAVITY_OVERRIDDEN.entrySet());
        }
    }

    /**
     * Per-bearing state of a decoupled lock. Aim and mechanical steps rotate targetOrientation,
     * parent motion is folded in against lastParentOrientation, and enforce teleports the child so
     * childLocalPivot lands on the offset anchor with that orientation.
     */
    private static final class AxisLock {
        /**
         * Desired world orientation of the child body; the only orientation enforce writes to the
         * physics body.
         */
        private final Quaterniond targetOrientation = new Quaterniond();
        private final Quaterniond lastParentOrientation = new Quaterniond();
        /**
         * Point in the child's local frame that must sit on the anchor; chosen once in initialize.
         */
        private final Vector3d childLocalPivot = new Vector3d();
        /**
         * Extra offset in the parent's frame, rotated and scaled by the parent pose in
         * offsetWorldAnchor.
         */
        private final Vector3d localOffset = new Vector3d();
        /**
         * Gun forward expressed relative to targetOrientation, used for physical elevation once
         * the elevation frame is calibrated.
         */
        private final Vector3d elevationLocalForward = new Vector3d(0.0, 0.0, 1.0);
        private UUID childId;
        private boolean initialized;
        /**
         * False until the first successful enforce; suppressing the native constraint is gated on
         * it.
         */
        private boolean decoupleReady;
        private boolean yawAxis;
        // When false, the target follows the parent body's full rotation.
        private boolean stabilizeWorld = true;
        private boolean elevationSignInitialized;
        private boolean elevationFrameInitialized;
        // Maps the sign of a joint angle change onto the sign of the elevation change.
        private double jointToElevationSign = 1.0;
        private YawLimits yawLimits = YawLimits.UNLIMITED;
        private boolean yawReferenceInitialized;
        private double depressionLimitDegrees = 90.0;
        private double elevationLimitDegrees = 90.0;
        /**
         * Always reset to 0 in initialize. Relative elevation on the joint-based path is measured
         * from it, and canonicalJointAngleDegrees uses it when the joint angle is not finite.
         */
        private double zeroJointAngleDegrees;
        private long lastHeartbeat = Long.MIN_VALUE;
        private long lastFiniteDiagnosticTick = Long.MIN_VALUE;
        /**
         * Long.MIN_VALUE means no aim command yet, which aimAtDirection treats as a gap and resets
         * motion.
         */
        private long lastAimCommandTick = Long.MIN_VALUE;
        private final BearingServoMath.OperatorMotion operatorMotion = new BearingServoMath.OperatorMotion();
        private final BearingServoMath.ParentAimTarget parentAimTarget = new BearingServoMath.ParentAimTarget();
        private final BearingServoMath.StabilizedAimMotion stabilizedAimMotion = new BearingServoMath.StabilizedAimMotion();
        private final Vector3d previousRequestedDirection = new Vector3d();
        private List<FiniteAimTarget> previousAimTargets = List.of();

        /** Aim forward in the child frame; +Z until measured. */
        private final Vector3d aimLocalForward = new Vector3d(0.0, 0.0, 1.0);
        /**
         * While true, the target follows the parent's full rotation during a large acquisition,
         * with the carried angle bounded by acquisitionRemaining.
         */
        private boolean parentRelativeTraverse;
        private double inheritedTraverse;
        /**
         * Angle still to travel in radians after the last aim step; acquisitionMaxSpeed is the
         * matching rate in radians per second.
         */
        private double acquisitionRemaining;
        private double acquisitionMaxSpeed;

        /**
         * Clears identity and motion state but not targetOrientation, limits or offset; the next
         * initialize rebuilds the orientation and pivot.
         */
        private void reset() {
            childId = null;
            initialized = false;
            decoupleReady = false;
            elevationSignInitialized = false;
            elevationFrameInitialized = false;
            yawReferenceInitialized = false;
            jointToElevationSign = 1.0;
            zeroJointAngleDegrees = 0.0;
            operatorMotion.reset();
            stabilizedAimMotion.reset();
            previousAimTargets = List.of();
            parentRelativeTraverse = false;
            acquisitionRemaining = 0.0;
            inheritedTraverse = 0.0;
            lastAimCommandTick = Long.MIN_VALUE;
        }

        /**
         * Capped at 90° because physical elevation comes from asin and can never pass ±90°.
         */
        private void setLimits(double depression, double elevation) {
            depressionLimitDegrees = Mth.clamp(depression, 0.0, 90.0);
            elevationLimitDegrees = Mth.clamp(elevation, 0.0, 90.0);
        }
        /**
         * On a change of mode, the target is re-anchored to the child's current pose and the
         * parent reference to the current parent, so switching modes does not make the body jump
         * to a stale target.
         */
        private void setStabilization(StabilizerAxis bearing, boolean enabled) {
            if (stabilizeWorld == enabled) {
                return;
            }
            stabilizeWorld = enabled;
            StabilizedTurret.LOGGER.info(
                    "Changed fire-control self-stabilization: bearing={} enabled={} reactionEnabled=false",
                    bearing.getBlockPos(), enabled);
            // Keep the axis identity but discard retained motion state.
            operatorMotion.reset();
            stabilizedAimMotion.reset();
            previousAimTargets = List.of();
            parentRelativeTraverse = false;
            acquisitionRemaining = 0.0;
            inheritedTraverse = 0.0;
            lastAimCommandTick = Long.MIN_VALUE;
            if (!initialized) {
                return;
            }
            SubLevel child = SubLevelContainer.getContainer(bearing.getLevel()).getSubLevel(childId);
            if (child != null && !child.isRemoved()) {
                targetOrientation.set(child.logicalPose().orientation());
            }
            parentOrientation(bearing, lastParentOrientation);
        }

        private void setLocalOffset(Vec3 offset) {
            localOffset.set(offset.x, offset.y, offset.z);
        }

        /**
         * Returns true at once if already initialized for the same child. Otherwise it chooses a
         * pivot, projects the child's current orientation onto an angle the joint can express, and
         * clears calibration and motion. A missing or removed child resets the lock. Missing mass
         * data or child frame returns false without a reset, so readiness can arrive later.
         */
        private boolean initialize(StabilizerAxis bearing) {
            UUID attachedId = bearing.getSubLevelID();
            Level level = bearing.getLevel();
            if (attachedId == null || level == null) {
                reset();
                return false;
            }

            SubLevel attached = SubLevelContainer.getContainer(level).getSubLevel(attachedId);
            if (!(attached instanceof ServerSubLevel child) || child.isRemoved()) {
                reset();
                return false;
            }
            // Without mass data the body is not ready yet; try again later without resetting.
            MassData massData = child.getMassTracker();
            if (massData == null || massData.getCenterOfMass() == null) {
                return false;
            }
            if (initialized && attachedId.equals(childId)) {
                return true;
            }
            if (bearing.childFrame() == null) {
                return false;
            }

            Pose3d pose = child.logicalPose();
            Vector3d baseWorldAnchor = worldAnchor(bearing, new Vector3d());
            Vector3d desiredWorldAnchor = offsetWorldAnchor(bearing, new Vector3d());

            // Trust the bearing's own child anchor only if it lands close enough to the desired world anchor.
            Vector3d freshAssemblyPivot = new Vector3d();
            // childAnchor reports whether the bearing could supply its own child-local pivot.
            boolean trustedAssemblyPivot = bearing.childAnchor(freshAssemblyPivot);
            if (trustedAssemblyPivot && bearing.swivel() != null) {
                Vector3d projectedPivot = new Vector3d(freshAssemblyPivot);
                pose.transformPosition(projectedPivot);
                // The trust radius is min(64, offset + 1) blocks, where offset is the distance
                // between the base and offset anchors. With no local offset the projected pivot
                // must land within one block of the anchor.
                double expectedOffset = desiredWorldAnchor.distance(baseWorldAnchor);
                double pivotError = projectedPivot.distance(desiredWorldAnchor);
                trustedAssemblyPivot = isFinite(projectedPivot)
                        && Double.isFinite(pivotError)
                        && pivotError <= Math.min(MAX_INITIAL_LOCK_CORRECTION_BLOCKS,
                        expectedOffset + 1.0);
            }

            if (trustedAssemblyPivot) {
                childLocalPivot.set(freshAssemblyPivot);
                // Store the trusted pivot in both the runtime cache and the persistent data.
                var nativeBearing = bearing.swivel();
                if (nativeBearing != null) {
                    ASSEMBLY_PIVOTS.put(nativeBearing, new AssemblyPivot(
                            attachedId, new Vector3d(freshAssemblyPivot)));
                    writeAssemblyPivot(nativeBearing.getPersistentData(), freshAssemblyPivot);
                    nativeBearing.setChanged();
                }
            } else if (!currentChildPivot(child, desiredWorldAnchor, childLocalPivot)) {
                // Fall back to the child's current pose; give up if that is not finite.
                return false;
            }
            // Starting from the current pose, projected onto the joint, means the first enforce
            // moves the body as little as possible.
            double initialJointAngle = canonicalJointAngleDegrees(bearing, pose.orientation());
            targetOrientation.set(orientationForJointAngle(bearing, initialJointAngle));
            parentOrientation(bearing, lastParentOrientation);
            zeroJointAngleDegrees = 0.0;
            childId = attachedId;
            initialized = true;
            // The native constraint stays in charge until the first successful enforce.
            decoupleReady = false;
            elevationSignInitialized = false;
            elevationFrameInitialized = false;
            yawReferenceInitialized = false;
            jointToElevationSign = 1.0;
            operatorMotion.reset();
            stabilizedAimMotion.reset();
            previousAimTargets = List.of();
            parentRelativeTraverse = false;
            acquisitionRemaining = 0.0;
            inheritedTraverse = 0.0;
            lastAimCommandTick = Long.MIN_VALUE;
            return true;
        }

        /**
         * Sets the frame once: the measured forward becomes elevationLocalForward relative to
         * targetOrientation. It also estimates how joint angle maps to elevation. The elevation
         * change per rotation about the axis is (axis × forward) · up, and the joint change comes
         * from a 0.1° probe. Equal signs give +1, opposite signs -1. If either derivative is near
         * zero, the sign keeps its default of 1.
         */
        private void calibrateElevationDirection(StabilizerAxis bearing, Vec3 measuredWorldDirection) {
            if (elevationFrameInitialized) {
                return;
            }
            Vector3d axis = worldAxis(bearing, new Vector3d(), null);
            Vector3d cannonForward = new Vector3d(
                    measuredWorldDirection.x, measuredWorldDirection.y, measuredWorldDirection.z).normalize();
            // Store the measured forward relative to the target orientation.
            new Quaterniond(targetOrientation).conjugate().transform(cannonForward, elevationLocalForward);
            if (elevationLocalForward.lengthSquared() > 1.0E-8) {
                elevationLocalForward.normalize();
                elevationFrameInitialized = true;
            }

            Vector3d parentUp = parentOrientation(bearing, new Quaterniond())
                    .transform(new Vector3d(0.0, 1.0, 0.0)).normalize();
            double verticalDerivative = new Vector3d(axis).cross(cannonForward).dot(parentUp);
            double probeDegrees = 0.1;
            double currentJoint = canonicalJointAngleDegrees(bearing, targetOrientation);
            double probeJoint = unwrapNear(canonicalJointAngleDegrees(
                    bearing, rotated(targetOrientation, axis, probeDegrees)), currentJoint);
            double canonicalDerivative = probeJoint - currentJoint;
            if (Math.abs(verticalDerivative) <= 1.0E-6 || Math.abs(canonicalDerivative) <= 1.0E-6) {
                return;
            }
            jointToElevationSign = verticalDerivative * canonicalDerivative > 0.0 ? 1.0 : -1.0;
            elevationSignInitialized = true;
        }

        /**
         * One aim step for a ready lock. Parent motion is folded in first, motion history is reset
         * after a gap, and the current aim is rebuilt from the target orientation. The manual path
         * takes a damped step toward a parent-relative target. The stabilized path steps toward a
         * correction with compensation from the previous request, then records how far the target
         * really moved.
         */
        private void aimAtDirection(
                StabilizerAxis bearing,
                Vec3 measured,
                Vec3 requested,
                double maxAxisDegrees,
                List<FiniteAimTarget> targets,
                Vec3 operatorDirection) {
            if (!yawAxis) {
                calibrateElevationDirection(bearing, measured);
            }
            inheritParentForControl(bearing);
            long aimTick = bearing.getLevel().getGameTime();
            // A gap of more than one tick resets motion so old velocity is not reused: last aim at
            // tick 100 and this one at 102 resets; 101 does not.
            if (lastAimCommandTick == Long.MIN_VALUE || aimTick - lastAimCommandTick > 1L) {
                operatorMotion.reset();
                stabilizedAimMotion.reset();
                previousAimTargets = List.of();
                parentRelativeTraverse = false;
                acquisitionRemaining = 0.0;
                inheritedTraverse = 0.0;
            }
            lastAimCommandTick = aimTick;
            Vector3d current = new Vector3d(measured.x, measured.y, measured.z).normalize();
            SubLevel child = SubLevelContainer.getContainer(bearing.getLevel()).getSubLevel(childId);
            if (child != null && !child.isRemoved()) {
                // The measured world forward is re-expressed in the child frame and then viewed
                // through targetOrientation, so steps are computed from where the lock is steering
                // rather than from a body pose that may lag behind it.
                child.logicalPose().orientation().transformInverse(new Vector3d(current), aimLocalForward).normalize();
                targetOrientation.transform(aimLocalForward, current).normalize();
            }
            Vector3d desired = new Vector3d(requested.x, requested.y, requested.z).normalize();
            if (yawAxis) {
                desired = yawLimits.limitDirection(desired, parentOrientation(bearing, new Quaterniond()));
            }
            Vector3d axis = worldAxis(bearing, new Vector3d(), null);
            Quaterniond parent = parentOrientation(bearing, new Quaterniond());
            Vector3d up = parent.transform(new Vector3d(0.0, 1.0, 0.0)).normalize();
            // Without world stabilization, finite targets, when all of them resolve, replace the
            // desired direction with current rotated by the solver's correction about the axis.
            // The result is stored parent-relative, and pitch locks reduce it to a pitch
            // direction.
            if (!stabilizeWorld) {
                List<LegacyFiniteAimSolver.Ray> manualRays = finiteRays(bearing, targets);
                if (!manualRays.isEmpty()) {
                    double correction = LegacyFiniteAimSolver.correction(
                            manualRays, vec(offsetWorldAnchor(bearing, new Vector3d())),
                            vec(axis), vec(up), yawAxis);
                    desired = new Quaterniond().rotationAxis(correction, axis.x, axis.y, axis.z)
                            .transform(new Vector3d(current)).normalize();
                }
                parentAimTarget.set(desired, parent);
                desired = parentAimTarget.worldDirection(parent);
                if (!yawAxis) {
                    desired = BearingServoMath.pitchDirection(desired, current, parent);
                }
                applyManualAimStep(bearing, axis,
                        Math.toDegrees(yawAxis && yawLimits.enabled()
                                ? yawLimits.errorRadians(current, desired, parent, yawAxisSign(bearing))
                                : BearingServoMath.signedDirectionAngle(current, desired, axis)),
                        maxAxisDegrees);
                return;
            }
            List<LegacyFiniteAimSolver.Ray> rays = finiteRays(bearing, targets);
            double correction = aimCorrection(bearing, current, desired, axis, parent, rays);
            double compensation = 0.0;
            // Compensation for target motion is trusted only if the target list has the same
            // sources in the same order, with unchanged elevation settings; otherwise the motion
            // history is reset.
            if (!previousAimTargets.isEmpty() && !targets.isEmpty()) {
                boolean sameSources = previousAimTargets.size() == targets.size();
                for (int i = 0; sameSources && i < targets.size(); i++) {
                    sameSources = previousAimTargets.get(i).sameSource(targets.get(i))
                            && previousAimTargets.get(i).fixedElevation() == targets.get(i).fixedElevation()
                            && previousAimTargets.get(i).elevationCorrection()
                            == targets.get(i).elevationCorrection();
                }
                if (!sameSources) {
                    stabilizedAimMotion.reset();
                }
            }
            if (stabilizedAimMotion.initialized()) {
                List<LegacyFiniteAimSolver.Ray> previousRays = finiteRays(bearing, previousAimTargets);
                // If earlier targets can no longer be resolved into rays, no comparison is
                // possible and the history is reset.
                if (!previousAimTargets.isEmpty() && previousRays.isEmpty()) {
                    stabilizedAimMotion.reset();
                } else {
                    double previousErrorNow = aimCorrection(bearing, current,
                            previousRequestedDirection, axis, parent, previousRays);
                    compensation = stabilizedAimMotion.compensation(previousErrorNow, !yawAxis || !yawLimits.enabled())
                            + inheritedTraverse;
                    if (!yawAxis || !yawLimits.enabled()) {
                        compensation = BearingServoMath.wrapRadians(compensation);
                    }
                }
            }
            double travel = stabilizedAimMotion.advance(
                    correction, compensation, Math.toRadians(maxAxisDegrees),
                    !yawAxis || !yawLimits.enabled());
            // The travel actually applied is measured from the twist about the axis, because
            // rotateWithLimit may shorten the requested travel.
            Quaterniond before = new Quaterniond(targetOrientation);
            rotateWithLimit(bearing, axis, Math.toDegrees(travel));
            Quaterniond applied = new Quaterniond(targetOrientation).mul(before.conjugate()).normalize();
            // For a rotation of θ about the axis, the quaternion is (sin(θ/2)·axis, cos(θ/2)), and
            // 2·atan2 of its axis component and w gives θ back: a 10° step reads back as 10°.
            double appliedTravel = BearingServoMath.wrapRadians(
                    2.0 * Math.atan2(applied.x * axis.x + applied.y * axis.y + applied.z * axis.z, applied.w));
            stabilizedAimMotion.record(correction, appliedTravel, !yawAxis || !yawLimits.enabled());
            // Yaw locks with limits keep the plain difference; others go through
            // operatorCorrection.
            acquisitionRemaining = yawAxis && yawLimits.enabled()
                    ? correction - appliedTravel
                    : BearingServoMath.operatorCorrection(correction, appliedTravel);
            acquisitionMaxSpeed = Math.toRadians(maxAxisDegrees * 20.0);
            // Parent-following starts only if the remaining acquisition warrants it and no limit
            // cut the step short.
            parentRelativeTraverse = BearingServoMath.followParentDuringTraverse(
                    acquisitionRemaining, acquisitionMaxSpeed, 0.05)
                    // Do not follow the parent when a limit cut this step short.
                    && Math.abs(BearingServoMath.wrapRadians(travel - appliedTravel)) < 1.0E-7;
            inheritedTraverse = 0.0;
            previousRequestedDirection.set(desired);
            previousAimTargets = List.copyOf(targets);
            if (!rays.isEmpty()) {
                long now = bearing.getLevel().getGameTime();
                // Logs at most once every 200 ticks, and again at once if game time has gone
                // backwards.
                if (lastFiniteDiagnosticTick == Long.MIN_VALUE
                        || now < lastFiniteDiagnosticTick
                        || now - lastFiniteDiagnosticTick >= 200L) {
                    lastFiniteDiagnosticTick = now;
                    LegacyFiniteAimSolver.Ray ray = rays.getFirst();
                    StabilizedTurret.LOGGER.info(
                            "Legacy finite aim diagnostics: bearing={} yaw={} correctionDeg={} stepDeg={} "
                                    + "stabilizeWorld={} parentTraverse={} headStepDeg={} targets={} muzzle={} target={} "
                                    + "gravity={}",
                            bearing.getBlockPos(), yawAxis, Math.toDegrees(correction), Math.toDegrees(appliedTravel),
                            stabilizeWorld, parentRelativeTraverse,
                            Math.toDegrees(BearingServoMath.operatorCorrection(appliedTravel, compensation)),
                            rays.size(), ray.muzzle(), ray.target(),
                            ray.profile() == null ? 0.0 : ray.profile().gravity());
                }
            }
        }

        /**
         * Returns a signed correction in radians about the axis. Limited yaw locks measure the
         * error with the yaw limits, using a solver correction when rays exist. Otherwise rays
         * give the solver correction directly. With no rays, the angle between current and desired
         * is taken after both are projected onto the plane normal to the axis; a projection too
         * short to have a heading yields 0.
         */
        private double aimCorrection(
                StabilizerAxis bearing,
                Vector3d current,
                Vector3d desired,
                Vector3d axis,
                Quaterniond parent,
                List<LegacyFiniteAimSolver.Ray> rays) {
            if (yawAxis && yawLimits.enabled()) {
                if (!rays.isEmpty()) {
                    double correction = LegacyFiniteAimSolver.correction(
                            rays, vec(offsetWorldAnchor(bearing, new Vector3d())),
                            vec(axis), vec(parent.transform(new Vector3d(0, 1, 0)).normalize()), true);
                    desired = new Quaterniond().rotationAxis(correction, axis.x, axis.y, axis.z)
                            .transform(new Vector3d(current));
                }
                return yawLimits.errorRadians(current, desired, parent, yawAxisSign(bearing));
            }
            if (!rays.isEmpty()) {
                return LegacyFiniteAimSolver.correction(
                        rays, vec(offsetWorldAnchor(bearing, new Vector3d())),
                        vec(axis), vec(parent.transform(new Vector3d(0, 1, 0)).normalize()), yawAxis);
            }
            if (!yawAxis) {
                desired = BearingServoMath.pitchDirection(desired, current, parent);
            }
            Vector3d currentProjected = new Vector3d(current).sub(new Vector3d(axis).mul(current.dot(axis)));
            Vector3d desiredProjected = new Vector3d(desired).sub(new Vector3d(axis).mul(desired.dot(axis)));
            if (currentProjected.lengthSquared() < 1.0E-8 || desiredProjected.lengthSquared() < 1.0E-8) {
                return 0.0;
            }
            currentProjected.normalize();
            desiredProjected.normalize();
            double sine = axis.dot(new Vector3d(currentProjected).cross(desiredProjected));
            double cosine = Mth.clamp(currentProjected.dot(desiredProjected), -1.0, 1.0);
            return Math.atan2(sine, cosine);
        }

        /**
         * Takes a damped step with a maximum rate of maxAxisDegrees × 20 per second. If the
         * limited rotation did not reach the expected orientation, operatorMotion is reset so it
         * does not build up speed against a limit.
         */
        private double applyManualAimStep(StabilizerAxis bearing, Vector3d axis, double errorDegrees, double maxAxisDegrees) {
            double step = Math.toDegrees(operatorMotion.advanceDamped(
                    Math.toRadians(errorDegrees), Math.toRadians(maxAxisDegrees * 20.0), 0.05));
            Quaterniond expected = rotated(targetOrientation, axis, step);
            rotateWithLimit(bearing, axis, step);
            if (1.0 - Math.abs(expected.dot(targetOrientation)) > 1.0E-12) {
                operatorMotion.reset();
            }
            return step;
        }

        /**
         * Moves each target's muzzle and forward from the child's current pose to where they would
         * be at the target orientation and pivot: subtract the actual pivot, rotate by target ×
         * inverse(actual), then add the target pivot. If any target's body or aim point is
         * missing, the result is an empty list.
         */
        private List<LegacyFiniteAimSolver.Ray> finiteRays(StabilizerAxis bearing, List<FiniteAimTarget> targets) {
            if (targets.isEmpty()) {
                return List.of();
            }
            Level level = bearing.getLevel();
            SubLevel child = SubLevelContainer.getContainer(level).getSubLevel(childId);
            if (child == null || child.isRemoved()) {
                return List.of();
            }
            Vector3d actualPivot = child.logicalPose().transformPosition(new Vector3d(childLocalPivot));
            Vector3d targetPivot = offsetWorldAnchor(bearing, new Vector3d());
            Quaterniond toTarget = new Quaterniond(targetOrientation)
                    .mul(new Quaterniond(child.logicalPose().orientation()).conjugate()).normalize();
            List<LegacyFiniteAimSolver.Ray> rays = new ArrayList<>();
            for (FiniteAimTarget target : targets) {
                SubLevel body = SubLevelContainer.getContainer(level).getSubLevel(target.bodyId());
                if (body == null || body.isRemoved()) {
                    return List.of();
                }
                Vec3 point = target.movingRay() == null
                        ? target.worldTarget() : target.movingRay().currentTarget(level);
                if (point == null) {
                    return List.of();
                }
                Vector3d muzzle = body.logicalPose().transformPosition(
                        new Vector3d(target.localMuzzle().x, target.localMuzzle().y, target.localMuzzle().z));
                Vector3d forward = body.logicalPose().transformNormal(
                        new Vector3d(target.localForward().x, target.localForward().y, target.localForward().z));
                toTarget.transform(muzzle.sub(actualPivot)).add(targetPivot);
                toTarget.transform(forward).normalize();
                rays.add(new LegacyFiniteAimSolver.Ray(vec(muzzle), vec(forward), point,
                        target.profile(), Vec3.ZERO, null, target.elevationCorrection(),
                        target.fixedElevation()));
            }
            return rays;
        }

        private static Vec3 vec(Vector3d value) {
            return new Vec3(value.x, value.y, value.z);
        }

        /**
         * A rotation under 1e-8° is ignored.
         */
        private void rotateMechanically(StabilizerAxis bearing, double angleDegrees) {
            if (Math.abs(angleDegrees) < 1.0E-8) {
                return;
            }

            Vector3d axis = worldAxis(bearing, new Vector3d(), null);
            rotateWithLimit(bearing, axis, angleDegrees);
        }

        /**
         * Yaw locks with limits move their forward through yawLimits.advance and apply the bounded
         * angle; unlimited yaw takes the full step. Pitch locks with a calibrated frame bisect the
         * step to stay within physical elevation limits. Uncalibrated pitch locks scale the step
         * from joint angles instead: current 40°, candidate 50° and elevation limit 45° give a
         * fraction of (45 - 40) / 10 = 0.5.
         */
        private void rotateWithLimit(StabilizerAxis bearing, Vector3d axis, double requestedDegrees) {
            if (Math.abs(requestedDegrees) < 1.0E-8) {
                return;
            }

            Quaterniond candidate = rotated(targetOrientation, axis, requestedDegrees);

            if (yawAxis) {
                if (yawLimits.enabled()) {
                    Quaterniond parent = parentOrientation(bearing, new Quaterniond());
                    var forward = targetOrientation.transform(new Vector3d(aimLocalForward));
                    var bounded = yawLimits.advance(
                            forward, parent, Math.toRadians(requestedDegrees), yawAxisSign(bearing));
                    var boundedStep = BearingServoMath.signedDirectionAngle(forward, bounded, axis);
                    targetOrientation.set(rotated(targetOrientation, axis, Math.toDegrees(boundedStep)));
                } else {
                    targetOrientation.set(candidate);
                }
                return;
            }

            double currentJoint = canonicalJointAngleDegrees(bearing, targetOrientation);
            double candidateJoint = unwrapNear(canonicalJointAngleDegrees(bearing, candidate), currentJoint);
            if (elevationFrameInitialized) {
                double candidateElevation = physicalElevationDegrees(bearing, candidate);
                if (candidateElevation >= -depressionLimitDegrees - 1.0E-8
                        && candidateElevation <= elevationLimitDegrees + 1.0E-8) {
                    targetOrientation.set(candidate);
                    return;
                }
                double currentElevation = physicalElevationDegrees(bearing, targetOrientation);
                if (currentElevation < -depressionLimitDegrees - 1.0E-8
                        || currentElevation > elevationLimitDegrees + 1.0E-8) {
                    // Already outside the limits; the rigid limit pass pulls it back.
                    return;
                }
                // Bisect for the largest fraction of the step that stays within the limits.
                double low = 0.0;
                double high = 1.0;
                // 28 halvings narrow the allowed fraction to about 2^-28 of the step, roughly
                // 3.7e-9.
                for (int i = 0; i < 28; i++) {
                    double middle = (low + high) * 0.5;
                    Quaterniond probe = rotated(targetOrientation, axis, requestedDegrees * middle);
                    double elevation = physicalElevationDegrees(bearing, probe);
                    if (elevation >= -depressionLimitDegrees && elevation <= elevationLimitDegrees) {
                        low = middle;
                    } else {
                        high = middle;
                    }
                }
                targetOrientation.set(rotated(targetOrientation, axis, requestedDegrees * low));
                return;
            }
            double currentRelative = (unwrapNear(currentJoint, zeroJointAngleDegrees) - zeroJointAngleDegrees)
                    * jointToElevationSign;
            double candidateRelative = (unwrapNear(candidateJoint, zeroJointAngleDegrees) - zeroJointAngleDegrees)
                    * jointToElevationSign;
            double clampedRelative = Mth.clamp(
                    candidateRelative, -depressionLimitDegrees, elevationLimitDegrees);
            double jointDelta = candidateRelative - currentRelative;
            if (Math.abs(jointDelta) < 1.0E-9) {
                return;
            }

            // Scale the step so the joint stops at the limit.
            double fraction = Mth.clamp((clampedRelative - currentRelative) / jointDelta, 0.0, 1.0);
            targetOrientation.set(rotated(targetOrientation, axis, requestedDegrees * fraction));
        }

        /**
         * The delta is pre-multiplied, so the rotation happens about a world-space axis.
         */
        private static Quaterniond rotated(Quaterniond source, Vector3d axis, double angleDegrees) {
            Quaterniond delta = new Quaterniond().rotationAxis(Math.toRadians(angleDegrees), axis.x, axis.y, axis.z);
            return delta.mul(new Quaterniond(source)).normalize();
        }

        /**
         * Swing-twist split of the parent's rotation since the last update. The twist keeps the
         * part of the vector component along the old axis, with the same w. Only the swing is
         * applied to the target, so the parent's turn about the bearing axis is cancelled. If the
         * parent turns purely about the axis, the swing is the identity and the target stays fixed
         * in the world.
         */
        private void inheritParentSwing(StabilizerAxis bearing) {
            Quaterniond currentParent = parentOrientation(bearing, new Quaterniond());
            Quaterniond parentDelta = new Quaterniond(currentParent).mul(
                    new Quaterniond(lastParentOrientation).conjugate()).normalize();
            Vector3d previousAxis = worldAxis(bearing, new Vector3d(), lastParentOrientation);
            double projected = parentDelta.x * previousAxis.x
                    + parentDelta.y * previousAxis.y
                    + parentDelta.z * previousAxis.z;
            Quaterniond twist = new Quaterniond(
                    previousAxis.x * projected,
                    previousAxis.y * projected,
                    previousAxis.z * projected,
                    parentDelta.w);
            if (twist.lengthSquared() < 1.0E-12) {
                twist.identity();
            } else {
                twist.normalize();
            }
            Quaterniond swing = new Quaterniond(parentDelta).mul(new Quaterniond(twist).conjugate()).normalize();
            // Inherit only the parent's rotation off the bearing axis; the twist about the axis is dropped.
            swing.mul(targetOrientation, targetOrientation).normalize();
            lastParentOrientation.set(currentParent);
        }

        /** Carries the target along with the parent's full rotation since the last update. */
        private void inheritFullParentRotation(StabilizerAxis bearing) {
            Quaterniond currentParent = parentOrientation(bearing, new Quaterniond());
            Quaterniond parentDelta = new Quaterniond(currentParent).mul(
                    new Quaterniond(lastParentOrientation).conjugate()).normalize();
            parentDelta.mul(targetOrientation, targetOrientation).normalize();
            lastParentOrientation.set(currentParent);
        }

        /**
         * Three behaviours: without stabilization the target turns with the whole parent. With
         * stabilization and no traverse, only swing is inherited. During a traverse, the full
         * rotation is inherited, but the angle it carries about the axis is bounded by what
         * acquisition still needs, and anything beyond that is rotated back.
         */
        private void inheritParentForControl(StabilizerAxis bearing) {
            if (!stabilizeWorld) {
                inheritFullParentRotation(bearing);
                return;
            }
            if (!parentRelativeTraverse) {
                inheritParentSwing(bearing);
                return;
            }

            Vector3d before = targetOrientation.transform(new Vector3d(aimLocalForward)).normalize();
            inheritFullParentRotation(bearing);
            Quaterniond parent = parentOrientation(bearing, new Quaterniond());
            Vector3d axis = worldAxis(bearing, new Vector3d(), null);
            Vector3d after = targetOrientation.transform(new Vector3d(aimLocalForward)).normalize();
            if (!yawAxis) {
                before = BearingServoMath.pitchDirection(before, after, parent);
                after = BearingServoMath.pitchDirection(after, after, parent);
            }
            double carried = BearingServoMath.signedDirectionAngle(before, after, axis);
            double bounded = BearingServoMath.boundParentTraverse(acquisitionRemaining, carried);
            if (Math.abs(carried - bounded) > 1.0E-10) {
                rotateWithLimit(bearing, axis, Math.toDegrees(bounded - carried));
            }

            // The carried angle is passed to the next compensation through inheritedTraverse, and
            // traverse mode ends once the remaining acquisition no longer warrants following the
            // parent.
            inheritedTraverse += bounded;
            acquisitionRemaining = yawAxis && yawLimits.enabled()
                    ? acquisitionRemaining - bounded
                    : BearingServoMath.operatorCorrection(acquisitionRemaining, bounded);
            if (!BearingServoMath.followParentDuringTraverse(
                    acquisitionRemaining, acquisitionMaxSpeed, 0.05)) {
                parentRelativeTraverse = false;
            }
        }

        private static double yawAxisSign(StabilizerAxis bearing) {
            return bearing.yawSign();
        }

        /**
         * Pulls the target back inside limits after parent motion. Limited yaw locks snap their
         * forward into the allowed range. Calibrated pitch locks run up to six Newton steps using
         * a ±0.25° central difference, each capped at ±45°: elevation 50°, limit 45° and
         * derivative 1 give a correction of -5°. Uncalibrated pitch locks correct through the
         * joint angle, estimated with a 0.1° probe.
         */
        private void enforceRigidPitchLimit(StabilizerAxis bearing) {
            if (yawAxis) {
                if (yawLimits.enabled()) {
                    Quaterniond parent = parentOrientation(bearing, new Quaterniond());
                    var forward = targetOrientation.transform(new Vector3d(aimLocalForward));
                    var bounded = yawLimits.limitDirection(forward, parent);
                    var axis = worldAxis(bearing, new Vector3d(), null);
                    var correction = BearingServoMath.signedDirectionAngle(forward, bounded, axis);
                    targetOrientation.set(rotated(targetOrientation, axis, Math.toDegrees(correction)));
                }
                return;
            }
            if (elevationFrameInitialized) {
                for (int i = 0; i < 6; i++) {
                    double elevation = physicalElevationDegrees(bearing, targetOrientation);
                    double clamped = Mth.clamp(elevation, -depressionLimitDegrees, elevationLimitDegrees);
                    double error = clamped - elevation;
                    if (Math.abs(error) <= 1.0E-7) {
                        break;
                    }
                    Vector3d axis = worldAxis(bearing, new Vector3d(), null);
                    double probeDegrees = 0.25;
                    double positive = physicalElevationDegrees(
                            bearing, rotated(targetOrientation, axis, probeDegrees));
                    double negative = physicalElevationDegrees(
                            bearing, rotated(targetOrientation, axis, -probeDegrees));
                    double derivative = (positive - negative) / (probeDegrees * 2.0);
                    if (Math.abs(derivative) < 1.0E-6) {
                        break;
                    }
                    double correction = Mth.clamp(error / derivative, -45.0, 45.0);
                    targetOrientation.set(rotated(targetOrientation, axis, correction));
                }
                return;
            }
            double currentJoint = canonicalJointAngleDegrees(bearing, targetOrientation);
            double relative = (unwrapNear(currentJoint, zeroJointAngleDegrees) - zeroJointAngleDegrees)
                    * jointToElevationSign;
            double clamped = Mth.clamp(relative, -depressionLimitDegrees, elevationLimitDegrees);
            if (Math.abs(clamped - relative) <= 1.0E-8) {
                return;
            }

            Vector3d axis = worldAxis(bearing, new Vector3d(), null);
            double probeDegrees = 0.1;
            Quaterniond probe = rotated(targetOrientation, axis, probeDegrees);
            double probeJoint = unwrapNear(canonicalJointAngleDegrees(bearing, probe), currentJoint);
            double jointPerWorldDegree = (probeJoint - currentJoint) / probeDegrees;
            if (Math.abs(jointPerWorldDegree) > 1.0E-6) {
                targetOrientation.set(rotated(targetOrientation, axis,
                        (clamped - relative) / (jointPerWorldDegree * jointToElevationSign)));
            }
        }

        /**
         * asin of forward · parentUp. A forward of (0, 0.5, 0.866) with up along Y reads as 30°.
         */
        private double physicalElevationDegrees(StabilizerAxis bearing, Quaterniond orientation) {
            Vector3d forward = new Quaterniond(orientation).transform(new Vector3d(elevationLocalForward)).normalize();
            Vector3d parentUp = parentOrientation(bearing, new Quaterniond())
                    .transform(new Vector3d(0.0, 1.0, 0.0)).normalize();
            return Math.toDegrees(Math.asin(Mth.clamp(forward.dot(parentUp), -1.0, 1.0)));
        }

        private double canonicalJointAngleDegrees(StabilizerAxis bearing, Quaterniond childOrientation) {
            double angle = bearing.jointAngle(parentOrientation(bearing, new Quaterniond()), childOrientation);
            // A non-finite joint angle falls back to the zero angle, so limit arithmetic never
            // sees NaN.
            return Double.isFinite(angle) ? angle : zeroJointAngleDegrees;
        }

        private Quaterniond orientationForJointAngle(StabilizerAxis bearing, double jointAngleDegrees) {
            return bearing.orientation(parentOrientation(bearing, new Quaterniond()), jointAngleDegrees);
        }

        /**
         * Returns the equivalent of angle closest to reference: angle 10° near reference 350°
         * gives 370°.
         */
        private static double unwrapNear(double angle, double reference) {
            return reference + Mth.wrapDegrees(angle - reference);
        }

        /**
         * Drops the lock, releasing control, if it is uninitialized, its heartbeat is stale, the
         * binding has lapsed or the child is gone. A lock from another level is skipped but kept.
         * Otherwise it updates the target, computes the position that puts the pivot on the
         * anchor, refuses non-finite or oversized first jumps, and teleports only when pose error
         * is measurable.
         */
        private void enforce(StabilizerAxis bearing, SubLevelPhysicsSystem physicsSystem) {
            Level level = bearing.getLevel();
            if (!initialized
                    || level == null
                    || level.getGameTime() - lastHeartbeat > HEARTBEAT_TOLERANCE_TICKS
                    || !isBound(bearing)) {
                if (ACTIVE.remove(bearing) != null) {
                    bearing.releaseLegacyControl();
                }
                return;
            }
            if (rootServerLevel(level) != physicsSystem.getLevel()) {
                return;
            }

            SubLevel attached = SubLevelContainer.getContainer(level).getSubLevel(childId);
            if (!(attached instanceof ServerSubLevel child) || child.isRemoved()) {
                if (ACTIVE.remove(bearing) != null) {
                    bearing.releaseLegacyControl();
                }
                return;
            }

            inheritParentForControl(bearing);
            projectTargetOntoJoint(bearing);
            enforceRigidPitchLimit(bearing);

            // Position = anchor - target × ((pivot - rotationPoint) × scale), so the pivot lands
            // exactly on the anchor after rotation.
            Pose3d pose = child.logicalPose();
            Vector3d pivotOffset = new Vector3d(childLocalPivot)
                    .sub(pose.rotationPoint())
                    .mul(pose.scale());
            targetOrientation.transform(pivotOffset);
            Vector3d targetPosition = offsetWorldAnchor(bearing, new Vector3d()).sub(pivotOffset);
            double initialCorrectionSquared = targetPosition.distanceSquared(pose.position());
            if (!isFinite(targetPosition)
                    || !isFinite(targetOrientation)
                    // Before the first successful correction, refuse jumps longer than the limit.
                    || (!decoupleReady && initialCorrectionSquared > MAX_INITIAL_LOCK_CORRECTION_BLOCKS * MAX_INITIAL_LOCK_CORRECTION_BLOCKS)) {
                StabilizedTurret.LOGGER.error(
                        "Refused unsafe initial fire-control bearing correction for body {}: current {}, target {}, distance {}. "
                                + "Keeping Simulated's native constraint.",
                        childId, pose.position(), targetPosition,
                        Double.isFinite(initialCorrectionSquared) ? Math.sqrt(initialCorrectionSquared) : Double.NaN);
                // Reset leaves the lock in ACTIVE but uninitialized; the next heartbeat's
                // initialize tries again while the native constraint keeps holding the body.
                reset();
                return;
            }
            PhysicsPipeline pipeline = physicsSystem.getPipeline();
            // Velocity is cleared both before and after the teleport, so the body neither keeps
            // its old motion nor gains speed from the jump.
            pipeline.resetVelocity(child);
            double orientationDot = Math.abs(targetOrientation.dot(pose.orientation()));
            boolean positionError = targetPosition.distanceSquared(pose.position()) > 1.0E-10;
            boolean orientationError = (1.0 - Mth.clamp(orientationDot, 0.0, 1.0)) > 1.0E-12;
            if (positionError || orientationError) {
                pipeline.teleport(child, targetPosition, targetOrientation);
            }
            pipeline.resetVelocity(child);
            decoupleReady = true;
            suppressBoundConstraint(bearing);
            // With no native swivel bearing behind the axis, the joint angle is published through
            // the axis itself.
            if (bearing.swivel() == null) {
                bearing.publishTarget(canonicalJointAngleDegrees(bearing, targetOrientation));
            }
        }

        /**
         * The local offset is rotated by the parent pose and multiplied by the parent's scale
         * before being added to the base anchor.
         */
        private Vector3d offsetWorldAnchor(StabilizerAxis bearing, Vector3d destination) {
            worldAnchor(bearing, destination);
            var worldOffset = new Vector3d(localOffset);
            SubLevel parent = bearing.parentBody();
            if (parent != null) {
                parent.logicalPose().transformNormal(worldOffset);
                worldOffset.mul(parent.logicalPose().scale());
            }
            return destination.add(worldOffset);
        }

        /**
         * Drops any part of the target rotation that the joint cannot express, by going through
         * the joint angle and back.
         */
        private void projectTargetOntoJoint(StabilizerAxis bearing) {
            if (bearing.getLevel() == null || bearing.childFrame() == null) {
                return;
            }

            // Keep only the rotation the joint can express.
            double jointAngle = canonicalJointAngleDegrees(bearing, targetOrientation);
            targetOrientation.set(orientationForJointAngle(bearing, jointAngle));
        }

        /**
         * Removes only the angular velocity component along the given axis and leaves the rest.
         */
        private static void cancelAxialVelocity(
                PhysicsPipeline pipeline,
                ServerSubLevel child,
                Vector3d worldAxis) {
            Vector3d angularVelocity = pipeline.getAngularVelocity(child, new Vector3d());
            double axialVelocity = angularVelocity.dot(worldAxis);
            if (Math.abs(axialVelocity) > 1.0E-8) {
                pipeline.addLinearAndAngularVelocity(
                        child,
                        new Vector3d(),
                        new Vector3d(worldAxis).mul(-axialVelocity));
            }
        }
    }

    /**
     * Used by the constrained servo. Rotating the child by 0.1° about the axis shows how the joint
     * angle moves. (axis × measured) · up shows how elevation moves. Equal signs give +1, opposite
     * signs -1. Missing data, non-finite angles or near-zero derivatives all give +1.
     */
    private static double jointToElevationSign(
            SwivelBearingBlockEntity bearing, Vector3d measuredWorldDirection, Vector3d worldAxis) {
        Level level = bearing.getLevel();
        UUID childId = bearing.getSubLevelID();
        if (level == null || childId == null) {
            return 1.0;
        }
        SubLevel child = SubLevelContainer.getContainer(level).getSubLevel(childId);
        if (child == null || child.isRemoved()) {
            return 1.0;
        }

        double currentJoint = physicalJointAngle(bearing);
        if (!Double.isFinite(currentJoint)) {
            return 1.0;
        }
        double probeDegrees = 0.1;
        Quaterniond probeOrientation = new Quaterniond()
                .rotationAxis(Math.toRadians(probeDegrees), worldAxis.x, worldAxis.y, worldAxis.z)
                .mul(new Quaterniond(child.logicalPose().orientation()))
                .normalize();
        double probeJoint = physicalJointAngle(bearing, probeOrientation);
        if (!Double.isFinite(probeJoint)) {
            return 1.0;
        }
        double jointDerivative = Mth.wrapDegrees(probeJoint - currentJoint);
        Vector3d parentUp = parentOrientation(bearing, new Quaterniond())
                .transform(new Vector3d(0.0, 1.0, 0.0)).normalize();
        double elevationDerivative = new Vector3d(worldAxis)
                .cross(new Vector3d(measuredWorldDirection))
                .dot(parentUp);
        if (Math.abs(jointDerivative) < 1.0E-7 || Math.abs(elevationDerivative) < 1.0E-7) {
            return 1.0;
        }
        return jointDerivative * elevationDerivative > 0.0 ? 1.0 : -1.0;
    }

    /**
     * NaN when level, child id, plate position or child body is missing; callers check with
     * Double.isFinite.
     */
    private static double physicalJointAngle(SwivelBearingBlockEntity bearing) {
        Level level = bearing.getLevel();
        UUID childId = bearing.getSubLevelID();
        BlockPos platePos = bearing.getPlatePos();
        if (level == null || childId == null || platePos == null) {
            return Double.NaN;
        }
        SubLevel child = SubLevelContainer.getContainer(level).getSubLevel(childId);
        if (child == null || child.isRemoved()) {
            return Double.NaN;
        }
        return physicalJointAngle(bearing, child.logicalPose().orientation());
    }

    /**
     * Builds the bearing frame and the plate frame from their block facings, takes the relative
     * rotation and reads its angle about Y. For a pure Y rotation by θ, y = sin(θ/2) and w =
     * cos(θ/2), and -2·atan2(-y, w) gives θ back: 30° reads as 30°.
     */
    private static double physicalJointAngle(
            SwivelBearingBlockEntity bearing, Quaterniond childOrientation) {
        Level level = bearing.getLevel();
        BlockPos platePos = bearing.getPlatePos();
        if (level == null || platePos == null || childOrientation == null) {
            return Double.NaN;
        }
        BlockState plateState = level.getBlockState(platePos);
        // A plate position without a plate block gives NaN, not a guessed angle.
        if (!plateState.hasProperty(SwivelBearingPlateBlock.FACING)) {
            return Double.NaN;
        }
        Direction bearingFacing = bearing.getBlockState().getValue(SwivelBearingBlock.FACING);
        Direction plateFacing = plateState.getValue(SwivelBearingPlateBlock.FACING);
        Quaterniond parentFrame = parentOrientation(bearing, new Quaterniond())
                .mul(new Quaterniond(bearingFacing.getRotation()))
                .normalize();
        Quaterniond childFrame = new Quaterniond(childOrientation)
                .mul(new Quaterniond(plateFacing.getRotation()))
                .normalize();
        Quaterniond relative = parentFrame.conjugate().mul(childFrame).normalize();
        // Angle of the relative rotation about the bearing frame's Y axis.
        return Mth.wrapDegrees(-2.0 * Math.toDegrees(Math.atan2(-relative.y, relative.w)));
    }

    /**
     * Axes without a native swivel bearing have no servo to remove.
     */
    private static void removeConstrained(StabilizerAxis bearing) {
        if (bearing.swivel() != null) {
            removeConstrained(bearing.swivel());
        }
    }

    /**
     * The saved lock mode is written back only if the block entity still exists.
     */
    private static void removeConstrained(SwivelBearingBlockEntity bearing) {
        ConstrainedServo servo = CONSTRAINED.remove(bearing);
        if (servo != null && !bearing.isRemoved()) {
            var accessor = (SwivelBearingBlockEntityAccessor) bearing;
            accessor.stabilizedTurret$getLockedDefaultOption().setValue(servo.originalLockMode);
        }
    }

    private static boolean isFinite(Vector3d vector) {
        return Double.isFinite(vector.x) && Double.isFinite(vector.y) && Double.isFinite(vector.z);
    }

    private static boolean isFinite(Quaterniond quaternion) {
        return Double.isFinite(quaternion.x)
                && Double.isFinite(quaternion.y)
                && Double.isFinite(quaternion.z)
                && Double.isFinite(quaternion.w);
    }

    /**
     * Fallback pivot: the desired world anchor is expressed in the child's current local frame, so
     * the body is held where it already is. Returns false if the anchor or its transform is not
     * finite.
     */
    private static boolean currentChildPivot(
            ServerSubLevel child,
            Vector3d desiredWorldAnchor,
            Vector3d destination) {
        Vector3d anchor = new Vector3d(desiredWorldAnchor);
        if (!isFinite(anchor)) {
            return false;
        }
        child.logicalPose().transformPositionInverse(anchor);
        if (!isFinite(anchor)) {
            return false;
        }
        destination.set(anchor);
        return true;
    }

    /**
     * Holding the child id lets a cached angle be rejected after re-assembly onto a different
     * body.
     */
    private record AssemblyZero(UUID childId, double angle) {}

    // Pairs the pivot with the body it was captured for.
    private record AssemblyPivot(UUID childId, Vector3d localPivot) {}

    /**
     * Native-servo state for one bearing. The default limits hold only until
     * maintainConstrainedBinding overwrites them on the same call that creates the servo.
     */
    private static final class ConstrainedServo {
        double zeroAngle;
        boolean yawAxis;
        /**
         * Native lock mode saved at creation and written back when the servo is removed.
         */
        final int originalLockMode;
        double depression = 20.0;
        double elevation = 45.0;
        boolean aimSettled;
        // Elevation sign measured by the last aim command; 1.0 until one is measured.
        double elevationSign = 1.0;

        ConstrainedServo(SwivelBearingBlockEntity bearing, boolean yawAxis) {
            originalLockMode = ((SwivelBearingBlockEntityAccessor) bearing)
                    .stabilizedTurret$getLockedDefaultOption()
                    .getValue();
            reset(assemblyZeroOrCurrent(bearing), yawAxis);
        }

        void reset(double zeroAngle, boolean yawAxis) {
            this.zeroAngle = zeroAngle;
            this.yawAxis = yawAxis;
            aimSettled = false;
        }
    }

    private record BearingEdge(UUID parent, UUID child) {}

    public record SuspendedNoContact(UUID first, UUID second) {}

    /**
     * Canonical ordering makes the pair independent of argument order, so (A, B) and (B, A) are
     * equal and hash alike in sets and in the blocked-edge test.
     */
    private record BodyPair(UUID first, UUID second) {
        private static BodyPair of(UUID first, UUID second) {
            return first.compareTo(second) <= 0 ? new BodyPair(first, second) : new BodyPair(second, first);
        }

        /**
         * Null when the body is not in the pair, which writeOwnedNoContactTags uses to keep only
         * pairs involving that body.
         */
        private UUID other(UUID body) {
            if (first.equals(body)) {
                return second;
            }
            if (second.equals(body)) {
                return first;
            }
            return null;
        }
    }

    /**
     * Tracks one child's no-gravity tags. The ownership marker separates a flag this mod set from
     * one that was already there, so restoring never strips a zero-gravity flag set by someone
     * else.
     */
    private static final class GravityState {
        private static final String NO_GRAVITY_TAG = "StabilizedTurretNoGravity";
        private static final String OWNED_NO_GRAVITY_TAG = "StabilizedTurretOwnsNoGravity";
        private final ServerSubLevel child;
        private final boolean noGravityBeforeBinding;
        private boolean tagsApplied;

        private GravityState(ServerSubLevel child) {
            this.child = child;
            removeLegacyCollisionTags(child);
            CompoundTag tag = child.getUserDataTag();
            // The flag counts as pre-existing only when the ownership marker is absent; a leftover
            // owned flag from an earlier binding is not mistaken for a manual setting.
            noGravityBeforeBinding = tag != null
                    && tag.getBoolean(NO_GRAVITY_TAG)
                    && !tag.getBoolean(OWNED_NO_GRAVITY_TAG);
            applyTags();
        }

        /**
         * Writes only when needed. If both tags are already present and this state has applied
         * them once, nothing is written. If something else removed them, they are put back on the
         * next call.
         */
        private void applyTags() {
            CompoundTag tag = child.getUserDataTag();
            boolean alreadyApplied = tag != null
                    && tag.getBoolean(NO_GRAVITY_TAG)
                    && tag.getBoolean(OWNED_NO_GRAVITY_TAG);
            if (tagsApplied && alreadyApplied) {
                return;
            }
            if (tag == null) {
                tag = new CompoundTag();
            }
            tag.putBoolean(NO_GRAVITY_TAG, true);
            tag.putBoolean(OWNED_NO_GRAVITY_TAG, true);
            child.setUserDataTag(tag);
            tagsApplied = true;
        }

        /**
         * Always removes the ownership marker, but removes the no-gravity flag only if it was not
         * there before binding.
         */
        private void restoreTags() {
            CompoundTag tag = child.getUserDataTag();
            if (tag == null) {
                return;
            }
            if (!noGravityBeforeBinding) {
                tag.remove(NO_GRAVITY_TAG);
            }
            tag.remove(OWNED_NO_GRAVITY_TAG);
            child.setUserDataTag(tag);
        }
    }

    /**
     * Records the current joint angle, and the plate's pivot when it can be resolved, as the assembly zero.
     */
    public static void captureAssemblyZero(SwivelBearingBlockEntity bearing) {
        // Ignored unless the bearing is assembled onto a known child.
        if (bearing == null || !bearing.isAssembled() || bearing.getSubLevelID() == null) {
            return;
        }
        // Prefer the physical joint angle; fall back to the servo target.
        double assemblyAngle = physicalJointAngle(bearing);
        if (!Double.isFinite(assemblyAngle)) {
            assemblyAngle = bearing.getTargetAngleDegrees();
        }
        // Stored in both the cache and persistent data, keyed to the child id. A live servo takes
        // the new zero immediately.
        ASSEMBLY_ZEROS.put(bearing, new AssemblyZero(
                bearing.getSubLevelID(), assemblyAngle));
        CompoundTag persistent = bearing.getPersistentData();
        persistent.putDouble(ASSEMBLY_ZERO_TAG, assemblyAngle);
        Vector3d assemblyPivot = new Vector3d();
        // The pivot is recorded only when the plate can be resolved; otherwise any earlier pivot
        // keys stay as they were.
        if (resolveSimulatedAssemblyPivot(bearing, assemblyPivot)) {
            ASSEMBLY_PIVOTS.put(bearing, new AssemblyPivot(
                    bearing.getSubLevelID(), new Vector3d(assemblyPivot)));
            writeAssemblyPivot(persistent, assemblyPivot);
        }
        bearing.setChanged();
        ConstrainedServo servo = CONSTRAINED.get(bearing);
        if (servo != null) {
            servo.zeroAngle = assemblyAngle;
        }
    }

    /** Drops the stored assembly zero and pivot. */
    public static void forgetAssemblyZero(SwivelBearingBlockEntity bearing) {
        // Clears the caches, all four persistent keys and any servo, which also restores the
        // servo's saved lock mode.
        ASSEMBLY_ZEROS.remove(bearing);
        ASSEMBLY_PIVOTS.remove(bearing);
        if (bearing != null) {
            CompoundTag persistent = bearing.getPersistentData();
            persistent.remove(ASSEMBLY_ZERO_TAG);
            persistent.remove(ASSEMBLY_PIVOT_X_TAG);
            persistent.remove(ASSEMBLY_PIVOT_Y_TAG);
            persistent.remove(ASSEMBLY_PIVOT_Z_TAG);
            bearing.setChanged();
        }
        removeConstrained(bearing);
    }

    /**
     * Lookup order: cached zero for the same child, then a finite persisted value, which also
     * refills the cache. With neither, 0° is written to persistent data and the cache and
     * returned, so later calls see a stable value.
     */
    private static double assemblyZeroOrCurrent(SwivelBearingBlockEntity bearing) {
        AssemblyZero zero = ASSEMBLY_ZEROS.get(bearing);
        UUID child = bearing.getSubLevelID();
        if (zero != null && child != null && child.equals(zero.childId)) {
            return zero.angle;
        }
        CompoundTag persistent = bearing.getPersistentData();
        if (persistent.contains(ASSEMBLY_ZERO_TAG)) {
            double persisted = persistent.getDouble(ASSEMBLY_ZERO_TAG);
            if (Double.isFinite(persisted)) {
                if (child != null) {
                    ASSEMBLY_ZEROS.put(bearing, new AssemblyZero(child, persisted));
                }
                return persisted;
            }
        }
        double migrated = 0.0;
        persistent.putDouble(ASSEMBLY_ZERO_TAG, migrated);
        if (child != null) {
            ASSEMBLY_ZEROS.put(bearing, new AssemblyZero(child, migrated));
        }
        bearing.setChanged();
        return migrated;
    }

    /**
     * Same cache, persistent, fallback order as the zero angle. All three coordinates must be
     * stored and finite. Failing that, the pivot is derived from the plate and written to both
     * stores.
     */
    private static boolean assemblyPivot(SwivelBearingBlockEntity bearing, Vector3d destination) {
        UUID child = bearing.getSubLevelID();
        AssemblyPivot cached = ASSEMBLY_PIVOTS.get(bearing);
        if (cached != null && child != null
                && child.equals(cached.childId)
                && isFinite(cached.localPivot)) {
            destination.set(cached.localPivot);
            return true;
        }
        CompoundTag persistent = bearing.getPersistentData();
        if (persistent.contains(ASSEMBLY_PIVOT_X_TAG)
                && persistent.contains(ASSEMBLY_PIVOT_Y_TAG)
                && persistent.contains(ASSEMBLY_PIVOT_Z_TAG)) {
            destination.set(persistent.getDouble(ASSEMBLY_PIVOT_X_TAG),
                    persistent.getDouble(ASSEMBLY_PIVOT_Y_TAG),
                    persistent.getDouble(ASSEMBLY_PIVOT_Z_TAG));
            if (isFinite(destination)) {
                if (child != null) {
                    ASSEMBLY_PIVOTS.put(bearing,
                            new AssemblyPivot(child, new Vector3d(destination)));
                }
                return true;
            }
        }

        // Fall back to the pivot derived from the bearing plate.
        if (!resolveSimulatedAssemblyPivot(bearing, destination)) {
            return false;
        }
        writeAssemblyPivot(persistent, destination);
        if (child != null) {
            ASSEMBLY_PIVOTS.put(bearing, new AssemblyPivot(child, new Vector3d(destination)));
        }
        bearing.setChanged();
        return true;
    }

    /**
     * False without a level, plate position or plate block; otherwise the pivot comes from the
     * plate position and facing.
     */
    private static boolean resolveSimulatedAssemblyPivot(SwivelBearingBlockEntity bearing, Vector3d destination) {
        Level level = bearing.getLevel();
        BlockPos platePos = bearing.getPlatePos();
        if (level == null || platePos == null) {
            return false;
        }
        BlockState plateState = level.getBlockState(platePos);
        if (!plateState.hasProperty(SwivelBearingPlateBlock.FACING)) {
            return false;
        }
        BearingAssemblyPosition.childConstraintPivot(
                platePos, plateState.getValue(SwivelBearingPlateBlock.FACING), destination);
        return true;
    }

    /**
     * Writes the three coordinates under separate keys, matching what assemblyPivot reads.
     */
    private static void writeAssemblyPivot(CompoundTag persistent, Vector3d pivot) {
        persistent.putDouble(ASSEMBLY_PIVOT_X_TAG, pivot.x);
        persistent.putDouble(ASSEMBLY_PIVOT_Y_TAG, pivot.y);
        persistent.putDouble(ASSEMBLY_PIVOT_Z_TAG, pivot.z);
    }

    /**
     * No instances; everything is static.
     */
    private LegacyBearingStabilizer() {}

}
