package com.ralnevan.stabilizedturret.content.bearing;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.List;
import java.util.UUID;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class BearingStabilizer {

    /**
     * Servo state for one bearing axis. It has a yaw variant that limits heading about the
     * assembly axis and an elevation variant that limits pitch against the parent's up.
     */
    private static final class AxisLock {
        private static final double FINITE_RECOVERY_SECONDS = 0.5;

        private final Quaterniond targetOrientation = new Quaterniond();
        private final Quaterniond lastParentOrientation = new Quaterniond();
        private final Vector3d elevationLocalForward = new Vector3d(0.0, 0.0, 1.0);

        private UUID childId;

        private final Vector3d assemblyAxis = new Vector3d(0.0, 1.0, 0.0);
        private final BearingServoMath.MotorTarget motorTarget =
            new BearingServoMath.MotorTarget();
        private final BearingServoMath.MotorResidual motorResidual =
            new BearingServoMath.MotorResidual();
        private final BearingServoMath.AimVelocity aimVelocity =
            new BearingServoMath.AimVelocity();
        private final BearingServoMath.OperatorMotion operatorMotion =
            new BearingServoMath.OperatorMotion();
        private final BearingServoMath.ParentTraverse parentTraverse =
            new BearingServoMath.ParentTraverse();
        private double aimLandingRemaining;

        private YawLimits yawLimits = YawLimits.UNLIMITED;

        private final Vector3d aimLocalForward =
            new Vector3d();

        private UUID directionSourceId;

        private final Quaterniond childFromDirectionSource =
            new Quaterniond();

        private final Vector3d directionSourceLocalForward =
            new Vector3d();

        /**
         * An empty list means the yaw forward comes from the child hull alone.
         */
        private List<LocalAzimuthObservation> azimuthObservations = List.of();
        private final Vector3d requestedAimDirection =
            new Vector3d();

        private final BearingServoMath.ParentAimTarget parentAimTarget =
            new BearingServoMath.ParentAimTarget();

        private final Vector3d heldAimDirection =
            new Vector3d();

        private final AimCompensation sightCompensation =
            new AimCompensation();

        private List<FiniteAimTarget> finiteTargets = List.of();
        private Vec3 finiteOperatorDirection;
        private boolean finiteCompensationActive;
        private double finiteModeRecoveryRemaining;
        private boolean directionReferenceInitialized;
        private boolean directionReferenceMeasured;
        private long lastAimCommandTick = Long.MIN_VALUE;

        private double nativeZeroDegrees;
        private boolean yawAxis;
        private boolean stabilizeWorld = true;
        private boolean elevationFrameInitialized;
        private double jointToElevationSign = 1.0;
        private double depressionLimitDegrees = 90.0;
        private double elevationLimitDegrees = 90.0;
        private double zeroJointAngleDegrees;

        private Vector3d limitAimDirection(Vector3d direction, Quaterniond parentPose) {
            if (this.yawAxis) {
                Vector3d axis = parentPose.transform(new Vector3d(this.assemblyAxis))
                    .normalize();
                Vector3d currentHeading = new Vector3d(direction).sub(
                    new Vector3d(axis).mul(direction.dot(axis)));
                // The heading is what is left after the component along the yaw axis is removed.
                // Below 1e-6 it is too short to give a direction.
                if (
                    currentHeading.lengthSquared()
                        >= 1.0e-6
                ) {
                    return this.yawLimits.limitDirection(direction, parentPose);
                }
                // Heading is parallel to the yaw axis; fall back to the last requested, then held, direction.
                Vector3d fallback = new Vector3d(this.requestedAimDirection);
                currentHeading.set(fallback).sub(
                    new Vector3d(axis).mul(fallback.dot(axis)));
                if (
                    currentHeading.lengthSquared()
                        >= 1.0e-6
                ) {
                    return this.yawLimits.limitDirection(fallback.normalize(), parentPose);
                }
                fallback.set(this.heldAimDirection);
                currentHeading.set(fallback).sub(
                    new Vector3d(axis).mul(fallback.dot(axis)));
                Vector3d centeredFallback =
                    currentHeading.lengthSquared()
                        < 1.0e-6
                            ? parentPose.transform(this.yawLimits.localCenter())
                            : fallback.normalize();
                return this.yawLimits.limitDirection(centeredFallback, parentPose);
            }

            Vector3d parentUp = parentPose.transform(new Vector3d(0.0, 1.0, 0.0))
                .normalize();
            // The dot product is clamped because rounding can push it past ±1, which would make
            // asin return NaN.
            double sine = Math.clamp(direction.dot(parentUp), -1.0, 1.0);
            double angle = Math.asin(sine);
            double limited = Math.clamp(
                angle,
                -Math.toRadians(this.depressionLimitDegrees),
                Math.toRadians(this.elevationLimitDegrees));
            if (Math.abs(angle - limited) < 1.0e-12) {
                return new Vector3d(direction);
            }

            // Keeps the heading and rebuilds the elevation. A 60 degree request under a 45 degree
            // limit becomes 0.707 horizontal plus 0.707 up.
            Vector3d horizontal = new Vector3d(direction)
                .sub(new Vector3d(parentUp).mul(sine));
            // Straight up or straight down has no heading, so the parent's +Z is used instead.
            if (horizontal.lengthSquared() < 1.0e-12) {
                horizontal = parentPose.transform(new Vector3d(0.0, 0.0, 1.0));
            }
            return horizontal.normalize(Math.cos(limited))
                .add(parentUp.mul(Math.sin(limited))).normalize();
        }

        private void resetFiniteModeHistory() {
            this.operatorMotion.reset();
            this.parentTraverse.reset();
            this.aimLandingRemaining = 0.0;
            this.motorResidual.reset();
            this.motorTarget.reset();
            this.aimVelocity.reset();
            // Starts a half-second recovery window after the history is cleared.
            this.finiteModeRecoveryRemaining = FINITE_RECOVERY_SECONDS;
        }

        private void refreshFiniteDirection(StabilizerAxis bearing) {
            if (this.finiteTargets.isEmpty()) {
                return;
            }
            // A stale aim command or a disabled world stabilization drops every finite target and
            // clears the servo history.
            if (
                !BearingServoMath.liveAimCommand(
                    this.lastAimCommandTick,
                    bearing.getLevel().getGameTime())
                    || !this.stabilizeWorld
            ) {
                resetFiniteModeHistory();
                this.finiteTargets = List.of();
                this.finiteOperatorDirection = null;
                this.finiteCompensationActive = false;
                return;
            }

            Vector3d average = new Vector3d();
            for (FiniteAimTarget target : this.finiteTargets) {
                Vec3 currentDirection = target.currentDirection(bearing.getLevel());
                // If any target has no direction this tick, nothing changes and the previous aim
                // is kept.
                if (currentDirection == null) {
                    return;
                }
                average.add(currentDirection.x, currentDirection.y, currentDirection.z);
            }
            // Targets in opposite directions can cancel each other out; no aim is derived from
            // that.
            if (average.lengthSquared() < 1.0e-12) {
                return;
            }

            double compensationDegrees =
                compensationAngle(bearing, average.normalize(), this.finiteTargets);
            Vector3d requested =
                finiteAxisDirection(
                    bearing,
                    this.finiteTargets,
                    average.normalize());
            requested = limitAimDirection(
                requested.normalize(),
                parentOrientation(bearing, new Quaterniond()));
            this.sightCompensation.request(compensationDegrees, true);
            shiftFiniteDirection(bearing, requested);

            // Compensation only turns on once the held aim matches the request, the operator has
            // stopped moving and no landing time is left. After that it stays on until the finite
            // targets are dropped.
            if (
                !this.finiteCompensationActive
                    && finiteTrackingReady(bearing)
                    && Math.abs(
                        this.operatorMotion.velocity()
                    ) < 1.0e-6
                    && this.aimLandingRemaining <= 0.0
            ) {
                this.finiteCompensationActive = true;
            }
        }

        private boolean finiteTrackingReady(StabilizerAxis bearing) {
            return !this.finiteTargets.isEmpty()
                && this.directionReferenceInitialized
                && BearingServoMath.liveAimCommand(
                    this.lastAimCommandTick,
                    bearing.getLevel().getGameTime())
                && Math.abs(operatorError(
                    bearing,
                    this.heldAimDirection,
                    this.requestedAimDirection)) < 1.0e-5;
        }

        private void measureDirectionReference(StabilizerAxis bearing, Vec3 directionWorld) {
            // A yaw axis takes its reference only once. An elevation axis recalibrates on every
            // call, even when the child is not found.
            if (this.yawAxis && this.directionReferenceMeasured) {
                return;
            }
            if (!this.yawAxis) {
                calibrateElevationDirection(bearing, directionWorld);
            }

            SubLevel child = SubLevelContainer.getContainer(
                bearing.getLevel()).getSubLevel(this.childId);
            if (child == null || child.isRemoved()) {
                return;
            }

            Vector3d world = new Vector3d(directionWorld.x, directionWorld.y, directionWorld.z)
                .normalize();
            if (this.yawAxis) {
                Vector3d axis = worldAxis(bearing, new Vector3d(), null);
                world.sub(new Vector3d(axis).mul(world.dot(axis)));
                // An aim that lies along the yaw axis has no heading to measure, so the call
                // returns.
                if (
                    world.lengthSquared()
                        < 1.0e-8
                ) {
                    return;
                }
            }
            if (this.directionSourceId == null || this.yawAxis) {
                child.logicalPose().orientation().transformInverse(
                    world.normalize(),
                    this.aimLocalForward).normalize();
            } else {
                this.childFromDirectionSource.transform(
                    this.directionSourceLocalForward,
                    this.aimLocalForward).normalize();
            }
            // The first measurement seeds the held, requested and parent-relative aims from the
            // current target and clears the motor residual and aim velocity.
            if (!this.directionReferenceMeasured) {
                this.targetOrientation.transform(this.aimLocalForward, this.heldAimDirection)
                    .normalize();
                this.requestedAimDirection.set(this.heldAimDirection);
                this.parentAimTarget.set(
                    this.heldAimDirection,
                    parentOrientation(bearing, new Quaterniond()));
                this.directionReferenceInitialized = true;
                this.directionReferenceMeasured = true;
                this.motorResidual.reset();
                this.aimVelocity.reset();
            }
        }

        private Vector3d observedForward(
            StabilizerAxis bearing,
            ServerSubLevel child
        ) {
            // The sources are tried in order: the direction-source hull (elevation only), then the
            // averaged azimuth sensors (yaw only), then the child's own forward.
            if (!this.yawAxis && this.directionSourceId != null) {
                SubLevel sourceHull = SubLevelContainer.getContainer(
                    bearing.getLevel()).getSubLevel(this.directionSourceId);
                if (sourceHull != null && !sourceHull.isRemoved()) {
                    return sourceHull.logicalPose().orientation().transform(
                        new Vector3d(this.directionSourceLocalForward)).normalize();
                }
            }
            if (this.yawAxis && !this.azimuthObservations.isEmpty()) {
                Vector3d average = new Vector3d();
                SubLevelContainer container =
                    SubLevelContainer.getContainer(bearing.getLevel());
                for (LocalAzimuthObservation observation : this.azimuthObservations) {
                    SubLevel sensorHull = container.getSubLevel(observation.bodyId());
                    // If any sensor hull is missing, the method falls back to the child's forward
                    // instead of using a partial average.
                    if (sensorHull == null || sensorHull.isRemoved()) {
                        return child.logicalPose().orientation()
                            .transform(new Vector3d(this.aimLocalForward));
                    }
                    Vec3 direction = observation.localDirection();
                    average.add(sensorHull.logicalPose().orientation()
                        .transform(new Vector3d(direction.x, direction.y, direction.z))
                        .normalize());
                }
                if (average.isFinite() && average.lengthSquared() > 1.0e-8) {
                    return average.normalize();
                }
            }
            return child.logicalPose().orientation()
                .transform(new Vector3d(this.aimLocalForward));
        }

        private void rotateMechanically(StabilizerAxis bearing, double degrees) {
            if (Math.abs(degrees) < 1.0e-8) {
                return;
            }
            Vector3d axis = worldAxis(bearing, new Vector3d(), null);
            rotateWithLimit(bearing, axis, degrees);
        }

        private void rotateWithLimit(StabilizerAxis bearing, Vector3d axis, double degrees) {
            if (Math.abs(degrees) < 1.0e-8) {
                return;
            }
            Quaterniond model = rotated(this.targetOrientation, axis, degrees);
            // With yaw limits on, the limits decide how far the forward may advance, and the
            // target turns by the signed angle between the current and the allowed forward.
            if (this.yawAxis) {
                if (!this.yawLimits.enabled()) {
                    this.targetOrientation.set(model);
                    return;
                }
                Quaterniond parent = parentOrientation(bearing, new Quaterniond());
                Vector3d current = this.targetOrientation.transform(
                    new Vector3d(this.aimLocalForward));
                Vector3d allowed =
                    this.yawLimits.advance(
                        current,
                        parent,
                        Math.toRadians(degrees),
                        bearing.yawSign());
                double allowedDelta =
                    BearingServoMath.signedDirectionAngle(current, allowed, axis);
                this.targetOrientation.set(rotated(
                    this.targetOrientation,
                    axis,
                    Math.toDegrees(allowedDelta)));
                return;
            }

            double currentJointAngle =
                canonicalJointAngleDegrees(bearing, this.targetOrientation);
            // Unwrapping near the current angle stops a step across the ±180 seam from looking
            // like a 360 degree jump.
            double modelJointAngle = unwrapNear(
                canonicalJointAngleDegrees(bearing, model), currentJointAngle);
            if (this.elevationFrameInitialized) {
                double modelPitch = physicalElevationDegrees(bearing, model);
                if (
                    modelPitch >= -this.depressionLimitDegrees - 1.0e-8
                        && modelPitch <= this.elevationLimitDegrees + 1.0e-8
                ) {
                    this.targetOrientation.set(model);
                    return;
                }

                double currentPitch = physicalElevationDegrees(bearing, this.targetOrientation);
                if (
                    currentPitch < -this.depressionLimitDegrees - 1.0e-8
                        || currentPitch > this.elevationLimitDegrees + 1.0e-8
                ) {
                    // A target already outside the pitch limits is left alone here; only
                    // clampTargetPitch moves it back.
                    return;
                }

                // Bisect for the largest fraction of the rotation that stays within the pitch limits.
                double low = 0.0;
                double high = 1.0;
                // Twenty-eight halvings narrow the accepted fraction of the step to within about
                // 4e-9. Only fractions that were tested inside the limits are ever kept.
                for (int i = 0; i < 28; i++) {
                    double mid = (low + high) * 0.5;
                    Quaterniond candidate = rotated(this.targetOrientation, axis, degrees * mid);
                    double pitch = physicalElevationDegrees(bearing, candidate);
                    if (pitch >= -this.depressionLimitDegrees && pitch <= this.elevationLimitDegrees) {
                        low = mid;
                    } else {
                        high = mid;
                    }
                }
                this.targetOrientation.set(rotated(this.targetOrientation, axis, degrees * low));
                return;
            }

            // Joint angles are unwrapped around the zero angle before the sign is applied. With
            // zero 170 and joint -175, the unwrapped angle is 185, so the physical angle is 15
            // times the sign.
            double currentPhysical =
                (unwrapNear(currentJointAngle, this.zeroJointAngleDegrees)
                    - this.zeroJointAngleDegrees) * this.jointToElevationSign;
            double modelPhysical =
                (unwrapNear(modelJointAngle, this.zeroJointAngleDegrees)
                    - this.zeroJointAngleDegrees) * this.jointToElevationSign;
            double clampedModelPhysical = Mth.clamp(
                modelPhysical,
                -this.depressionLimitDegrees,
                this.elevationLimitDegrees);
            double modelDelta = modelPhysical - currentPhysical;
            if (Math.abs(modelDelta) < 1.0e-9) {
                return;
            }
            // The fraction of the step that stays in range, assuming the angle changes linearly
            // with the rotation. With current 10, model 20 and limit 15, the scale is 0.5. Outside
            // the range, a step back toward it gets a scale of at least 1, clamped to 1. A step
            // further out gets a negative scale, clamped to 0.
            double scale = Mth.clamp((clampedModelPhysical - currentPhysical) / modelDelta, 0.0, 1.0);
            this.targetOrientation.set(
                rotated(this.targetOrientation, axis, degrees * scale));
        }

        /**
         * The delta is pre-multiplied, so the rotation is about a world axis. The input quaternion
         * is copied and is not changed.
         */
        private static Quaterniond rotated(Quaterniond orientation, Vector3d axis, double degrees) {
            Quaterniond delta = new Quaterniond().rotationAxis(
                Math.toRadians(degrees), axis.x, axis.y, axis.z);
            return delta.mul(new Quaterniond(orientation)).normalize();
        }

        /**
         * Carries the parent's tilt over to the target but not its turn about the bearing axis, so
         * the bearing keeps holding its aim while the hull spins under it.
         */
        private void inheritParentSwing(StabilizerAxis bearing) {
            Quaterniond parent = parentOrientation(bearing, new Quaterniond());
            Quaterniond parentDelta = new Quaterniond(parent)
                .mul(new Quaterniond(this.lastParentOrientation).conjugate())
                .normalize();
            // Split the parent's rotation into twist about the bearing axis and the remaining swing.
            Vector3d previousAxis = worldAxis(bearing, new Vector3d(), this.lastParentOrientation);
            // Swing-twist split: the twist keeps the delta's w and the part of its vector that
            // lies along the axis; the swing is delta times the inverse twist. The axis comes from
            // the previous parent pose because the delta starts there.
            double projection = parentDelta.x * previousAxis.x
                + parentDelta.y * previousAxis.y
                + parentDelta.z * previousAxis.z;
            Quaterniond twist = new Quaterniond(
                previousAxis.x * projection,
                previousAxis.y * projection,
                previousAxis.z * projection,
                parentDelta.w);
            // A near-zero twist happens when the parent turned 180 degrees about an axis at right
            // angles to the bearing; the whole delta is then treated as swing.
            if (twist.lengthSquared() < 1.0e-12) {
                twist.identity();
            } else {
                twist.normalize();
            }
            Quaterniond swing = new Quaterniond(parentDelta)
                .mul(new Quaterniond(twist).conjugate())
                .normalize();
            swing.mul(this.targetOrientation, this.targetOrientation).normalize();
            // Must follow the update, or the next tick applies the same parent delta a second
            // time.
            this.lastParentOrientation.set(parent);
        }

        private void inheritFullParentRotation(StabilizerAxis bearing) {
            Quaterniond parent = parentOrientation(bearing, new Quaterniond());
            Quaterniond parentDelta = new Quaterniond(parent)
                .mul(new Quaterniond(this.lastParentOrientation).conjugate())
                .normalize();
            parentDelta.mul(this.targetOrientation, this.targetOrientation).normalize();
            this.lastParentOrientation.set(parent);
        }

        private void clampTargetPitch(StabilizerAxis bearing) {
            // With yaw limits on, the target, and the held aim once it has been initialized, are
            // turned back inside the limits. The native zero is then taken from the forward at
            // joint angle 0.
            if (this.yawAxis) {
                if (!this.yawLimits.enabled()) {
                    this.nativeZeroDegrees = 0.0;
                    return;
                }
                Quaterniond parent = parentOrientation(bearing, new Quaterniond());
                Vector3d currentForward = this.targetOrientation.transform(
                    new Vector3d(this.aimLocalForward));
                Vector3d allowedForward =
                    this.yawLimits.limitDirection(currentForward, parent);
                Vector3d yawAxis = worldAxis(bearing, new Vector3d(), null);
                this.targetOrientation.set(rotated(
                    this.targetOrientation,
                    yawAxis,
                    Math.toDegrees(BearingServoMath.signedDirectionAngle(
                        currentForward,
                        allowedForward,
                        yawAxis))));
                if (this.directionReferenceInitialized) {
                    this.heldAimDirection.set(
                        this.yawLimits.limitDirection(this.heldAimDirection, parent));
                }
                Vector3d zeroForward = orientationForJointAngle(bearing, 0.0)
                    .transform(new Vector3d(this.aimLocalForward));
                this.nativeZeroDegrees =
                    this.yawLimits.nativeCenterDegrees(
                        zeroForward,
                        parent,
                        bearing.yawSign());
                return;
            }
            if (this.elevationFrameInitialized) {
                // Newton steps using a numerical derivative of elevation with respect to rotation.
                for (int i = 0; i < 6; i++) {
                    double currentElevation = physicalElevationDegrees(bearing, this.targetOrientation);
                    double clampedElevation = Mth.clamp(
                        currentElevation,
                        -this.depressionLimitDegrees,
                        this.elevationLimitDegrees);
                    double elevationError = clampedElevation - currentElevation;
                    if (Math.abs(elevationError) <= 1.0e-7) {
                        break;
                    }
                    Vector3d axis = worldAxis(bearing, new Vector3d(), null);
                    double probeDegrees = 0.25;
                    double positive = physicalElevationDegrees(
                        bearing, rotated(this.targetOrientation, axis, probeDegrees));
                    double negative = physicalElevationDegrees(
                        bearing, rotated(this.targetOrientation, axis, -probeDegrees));
                    double slope = (positive - negative) / (probeDegrees * 2.0);
                    if (Math.abs(slope) < 1.0e-6) {
                        break;
                    }
                    this.targetOrientation.set(rotated(
                        this.targetOrientation,
                        axis,
                        Mth.clamp(elevationError / slope, -45.0, 45.0)));
                }
                return;
            }

            double currentJointAngle =
                canonicalJointAngleDegrees(bearing, this.targetOrientation);
            double currentPhysical =
                (unwrapNear(currentJointAngle, this.zeroJointAngleDegrees)
                    - this.zeroJointAngleDegrees) * this.jointToElevationSign;
            double clampedPhysical = Mth.clamp(
                currentPhysical,
                -this.depressionLimitDegrees,
                this.elevationLimitDegrees);
            if (Math.abs(clampedPhysical - currentPhysical) <= 1.0e-8) {
                return;
            }
            Vector3d axis = worldAxis(bearing, new Vector3d(), null);
            double probeDegrees = 0.1;
            Quaterniond probe = rotated(this.targetOrientation, axis, probeDegrees);
            double probeAngle =
                unwrapNear(canonicalJointAngleDegrees(bearing, probe), currentJointAngle);
            // Forward difference of joint degrees per world degree of rotation. With derivative
            // -1, sign 1 and 5 degrees of excess elevation, the target turns 5 world degrees.
            double derivative = (probeAngle - currentJointAngle) / probeDegrees;
            if (Math.abs(derivative) <= 1.0e-6) {
                return;
            }
            double worldDegrees =
                (clampedPhysical - currentPhysical)
                    / (derivative * this.jointToElevationSign);
            this.targetOrientation.set(rotated(this.targetOrientation, axis, worldDegrees));
        }

        private double physicalElevationDegrees(
            StabilizerAxis bearing,
            Quaterniond childOrientation) {
            Vector3d childForward = new Quaterniond(childOrientation)
                .transform(new Vector3d(this.elevationLocalForward)).normalize();
            Vector3d parentUp = parentOrientation(bearing, new Quaterniond())
                .transform(new Vector3d(0.0, 1.0, 0.0)).normalize();
            // Degrees above the parent's horizontal plane, in the range -90 to 90.
            return Math.toDegrees(Math.asin(Mth.clamp(childForward.dot(parentUp), -1.0, 1.0)));
        }

        private double canonicalJointAngleDegrees(
            StabilizerAxis bearing,
            Quaterniond childOrientation) {
            double jointAngle = bearing.jointAngle(
                parentOrientation(bearing, new Quaterniond()),
                childOrientation);
            // A non-finite joint angle is read as the zero angle, so it maps to a physical angle
            // of 0.
            return Double.isFinite(jointAngle) ? jointAngle : this.zeroJointAngleDegrees;
        }

        private Quaterniond orientationForJointAngle(
            StabilizerAxis bearing,
            double jointAngleDegrees) {
            return bearing.orientation(
                parentOrientation(bearing, new Quaterniond()),
                jointAngleDegrees);
        }

        /**
         * Returns the angle shifted by whole turns to lie within 180 degrees of the reference.
         * With angle 350 and reference 10, the result is -10.
         */
        private static double unwrapNear(double angle, double reference) {
            return reference + Mth.wrapDegrees(angle - reference);
        }
    }

    /**
     * The direction is in the body's local frame and is turned into world space with that body's
     * current orientation.
     */
    public record LocalAzimuthObservation(UUID bodyId, Vec3 localDirection) {}
}
