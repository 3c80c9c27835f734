package com.ralnevan.stabilizedturret.content.bearing;

import com.ralnevan.stabilizedturret.compat.simulated.SimulatedPhysicsStaffCompat;
import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintHandle;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.physics.config.PhysicsConfigData;
import dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class BearingStabilizer {
    /**
     * Axis entries are weak keys, so an axis no longer referenced elsewhere drops out of planning.
     * Access goes through a synchronized wrapper.
     */
    private static final Map<StabilizerAxis, AxisLock> ACTIVE = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Staff holds are kept per level and keyed by body UUID. Carrier holds and turret holds are
     * separate maps.
     */
    private static final Map<ServerLevel, Map<UUID, CarrierStaffHold>> STAFF_CARRIER_HOLDS = new WeakHashMap<>();
    private static final Map<ServerLevel, Map<UUID, CarrierStaffHold>> STAFF_TURRET_HOLDS = new WeakHashMap<>();
    static Consumer<Map<UUID, ArticulatedServoPredictor.BodyState>> servoPredictionObserver;

    public record LocalAzimuthObservation(UUID bodyId, Vec3 localDirection) {}

    private record CarrierStaffHold(ServerSubLevel body, GenericConstraintHandle handle, Quaterniond heldOrientation) {}

    private record ServoStep(StabilizerAxis bearing, AxisLock lock, ServerSubLevel parent, ServerSubLevel child,
            ServerSubLevel carrier, Quaterniond frameA, Quaterniond frameB, double goal,
            BearingServoMath.Motor motor, boolean modelReady, boolean eligible) {}

    public static void planArticulatedServos(SubLevelPhysicsSystem system, double timeStep) {
        // A non-positive or non-finite time step, or no active axes, means there is nothing to
        // plan.
        if (system == null || timeStep <= 0.0 || !Double.isFinite(timeStep) || ACTIVE.isEmpty()) return;

        // Components are grouped by carrier identity, not equals. Steps that share a carrier are
        // solved together.
        Map<ServerSubLevel, List<ServoStep>> components = new IdentityHashMap<>();
        for (var entry : activeSnapshot()) {
            AxisLock lock = entry.getValue();
            ServoStep step = lock.servoStep;
            if (step == null || rootServerLevel(entry.getKey().getLevel()) != system.getLevel()) continue;
            // Each queued step is used only once. Clearing it here means a component skipped below
            // is not planned again until a new step is queued.
            lock.servoStep = null;
            components.computeIfAbsent(step.carrier, ignored -> new ArrayList<>()).add(step);
        }

        for (var component : components.entrySet()) {
            try {
                var steps = component.getValue();
                if (steps.stream().anyMatch(step -> step.child.isRemoved() || step.parent == null
                        || step.parent.isRemoved() || step.lock.joint == null || !step.lock.joint.isValid())) {
                    recordServoPlanning("ineligible", steps);
                    continue;
                }
                CarrierStaffHold carrierHold = STAFF_CARRIER_HOLDS.getOrDefault(system.getLevel(), Map.of())
                        .get(component.getKey().getUniqueId());
                // A component with no eligible motor is still solved if its carrier is held by the
                // staff, because the hold changes the carrier's predicted frame.
                if (steps.stream().noneMatch(step -> step.eligible) && carrierHold == null) {
                    recordServoPlanning("no-held-motor", steps);
                    continue;
                }
                // Steps are sorted by their hinge row order, and each step appends exactly one
                // hinge, in this order, before any fixed joint is added. So step index, hinge
                // index and solver target index always line up, and targets[index] and
                // eligibleHingeIds can be read per step.
                steps.sort(Comparator.comparingLong(step -> SableServoConstraints.order(step.lock.joint.hinge())));
                var bodies = new ArrayList<ServerSubLevel>();
                // The carrier is always body 0. Parents and children are added only once each, so
                // a body shared by several steps keeps one index.
                bodies.add(component.getKey());
                for (var step : steps) {
                    if (!bodies.contains(step.parent)) bodies.add(step.parent);
                    if (!bodies.contains(step.child)) bodies.add(step.child);
                }
                SableServoConstraints.expandFixedBodies(system.getLevel(), bodies);
                // Size limits are checked after welded bodies are added, so a small set of steps
                // on a large welded structure is still rejected.
                if (steps.size() > 8 || bodies.size() > 64) {
                    recordServoPlanning("component-size", steps);
                    continue;
                }

                // The set uses identity, so this component's own hinge and actuator handles are
                // told apart from other constraints with equal values when world motors are
                // collected.
                Set<Object> handles = Collections.newSetFromMap(new IdentityHashMap<>());
                for (var step : steps) {
                    handles.add(step.lock.joint.hinge());
                    handles.add(step.lock.joint.actuator());
                }
                List<ArticulatedServoPredictor.WorldMotor> worlds = SableServoConstraints.worldMotors(
                        system.getLevel(), bodies, handles);
                // Null means a body in the component has a connection that cannot be modelled. The
                // component is then left unplanned, not solved without it.
                if (worlds == null) {
                    recordServoPlanning("unmodelled-connection", steps);
                    continue;
                }

                ServerSubLevel carrier = component.getKey();
                boolean finiteAiming = steps.stream().anyMatch(step -> !step.lock.finiteTargets.isEmpty());
                boolean constrainedStaff = carrierHold != null;
                boolean carrierMoving = false;
                // Any body faster than 0.01 in angular or linear speed counts as moving the
                // carrier.
                for (var part : bodies) {
                    if (system.getPipeline().getAngularVelocity(part, new Vector3d()).length() > 0.01
                            || system.getPipeline().getLinearVelocity(part, new Vector3d()).length() > 0.01) {
                        carrierMoving = true;
                        break;
                    }
                }
                if (!carrierMoving) for (var step : steps) {
                    if (system.getPipeline().getAngularVelocity(step.child, new Vector3d()).length() > 0.01) {
                        carrierMoving = true;
                        break;
                    }
                }
                var draggedStaffBodies = SimulatedPhysicsStaffCompat.draggedBodies(system.getLevel());
                boolean staffMoving = bodies.stream().anyMatch(part -> draggedStaffBodies.contains(part.getUniqueId()));
                boolean queuedMotion = false;
                for (var world : worlds) {
                    ServerSubLevel childBody = bodies.get(world.child());
                    Vector3d childAnchor = childBody.logicalPose().orientation().transform(world.childAnchor())
                            .add(childBody.logicalPose().position()).sub(world.parentWorldAnchor());
                    // The offset between the child anchor and the parent anchor is put into the
                    // queued frame, so each of the three linear mask bits (0 to 2) can be checked
                    // against its goal on its own.
                    world.queuedFrame().transformInverse(childAnchor);
                    double[] predictedAnchor = world.linearGoals();
                    double[] actualAnchor = {childAnchor.x, childAnchor.y, childAnchor.z};
                    for (int axis = 0; axis < 3; axis++) {
                        if ((world.activeMask() & (1 << axis)) != 0
                                && Math.abs(actualAnchor[axis] - predictedAnchor[axis]) > 1.0E-4) queuedMotion = true;
                    }
                    Quaterniond relative = new Quaterniond(childBody.logicalPose().orientation());
                    Quaterniond childFrame = world.childFrame();
                    // When the child frame is the identity rotation, the multiply is skipped.
                    if (childFrame.x != 0.0 || childFrame.y != 0.0 || childFrame.z != 0.0 || childFrame.w != 1.0) {
                        relative.mul(childFrame);
                    }
                    // This is the child's rotation relative to the queued frame. A quaternion and
                    // its negation are the same rotation, so flipping to w >= 0 picks the short
                    // way round before the angles are read.
                    Quaterniond deviation = world.queuedFrame().conjugate().mul(relative).normalize();
                    if (deviation.w < 0.0) deviation.mul(-1.0);
                    double[] actualAngle = {deviation.x, deviation.y, deviation.z};
                    double[] predictedAngle = world.angularGoals();
                    for (int axis = 0; axis < 3; axis++) {
                        // Angular mask bits 3 to 5 select the x, y and z rows. 2*asin of one
                        // vector component gives the angle about that axis for a single-axis turn:
                        // 0.5 rad about x has x = sin(0.25) = 0.2474, and 2*asin(0.2474) = 0.5.
                        // The clamp keeps rounding just past 1 from turning asin into NaN.
                        if ((world.activeMask() & (1 << (axis + 3))) != 0
                                && Math.abs(2.0 * Math.asin(Math.clamp(actualAngle[axis], -1.0, 1.0))
                                        - predictedAngle[axis]) > 1.0E-4) queuedMotion = true;
                    }
                }
                boolean pendingMotorCorrection = false;
                // The motor-error check runs only while the carrier is at rest, and only for steps
                // that are aiming, recovering or being moved. A resting step with a settled
                // command never forces a re-plan.
                if (!carrierMoving && !staffMoving && !queuedMotion) {
                    for (var step : steps) {
                        boolean transientCommand = finiteAiming
                                || step.lock.finiteModeRecoveryRemaining > 0.0
                                || step.lock.motorTarget.hasCarrierPrediction(1.0E-3)
                                || Math.abs(step.lock.operatorMotion.velocity()) > 1.0E-6
                                || Math.abs(step.lock.mechanicalDegreesPerSecond) > 1.0E-6;
                        if (!transientCommand) continue;
                        Quaterniond actualParentFrame = new Quaterniond(step.parent.logicalPose().orientation())
                                .mul(step.frameA);
                        Quaterniond actualChildFrame = new Quaterniond(step.child.logicalPose().orientation())
                                .mul(step.frameB);
                        Quaterniond actualRelative = actualParentFrame.conjugate(new Quaterniond())
                                .mul(actualChildFrame).normalize();
                        if (actualRelative.w < 0.0) actualRelative.mul(-1.0);
                        // The bearing turns about the x axis of frameA and frameB, so the x
                        // component of the relative rotation gives the motor angle. The goal error
                        // is wrapped so that a target near +pi and an angle near -pi count as
                        // close.
                        double actualMotor = 2.0 * Math.asin(Math.clamp(actualRelative.x, -1.0, 1.0));
                        if (Math.abs(BearingServoMath.wrapRadians(step.goal - actualMotor)) > 1.0E-5) {
                            pendingMotorCorrection = true;
                            break;
                        }
                    }
                }
                // When nothing moves and no motor is off its goal, no new drive is sent, and the
                // joint keeps whatever drive it last had.
                if (!carrierMoving && !staffMoving && !queuedMotion && !pendingMotorCorrection) {
                    recordServoPlanning("resting-carrier", steps);
                    continue;
                }

                // All positions given to the solver are relative to the carrier's position, and so
                // are the world-motor and world-fixed anchors further down. The observer output
                // adds baseOrigin back to return to world coordinates.
                Vector3d baseOrigin = new Vector3d(component.getKey().logicalPose().position());
                var bodyStates = new ArrayList<ArticulatedServoPredictor.BodyState>();
                var hinges = new ArrayList<ArticulatedServoPredictor.HingeMotor>();
                var rays = new ArrayList<ArticulatedServoSolver.RayGoal>();
                var eligibleHingeIds = new ArrayList<Integer>();
                boolean complete = true;
                for (var part : bodies) {
                    MassData mass = part.getMassTracker();
                    if (part.isRemoved() || mass == null || mass.getCenterOfMass() == null) {
                        complete = false;
                        break;
                    }
                    bodyStates.add(new ArticulatedServoPredictor.BodyState(mass.getMass(),
                            new Matrix3d(mass.getInertiaTensor()),
                            new Vector3d(part.logicalPose().position()).sub(baseOrigin),
                            new Quaterniond(part.logicalPose().orientation()),
                            system.getPipeline().getLinearVelocity(part, new Vector3d()),
                            system.getPipeline().getAngularVelocity(part, new Vector3d())));
                }
                if (!complete) {
                    recordServoPlanning("incomplete-snapshot", steps);
                    continue;
                }

                for (var step : steps) {
                    int parentIndex = bodies.indexOf(step.parent);
                    int childIndex = bodies.indexOf(step.child);
                    // The hinge is built on the welded actuation body, not on the step's child. If
                    // that body is not in the component, the throw is caught below as
                    // "invalid-snapshot".
                    int actuatorIndex = bodies.indexOf(step.lock.jointActuationChild);
                    if (actuatorIndex < 0) throw new IllegalArgumentException("Missing welded attachment body");
                    var hinge = new ArticulatedServoPredictor.HingeMotor(parentIndex, actuatorIndex,
                            new Vector3d(step.lock.parentLocalAnchor).sub(
                                    step.parent.getMassTracker().getCenterOfMass()),
                            new Vector3d(step.lock.actuationLocalPivot).sub(
                                    step.lock.jointActuationChild.getMassTracker().getCenterOfMass()),
                            step.frameA,
                            new Quaterniond(step.lock.actuationFromChild).mul(step.frameB),
                            step.goal, step.motor.stiffness(), step.motor.damping(), step.motor.maxTorque(),
                            SableServoConstraints.order(step.lock.joint.hinge()), true,
                            SableServoConstraints.order(step.lock.joint.actuator()));
                    // Pitch always uses its stops; yaw only when its limits are enabled.
                    if (!step.lock.yawAxis) {
                        hinge = hinge.withLimits(step.lock.pitchStops.min(), step.lock.pitchStops.max());
                    } else if (step.lock.yawLimits.enabled()) {
                        hinge = hinge.withLimits(step.lock.yawStops.nativeMin(), step.lock.yawStops.nativeMax());
                    }
                    hinges.add(hinge);
                    if (!step.eligible) continue;
                    eligibleHingeIds.add(hinges.size() - 1);
                    List<ArticulatedServoSolver.RaySource> rayTargets = new ArrayList<>();
                    rayTargets.add(new ArticulatedServoSolver.RaySource(childIndex, step.lock.aimLocalForward));
                    // Elevation aims the direction source's ray when that body is part of the component.
                    if (!step.lock.yawAxis && step.lock.directionSourceId != null) {
                        for (int index = 0; index < bodies.size(); index++) {
                            if (bodies.get(index).getUniqueId().equals(step.lock.directionSourceId)) {
                                rayTargets = List.of(new ArticulatedServoSolver.RaySource(index,
                                        step.lock.directionSourceLocalForward));
                                break;
                            }
                        }
                    }
                    // Yaw uses the observed azimuth rays only when every observed body is present.
                    if (step.lock.yawAxis && !step.lock.azimuthObservations.isEmpty()) {
                        List<ArticulatedServoSolver.RaySource> observedRays = new ArrayList<>();
                        for (LocalAzimuthObservation observation : step.lock.azimuthObservations) {
                            for (int index = 0; index < bodies.size(); index++) {
                                if (bodies.get(index).getUniqueId().equals(observation.bodyId())) {
                                    Vec3 direction = observation.localDirection();
                                    observedRays.add(new ArticulatedServoSolver.RaySource(index,
                                            new Vector3d(direction.x, direction.y, direction.z)));
                                    break;
                                }
                            }
                        }
                        if (observedRays.size() == step.lock.azimuthObservations.size()) rayTargets = observedRays;
                    }
                    Vector3d axis = step.bearing.localAxis();
                    List<ArticulatedServoSolver.RaySource> pitchSources = rayTargets;
                    // For pitch, this dynamic target turns the held aim into a pitch direction for
                    // the first ray source's predicted barrel. Yaw uses the static held direction.
                    var finiteRelative = step.lock.yawAxis ? null : (ArticulatedServoSolver.DynamicRayTarget)
                            predicted -> {
                                var source = predicted.get(pitchSources.getFirst().barrelIndex());
                                Vector3d barrel = source.orientation().transform(pitchSources.getFirst().localRay());
                                return BearingServoMath.pitchDirection(step.lock.heldAimDirection, barrel,
                                        predicted.get(parentIndex).orientation());
                            };
                    // Finite targets are used only after the direction reference is set up. Until
                    // then the plain held-direction rays apply.
                    if (!step.lock.finiteTargets.isEmpty() && step.lock.directionReferenceInitialized) {
                        List<FiniteAimTarget> finiteTargets = step.lock.finiteTargets;
                        var finiteBodyIndices = new ArrayList<Integer>();
                        var finiteCenters = new ArrayList<Vector3d>();
                        var holdingIndices = new ArrayList<Integer>();
                        var holdingCenters = new ArrayList<Vector3d>();
                        var holdingMuzzles = new ArrayList<StableMuzzleVelocity.Prediction>();
                        for (var target : finiteTargets) {
                            int targetIndex = -1;
                            for (int bodyIndex = 0; bodyIndex < bodies.size(); bodyIndex++) {
                                if (bodies.get(bodyIndex).getUniqueId().equals(target.bodyId())) {
                                    targetIndex = bodyIndex;
                                    break;
                                }
                            }
                            if (targetIndex < 0) {
                                complete = false;
                                break;
                            }
                            finiteBodyIndices.add(targetIndex);
                            finiteCenters.add(new Vector3d(bodies.get(targetIndex).getMassTracker().getCenterOfMass()));
                            holdingMuzzles.add(holdingMuzzlePrediction(step.bearing.getLevel(),
                                    target.bodyId(), bodies));
                            int rayIndex = -1;
                            if (target.movingRay() != null) {
                                for (int bodyIndex = 0; bodyIndex < bodies.size(); bodyIndex++) {
                                    if (bodies.get(bodyIndex).getUniqueId().equals(target.movingRay().bodyId())) {
                                        rayIndex = bodyIndex;
                                        break;
                                    }
                                }
                                if (rayIndex < 0) {
                                    complete = false;
                                    break;
                                }
                            }
                            holdingIndices.add(rayIndex);
                            holdingCenters.add(rayIndex < 0 ? new Vector3d() : new Vector3d(
                                    bodies.get(rayIndex).getMassTracker().getCenterOfMass()));
                        }
                        // This leaves the loop over steps, not only the loop over targets, so a
                        // target body missing from the component drops the whole component as
                        // "incomplete-snapshot".
                        if (!complete) break;
                        // Yaw with finite targets aims every target's barrel.
                        if (step.lock.yawAxis) {
                            rayTargets.clear();
                            for (int index = 0; index < finiteTargets.size(); index++) {
                                Vec3 local = finiteTargets.get(index).localForward();
                                rayTargets.add(new ArticulatedServoSolver.RaySource(finiteBodyIndices.get(index),
                                        new Vector3d(local.x, local.y, local.z)));
                            }
                        }
                        double actualOffset = step.lock.operatorError(step.bearing,
                                step.lock.requestedAimDirection, step.lock.heldAimDirection);
                        // The solver calls this with the predicted body states of each iteration.
                        // It adds up the predicted shot direction of every finite target. A
                        // missing point, a missing direction, or a sum whose squared length is
                        // under 1e-12 (directions that cancel) returns null.
                        if (step.lock.finiteCompensationActive) finiteRelative = predicted -> {
                            Vector3d world = new Vector3d();
                            for (int index = 0; index < finiteTargets.size(); index++) {
                                var target = finiteTargets.get(index);
                                Vec3 point = target.movingRay() == null ? target.worldTarget()
                                        : target.movingRay().predictedTarget(
                                                predicted.get(holdingIndices.get(index)), baseOrigin,
                                                holdingCenters.get(index), step.bearing.getLevel());
                                if (point == null) return null;
                                var muzzleBody = predicted.get(finiteBodyIndices.get(index));
                                Vector3d muzzleOffset = muzzleBody.orientation().transform(new Vector3d(
                                        target.localMuzzle().x, target.localMuzzle().y,
                                        target.localMuzzle().z).sub(finiteCenters.get(index)));
                                Vector3d muzzleRay = muzzleBody.orientation().transform(new Vector3d(
                                        target.localForward().x, target.localForward().y, target.localForward().z),
                                        new Vector3d());
                                var holdingMuzzle = holdingMuzzles.get(index);
                                Vector3d holdingVelocity = holdingMuzzle == null ? null : holdingMuzzle.velocity(
                                        predicted, bodyStates.get(holdingMuzzle.carrier()),
                                        muzzleBody.position().add(muzzleOffset), muzzleRay);
                                Vector3d direction = target.predictedDirection(muzzleBody, baseOrigin,
                                        finiteCenters.get(index), point, holdingVelocity == null ? null
                                        : new Vec3(holdingVelocity.x / 20.0, holdingVelocity.y / 20.0,
                                                holdingVelocity.z / 20.0));
                                if (direction == null) return null;
                                world.add(direction);
                            }
                            if (world.lengthSquared() < 1.0E-12) return null;
                            world.normalize();
                            var parentPredicted = predicted.get(parentIndex).orientation();
                            world = step.lock.limitAimDirection(world, parentPredicted);
                            Vector3d currentAxis = parentPredicted.transform(new Vector3d(axis)).normalize();
                            // The limited aim is turned about the parent's predicted bearing axis
                            // by the operator offset measured before the solve. Without this, a
                            // compensated aim would drop the operator's current error.
                            var recovery = new Quaterniond().rotationAxis(actualOffset,
                                    currentAxis.x, currentAxis.y, currentAxis.z);
                            world = recovery.transform(world, new Vector3d()).normalize();
                            return step.lock.yawAxis ? world : BearingServoMath.pitchDirection(world,
                                    predicted.get(childIndex).orientation().transform(
                                            new Vector3d(step.lock.aimLocalForward), new Vector3d()),
                                    parentPredicted);
                        };
                    }
                    rays.add(new ArticulatedServoSolver.RayGoal(parentIndex, axis,
                            step.lock.heldAimDirection, rayTargets, finiteRelative));
                }
                if (!complete) {
                    recordServoPlanning("incomplete-snapshot", steps);
                    continue;
                }
                // A fixed joint with a negative parent index and linear rows has a world anchor,
                // so it is rebuilt with that anchor moved into base-relative space. Angular-only
                // and body-to-body joints are added as they are.
                for (var fixedJoint : SableServoConstraints.fixedJoints(system.getLevel(), bodies)) {
                    hinges.add(fixedJoint.parent() < 0 && !fixedJoint.angularOnly()
                            ? ArticulatedServoPredictor.HingeMotor.fixed(fixedJoint.parent(), fixedJoint.child(),
                                    fixedJoint.parentAnchor().sub(baseOrigin), fixedJoint.childAnchor(),
                                    fixedJoint.parentFrame(), fixedJoint.childFrame(), fixedJoint.rowOrder())
                            : fixedJoint);
                }

                var localWorlds = new ArrayList<ArticulatedServoPredictor.WorldMotor>();
                for (var world : worlds) {
                    localWorlds.add(new ArticulatedServoPredictor.WorldMotor(world.child(), world.queuedFrame(),
                            world.childAnchor(), new Vector3d(world.parentWorldAnchor()).sub(baseOrigin),
                            world.angularGoals(), world.linearGoals(), world.stiffness(), world.damping(),
                            world.cap(), world.activeMask(), world.beforeHinges(), world.rowOrder(), world.childFrame()));
                }
                PhysicsConfigData physicsConfig = system.getConfig();
                if (carrierHold != null) {
                    predictStaffCarrierFrame(system, timeStep, bodyStates, hinges, localWorlds,
                            baseOrigin, carrierHold);
                }
                // Staff holds on turret bodies inside this component are predicted as well.
                for (var hold : STAFF_TURRET_HOLDS.getOrDefault(system.getLevel(), Map.of()).values()) {
                    if (bodies.contains(hold.body())) {
                        predictStaffCarrierFrame(system, timeStep, bodyStates, hinges, localWorlds,
                                baseOrigin, hold);
                    }
                }
                // The same three trailing constants are passed to every solve and prediction in
                // this method, so the staff re-solves and the observer match the first solve.
                var result = ArticulatedServoSolver.solveIndependent(bodyStates, hinges, null, localWorlds,
                        DimensionPhysicsData.getGravity(system.getLevel(), baseOrigin), timeStep,
                        rays, eligibleHingeIds.stream().mapToInt(Integer::intValue).toArray(),
                        physicsConfig.solverIterations, physicsConfig.pgsIterations,
                        physicsConfig.stabilizationIterations,
                        550.0,
                        4.0,
                        false);
                recordServoPlanning(result.accepted() ? "accepted" : result.failure().name(), steps);
                if (!result.accepted()) continue;
                var targets = result.targets();
                // Pitch stops are checked here only for plain aiming. Finite aiming and staff
                // holds skip this rejection.
                if (!finiteAiming && !constrainedStaff) {
                    boolean legal = true;
                    for (int index = 0; index < steps.size(); index++) {
                        AxisLock lock = steps.get(index).lock;
                        if (steps.get(index).eligible && !lock.yawAxis && (targets[index] < lock.pitchStops.min()
                                || targets[index] > lock.pitchStops.max())) legal = false;
                    }
                    if (!legal) {
                        recordServoPlanning("pitch-stop", steps);
                        continue;
                    }
                }
                if (constrainedStaff) {
                    // Re-solve against the staff-held frame a few times, stopping once a pass fails
                    // or moves any target more than 0.15 rad from the first solution.
                    List<ArticulatedServoPredictor.HingeMotor> staffSolveHinges =
                            new ArrayList<>();
                    for (int index = 0; index < hinges.size(); index++) staffSolveHinges.add(
                            hinges.get(index).withGoal(targets[index]));
                    // There are at most three re-solves. Each uses the last accepted targets as
                    // hinge goals against a newly predicted staff frame. Drift is always measured
                    // against the first solution, so the total move stays within 0.15 rad (about
                    // 8.6 degrees) of it, not just each single step.
                    for (int rebalance = 0; rebalance < 3; rebalance++) {
                        predictStaffCarrierFrame(system, timeStep, bodyStates, staffSolveHinges,
                                localWorlds, baseOrigin, carrierHold);
                        for (var hold : STAFF_TURRET_HOLDS.getOrDefault(system.getLevel(), Map.of()).values()) {
                            if (bodies.contains(hold.body())) {
                                predictStaffCarrierFrame(system, timeStep, bodyStates, staffSolveHinges,
                                        localWorlds, baseOrigin, hold);
                            }
                        }
                        var rebalanced = ArticulatedServoSolver.solveIndependent(bodyStates,
                                staffSolveHinges, null, localWorlds,
                                DimensionPhysicsData.getGravity(system.getLevel(), baseOrigin), timeStep,
                                rays, eligibleHingeIds.stream().mapToInt(Integer::intValue).toArray(),
                                physicsConfig.solverIterations, physicsConfig.pgsIterations,
                                physicsConfig.stabilizationIterations,
                                550.0,
                                4.0,
                                false);
                        if (!rebalanced.accepted()) break;
                        var rebalancedTargets = rebalanced.targets();
                        boolean bounded = true;
                        for (int index = 0; index < steps.size(); index++) {
                            if (Math.abs(BearingServoMath.wrapRadians(
                                    rebalancedTargets[index] - result.targets()[index])) > 0.15) {
                                bounded = false;
                            }
                        }
                        if (!bounded) break;
                        targets = rebalancedTargets;
                        for (int index = 0; index < staffSolveHinges.size(); index++) {
                            staffSolveHinges.set(index, staffSolveHinges.get(index).withGoal(targets[index]));
                        }
                    }
                    // Only angular-only hinges take over the staff-solve goals. The others keep
                    // their original goals for the observer prediction below.
                    for (int index = 0; index < hinges.size(); index++) {
                        if (staffSolveHinges.get(index).angularOnly()) hinges.set(index, staffSolveHinges.get(index));
                    }
                }
                if (servoPredictionObserver != null) {
                    var predictionHinges = new ArrayList<ArticulatedServoPredictor.HingeMotor>();
                    for (int index = 0; index < hinges.size(); index++) {
                        predictionHinges.add(hinges.get(index).withGoal(targets[index]));
                    }
                    var prediction = ArticulatedServoPredictor.predict(bodyStates, predictionHinges, null,
                            localWorlds, DimensionPhysicsData.getGravity(system.getLevel(), baseOrigin),
                            timeStep, physicsConfig.solverIterations, physicsConfig.pgsIterations,
                            physicsConfig.stabilizationIterations,
                            550.0,
                            4.0,
                            false);
                    // Predicted states are keyed by body UUID and moved back into world
                    // coordinates.
                    var predicted = new HashMap<UUID, ArticulatedServoPredictor.BodyState>();
                    for (int index = 0; index < bodies.size(); index++) {
                        var body = prediction.bodies().get(index);
                        predicted.put(bodies.get(index).getUniqueId(),
                                new ArticulatedServoPredictor.BodyState(body.mass(), body.inertiaLocal(),
                                        body.position().add(baseOrigin), body.orientation(), body.linearVelocity(),
                                        body.angularVelocity()));
                    }
                    servoPredictionObserver.accept(predicted);
                }
                // Only eligible motors are driven; the others keep their fixed rows.
                for (int index = 0; index < steps.size(); index++) {
                    var step = steps.get(index);
                    if (!step.eligible) continue;
                    // Yaw goals pass through the lock's yaw limiter before driving. Pitch targets
                    // are passed through the same call.
                    step.lock.joint.drive(step.lock.limitYawMotorGoal(targets[index]), step.motor);
                }
                // This record comes after "accepted" when some steps kept fixed rows, and marks
                // that only part of the component was driven.
                if (eligibleHingeIds.size() < steps.size()) {
                    recordServoPlanning("fixed-motor-accepted", steps);
                }
            } catch (IllegalArgumentException | ArithmeticException e) {
                recordServoPlanning("invalid-snapshot", component.getValue());
            }
        }
    }

}
