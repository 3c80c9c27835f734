package com.ralnevan.stabilizedturret.content.bearing;

import com.ralnevan.stabilizedturret.StabilizedTurret;
import com.ralnevan.stabilizedturret.compat.synaxis.SynaxisNoContactCompat;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.physics.config.PhysicsConfigData;
import dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class BearingStabilizer {
    /**
     * The weak keys let entries disappear once a bearing or level is no longer referenced
     * elsewhere. The synchronized wrapper guards only single calls, not iteration.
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

    /** Gravity tag state per overridden child body, keyed by the child's id. */
    private static final Map<UUID, GravityState> GRAVITY_OVERRIDDEN =
            Collections.synchronizedMap(new HashMap<>());

    private static final Map<ServerLevel, Set<BodyPair>> OWNED_NO_CONTACTS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private static final Map<ServerLevel, Long> LAST_NO_CONTACT_REFRESH =
            Collections.synchronizedMap(new WeakHashMap<>());

    private static final Map<ServerLevel, Long> LAST_PITCH_COLLISION_REFRESH = new WeakHashMap<>();

    private static final Map<ServerLevel, CollisionDiscovery> COLLISION_DISCOVERY = new WeakHashMap<>();

    private static final Map<ServerLevel, Map<UUID, CarrierStaffHold>> STAFF_CARRIER_HOLDS =
            new WeakHashMap<>();

    private static final Map<ServerLevel, Map<UUID, CarrierStaffHold>> STAFF_TURRET_HOLDS =
            new WeakHashMap<>();

    private static final Map<ServerLevel, Map<UUID, StaffGrabReference>> STAFF_GRAB_REFERENCES =
            new WeakHashMap<>();

    /** Cumulative count of each servo planning outcome, reported as deltas by the diagnostics. */
    private static final Map<String, Long> SERVO_PLANNING_RESULTS = new HashMap<>();

    /**
     * Long.MIN_VALUE means no diagnostics summary has been logged yet.
     */
    private static long lastFiniteDiagnosticTick = Long.MIN_VALUE;

    private static final Map<String, Long> LAST_FINITE_DIAGNOSTIC_COUNTS = new HashMap<>();

    private static final Map<StabilizerAxis, YawLimits> YAW_LIMITS =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** A solver constraint holding one body at a fixed orientation while the staff overrides it. */
    private record CarrierStaffHold(ServerSubLevel body, GenericConstraintHandle handle,
                                    Quaterniond heldOrientation) {
    }

    /**
     * Refines the hold's parent frame over up to three predicted steps so the held body keeps its
     * held orientation. Leaves the constraint frame untouched when the needed correction is too large.
     */
    private static void predictStaffCarrierFrame(
            SubLevelPhysicsSystem system, double dt,
            List<ArticulatedServoPredictor.BodyState> snapshot,
            List<ArticulatedServoPredictor.HingeMotor> hinges,
            List<ArticulatedServoPredictor.WorldMotor> worlds, Vector3d origin, CarrierStaffHold hold) {
        // The hold is matched to its angular-only hinge row by solver row order. With no matching
        // row there is nothing to refine.
        long order = SableServoConstraints.order(hold.handle());
        int index = -1;
        for (int i = 0; i < hinges.size(); i++) {
            if (hinges.get(i).angularOnly() && hinges.get(i).rowOrder() == order) {
                index = i;
                break;
            }
        }
        if (index < 0) {
            return;
        }
        ArticulatedServoPredictor.HingeMotor original = hinges.get(index);
        Quaterniond frame = original.parentFrame();
        PhysicsConfigData config = system.getConfig();
        // At most three predict-and-correct passes are run. Each pass predicts with the frame from
        // the previous one.
        for (int iteration = 0; iteration < 3; iteration++) {
            ArticulatedServoPredictor.Prediction prediction = ArticulatedServoPredictor.predict(
                    snapshot, hinges, null, worlds,
                    DimensionPhysicsData.getGravity(system.getLevel(), origin), dt,
                    config.solverIterations, config.pgsIterations, config.stabilizationIterations,
                    550.0, 4.0, false);
            // This is the rotation that carries the predicted child orientation onto the held one,
            // so applying it to the frame moves the prediction toward the hold.
            Quaterniond correction = new Quaterniond(hold.heldOrientation())
                    .mul(prediction.bodies().get(original.child()).orientation().conjugate())
                    .normalize();
            // For a non-fixed hinge, the twist is the vector part of the correction projected onto
            // the hinge's x axis. Removing it leaves only the swing, which the hinge cannot
            // produce on its own.
            if (!original.fixed()) {
                // Drop the twist about the hinge axis and keep only the swing part.
                Vector3d axis = original.parentFrame().transform(new Vector3d(1.0, 0.0, 0.0)).normalize();
                double axial = correction.x * axis.x + correction.y * axis.y + correction.z * axis.z;
                Quaterniond twist = new Quaterniond(axis.x * axial, axis.y * axial, axis.z * axial, correction.w);
                // A twist of near-zero length means there is no axial part. Skipping it avoids
                // normalising a zero quaternion.
                if (twist.lengthSquared() > 1e-12) {
                    correction.mul(twist.normalize().conjugate()).normalize();
                }
            }
            // Taking the absolute value of w gives the shorter-arc angle, in the range 0 to pi.
            // For example, w = 0.999 and a vector length of 0.0447 give about 0.089 rad.
            double angle = 2.0 * Math.atan2(Math.sqrt(correction.x * correction.x
                    + correction.y * correction.y + correction.z * correction.z), Math.abs(correction.w));
            // A correction above 0.05 rad (about 2.9 degrees) gives up. The hinge entry is put
            // back to the original, and the constraint frame keeps its old value, even if earlier
            // passes had already refined the entry in the list.
            if (angle > 0.05) {
                hinges.set(index, original);
                return;
            }
            // The correction is negligible, so the frame from the previous pass is kept as it is.
            if (angle < 1e-07) {
                break;
            }
            // The caller's hinge list is changed in place, so the next pass and the caller both
            // see the refined frame.
            frame = correction.mul(frame).normalize();
            hinges.set(index, original.withParentFrame(frame));
        }
        // Only the orientation of the parent frame is replaced, and its position is set to zero.
        // This line is reached only when every pass stayed within 0.05 rad or converged, so the
        // frame written is the last one accepted.
        hold.handle().setFrame1(new Vector3d(), frame);
    }

    private static void recordServoPlanning(String result) {
        SERVO_PLANNING_RESULTS.merge(result, 1L, Long::sum);
    }

    /** Counts the outcome and tags each step's lock with it for the diagnostics line. */
    private static void recordServoPlanning(String result, List<ServoStep> steps) {
        recordServoPlanning(result);
        for (ServoStep step : steps) {
            // The outcome gets ":unready" when the model was not ready and ":fixed" when the step
            // was not eligible, in that order.
            step.lock.lastServoPlanning = result + (step.modelReady ? "" : ":unready")
                    + (step.eligible ? "" : ":fixed");
        }
    }

    private record ServoStep(
            StabilizerAxis bearing,
            AxisLock lock,
            ServerSubLevel parent,
            ServerSubLevel child,
            ServerSubLevel carrier,
            Quaterniond frameA,
            Quaterniond frameB,
            double goal,
            BearingServoMath.Motor motor,
            boolean modelReady,
            boolean eligible) {
    }

    public static SubLevel aimCarrier(SwivelBearingBlockEntity bearing) {
        return aimCarrier(StabilizerAxis.of(bearing));
    }

    /**
     * Returns null when the bearing has no parent body or its chain does not resolve.
     */
    public static SubLevel aimCarrier(StabilizerAxis bearing) {
        SubLevel parent = bearing.parentBody();
        ControlledBodyChain chain = parent == null ? null
                : controlledBodyChain(bearing.getLevel(), parent.getUniqueId());
        return chain == null ? null : chain.carrier();
    }

    /** The carrier body of a resolved chain and the active axes along it, in chain order. */
    private record ControlledBodyChain(SubLevel carrier, List<Map.Entry<StabilizerAxis, AxisLock>> axes) {
    }

    private static ControlledBodyChain controlledBodyChain(Level level, UUID bodyId) {
        ServerLevel root = rootServerLevel(level);
        if (root == null) {
            return null;
        }
        Map<BearingBodyChain.Joint, Map.Entry<StabilizerAxis, AxisLock>> axes = new HashMap<>();
        Set<BearingBodyChain.Joint> duplicates = new HashSet<>();
        for (Map.Entry<StabilizerAxis, AxisLock> entry : activeSnapshot()) {
            // Only bound axes whose level shares this root server level take part in chain
            // resolution.
            if (rootServerLevel(entry.getKey().getLevel()) != root || !isBound(entry.getKey())) {
                continue;
            }
            UUID parentId = containingBodyId(entry.getKey());
            UUID childId = entry.getValue().childId;
            // Axes that have no containing body or no child id cannot form a joint, so they are
            // left out.
            if (parentId == null || childId == null) {
                continue;
            }
            BearingBodyChain.Joint key = new BearingBodyChain.Joint(parentId, childId);
            if (axes.put(key, entry) != null) {
                // A chain through a joint driven by more than one axis is ambiguous and is rejected.
                duplicates.add(key);
            }
        }
        BearingBodyChain.Chain resolved = BearingBodyChain.resolve(
                bodyId, List.copyOf(axes.keySet()), SableServoConstraints.fixedAdjacency(root));
        // A duplicated joint only blocks the chain when it lies on the resolved path. Duplicates
        // elsewhere are ignored.
        if (resolved == null || resolved.joints().stream().anyMatch(duplicates::contains)) {
            return null;
        }
        SubLevel carrier = SubLevelContainer.getContainer(level).getSubLevel(resolved.carrier());
        if (carrier == null || carrier.isRemoved()) {
            return null;
        }
        // The axes are listed in the resolved joint order, which the muzzle methods rely on.
        return new ControlledBodyChain(carrier, resolved.joints().stream().map(axes::get).toList());
    }

    private static StableMuzzleVelocity.Prediction holdingMuzzlePrediction(
            Level level, UUID muzzleBodyId, List<ServerSubLevel> bodies) {
        ControlledBodyChain chain = controlledBodyChain(level, muzzleBodyId);
        if (chain == null) {
            return null;
        }
        List<StableMuzzleVelocity.JointFrame> frames = new ArrayList<>();
        for (Map.Entry<StabilizerAxis, AxisLock> controlled : chain.axes()) {
            AxisLock lock = controlled.getValue();
            // A single axis that is yielding, not stabilising, or not yet referenced makes the
            // whole prediction null.
            if (lock.staffYielding || !lock.stabilizeWorld || !lock.directionReferenceInitialized) {
                return null;
            }
            SubLevel body = SubLevelContainer.getContainer(level).getSubLevel(lock.childId);
            SubLevel parent = controlled.getKey().parentBody();
            // The returned indices point into the caller's bodies list. If either body is absent
            // from it, no prediction is possible.
            int childIndex = bodies.indexOf(body);
            int parentIndex = bodies.indexOf(parent);
            if (childIndex < 0 || parentIndex < 0) {
                return null;
            }
            // The pivot is stored relative to the child's centre of mass, not to the body origin.
            frames.add(new StableMuzzleVelocity.JointFrame(
                    parentIndex, childIndex, controlled.getKey().localAxis(),
                    new Vector3d(lock.childLocalPivot)
                            .sub(bodies.get(childIndex).getMassTracker().getCenterOfMass())));
        }
        int carrierIndex = bodies.indexOf(chain.carrier());
        // The result is null when the carrier is not in the list or no joints were collected.
        return carrierIndex < 0 || frames.isEmpty() ? null :
                new StableMuzzleVelocity.Prediction(carrierIndex, frames);
    }

    /** Removes each non-yielding axis's acquired sight compensation from the measured ray. */
    public static Vec3 withoutMuzzleCompensation(Level level, UUID muzzleBodyId, Vec3 measured) {
        // When a chain resolves, the result is a unit vector. With no chain, the measured ray is
        // returned as given, without normalising.
        Vector3d ray = new Vector3d(measured.x, measured.y, measured.z).normalize();
        ControlledBodyChain chain = controlledBodyChain(level, muzzleBodyId);
        if (chain == null) {
            return measured;
        }
        for (Map.Entry<StabilizerAxis, AxisLock> controlled : chain.axes()) {
            AxisLock lock = controlled.getValue();
            if (lock.staffYielding) {
                continue;
            }
            Vector3d axis = worldAxis(controlled.getKey(), new Vector3d(), null);
            // The ray is rotated in place by the negative of each axis's acquired compensation
            // about that axis's world axis, applied in chain order.
            new Quaterniond()
                    .rotationAxis(-lock.sightCompensation.acquired(), axis.x, axis.y, axis.z)
                    .transform(ray)
                    .normalize();
        }
        return new Vec3(ray.x, ray.y, ray.z);
    }

    /** Stabilized muzzle velocity in blocks per tick, or null unless every chain axis is holding. */
    public static Vec3 stableMuzzleVelocity(
            Level level, UUID muzzleBodyId, Vec3 worldMuzzle, Vec3 worldRay) {
        // Any null input yields null rather than an exception.
        if (level == null || muzzleBodyId == null || worldMuzzle == null || worldRay == null) {
            return null;
        }
        ControlledBodyChain chain = controlledBodyChain(level, muzzleBodyId);
        if (chain == null) {
            return null;
        }
        List<StableMuzzleVelocity.Joint> joints = new ArrayList<>();
        for (Map.Entry<StabilizerAxis, AxisLock> controlled : chain.axes()) {
            AxisLock lock = controlled.getValue();
            if (lock.staffYielding || !lock.stabilizeWorld || !lock.directionReferenceInitialized) {
                return null;
            }
            SubLevel body = SubLevelContainer.getContainer(level).getSubLevel(lock.childId);
            if (body == null || body.isRemoved()) {
                return null;
            }
            joints.add(new StableMuzzleVelocity.Joint(
                    worldAxis(controlled.getKey(), new Vector3d(), null),
                    body.logicalPose().transformPosition(new Vector3d(lock.childLocalPivot))));
        }
        SubLevel body = chain.carrier();
        if (body == null || body.isRemoved() || joints.isEmpty()) {
            return null;
        }
        ServerLevel root = rootServerLevel(level);
        if (root == null || !(body instanceof ServerSubLevel carrierBody)) {
            return null;
        }
        Vector3d muzzle = new Vector3d(worldMuzzle.x, worldMuzzle.y, worldMuzzle.z);
        // The carrier velocity is sampled at the muzzle point, expressed in the carrier's local
        // frame.
        Vector3d localMuzzle = body.logicalPose().transformPositionInverse(new Vector3d(muzzle));
        Vector3d velocity = Sable.HELPER.getVelocity(level, body, localMuzzle, new Vector3d());
        Vector3d omega = SubLevelPhysicsSystem.require(root).getPipeline()
                .getAngularVelocity(carrierBody, new Vector3d());
        Vector3d stable = StableMuzzleVelocity.sample(
                velocity, omega, muzzle, new Vector3d(worldRay.x, worldRay.y, worldRay.z), joints);
        // Dividing by 20 converts the per-second sample into blocks per tick, at 20 ticks per
        // second.
        return stable == null ? null : new Vec3(
                stable.x / 20.0, stable.y / 20.0, stable.z / 20.0);
    }

    /** True while the operator's staff overrides this axis. */
    static boolean yieldingToStaff(SwivelBearingBlockEntity bearing) {
        return yieldingToStaff(StabilizerAxis.of(bearing));
    }

    /**
     * Axes that are not active are never treated as yielding.
     */
    static boolean yieldingToStaff(StabilizerAxis bearing) {
        AxisLock lock = ACTIVE.get(bearing);
        return lock != null && lock.staffYielding;
    }

    public static void onServerTickPost(ServerTickEvent.Post event) {
        for (ServerLevel level : event.getServer().getAllLevels()) {
            // Gravity tags are recomputed from the live bound children every tick; states of
            // children no longer bound are restored.
            if (hasBindingState(level) || !GRAVITY_OVERRIDDEN.isEmpty()) {
                Map<UUID, ServerSubLevel> directChildren = collectLiveDirectChildren(level);
                // Restoring runs before applying, so a child that dropped out of binding gets its
                // tags back in the same tick.
                restoreUnboundGravityTags(level, directChildren.keySet());
                for (ServerSubLevel child : directChildren.values()) {
                    if (!child.isRemoved()) {
                        gravityStateFor(child).applyTags();
                    }
                }
            }

            // Contact and pitch collision reconciliation run for every level on every tick, even
            // when no axis is active.
            reconcileNoContacts(level);
            reconcilePitchCollisions(level);
        }
        if (ACTIVE.isEmpty()) {
            return;
        }
        // Diagnostics are a periodic summary, logged at most once every 200 ticks.
        long now = event.getServer().overworld().getGameTime();
        // Long.MIN_VALUE means nothing has been logged yet. If game time has moved backwards, the
        // log is written immediately rather than suppressed.
        if (lastFiniteDiagnosticTick != Long.MIN_VALUE && now >= lastFiniteDiagnosticTick
                && now - lastFiniteDiagnosticTick < 200L) {
            return;
        }
        StringBuilder axes = new StringBuilder();
        for (Map.Entry<StabilizerAxis, AxisLock> entry : activeSnapshot()) {
            AxisLock lock = entry.getValue();
            // A value of -1 marks an axis that has never received an aim command.
            long commandAge = lock.lastAimCommandTick == Long.MIN_VALUE ? -1L
                    : entry.getKey().getLevel().getGameTime() - lock.lastAimCommandTick;
            // An axis counts as unsettled when its observed forward direction is more than 0.5
            // degrees from the held aim.
            boolean unsettled = lock.jointChild != null && lock.directionReferenceInitialized
                    && Math.abs(lock.operatorError(entry.getKey(),
                    lock.observedForward(entry.getKey(), lock.jointChild), lock.heldAimDirection))
                    > Math.toRadians(0.5);
            // An axis is left out when it is idle: no finite targets, no command within the last
            // 20 ticks, settled, and referenced from the barrel. It is also left out when its
            // reference is not yet initialised.
            if (!lock.directionReferenceInitialized || (lock.finiteTargets.isEmpty()
                    && (commandAge < 0L || commandAge > 20L) && !unsettled
                    && lock.directionReferenceMeasured)) {
                continue;
            }
            axes.append(lock.yawAxis ? " yaw" : " pitch")
                    .append('@').append(entry.getKey().getBlockPos())
                    .append(" active=").append(lock.finiteCompensationActive)
                    .append(" reference=").append(lock.directionReferenceMeasured ? "barrel" : "startup")
                    .append(" operatorDegS=")
                    .append(Math.toDegrees(lock.operatorMotion.velocity()))
                    .append(" mechanicalDegS=").append(lock.mechanicalDegreesPerSecond)
                    .append(" feedbackBody=").append(lock.directionSourceId)
                    .append(" driveBody=").append(lock.jointActuationChild == null ? null
                            : lock.jointActuationChild.getUniqueId())
                    .append(" parentTraverse=").append(lock.diagnosticParentTraverse)
                    .append(" parentTraverseDegS=")
                    .append(Math.toDegrees(lock.diagnosticTraverseParentRate))
                    .append(" worldCommandDegS=")
                    .append(Math.toDegrees(lock.diagnosticWorldTraverseRate))
                    .append(" pendingDeg=")
                    .append(Math.toDegrees(lock.operatorError(
                            entry.getKey(), lock.heldAimDirection, lock.requestedAimDirection)))
                    .append(" actualErrorDeg=")
                    .append(lock.jointChild == null ? Double.NaN :
                            Math.toDegrees(lock.operatorError(entry.getKey(),
                                    lock.observedForward(entry.getKey(), lock.jointChild),
                                    lock.requestedAimDirection)))
                    .append(" acquiredCompensationDeg=")
                    .append(Math.toDegrees(lock.sightCompensation.acquired()))
                    .append(" requestedCompensationDeg=")
                    .append(Math.toDegrees(lock.sightCompensation.requested()))
                    .append(" landingS=").append(lock.aimLandingRemaining)
                    .append(" plan=").append(lock.lastServoPlanning)
                    .append(" commandAge=").append(commandAge)
                    .append(" camera=").append(lock.finiteTargets.isEmpty() ? "direction"
                            : lock.finiteTargets.getFirst().movingRay() == null ? "world-point"
                            : (Object) lock.finiteTargets.getFirst().movingRay().bodyId());
        }
        // When nothing qualifies, neither the timer nor the baseline is reset. Planning counts
        // keep accumulating until the next logged summary.
        if (axes.isEmpty()) {
            return;
        }
        Map<String, Long> delta = new HashMap<>();
        SERVO_PLANNING_RESULTS.forEach((reason, count) -> {
            // Only outcomes that grew since the last logged summary appear in the delta.
            long added = count - LAST_FINITE_DIAGNOSTIC_COUNTS.getOrDefault(reason, 0L);
            if (added > 0L) {
                delta.put(reason, added);
            }
        });
        // The baseline becomes a copy of the current totals, so the next summary reports only new
        // outcomes.
        LAST_FINITE_DIAGNOSTIC_COUNTS.clear();
        LAST_FINITE_DIAGNOSTIC_COUNTS.putAll(SERVO_PLANNING_RESULTS);
        lastFiniteDiagnosticTick = now;
        StabilizedTurret.LOGGER.info("Finite aim diagnostics: planning={}{}", delta, axes);
    }

    private static void restoreUnboundGravityTags(ServerLevel level, Set<UUID> liveChildIds) {
        // Only states whose child belongs to this level are considered.
        for (Map.Entry<UUID, GravityState> entry : gravitySnapshot()) {
            GravityState state = entry.getValue();
            if (state.child.getLevel() != level || liveChildIds.contains(entry.getKey())) {
                continue;
            }
            // The entry is removed before its tags are restored, so the next tick's pass cannot
            // restore it a second time.
            GRAVITY_OVERRIDDEN.remove(entry.getKey());
            state.restoreTags();
        }
    }

    private static GravityState gravityStateFor(ServerSubLevel child) {
        UUID childId = child.getUniqueId();
        // Locking on the synchronized map makes the get, restore and put steps atomic as a unit.
        synchronized (GRAVITY_OVERRIDDEN) {
            GravityState current = GRAVITY_OVERRIDDEN.get(childId);
            // This is an identity check: a different sub-level instance with the same id counts as
            // stale.
            if (current != null && current.child == child) {
                return current;
            }
            if (current != null) {
                // Another sub-level instance held this id; restore its tags before replacing it.
                current.restoreTags();
            }
            GravityState created = new GravityState(child);
            GRAVITY_OVERRIDDEN.put(childId, created);
            return created;
        }
    }

    public static void onServerStopping(ServerStoppingEvent event) {
        LegacyBearingStabilizer.clearRuntimeState();
        LEGACY_BEARINGS.clear();
        for (ServerLevel level : event.getServer().getAllLevels()) {
            PitchStructureCollision.clear(level);
            clearOwnedNoContacts(level);
            SynaxisNoContactCompat.clearFallback(level);
            // Only handles that are still valid are removed from the solver.
            for (CarrierStaffHold hold : STAFF_CARRIER_HOLDS.getOrDefault(level, Map.of()).values()) {
                if (hold.handle().isValid()) {
                    hold.handle().remove();
                }
            }
            for (CarrierStaffHold hold : STAFF_TURRET_HOLDS.getOrDefault(level, Map.of()).values()) {
                if (hold.handle().isValid()) {
                    hold.handle().remove();
                }
            }
        }
        STAFF_CARRIER_HOLDS.clear();
        STAFF_TURRET_HOLDS.clear();
        STAFF_GRAB_REFERENCES.clear();
        // Restore gravity tags before releasing joints.
        for (GravityState state : gravitySnapshot().stream().map(Map.Entry::getValue).toList()) {
            state.restoreTags();
        }
        GRAVITY_OVERRIDDEN.clear();
        for (Map.Entry<StabilizerAxis, AxisLock> entry : activeSnapshot()) {
            entry.getValue().releaseJoint(entry.getKey(), false);
        }
        OWNED_NO_CONTACTS.clear();
        LAST_NO_CONTACT_REFRESH.clear();
        LAST_PITCH_COLLISION_REFRESH.clear();
        COLLISION_DISCOVERY.clear();
        BOUND.clear();
        YAW_LIMITS.clear();
        ACTIVE.clear();
        CONSTRAINED.clear();
        ASSEMBLY_ZEROS.clear();
        ASSEMBLY_PIVOTS.clear();
        // Resetting the sentinel means the first diagnostics after a restart are logged
        // immediately.
        lastFiniteDiagnosticTick = Long.MIN_VALUE;
        LAST_FINITE_DIAGNOSTIC_COUNTS.clear();
    }
}
