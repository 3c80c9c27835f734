package com.ralnevan.stabilizedturret.content.bearing;
import com.ralnevan.stabilizedturret.compat.simulated.SimulatedMergingGlueCompat;
import dev.ryanhcode.sable.api.physics.constraint.ConstraintJointAxis;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class BearingStabilizer {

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
            boolean eligible
    ) {
    }

    private static final class AxisLock {
        private final Quaterniond targetOrientation = new Quaterniond();
        private final Quaterniond lastParentOrientation = new Quaterniond();
        private final Vector3d childLocalPivot = new Vector3d();
        private final Vector3d localOffset = new Vector3d();
        private UUID childId;
        private boolean initialized;

        private NativeBearingJoint joint;
        private ServerSubLevel jointParent;
        private ServerSubLevel jointChild;
        private ServerSubLevel jointActuationChild;
        private final Quaterniond actuationFromChild = new Quaterniond();
        private final Vector3d actuationLocalPivot = new Vector3d();
        private boolean driveSelectionDirty = true;
        private final Vector3d parentLocalAnchor = new Vector3d();
        private final BearingServoMath.MotorTarget motorTarget =
                new BearingServoMath.MotorTarget();
        private final BearingServoMath.MotorResidual motorResidual =
                new BearingServoMath.MotorResidual();
        private final BearingServoMath.AimVelocity aimVelocity =
                new BearingServoMath.AimVelocity();
        private boolean externalStaffMode;
        private ServoStep servoStep;

        private final BearingServoMath.OperatorMotion operatorMotion =
                new BearingServoMath.OperatorMotion();

        private final BearingServoMath.ParentTraverse parentTraverse =
                new BearingServoMath.ParentTraverse();
        private boolean staffYielding;
        private boolean staffParentHolding;
        private boolean staffYawReferenceInitialized;
        private double aimLandingRemaining;

        private boolean diagnosticParentTraverse;
        private double diagnosticTraverseParentRate;
        private double diagnosticWorldTraverseRate;
        private final BearingServoMath.PitchStops pitchStops =
                new BearingServoMath.PitchStops();
        private final BearingServoMath.YawStops yawStops =
                new BearingServoMath.YawStops();
        private YawLimits yawLimits = YawLimits.UNLIMITED;
        private final Vector3d aimLocalForward = new Vector3d();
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
        private double mechanicalDegreesPerSecond;
        private long lastAimCommandTick = Long.MIN_VALUE;
        private double maxDegreesPerSecond;
        private double nativeZeroDegrees;
        private double lastNativeZeroDegrees = Double.NaN;
        private boolean yawAxis;
        private boolean stabilizeWorld = true;
        private double jointToElevationSign = 1.0;
        private double depressionLimitDegrees = 90.0;
        private double elevationLimitDegrees = 90.0;
        private long lastHeartbeat = Long.MIN_VALUE;
        private boolean aimInputWasLive;

        // Steers the child body toward the held aim through the native hinge joint for one physics step.
        private void drive(
                StabilizerAxis bearing,
                SubLevelPhysicsSystem physicsSystem,
                double timeStep,
                Set<UUID> staffDriven,
                Set<UUID> staffCarriers,
                Map<UUID, Quaterniond> staffRotations,
                Map<UUID, Quaterniond> staffGoals
        ) {
            // servoStep is cleared first, so every early return leaves no step for this tick.
            servoStep = null;
            Level level = bearing.getLevel();
            // A heartbeat older than 2 game ticks, a missing level or an unbound bearing releases
            // the servo.
            if (!this.initialized
                    || level == null
                    || level.getGameTime() - this.lastHeartbeat > 2L
                    || !BearingStabilizer.isBound(bearing)) {
                BearingStabilizer.releasePhysicalServo(bearing, !bearing.isRemoved());
                return;
            }
            // A physics system belonging to another root level leaves the joint untouched.
            if (BearingStabilizer.rootServerLevel(level) != physicsSystem.getLevel()) {
                return;
            }

            SubLevel childLevel = SubLevelContainer.getContainer(level).getSubLevel(this.childId);
            if (!(childLevel instanceof ServerSubLevel child) || child.isRemoved()) {
                BearingStabilizer.releasePhysicalServo(bearing, false);
                return;
            }

            SubLevel parentLevel = bearing.parentBody();
            ServerSubLevel parent = parentLevel instanceof ServerSubLevel serverParent ? serverParent : null;
            // A bearing whose parent is its own child cannot be jointed.
            if (parent == child) {
                BearingStabilizer.releasePhysicalServo(bearing, false);
                return;
            }
            // Java binds && tighter than ||, so the null check on jointActuationChild guards only
            // its own merge query. A merge on the child, the actuation body or the parent counts
            // as a merge transaction.
            boolean mergeTransaction = SimulatedMergingGlueCompat.isActivelyMerging(child)
                    || this.jointActuationChild != null
                    && SimulatedMergingGlueCompat.isActivelyMerging(this.jointActuationChild)
                    || SimulatedMergingGlueCompat.isActivelyMerging(parent);
            // During a merge the joint is relaxed, and the held target snaps to the child's
            // current pose. The direction reference and motor filters are cleared, so no error
            // built up across the body swap is replayed once the merge ends.
            if (mergeTransaction) {
                if (this.joint != null && this.joint.isValid()) {
                    this.joint.relax();
                }
                BearingStabilizer.parentOrientation(bearing, this.lastParentOrientation);
                this.targetOrientation.set(child.logicalPose().orientation());
                this.directionReferenceInitialized = false;
                this.directionReferenceMeasured = false;
                this.motorTarget.reset();
                this.motorResidual.reset();
                this.aimVelocity.reset();
                return;
            }

            // A joint tied to other bodies is released and recreated below.
            if (this.joint != null && (this.jointParent != parent || this.jointChild != child)) {
                releaseJoint(bearing, false);
            }
            if (this.driveSelectionDirty && this.joint != null) {
                ServerSubLevel selectedDriveBody = selectDriveBody(child, parent);
                Quaterniond currentRotation = SableServoConstraints.fixedRotation(
                        physicsSystem.getLevel(),
                        selectedDriveBody.getUniqueId(),
                        this.childId
                );
                // The abs of the dot product is used because q and -q are the same rotation.
                // Anything below 0.999999999999 means the cached actuationFromChild no longer
                // matches the fixed rotation between the drive body and the child, so the joint
                // must be rebuilt.
                if (selectedDriveBody != this.jointActuationChild
                        || currentRotation == null
                        || Math.abs(currentRotation.dot(this.actuationFromChild))
                                < 0.999999999999) {
                    releaseJoint(bearing, false);
                }
            }
            // Drive-body selection is checked again only after something marks it dirty.
            this.driveSelectionDirty = false;
            if (this.joint == null || !this.joint.isValid() || !BearingStabilizer.ownsJoint(bearing)) {
                // If the joint cannot be created, nothing is driven this step.
                if (!createJoint(bearing, physicsSystem, parent, child)) {
                    return;
                }
            }

            boolean externallyCommanded = BearingServoMath.liveAimCommand(
                    this.lastAimCommandTick,
                    level.getGameTime()
            );
            // The operator's aim input just went quiet. The target, held aim, requested aim and
            // parent-relative aim all resync to where the child actually points, so the servo
            // holds there instead of finishing the last request.
            if (this.aimInputWasLive
                    && !externallyCommanded
                    && this.directionReferenceInitialized) {
                this.targetOrientation.set(child.logicalPose().orientation());
                this.heldAimDirection.set(observedForward(bearing, child)).normalize();
                this.requestedAimDirection.set(this.heldAimDirection);
                this.parentAimTarget.set(this.heldAimDirection, BearingStabilizer.parentOrientation(
                        bearing,
                        new Quaterniond()
                ));
                resetFiniteModeHistory();
                this.finiteTargets = List.of();
                this.finiteOperatorDirection = null;
                this.finiteCompensationActive = false;
                this.sightCompensation.reset();
            }
            this.aimInputWasLive = externallyCommanded;

            SubLevel aimCarrier = BearingStabilizer.aimCarrier(bearing);
            boolean carrierGrabbed = aimCarrier != null
                    && staffCarriers.contains(aimCarrier.getUniqueId());
            Quaterniond staffMotorSolution = aimCarrier == null
                    ? null : staffRotations.get(aimCarrier.getUniqueId());
            // Motor compensation under a staff needs world stabilization and a known direction
            // reference.
            boolean staffMotorCompensation = carrierGrabbed
                    && staffMotorSolution != null
                    && this.stabilizeWorld
                    && this.directionReferenceInitialized;
            // Switching into or out of staff mode clears the motor, residual, velocity and
            // traverse filters, so history from one mode is not used in the other.
            if (carrierGrabbed != this.externalStaffMode) {
                this.motorTarget.reset();
                this.motorResidual.reset();
                this.aimVelocity.reset();
                this.parentTraverse.reset();
                this.externalStaffMode = carrierGrabbed;
            }
            this.staffYielding = staffDriven.contains(this.childId);
            if (!this.staffYielding) {
                this.staffYawReferenceInitialized = false;
            }
            // While a staff drives the child, the joint is relaxed and all aim state follows the
            // child's actual pose. The step is then handed to prepareStaffYieldStep.
            if (this.staffYielding) {
                this.joint.relax();
                this.targetOrientation.set(child.logicalPose().orientation());
                BearingStabilizer.parentOrientation(bearing, this.lastParentOrientation);
                if (this.directionReferenceInitialized) {
                    this.targetOrientation.transform(this.aimLocalForward, this.heldAimDirection).normalize();
                }
                this.operatorMotion.reset();
                this.parentTraverse.reset();
                this.motorTarget.reset();
                this.motorResidual.reset();
                this.aimVelocity.reset();
                this.aimLandingRemaining = 0.0;
                this.finiteTargets = List.of();
                this.finiteOperatorDirection = null;
                this.finiteCompensationActive = false;
                this.sightCompensation.reset();
                prepareStaffYieldStep(
                        bearing,
                        parent,
                        child,
                        aimCarrier,
                        staffGoals.get(this.childId),
                        timeStep
                );
                return;
            }
            // Only the pitch axis reacts to a staff grabbing its parent.
            boolean parentCarrierGrabbed = !this.yawAxis
                    && parent != null
                    && staffCarriers.contains(parent.getUniqueId());
            if (parentCarrierGrabbed != this.staffParentHolding) {
                resetFiniteModeHistory();
                this.staffParentHolding = parentCarrierGrabbed;
                // On grab, the aim resyncs to the child, and the last aim command tick returns to
                // its initial value.
                if (parentCarrierGrabbed) {
                    this.targetOrientation.set(child.logicalPose().orientation());
                    if (this.directionReferenceInitialized) {
                        this.heldAimDirection.set(observedForward(bearing, child)).normalize();
                    }
                    this.finiteTargets = List.of();
                    this.finiteOperatorDirection = null;
                    this.finiteCompensationActive = false;
                    this.sightCompensation.reset();
                    this.lastAimCommandTick = Long.MIN_VALUE;
                }
            }
            refreshFiniteDirection(bearing);
            // This recovery countdown never goes below zero.
            this.finiteModeRecoveryRemaining = Math.max(0.0, this.finiteModeRecoveryRemaining - timeStep);
            // Stabilized mode inherits only the parent's swing. Fixed mode follows the parent
            // fully and re-expresses the parent-relative aim in world space.
            if (this.stabilizeWorld) {
                inheritParentSwing(bearing);
            } else {
                inheritFullParentRotation(bearing);
                if (BearingServoMath.liveAimCommand(this.lastAimCommandTick, level.getGameTime())) {
                    this.requestedAimDirection.set(this.parentAimTarget.worldDirection(BearingStabilizer.parentOrientation(
                            bearing,
                            new Quaterniond()
                    )));
                }
            }
            projectTargetOntoJoint(bearing);

            // This uses the yaw stop state from the previous step, because yawStops.update runs
            // further down. It is recomputed after yawStops.goal at the second check.
            boolean limitReturning = this.yawAxis
                    && this.yawLimits.enabled()
                    && this.yawStops.transitioning();
            if (limitReturning && this.directionReferenceInitialized) {
                this.heldAimDirection.set(this.yawLimits.limitDirection(observedForward(bearing, child),
                        BearingStabilizer.parentOrientation(bearing, new Quaterniond())));
                this.operatorMotion.reset();
            }
            // No mechanical rate is requested while the parent is staff-held or a yaw limit is
            // returning. For example, 30°/s at 0.05 s requests 1.5° this step.
            double mechanicalRequestDegrees = !this.staffParentHolding && !limitReturning
                    ? this.mechanicalDegreesPerSecond * timeStep : 0.0;
            double operatorAngularVelocity = !this.staffParentHolding && !limitReturning
                    ? Math.toRadians(this.mechanicalDegreesPerSecond) : 0.0;

            boolean parentMovedTraverseChanged = false;
            Vector3d compensatedTraverseDirection = new Vector3d(this.heldAimDirection);
            if (this.directionReferenceInitialized && this.stabilizeWorld) {
                Vector3d worldAxis = BearingStabilizer.worldAxis(bearing, new Vector3d(), null);
                // The grouping is (yaw axis with limits enabled) OR (pitch axis with finite
                // targets or a live aim command). Only then is the held aim clamped.
                if (this.yawAxis && this.yawLimits.enabled()
                        || !this.yawAxis && (!this.finiteTargets.isEmpty()
                        || BearingServoMath.liveAimCommand(this.lastAimCommandTick, level.getGameTime()))) {
                    Vector3d limitedAim = limitAimDirection(this.heldAimDirection,
                            BearingStabilizer.parentOrientation(bearing, new Quaterniond()));
                    // The limit moved the aim by more than 1e-6 (squared 1e-12). Operator motion
                    // is dropped so its stored velocity does not keep pushing into the limit.
                    if (limitedAim.distanceSquared(this.heldAimDirection) > 1.0e-12) {
                        this.operatorMotion.reset();
                    }
                    this.heldAimDirection.set(limitedAim);
                }
                compensatedTraverseDirection.set(this.heldAimDirection);
                if (!limitReturning && BearingServoMath.liveAimCommand(
                        this.lastAimCommandTick,
                        level.getGameTime()
                )) {
                    double maxVelocity = Math.toRadians(this.maxDegreesPerSecond);
                    double remainingError = operatorError(
                            bearing,
                            this.heldAimDirection,
                            this.requestedAimDirection
                    );
                    // The parent's own rotation may carry the aim part of the way toward the
                    // request. boundParentTraverse caps that contribution by the remaining error
                    // before the operator step is applied.
                    if (BearingServoMath.followParentDuringTraverse(remainingError, maxVelocity, timeStep)) {
                        Quaterniond parentNow = BearingStabilizer.parentOrientation(
                                bearing,
                                new Quaterniond()
                        );
                        Vector3d parentMovedAim = this.parentTraverse.carriedDirection(
                                this.heldAimDirection,
                                parentNow
                        );
                        double carriedError = operatorError(
                                bearing,
                                this.heldAimDirection,
                                parentMovedAim
                        );
                        double parentContribution = BearingServoMath.boundParentTraverse(
                                remainingError,
                                carriedError
                        );
                        if (this.yawAxis) {
                            Quaterniond parentRotation = new Quaterniond().rotationAxis(
                                    parentContribution,
                                    worldAxis.x,
                                    worldAxis.y,
                                    worldAxis.z
                            );
                            parentRotation.transform(this.heldAimDirection).normalize();
                        } else {
                            this.heldAimDirection.set(advancePitchAim(
                                    bearing,
                                    this.heldAimDirection,
                                    this.requestedAimDirection,
                                    worldAxis,
                                    parentContribution
                            ));
                        }
                        this.heldAimDirection.set(limitAimDirection(this.heldAimDirection, parentNow));
                        compensatedTraverseDirection.set(this.heldAimDirection);
                        remainingError = operatorError(
                                bearing,
                                this.heldAimDirection,
                                this.requestedAimDirection
                        );
                        // This flag is set only when error remains after the parent's carry. It
                        // removes stabilizeRate from the feed-forward and adds the parent-moved
                        // traverse rate instead.
                        parentMovedTraverseChanged = Math.abs(remainingError) > 1.0e-8;
                    }
                    double step = this.operatorMotion.advance(
                            remainingError,
                            maxVelocity,
                            timeStep
                    );
                    Vector3d next = this.yawAxis
                            ? BearingServoMath.rotateAimDirection(
                            this.heldAimDirection,
                            this.requestedAimDirection,
                            worldAxis,
                            step
                    )
                            : advancePitchAim(
                                    bearing,
                                    this.heldAimDirection,
                                    this.requestedAimDirection,
                                    worldAxis,
                                    step
                            );
                    // The per-step request becomes the angle from the held aim to the next aim.
                    // This is measured before the limit clamp below, and it also drives the sight
                    // compensation.
                    mechanicalRequestDegrees = Math.toDegrees(
                            operatorError(bearing, this.heldAimDirection, next)
                    );
                    this.sightCompensation.advance(
                            remainingError,
                            Math.toRadians(mechanicalRequestDegrees)
                    );
                    operatorAngularVelocity = this.operatorMotion.velocity();
                    this.heldAimDirection.set(next);
                    this.heldAimDirection.set(limitAimDirection(
                            this.heldAimDirection,
                            BearingStabilizer.parentOrientation(bearing, new Quaterniond())
                    ));
                } else if (Math.abs(mechanicalRequestDegrees) > 1.0e-8) {
                    this.operatorMotion.reset();
                    Quaterniond byTimestepRotation = new Quaterniond().rotationAxis(
                            Math.toRadians(mechanicalRequestDegrees),
                            worldAxis.x,
                            worldAxis.y,
                            worldAxis.z
                    );
                    byTimestepRotation.transform(this.heldAimDirection);
                } else {
                    this.operatorMotion.reset();
                }
                Vector3d mechanicalDirection = this.targetOrientation.transform(
                        new Vector3d(this.aimLocalForward)
                );
                double mechanicalCorrection = operatorError(
                        bearing,
                        mechanicalDirection,
                        this.heldAimDirection
                );
                // The target turns by the signed angle between its forward and the held aim.
                rotateMechanically(bearing, Math.toDegrees(mechanicalCorrection));
            } else if (!limitReturning && BearingServoMath.liveAimCommand(
                    this.lastAimCommandTick,
                    level.getGameTime()
            )) {
                Vector3d currentFixedForward = this.targetOrientation.transform(
                        new Vector3d(this.aimLocalForward)
                );
                double remainingError = operatorError(
                        bearing,
                        currentFixedForward,
                        this.requestedAimDirection
                );
                // In fixed (non-stabilized) mode, a reversal of direction restarts from the
                // child's real pose and clears the motor filters, so the old target's lead is not
                // carried into the new direction.
                if (!this.stabilizeWorld && this.operatorMotion.restartIfReversing(remainingError)) {
                    this.targetOrientation.set(child.logicalPose().orientation());
                    projectTargetOntoJoint(bearing);
                    currentFixedForward = this.targetOrientation.transform(
                            new Vector3d(this.aimLocalForward)
                    );
                    remainingError = operatorError(
                            bearing,
                            currentFixedForward,
                            this.requestedAimDirection
                    );
                    this.motorTarget.reset();
                    this.motorResidual.reset();
                }
                mechanicalRequestDegrees = Math.toDegrees(this.operatorMotion.advanceDamped(
                        remainingError,
                        Math.toRadians(this.maxDegreesPerSecond),
                        timeStep
                ));
                this.sightCompensation.advance(
                        remainingError,
                        Math.toRadians(mechanicalRequestDegrees)
                );
                operatorAngularVelocity = this.operatorMotion.velocity();
                rotateMechanically(bearing, mechanicalRequestDegrees);
            } else {
                this.operatorMotion.reset();
                rotateMechanically(bearing, mechanicalRequestDegrees);
                if (this.directionReferenceInitialized) {
                    this.targetOrientation.transform(this.aimLocalForward, this.heldAimDirection).normalize();
                }
            }
            // Parent traverse observes the parent orientation only after this step's use. The next
            // step's carriedDirection therefore sees the rotation since now.
            this.parentTraverse.observe(BearingStabilizer.parentOrientation(bearing, new Quaterniond()));

            clampTargetPitch(bearing);
            // A non-finite target or offset returns before any joint frame or drive is written
            // this step. servoStep stays null.
            if (!BearingStabilizer.isFinite(this.targetOrientation) || !BearingStabilizer.isFinite(this.localOffset)) {
                return;
            }

            Quaterniond frameA = BearingServoMath.hingeFrame(bearing.parentFrame(), 0.0);
            Quaterniond frameB = BearingServoMath.hingeFrame(
                    bearing.childFrame(),
                    Math.toRadians(this.nativeZeroDegrees)
            );
            Vector3d targetAnchor = bearing.parentAnchor().add(this.localOffset);
            Vector3d anchorDelta = targetAnchor.sub(this.parentLocalAnchor, new Vector3d());
            // The anchor slides toward its target by at most timeStep units per step. For example,
            // timeStep 0.05 gives 0.05 units per step, one unit per simulated second, so an offset
            // change never jumps the joint.
            double maxAnchorCorrection = Math.max(0.0, timeStep);
            if (anchorDelta.length() > maxAnchorCorrection) {
                anchorDelta.normalize(maxAnchorCorrection);
            }
            this.parentLocalAnchor.add(anchorDelta);
            this.joint.hinge().setFrame1(this.parentLocalAnchor, frameA);

            double angleDegrees = canonicalJointAngleDegrees(bearing, child.logicalPose().orientation());
            double currentAngle = Math.toRadians(angleDegrees - this.nativeZeroDegrees);
            // When the native zero changes, every stored angle was measured against the old zero,
            // so all motor and stop filters restart. NaN marks the first pass. Mth.wrapDegrees
            // makes 359.9 and -0.1 compare as the same zero.
            if (!Double.isFinite(this.lastNativeZeroDegrees)
                    || Math.abs(Mth.wrapDegrees(this.lastNativeZeroDegrees - this.nativeZeroDegrees)) > 1.0e-7) {
                this.motorTarget.reset();
                this.motorResidual.reset();
                this.pitchStops.reset();
                this.yawStops.reset();
                this.aimVelocity.reset();
                this.lastNativeZeroDegrees = this.nativeZeroDegrees;
            }
            if (this.yawAxis && this.yawLimits.enabled()) {
                // The cap sits just under π so that -limit and +limit never wrap to the same
                // angle. The stop filter then replaces the measured angle with its own reference.
                double limitRadians = Math.min(3.1415925535897933, this.yawLimits.halfRangeRadians());
                this.yawStops.update(-limitRadians, limitRadians, currentAngle, timeStep);
                currentAngle = this.yawStops.reference();
            }
            // The yaw motor frame is rotated by the current (stop-filtered) angle, so the goal
            // sent to the motor is relative to it. Pitch uses the raw frame with angle 0.
            double nativeMotorAngle = this.yawAxis ? currentAngle : 0.0;
            this.joint.hinge().setFrame2(
                    this.actuationLocalPivot,
                    new Quaterniond(this.actuationFromChild).mul(this.yawAxis
                            ? BearingServoMath.yawMotorFrame(frameB, nativeMotorAngle) : frameB)
            );
            Quaterniond parentWorldFrame = parent == null
                    ? new Quaterniond(frameA)
                    : new Quaterniond(parent.logicalPose().orientation()).mul(frameA);
            this.joint.driveFrame(
                    parentWorldFrame,
                    this.yawAxis
                            ? new Quaterniond(this.actuationFromChild).mul(
                                    BearingServoMath.yawMotorFrame(frameB, nativeMotorAngle)
                            )
                            : new Quaterniond(this.actuationFromChild).mul(frameB),
                    new Vector3d(this.jointActuationChild.getMassTracker().getCenterOfMass())
            );
            double targetAngle = Math.toRadians(
                    canonicalJointAngleDegrees(bearing, this.targetOrientation) - this.nativeZeroDegrees
            );
            Vector3d worldAxis = BearingStabilizer.worldAxis(bearing, new Vector3d(), null);
            Vector3d parentAngularVelocity = parent == null
                    ? new Vector3d()
                    : physicsSystem.getPipeline().getAngularVelocity(parent, new Vector3d());
            // Without a direction reference, the child simply counter-rotates the parent's spin
            // about the joint axis.
            double stabilizeRate = this.directionReferenceInitialized
                    ? BearingServoMath.stabilizationRate(
                            this.heldAimDirection,
                            worldAxis,
                            parentAngularVelocity
                    )
                    : -parentAngularVelocity.dot(worldAxis);
            // This converts the per-step request into rad/s. For example, 1.5° over 0.05 s is
            // 0.02618 / 0.05 ≈ 0.524 rad/s.
            double mechanicalRequestVelocity = Math.toRadians(mechanicalRequestDegrees) / timeStep;
            if (BearingServoMath.liveAimCommand(
                    this.lastAimCommandTick,
                    level.getGameTime()
            ) && Math.abs(mechanicalRequestVelocity) > 1.0e-6) {
                // Each step a live command still moves the aim, the landing window restarts at
                // 0.15 s. After that it counts down to zero.
                this.aimLandingRemaining = 0.15;
            } else {
                this.aimLandingRemaining = Math.max(0.0, this.aimLandingRemaining - timeStep);
            }
            double feedForwardRate = operatorAngularVelocity
                    + (this.stabilizeWorld && !parentMovedTraverseChanged ? stabilizeRate : 0.0);
            double motorGoal = BearingServoMath.wrapRadians(targetAngle);
            // With a direction reference, the goal is the current angle plus the observed forward
            // error, not the target pose's angle. This is skipped while a carrier is grabbed
            // without staff motor compensation.
            if (this.stabilizeWorld && this.directionReferenceInitialized) {
                if (!carrierGrabbed || staffMotorCompensation) {
                    Vector3d actualForward = observedForward(bearing, child);
                    double directionError = operatorError(bearing, actualForward, this.heldAimDirection);
                    motorGoal = BearingServoMath.wrapRadians(currentAngle + directionError);
                }
            }
            if (!this.yawAxis) {
                double upper = nativeLimit(this.depressionLimitDegrees);
                double lower = nativeLimit(this.elevationLimitDegrees);
                // Depression bounds one side and elevation the other, and jointToElevationSign
                // picks which side is negative. With sign +1, depression 10 and elevation 60, the
                // native range is -nativeLimit(10)..nativeLimit(60).
                double nativeMin = this.jointToElevationSign > 0.0 ? -upper : -lower;
                double nativeMax = this.jointToElevationSign > 0.0 ? lower : upper;
                this.pitchStops.update(nativeMin, nativeMax, currentAngle, timeStep);
                this.joint.hinge().setLimit(
                        ConstraintJointAxis.ANGULAR_X,
                        this.pitchStops.min(),
                        this.pitchStops.max()
                );
                motorGoal = this.pitchStops.goal(motorGoal, currentAngle, timeStep);
                if (this.pitchStops.transitioning()) {
                    // While a stop is moving, the feed-forward is the rate that closes the
                    // stop-limited gap in one step. For example, a 0.1 rad gap at 0.05 s gives 2
                    // rad/s.
                    feedForwardRate = BearingServoMath.wrapRadians(motorGoal - currentAngle) / timeStep;
                }
            }
            if (this.yawAxis && this.yawLimits.enabled()) {
                this.joint.hinge().setLimit(
                        ConstraintJointAxis.ANGULAR_X,
                        this.yawStops.nativeMin(),
                        this.yawStops.nativeMax()
                );
                motorGoal = this.yawStops.goal(motorGoal, timeStep);
                if (this.yawStops.transitioning()) {
                    feedForwardRate = BearingServoMath.wrapRadians(motorGoal - currentAngle) / timeStep;
                } else if ((motorGoal <= this.yawStops.min() + 1.0e-7 && feedForwardRate < 0.0)
                        || (motorGoal >= this.yawStops.max() - 1.0e-7 && feedForwardRate > 0.0)) {
                    feedForwardRate = 0.0;
                }
            }
            // This is a recompute after yawStops.goal has run this step, so the held aim snaps
            // back to the limit on the same step the stop starts transitioning.
            limitReturning = this.yawAxis
                    && this.yawLimits.enabled()
                    && this.yawStops.transitioning();
            if (limitReturning && this.directionReferenceInitialized) {
                this.heldAimDirection.set(this.yawLimits.limitDirection(observedForward(bearing, child),
                        BearingStabilizer.parentOrientation(bearing, new Quaterniond())));
                this.operatorMotion.reset();
            }
            // During a stop return the motor follows only the feed-forward. Otherwise the smoothed
            // operator velocity is swapped for this step's actual mechanical request rate.
            double targetVelocity = limitReturning || (this.pitchStops.transitioning() && !this.yawAxis)
                    ? feedForwardRate
                    : feedForwardRate + mechanicalRequestVelocity - operatorAngularVelocity;
            boolean seedPredictor = this.stabilizeWorld
                    && !limitReturning
                    && (!this.externalStaffMode || staffMotorCompensation)
                    && (!this.pitchStops.transitioning() || this.yawAxis);
            // When staff motor compensation seeds the predictor, neither predictHeldRate nor
            // velocity is called, and the motor target keeps its state.
            if (seedPredictor && !staffMotorCompensation) {
                this.motorTarget.predictHeldRate(
                        motorGoal,
                        targetVelocity,
                        mechanicalRequestVelocity,
                        operatorAngularVelocity,
                        timeStep
                );
            } else if (!seedPredictor) {
                this.motorTarget.velocity(motorGoal, targetVelocity, timeStep);
            }
            // The inertia of the assembly is taken about the child's pivot along the world joint
            // axis.
            ServerSubLevel inertiaReference = child;
            double assemblyInertia = assemblyInertiaAtPivot(
                    inertiaReference,
                    parent,
                    child.logicalPose().transformPosition(new Vector3d(this.childLocalPivot)),
                    worldAxis
            );
            BearingServoMath.Motor motor = BearingServoMath.motor(
                    assemblyInertia,
                    Double.POSITIVE_INFINITY
            );
            boolean operatorMoving = Math.abs(mechanicalRequestVelocity) > 1.0e-6;
            boolean aimLanding = BearingServoMath.liveAimCommand(
                    this.lastAimCommandTick,
                    level.getGameTime()
            ) && this.maxDegreesPerSecond > 0.0 && this.aimLandingRemaining > 0.0
                    && !limitReturning && (!this.pitchStops.transitioning() || this.yawAxis);
            boolean pitchLimitReturning = this.pitchStops.transitioning() && !this.yawAxis;
            // Residual correction is discarded while the operator moves, the aim lands or a stop
            // returns. Otherwise error built up during the move would be applied after it.
            boolean resetResidual = operatorMoving
                    || aimLanding
                    || limitReturning
                    || pitchLimitReturning;
            if (resetResidual) {
                this.motorResidual.reset();
            }
            double residual = resetResidual ? 0.0
                    : seedPredictor
                    ? this.motorResidual.update(motorGoal, currentAngle, timeStep)
                    : this.motorResidual.update(motorGoal, currentAngle);
            double parentWorldRate = this.stabilizeWorld
                    ? 0.0 : parentAngularVelocity.dot(worldAxis);
            // Fixed mode leads the parent's spin by one step plus the motor lag damping/stiffness.
            // Stabilized mode uses 0 because the world-held aim already accounts for the parent.
            double fixedParentPrediction = this.stabilizeWorld
                    ? 0.0 : parentWorldRate * (
                            timeStep + motor.damping() / motor.stiffness()
                    );
            Vector3d toolAimDirection = this.yawAxis
                    ? compensatedTraverseDirection
                    : BearingServoMath.pitchDirection(
                            compensatedTraverseDirection,
                            pitchHeading(bearing),
                            BearingStabilizer.parentOrientation(bearing, new Quaterniond())
                    );
            double parentMovedTraverseRate = parentMovedTraverseChanged
                    ? -BearingServoMath.stabilizationRate(
                            toolAimDirection,
                            worldAxis,
                            parentAngularVelocity
                    )
                    : 0.0;
            double parentMovedTraversePrediction = parentMovedTraverseRate * (
                    timeStep + motor.damping() / motor.stiffness()
            );
            double traverseWorldRate = operatorAngularVelocity + parentMovedTraverseRate;
            this.diagnosticParentTraverse = parentMovedTraverseChanged;
            this.diagnosticTraverseParentRate = parentMovedTraverseRate;
            this.diagnosticWorldTraverseRate = traverseWorldRate;
            // Goals are expressed relative to the yaw motor angle. Stop returns send the plain
            // goal without residual or lead.
            double requestedMotorGoal = limitReturning
                    ? BearingServoMath.wrapRadians(motorGoal - nativeMotorAngle)
                    : this.stabilizeWorld
                    ? BearingServoMath.servoGoal(
                            BearingServoMath.wrapRadians(motorGoal - nativeMotorAngle + residual),
                            traverseWorldRate,
                            traverseWorldRate,
                            timeStep,
                            motor
                    )
                    : BearingServoMath.manualWorldMotorGoal(
                            BearingServoMath.wrapRadians(motorGoal - nativeMotorAngle + residual),
                            operatorAngularVelocity,
                            parentWorldRate,
                            timeStep,
                            motor
                    );

            Vector3d outputForward = observedForward(bearing, child);
            Quaterniond parentOrientation = BearingStabilizer.parentOrientation(
                    bearing,
                    new Quaterniond()
            );
            Vector3d nativeAxis = bearing.localAxis();
            double aimAngularVelocity;
            if (this.stabilizeWorld) {
                Vector3d observedWorldForward = this.yawAxis
                        ? outputForward
                        : BearingServoMath.pitchDirection(
                                outputForward,
                                outputForward,
                                parentOrientation
                        );
                Vector3d commandedWorldForward = this.yawAxis
                        ? compensatedTraverseDirection
                        : BearingServoMath.pitchDirection(
                                compensatedTraverseDirection,
                                outputForward,
                                parentOrientation
                        );
                Vector3d requestedWorldForward = this.yawAxis
                        ? this.heldAimDirection
                        : BearingServoMath.pitchDirection(
                                this.heldAimDirection,
                                outputForward,
                                parentOrientation
                        );
                aimAngularVelocity = this.aimVelocity.sampleCompensated(
                        observedWorldForward,
                        commandedWorldForward,
                        requestedWorldForward,
                        parentOrientation,
                        nativeAxis,
                        timeStep
                );
            } else {
                Vector3d localForward = parentOrientation.transformInverse(
                        new Vector3d(outputForward)
                );
                Vector3d localAxis = parentOrientation.transformInverse(
                        new Vector3d(worldAxis)
                );
                aimAngularVelocity = this.aimVelocity.sample(
                        localForward,
                        localAxis,
                        timeStep
                );
            }
            // The last clause reads as "the aim error is not above π", with operator precedence as
            // written. Landing then bounds the goal by the operator correction and carrier slip.
            if (aimLanding && (!this.yawAxis || !this.yawLimits.enabled()
                    || !(Math.abs(operatorError(
                    bearing,
                    outputForward,
                    this.requestedAimDirection
            )) > Math.PI))) {
                double heldCorrection = this.stabilizeWorld
                        ? operatorError(bearing, outputForward, compensatedTraverseDirection)
                        : 0.0;
                // On the pitch axis the held correction is cut so that current angle plus
                // correction stays inside the pitch stops.
                if (this.stabilizeWorld && !this.yawAxis) {
                    double clampedOutput = Math.clamp(
                            currentAngle + heldCorrection,
                            this.pitchStops.min(),
                            this.pitchStops.max()
                    );
                    heldCorrection = clampedOutput - currentAngle;
                }
                double remainingAimError = operatorError(
                        bearing,
                        outputForward,
                        this.requestedAimDirection
                );
                double requestedAngle = currentAngle + remainingAimError;
                if (!this.yawAxis) {
                    requestedAngle = Math.clamp(
                            requestedAngle,
                            this.pitchStops.min(),
                            this.pitchStops.max()
                    );
                }
                double operatorCorrection = BearingServoMath.operatorCorrection(
                        requestedAngle - currentAngle,
                        heldCorrection
                );
                double carrierSlip = this.stabilizeWorld
                        ? heldCorrection + parentMovedTraversePrediction
                        : fixedParentPrediction;
                requestedMotorGoal = BearingServoMath.boundOperatorMotorGoal(
                        requestedMotorGoal,
                        BearingServoMath.wrapRadians(
                                currentAngle + operatorCorrection - nativeMotorAngle
                        ),
                        BearingServoMath.wrapRadians(currentAngle - nativeMotorAngle),
                        carrierSlip
                );
                if (!this.externalStaffMode) {
                    requestedMotorGoal = BearingServoMath.brakeAimMotorGoal(
                            requestedMotorGoal,
                            operatorCorrection,
                            aimAngularVelocity,
                            timeStep,
                            motor
                    );
                }
            }
            // The yaw limit is applied to the final goal after any landing adjustments.
            requestedMotorGoal = limitYawMotorGoal(requestedMotorGoal);
            this.joint.drive(requestedMotorGoal, motor);
            // A ServoStep is built only when the aim carrier is a server sub-level. eligible
            // additionally needs the goal within 10° of the current angle and off every stop.
            if (aimCarrier instanceof ServerSubLevel motorCarrier) {
                boolean modelReady = parent != null;
                if (this.stabilizeWorld && this.finiteTargets.isEmpty()) {
                    modelReady &= seedPredictor
                            && this.directionReferenceInitialized
                            && !this.pitchStops.transitioning()
                            && Math.abs(BearingServoMath.wrapRadians(motorGoal - currentAngle))
                            < Math.toRadians(10.0);
                }
                boolean atPitchStop = (!this.finiteTargets.isEmpty()
                        || this.staffParentHolding
                        || BearingServoMath.liveAimCommand(this.lastAimCommandTick, level.getGameTime()))
                        && !this.yawAxis
                        && (motorGoal <= this.pitchStops.min() + 1.0e-5
                        || motorGoal >= this.pitchStops.max() - 1.0e-5);
                boolean eligible = modelReady
                        && this.directionReferenceInitialized
                        && seedPredictor
                        && !atPitchStop
                        && (!this.yawAxis || !this.yawLimits.enabled()
                        || (!(motorGoal <= this.yawStops.min() + 1.0e-5)
                        && !(motorGoal >= this.yawStops.max() - 1.0e-5)))
                        && Math.abs(BearingServoMath.wrapRadians(motorGoal - currentAngle))
                        < Math.toRadians(10.0)
                        && (!this.finiteTargets.isEmpty()
                        || (!operatorMoving && !aimLanding));
                this.servoStep = new ServoStep(
                        bearing,
                        this,
                        parent,
                        child,
                        motorCarrier,
                        new Quaterniond(frameA),
                        this.yawAxis
                                ? BearingServoMath.yawMotorFrame(frameB, nativeMotorAngle)
                                : new Quaterniond(frameB),
                        requestedMotorGoal,
                        motor,
                        modelReady,
                        eligible
                );
            }
            // Bodies are woken only when the goal is more than 1e-6 rad away or the anchor is
            // still sliding, so a settled turret can sleep.
            if (Math.abs(BearingServoMath.wrapRadians(motorGoal - currentAngle)) > 1.0e-6
                    || anchorDelta.lengthSquared() > 1.0e-12) {
                physicsSystem.getPipeline().wakeUp(child);
                if (parent != null) {
                    physicsSystem.getPipeline().wakeUp(parent);
                }
            }
            // The published target is in joint degrees and includes the native zero.
            bearing.publishTarget(Math.toDegrees(motorGoal) + this.nativeZeroDegrees);
        }
    }
}
