package com.ralnevan.stabilizedturret.content.bearing;

import com.ralnevan.stabilizedturret.StabilizedTurret;
import com.ralnevan.stabilizedturret.compat.simulated.SimulatedPhysicsStaffCompat;
import com.ralnevan.stabilizedturret.compat.synaxis.SynaxisWeldCompat;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.DoubleFunction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Stabilizes a Simulated Swivel Bearing platform.
 */
public final class BearingStabilizer {
    /**
     * Keyed weakly so an entry disappears once its block entity is no longer referenced; the
     * synchronized wrapper serializes access from more than one thread.
     */
    private static final Map<SwivelBearingBlockEntity, AssemblyPivot> ASSEMBLY_PIVOTS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private record ControlledBodyChain(
            SubLevel carrier,
            List<Map.Entry<StabilizerAxis, AxisLock>> axes) {
    }

    /**
     * The pivot is in the child's local coordinates and is stored as its own copy, so later writes
     * to the axis's pivot do not change it.
     */
    private record AssemblyPivot(UUID childId, Vector3d localPivot) {
    }

    /**
     * Lock and aim state for one stabilized bearing axis.
     */
    private static final class AxisLock {
        private final Quaterniond targetOrientation = new Quaterniond();
        private final Quaterniond lastParentOrientation = new Quaterniond();
        private final Vector3d childLocalPivot = new Vector3d();
        private final Vector3d localOffset = new Vector3d();
        private final Vector3d elevationLocalForward = new Vector3d(0, 0, 1);
        private UUID childId;
        private boolean initialized;
        private final Vector3d assemblyAxis = new Vector3d(0, 1, 0);
        private final Vector3d childTwistAxis = new Vector3d(0, 1, 0);
        private final BearingServoMath.MotorTarget motorTarget = new BearingServoMath.MotorTarget();
        private final BearingServoMath.MotorResidual motorResidual = new BearingServoMath.MotorResidual();
        private final BearingServoMath.AimVelocity aimVelocity = new BearingServoMath.AimVelocity();
        private ServoStep servoStep;
        private final BearingServoMath.OperatorMotion operatorMotion = new BearingServoMath.OperatorMotion();
        private final BearingServoMath.ParentTraverse parentTraverse = new BearingServoMath.ParentTraverse();
        private double aimLandingRemaining;
        private final Vector3d aimLocalForward = new Vector3d();
        private UUID directionSourceId;
        private final Quaterniond childFromDirectionSource = new Quaterniond();
        private final Vector3d directionSourceLocalForward = new Vector3d();
        private final Vector3d requestedAimDirection = new Vector3d();
        private final BearingServoMath.ParentAimTarget parentAimTarget =
                new BearingServoMath.ParentAimTarget();
        private final Vector3d heldAimDirection = new Vector3d();
        private final AimCompensation sightCompensation = new AimCompensation();
        private List<FiniteAimTarget> finiteTargets = List.of();
        private Vec3 finiteOperatorDirection;
        private boolean finiteCompensationActive;
        private double finiteModeRecoveryRemaining;
        private boolean directionReferenceInitialized;
        private boolean directionReferenceMeasured;
        private long lastAimCommandTick = Long.MIN_VALUE;
        private double nativeZeroDegrees;
        /** Calibrated amplitude of the elevation change per joint angle. */
        private double elevationAmplitude = 1.0;
        private double lastNativeZeroDegrees = Double.NaN;
        private boolean yawAxis;
        private boolean stabilizeWorld = true;
        private boolean elevationFrameInitialized;
        private double jointToElevationSign = 1.0;
        private double depressionLimitDegrees = 90.0;
        private double elevationLimitDegrees = 90.0;
        private double zeroJointAngleDegrees;
        /** Set when an aim request arrives. */
        private boolean aimInputWasLive;

        /**
         * Both limits are clamped to 0..90 degrees, so 120 becomes 90 and -5 becomes 0.
         */
        private void setLimits(double depression, double elevation) {
            depressionLimitDegrees = Mth.clamp(depression, 0, 90);
            elevationLimitDegrees = Mth.clamp(elevation, 0, 90);
        }

        private void setStabilization(StabilizerAxis bearing, boolean enabled) {
            // An unchanged flag returns here, so repeated calls neither log nor discard the
            // current aim.
            if (stabilizeWorld == enabled) return;
            stabilizeWorld = enabled;
            StabilizedTurret.LOGGER.info(
                    "Changed fire-control self-stabilization: bearing={} enabled={} reactionEnabled=true",
                    bearing.getBlockPos(), enabled);

            // Before the first initialize only the flag changes; there is no child orientation to
            // hold yet.
            if (!initialized) return;
            SubLevel child = SubLevelContainer.getContainer(bearing.getLevel())
                    .getSubLevel(childId);
            if (child != null && !child.isRemoved()) {
                // Hold the currently observed orientation.
                targetOrientation.set(child.logicalPose().orientation());
                // Without a direction reference the previous held direction is kept as it is.
                if (directionReferenceInitialized) {
                    targetOrientation.transform(aimLocalForward, heldAimDirection).normalize();
                }
            }
            parentOrientation(bearing, lastParentOrientation);
            requestedAimDirection.set(heldAimDirection);
            parentTraverse.reset();
            if (directionReferenceInitialized) {
                parentAimTarget.set(requestedAimDirection, lastParentOrientation);
            }
            // Switching modes drops all finite-target tracking and servo motion, so the servo does
            // not chase a target kept from the other mode.
            finiteTargets = List.of();
            finiteOperatorDirection = null;
            finiteCompensationActive = false;
            finiteModeRecoveryRemaining = 0;
            lastAimCommandTick = Long.MIN_VALUE;
            operatorMotion.reset();
            motorTarget.reset();
            motorResidual.reset();
            aimVelocity.reset();
            aimLandingRemaining = 0;
            servoStep = null;
        }

        private void setLocalOffset(Vec3 offset) {
            localOffset.set(offset.x, offset.y, offset.z);
        }

        private boolean initialize(StabilizerAxis bearing) {
            UUID attachedId = bearing.getSubLevelID();
            Level level = bearing.getLevel();
            if (attachedId == null || level == null) {
                releaseJoint(bearing, false);
                reset();
                return false;
            }

            SubLevel attached = SubLevelContainer.getContainer(level)
                    .getSubLevel(attachedId);
            // A missing or removed child releases the joint and clears all state before reporting
            // failure.
            if (!(attached instanceof ServerSubLevel child) || child.isRemoved()) {
                releaseJoint(bearing, false);
                reset();
                return false;
            }

            MassData massData = child.getMassTracker();
            // Missing mass data returns false without releasing or resetting, leaving the binding
            // in place for a later call.
            if (massData == null || massData.getCenterOfMass() == null) {
                return false;
            }

            // Repeated calls for the same child return here, so the held aim is not rebuilt.
            if (initialized && attachedId.equals(childId)) {
                return true;
            }

            // A different child releases the old joint before the new one is bound.
            releaseJoint(bearing, false);
            Quaterniond loadFrame = bearing.childFrame();
            if (loadFrame == null || !bearing.childAnchor(childLocalPivot)) {
                return false;
            }
            Pose3d pose = child.logicalPose();

            SwivelBearingBlockEntity nativeBearing = bearing.swivel();
            if (nativeBearing != null) {
                // The pivot is recorded in memory and in the bearing's persistent data; setChanged
                // marks the block entity for saving.
                ASSEMBLY_PIVOTS.put(nativeBearing, new AssemblyPivot(
                        attachedId, new Vector3d(childLocalPivot)));
                writeAssemblyPivot(nativeBearing.getPersistentData(), childLocalPivot);
                nativeBearing.setChanged();
            }

            assemblyAxis.set(bearing.localAxis());
            loadFrame.transform(childTwistAxis.set(0, 1, 0));

            double initialJointAngle = canonicalJointAngleDegrees(bearing, pose.orientation());
            targetOrientation.set(orientationForJointAngle(bearing, initialJointAngle));
            parentOrientation(bearing, lastParentOrientation);
            // Yaw axes use 0 as the native zero; pitch axes start from the assembly zero until
            // calibration replaces it.
            zeroJointAngleDegrees = nativeBearing == null ? 0.0
                    : assemblyZeroOrCurrent(nativeBearing);
            nativeZeroDegrees = yawAxis ? 0.0 : zeroJointAngleDegrees;
            lastNativeZeroDegrees = Double.NaN;
            childId = attachedId;
            initialized = true;
            // A new assembly needs a new elevation calibration, so the sign returns to its
            // default.
            elevationFrameInitialized = false;
            jointToElevationSign = 1.0;
            // Start from a helper ray; the real direction is measured later.
            aimLocalForward.set(BearingServoMath.startupLocalRay(childTwistAxis));
            pose.orientation().transform(aimLocalForward, heldAimDirection).normalize();
            requestedAimDirection.set(heldAimDirection);
            parentAimTarget.set(heldAimDirection, lastParentOrientation);
            directionReferenceInitialized = true;
            // The reference exists but is not yet measured.
            directionReferenceMeasured = false;
            return true;
        }

        /**
         * Measures the cannon's local forward direction and the elevation sign
         * once per assembly.
         */
        private void calibrateElevationDirection(StabilizerAxis bearing, Vec3 measuredWorldDirection) {
            // Runs once per assembly; every early return below leaves the flag false, so
            // calibration is tried again.
            if (elevationFrameInitialized) {
                return;
            }
            Vector3d axis = worldAxis(bearing, new Vector3d(), null);
            Vector3d cannonForward = new Vector3d(
                    measuredWorldDirection.x, measuredWorldDirection.y,
                    measuredWorldDirection.z).normalize();
            SubLevel child = SubLevelContainer.getContainer(bearing.getLevel())
                    .getSubLevel(childId);
            if (child == null || child.isRemoved()) {
                return;
            }
            Quaterniond actualOrientation = new Quaterniond(child.logicalPose().orientation());
            // With a direction source, the local forward comes from its stored frame rather than
            // from the measured world direction.
            if (directionSourceId != null) {
                childFromDirectionSource.transform(directionSourceLocalForward, elevationLocalForward);
            } else {
                actualOrientation.transformInverse(cannonForward, elevationLocalForward);
            }
            // A degenerate forward leaves the frame uncalibrated so a later call can retry.
            if (elevationLocalForward.lengthSquared() > 1.0e-8) {
                elevationLocalForward.normalize();
                elevationFrameInitialized = true;
            }

            Vector3d parentUp = parentOrientation(bearing, new Quaterniond())
                    .transform(new Vector3d(0, 1, 0)).normalize();
            // Measure the sign relating the joint angle to the elevation by probing a small rotation.
            double verticalDerivative = new Vector3d(axis).cross(cannonForward)
                    .dot(parentUp);
            double probeDegrees = 0.1;
            double currentJoint = canonicalJointAngleDegrees(bearing, actualOrientation);
            // Unwrapping keeps the probe on the same branch: a current 179.95 with a probe of
            // -179.95 becomes 180.05, a derivative of 0.1.
            double probeJoint = unwrapNear(canonicalJointAngleDegrees(
                    bearing, rotated(actualOrientation, axis, probeDegrees)),
                    currentJoint);
            double canonicalDerivative = probeJoint - currentJoint;
            // If either derivative is near zero, the previous sign is kept.
            if (Math.abs(verticalDerivative) > 1.0e-6
                    && Math.abs(canonicalDerivative) > 1.0e-6) {
                jointToElevationSign = verticalDerivative * canonicalDerivative > 0.0 ? 1.0 : -1.0;
            }
            // For a horizontal axis the vertical component of the forward rotated by t is a*cos(t)
            // + b*sin(t), so its peak is hypot(a, b).
            Vector3d atZero = orientationForJointAngle(bearing, 0.0)
                    .transform(new Vector3d(elevationLocalForward));
            double a = atZero.dot(parentUp);
            double b = new Vector3d(axis).cross(atZero).dot(parentUp);
            elevationAmplitude = Math.hypot(a, b);
            if (elevationAmplitude > 1.0e-6
                    && Math.abs(axis.dot(parentUp)) < 1.0e-5) {
                // atan2(-a, b) is the root where elevation rises as t grows; for example a=1, b=0
                // gives -90. A negative sign selects the other root, 180 degrees away.
                double neutral = Math.toDegrees(Math.atan2(-a, b));
                if (jointToElevationSign < 0.0) {
                    neutral += 180.0;
                }
                // Unwrapped near the assembly zero to avoid a 360-degree jump.
                nativeZeroDegrees = unwrapNear(neutral, zeroJointAngleDegrees);
            }
        }

        private void aimAtDirection(
                StabilizerAxis bearing,
                Vec3 measured,
                Vec3 requested,
                List<FiniteAimTarget> targets,
                Vec3 operatorDirection) {
            // Set before any early return, so a request that is ignored still counts as input.
            aimInputWasLive = true;
            measureDirectionReference(bearing, measured);
            ServerLevel root = rootServerLevel(bearing.getLevel());
            UUID parentId = containingBodyId(bearing);
            // A pitch axis whose parent is being dragged keeps its current aim.
            if (!yawAxis && root != null && parentId != null
                    && SynaxisWeldCompat.expandFixedWeldedSublevels(
                            root, SimulatedPhysicsStaffCompat.draggedBodies(root)).contains(parentId)) {
                return;
            }

            // Order matters: normalize first, then apply the finite-target correction, then apply
            // the limits in the current parent frame.
            Vector3d next = new Vector3d(requested.x, requested.y, requested.z).normalize();
            next = finiteAxisDirection(bearing, targets, next);
            next = limitAimDirection(
                    next,
                    parentOrientation(bearing, new Quaterniond()));
            // Unstabilized mode stores the aim relative to the parent and clears finite tracking.
            // Sight compensation is requested as a new acquisition.
            if (!stabilizeWorld) {
                long now = bearing.getLevel().getGameTime();
                // A gap in commands discards the accumulated operator motion.
                if (!BearingServoMath.liveAimCommand(lastAimCommandTick, now)) {
                    operatorMotion.reset();
                }
                parentAimTarget.set(next, parentOrientation(bearing, new Quaterniond()));
                sightCompensation.request(compensationAngle(
                        bearing, new Vector3d(requested.x, requested.y, requested.z),
                        targets), false);
                requestedAimDirection.set(parentAimTarget.worldDirection(
                        parentOrientation(bearing, new Quaterniond())));
                finiteTargets = List.of();
                finiteOperatorDirection = null;
                finiteCompensationActive = false;
                lastAimCommandTick = bearing.getLevel().getGameTime();
                return;
            }
            // Switching between finite and free aim clears the residual, forces at least 0.15 of
            // landing time and starts a 0.5 recovery window.
            if (finiteTargets.isEmpty() != targets.isEmpty()) {
                motorResidual.reset();
                aimLandingRemaining = Math.max(aimLandingRemaining, 0.15);
                finiteCompensationActive = false;
                finiteModeRecoveryRemaining = 0.5;
            }
            // Sources match only for lists of equal, non-zero size compared in order, so a
            // reordered list counts as new.
            boolean sameSources = finiteTargets.size() == targets.size() && !targets.isEmpty();
            boolean samePoint = sameSources;
            boolean sameSurface = sameSources;
            for (int i = 0; sameSources && i < targets.size(); i++) {
                sameSources = finiteTargets.get(i).sameSource(targets.get(i)) &&
                        finiteTargets.get(i).compensateCarrierVelocity()
                                == targets.get(i).compensateCarrierVelocity() &&
                        finiteTargets.get(i).fixedElevation()
                                == targets.get(i).fixedElevation() &&
                        finiteTargets.get(i).elevationCorrection()
                                == targets.get(i).elevationCorrection() &&
                        (finiteTargets.get(i).parallelSight() == null)
                                == (targets.get(i).parallelSight() == null);
                // The 1e-12 squared threshold means the two points lie within 1e-6 of each other.
                samePoint &= finiteTargets.get(i).worldTarget().distanceToSqr(
                        targets.get(i).worldTarget()) < 1.0e-12;
                MovingAimRay previous = finiteTargets.get(i).movingRay();
                MovingAimRay current = targets.get(i).movingRay();
                sameSurface &= previous == null && current == null
                        || previous != null && previous.sameSurface(current);
            }
            // Vec3.normalize returns a new vector; the stored direction is normalized, so the two
            // are compared in the same form.
            boolean sameInput = operatorDirection != null && finiteOperatorDirection != null &&
                    operatorDirection.normalize().distanceToSqr(finiteOperatorDirection) < 1.0e-12;
            boolean parallel = !targets.isEmpty() &&
                    targets.stream().allMatch(target -> target.parallelSight() != null);
            // Without operator input, only an unchanged point continues tracking. With input, the
            // input must be unchanged and the point, the surface or all-parallel sights must also
            // match.
            boolean continuing = sameSources
                    && (operatorDirection == null
                            ? samePoint : sameInput && (samePoint || sameSurface || parallel));
            sightCompensation.request(compensationAngle(
                    bearing, new Vector3d(requested.x, requested.y, requested.z), targets), continuing);
            if (continuing) {
                // Continuing applies only the change in the request to the held aim, rather than
                // jumping to it.
                shiftFiniteDirection(bearing, next);
            } else {
                requestedAimDirection.set(next);
            }
            if (!continuing) finiteCompensationActive = false;
            // Copied so later changes to the caller's list do not affect the comparison on the
            // next call.
            finiteTargets = List.copyOf(targets);
            finiteOperatorDirection = operatorDirection == null ? null : operatorDirection.normalize();
            lastAimCommandTick = bearing.getLevel().getGameTime();
        }

        private double compensationAngle(
                StabilizerAxis bearing, Vector3d launch, List<FiniteAimTarget> targets) {
            // Compensation applies only when at least one target has a profile and compensates
            // carrier velocity.
            if (targets.isEmpty() || targets.stream().noneMatch(target ->
                    target.profile() != null && target.compensateCarrierVelocity())) {
                return 0.0;
            }
            Vector3d geometric = new Vector3d();
            for (FiniteAimTarget target : targets) {
                Vec3 direction = target.currentRaisedSightDirection(bearing.getLevel());
                if (direction == null) {
                    // If any sight direction is unavailable, the last acquired compensation is
                    // kept.
                    return sightCompensation.acquired();
                }
                geometric.add(direction.x, direction.y, direction.z);
            }
            // Summed directions that cancel out give no usable average, so no compensation is
            // applied.
            if (geometric.lengthSquared() < 1.0e-12) {
                return 0.0;
            }
            geometric = limitAimDirection(
                    geometric.normalize(),
                    parentOrientation(bearing, new Quaterniond()));
            return operatorError(bearing, geometric, launch);
        }

        private void shiftFiniteDirection(StabilizerAxis bearing, Vector3d requested) {
            // The angular change between the old and new request moves the held direction: yaw
            // rotates about the axis, and pitch goes through advancePitchAim. The result is then
            // limited.
            if (directionReferenceInitialized && requestedAimDirection.lengthSquared() > 1.0e-12) {
                Vector3d axis = worldAxis(bearing, new Vector3d(), null);
                double delta = operatorError(bearing, requestedAimDirection, requested);
                if (yawAxis) {
                    new Quaterniond().rotationAxis(delta, axis.x, axis.y, axis.z)
                            .transform(heldAimDirection).normalize();
                } else {
                    heldAimDirection.set(advancePitchAim(
                            bearing, heldAimDirection, requested, axis, delta));
                }
                heldAimDirection.set(limitAimDirection(
                        heldAimDirection,
                        parentOrientation(bearing, new Quaterniond())));
            }
            // The new request is stored even when there is no direction reference.
            requestedAimDirection.set(requested);
        }

        private Vector3d finiteAxisDirection(
                StabilizerAxis bearing, List<FiniteAimTarget> targets, Vector3d fallback) {
            // Every missing body, target point or non-finite correction below returns the
            // unchanged fallback.
            if (targets.isEmpty()) {
                return fallback;
            }
            Level level = bearing.getLevel();
            SubLevel child = SubLevelContainer.getContainer(level).getSubLevel(childId);
            if (!(child instanceof ServerSubLevel serverChild) || child.isRemoved()) {
                return fallback;
            }
            Vector3d pivot = child.logicalPose()
                    .transformPosition(new Vector3d(childLocalPivot));
            Vector3d axis = worldAxis(bearing, new Vector3d(), null);
            Vector3d up = parentOrientation(bearing, new Quaterniond())
                    .transform(new Vector3d(0, 1, 0));
            List<LegacyFiniteAimSolver.Ray> rays = new ArrayList<>();
            for (FiniteAimTarget target : targets) {
                SubLevel body = SubLevelContainer.getContainer(level).getSubLevel(target.bodyId());
                if (body == null || body.isRemoved()) return fallback;
                Vec3 muzzle = body.logicalPose().transformPosition(target.localMuzzle());
                Vector3d forwardVector = body.logicalPose().transformNormal(new Vector3d(
                        target.localForward().x, target.localForward().y, target.localForward().z));
                Vec3 forward = new Vec3(forwardVector.x, forwardVector.y, forwardVector.z).normalize();
                Vec3 point = target.movingRay() == null ? target.worldTarget()
                        : target.movingRay().currentTarget(level);
                if (point == null) return fallback;
                Vec3 velocity = target.compensateCarrierVelocity() && target.profile() != null
                        ? stableMuzzleVelocity(level, target.bodyId(), muzzle, forward)
                        : Vec3.ZERO;
                // The fallback velocity is scaled by 1/20, one game tick at 20 ticks per second.
                if (velocity == null) {
                    Vector3d sample = Sable.HELPER.getVelocity(
                            level, body,
                            new Vector3d(target.localMuzzle().x, target.localMuzzle().y,
                                    target.localMuzzle().z),
                            new Vector3d()).div(20.0);
                    velocity = new Vec3(sample.x, sample.y, sample.z);
                }
                DoubleFunction<Vec3> movingTarget = null;
                MovingAimRay sight = target.movingRay();
                if (sight != null) {
                    SubLevel camera = SubLevelContainer.getContainer(level).getSubLevel(sight.bodyId());
                    ControlledBodyChain chain = sight.bodyId().equals(childId) ? null
                            : controlledBodyChain(level, sight.bodyId());
                    // A moving sight is modelled only when its camera is this child or is on a
                    // chain driven by this axis. Otherwise the sight point is treated as fixed.
                    boolean movesWithAxis = sight.bodyId().equals(childId)
                            || chain != null && chain.axes().stream().anyMatch(
                            entry -> entry.getValue() == this);
                    if (movesWithAxis && camera != null && !camera.isRemoved()) {
                        Vec3 cameraAnchor = camera.logicalPose().transformPosition(sight.localOrigin());
                        SubLevel surfaceBody = sight.physicalSurface() == null ? null
                                : SubLevelContainer.getContainer(level)
                                        .getSubLevel(sight.physicalSurface().bodyId());
                        Pose3d surfacePose = surfaceBody == null || surfaceBody.isRemoved()
                                ? null : surfaceBody.logicalPose();
                        // Sight target as the camera is swung about the bearing axis by the given angle.
                        movingTarget = angle -> {
                            Vector3d origin = new Quaterniond()
                                    .rotationAxis(angle, axis.x, axis.y, axis.z)
                                    .transform(new Vector3d(cameraAnchor.x, cameraAnchor.y, cameraAnchor.z).sub(pivot))
                                    .add(pivot)
                                    .add(sight.worldOffset().x, sight.worldOffset().y, sight.worldOffset().z);
                            return sight.intersect(origin, surfacePose);
                        };
                    }
                }
                rays.add(new LegacyFiniteAimSolver.Ray(
                        muzzle, forward, point, target.profile(), velocity, movingTarget,
                        target.elevationCorrection(), target.fixedElevation(),
                        target.parallelSight()));
            }
            double correction = LegacyFiniteAimSolver.correction(
                    rays, new Vec3(pivot.x, pivot.y, pivot.z),
                    new Vec3(axis.x, axis.y, axis.z), new Vec3(up.x, up.y, up.z), yawAxis);
            if (!Double.isFinite(correction)) return fallback;
            Vector3d forward = observedForward(bearing, serverChild);
            // The correction is applied as a rotation of the observed forward about the bearing
            // axis.
            return new Quaterniond().rotationAxis(correction, axis.x, axis.y, axis.z)
                    .transform(forward).normalize();
        }
    }
}
