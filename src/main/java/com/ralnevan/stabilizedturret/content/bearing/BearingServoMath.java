package com.ralnevan.stabilizedturret.content.bearing;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;

public final class BearingServoMath {
    private BearingServoMath() {
    }

    public static double wrapRadians(double angle) {
        // The result lies in (-pi, pi]. For example, 3pi/2 becomes -pi/2. NaN or infinite input
        // gives NaN.
        return Math.atan2(Math.sin(angle), Math.cos(angle));
    }

    /** Builds the hinge joint frame from a facing and its zero angle. */
    public static Quaterniond hingeFrame(Quaterniondc facing, double zeroRadians) {
        // rotateY and rotateZ act in the local frame, so the zero angle is applied before the
        // quarter turn about Z.
        return new Quaterniond(facing).rotateY(-zeroRadians).rotateZ(Math.PI * 0.5);
    }

    public static double jointAngle(Quaterniondc parentFrame, Quaterniondc childFrame) {
        Quaterniond relative = new Quaterniond(parentFrame).conjugate().mul(childFrame).normalize();
        // The twist about local X is 2*atan2(x, w). The wrap is needed because this spans (-2pi,
        // 2pi], and because q and -q differ by 2pi here.
        return wrapRadians(2.0 * Math.atan2(relative.x, relative.w));
    }

    /** Removes the measured twist from the base frame. */
    public static Quaterniond yawMotorFrame(Quaterniondc baseFrame, double measuredTwist) {
        return new Quaterniond(baseFrame).rotateX(-wrapRadians(measuredTwist));
    }

    /**
     * A ray perpendicular to both the plate axis and world up; falls back to +Z when the two
     * are parallel.
     */
    public static Vector3d startupLocalRay(Vector3d plateAxis) {
        Vector3d ray = new Vector3d(plateAxis).cross(new Vector3d(0.0, 1.0, 0.0));
        // A squared length below 1e-8 means the axis is within about 1e-4 rad of vertical, for a
        // unit axis.
        if (ray.lengthSquared() < 1.0E-8) {
            ray.set(0.0, 0.0, 1.0);
        }
        return ray.normalize();
    }

    /**
     * Rotational inertia from a mass center, seen through the offset joint anchor.
     * Parallel-axis theorem gives perpendicular term I + m(|d|^2 - (d.axis)^2).
     */
    public static double pivotInertia(double centerInertia, double mass, Vector3d centerToAnchor,
                                      Vector3d localAxis) {
        double axial = centerToAnchor.dot(localAxis);
        // The inner max guards against rounding when d lies along the axis. The floor keeps the
        // inertia at least 0.01. With mass 2, d = (1,0,0) and axis +Y, the term adds 2.
        return Math.max(0.01, centerInertia
                + mass * Math.max(0.0, centerToAnchor.lengthSquared() - axial * axial));
    }

    public record Motor(double stiffness, double damping, double maxTorque) {
    }

    public static Motor motor(double childInertia, double parentInertia) {
        double child = Math.max(0.01, childInertia);
        // An infinite or non-positive parent inertia counts as an immovable parent, so only the
        // child inertia is used. Two equal inertias of 1 give an effective inertia of 0.5.
        double effective = Double.isFinite(parentInertia) && parentInertia > 0.0
                ? 1.0 / (1.0 / child + 1.0 / parentInertia) : child;
        double frequency = 240.0;
        // Stiffness I*w^2 and damping 2*I*w make the joint critically damped at w = 240 rad/s. For
        // an effective inertia of 1 this gives 57600, 480 and a torque cap of 3600.
        double mass = effective * frequency * frequency;
        return new Motor(mass, 2.0 * effective * frequency, effective * 3600.0);
    }

    /**
     * Leads the position by one step of the position rate plus the damping lag of the
     * velocity rate.
     */
    public static double servoGoal(double position, double positionRate, double velocityRate,
                                   double dt, Motor motor) {
        // The extra lead velocityRate*damping/stiffness equals velocityRate*2/240, so the spring
        // term supplies the damping force at that rate. For example, 1 rad/s leads by 1/120 rad.
        return wrapRadians(position + positionRate * dt + velocityRate * motor.damping()
                / motor.stiffness());
    }

    /** World-space goal that moves at the operator rate plus the parent rate. */
    public static double manualWorldMotorGoal(double position, double operatorRate,
                                              double parentRate, double dt, Motor motor) {
        return servoGoal(position, operatorRate + parentRate,
                operatorRate + parentRate, dt, motor);
    }

    /** Average rate that the PD motor gives to a target that stays at its held rate. */
    public static double heldTargetVelocityRate(double rate, double dt, Motor motor) {
        // The negated test also returns 0 when damping is NaN.
        if (!(motor.damping() > 0.0)) {
            return 0.0;
        }
        double ratio = dt * motor.stiffness() / motor.damping();
        // The weight is r/(e^r - 1). Below 1e-6 its series 1 - r/2 avoids 0/0. Above 700, e^r
        // overflows toward infinity, so the weight is taken as 0. With k/c = 120 and dt 0.05, r =
        // 6 and the weight is about 0.015.
        double weight = ratio < 1.0E-6 ? 1.0 - ratio * 0.5
                : ratio < 700.0 ? ratio / Math.expm1(ratio) : 0.0;
        return rate * weight;
    }

    /** Limits the motor goal to half of the remaining travel toward the aim goal. */
    public static double boundAimMotorGoal(double motorGoal, double aimGoal, double measured) {
        double step = wrapRadians(motorGoal - measured);
        double remaining = wrapRadians(aimGoal - measured);
        if (Math.abs(remaining) < 1.0E-9) {
            return wrapRadians(aimGoal);
        }
        double landing = remaining * 0.5;
        // The step may never point against the remaining travel and may cover at most half of it.
        // With measured 0 and aim 0.4, a goal of 0.5 becomes 0.2 and a goal of -0.1 becomes 0.
        step = Math.clamp(step, Math.min(0.0, landing), Math.max(0.0, landing));
        return wrapRadians(measured + step);
    }

    /** Bound only the operator's manual addition above the lower carrier's motion. */
    public static double boundOperatorMotorGoal(double motorGoal, double aimGoal,
                                                double measured, double carrierPrediction) {
        // The carrier prediction is taken out before bounding and added back afterwards, so only
        // the operator's addition is limited.
        return wrapRadians(boundAimMotorGoal(wrapRadians(motorGoal - carrierPrediction),
                aimGoal, measured) + carrierPrediction);
    }

    /** Pulls the motor goal back by the part of the world rate that would overshoot the remaining travel. */
    public static double brakeAimMotorGoal(double motorGoal, double remaining,
                                           double worldRate, double dt, Motor motor) {
        // dt must be positive. Only the world rate beyond remaining/dt is removed, and it is
        // converted to an angle with the same damping/stiffness lead as servoGoal.
        double allowedRate = Math.clamp(worldRate, Math.min(0.0, remaining / dt),
                Math.max(0.0, remaining / dt));
        return wrapRadians(motorGoal - (worldRate - allowedRate)
                * motor.damping() / motor.stiffness());
    }

    /** Tracks a direction through its directional rate instead of an unwrapped spherical coordinate. */
    public static final class AimVelocity {
        private final Vector3d previous = new Vector3d();
        private final Vector3d previousReference = new Vector3d();
        private boolean initialized;

        public void reset() {
            initialized = false;
        }

        public double sample(Vector3d current, Vector3d localAxis, double dt) {
            double rate = initialized
                    ? signedDirectionAngle(previous, current, localAxis) / dt : 0.0;
            previous.set(current);
            initialized = true;
            return rate;
        }

        /** Separate operator correction, measured in parent space, from commanded support motion. */
        public double sampleCompensated(Vector3d current, Vector3d compensatedReference,
                Vector3d commandedReference, Quaterniondc parent, Vector3d localAxis, double dt) {
            // Both directions are taken into the current parent frame, so the stored previous
            // vectors are compared in parent-local coordinates.
            Vector3d localCurrent = parent.transformInverse(new Vector3d(current));
            Vector3d localReference = parent.transformInverse(new Vector3d(compensatedReference));
            double rate = 0.0;
            if (initialized) {
                double actual = signedDirectionAngle(previous, localCurrent, localAxis);
                double stabilization = signedDirectionAngle(
                        previousReference, localReference, localAxis);
                rate = operatorCorrection(actual, stabilization) / dt;
            }
            previous.set(localCurrent);
            // The next stabilization angle is measured from the commanded reference, not the
            // compensated one. The difference between the two therefore ends up in the operator
            // part.
            parent.transformInverse(new Vector3d(commandedReference), previousReference);
            initialized = true;
            return rate;
        }
    }

    /** Removes the stabilization part of a correction, leaving the operator's part. */
    public static double operatorCorrection(double actualParentRelative,
                                            double stabilizationCommand) {
        return wrapRadians(actualParentRelative - stabilizationCommand);
    }

    /** Carries a world direction along with the parent's rotation since the last observation. */
    public static final class ParentTraverse {
        private final Quaterniond previousParent = new Quaterniond();
        private boolean initialized;

        public void reset() {
            initialized = false;
        }

        public Vector3d carriedDirection(Vector3d target, Quaterniondc currentParent) {
            if (!initialized) {
                return new Vector3d(target);
            }
            // This applies the parent rotation since the last observe: current * previous^-1. Call
            // it before observe, or the rotation is the identity.
            return currentParent.transform(previousParent
                    .transformInverse(new Vector3d(target)));
        }

        public void observe(Quaterniondc currentParent) {
            previousParent.set(currentParent);
            initialized = true;
        }
    }

    /**
     * Limits the parent travel to the head error when both point the same way and the travel
     * would reach past it.
     */
    public static double boundParentTraverse(double headError, double parentTravel) {
        // The travel is capped only when it has the same sign as the error and reaches past it.
        // Error 0.1 with travel 0.3 gives 0.1, while travel -0.3 is returned unchanged.
        if (headError * parentTravel > 0.0 && Math.abs(parentTravel) >= Math.abs(headError)) {
            return headError;
        }
        return parentTravel;
    }

    /** True when the head error is larger than the distance the joint needs to stop from maxSpeed. */
    public static boolean followParentDuringTraverse(double headError, double maxSpeed, double dt) {
        double acceleration = Math.max(Math.toRadians(720.0), maxSpeed * 24.0);
        // This is the same stopping distance as in OperatorMotion: one tick at maxSpeed plus
        // v^2/(2a). For maxSpeed pi and dt 0.05, a = 24*pi, giving 0.157 + 0.065, about 0.22 rad.
        double landing = Math.max(1.0E-6, maxSpeed * dt + maxSpeed * maxSpeed / (2.0 * acceleration));
        return maxSpeed > 0.0 && Math.abs(headError) > landing;
    }

    /** Remembers the part of a correction that was not applied yet and steps toward the rest. */
    public static final class StabilizedAimMotion {
        private double remaining;
        private boolean initialized;

        public void reset() {
            initialized = false;
            remaining = 0.0;
        }

        public boolean initialized() {
            return initialized;
        }

        public double compensation(double previousGoalErrorNow) {
            return compensation(previousGoalErrorNow, true);
        }

        public double compensation(double previousGoalErrorNow, boolean circular) {
            double difference = previousGoalErrorNow - remaining;
            // Returns 0 until the first record.
            if (!initialized) {
                return 0.0;
            }
            return circular ? wrapRadians(difference) : difference;
        }

        public double advance(double totalCorrection, double compensation, double maxStep) {
            return advance(totalCorrection, compensation, maxStep, true);
        }

        public double advance(double totalCorrection, double compensation, double maxStep,
                boolean circular) {
            double headError = totalCorrection - compensation;
            if (circular) {
                headError = wrapRadians(headError);
            }
            double limit = Math.max(0.0, maxStep);
            // A negative maxStep is treated as 0.
            return compensation + Math.clamp(headError, -limit, limit);
        }

        public void record(double totalCorrection, double appliedTravel) {
            record(totalCorrection, appliedTravel, true);
        }

        public void record(double totalCorrection, double appliedTravel, boolean circular) {
            // The stored remainder is the part not yet applied. Pass circular as false for axes
            // that do not wrap.
            remaining = totalCorrection - appliedTravel;
            if (circular) {
                remaining = wrapRadians(remaining);
            }
            initialized = true;
        }
    }

    /** Small integrated correction for a motor goal, cleared when the error grows large. */
    public static final class MotorResidual {
        private double correction;

        public void reset() {
            correction = 0.0;
        }

        public double update(double goal, double measured) {
            return updateWithGain(goal, measured, 0.4, Math.toRadians(1.0));
        }

        /** Gain scaled by the time step. */
        public double update(double goal, double measured, double dt) {
            return updateWithGain(goal, measured,
                    Math.clamp(6.0 * dt, 0.0, 0.1), Math.toRadians(2.0));
        }

        private double updateWithGain(double goal, double measured, double gain,
                double limit) {
            double error = wrapRadians(goal - measured);
            // An error above 2 degrees clears the integral instead of accumulating it.
            if (Math.abs(error) > Math.toRadians(2.0)) {
                correction = 0.0;
            } else {
                correction = Math.clamp(correction + error * gain, -limit, limit);
            }
            return correction;
        }
    }

    /** Pitch limits that widen at once and narrow at a bounded rate. */
    public static final class PitchStops {
        private boolean initialized;
        private double min;
        private double max;
        private boolean transitioning;

        public void reset() {
            initialized = false;
        }

        public void update(double requestedMin, double requestedMax, double measured, double dt) {
            if (!initialized) {
                // On the first update the stops are widened to include the measured angle, so the
                // current pose is never outside them.
                min = Math.min(requestedMin, wrapRadians(measured));
                max = Math.max(requestedMax, wrapRadians(measured));
                initialized = true;
            }
            double step = Math.toRadians(60.0) * dt;
            // Widening takes effect at once, while narrowing moves at 60 deg/s. With dt 0.05 that
            // is 3 degrees per call. requestedMin must not exceed requestedMax, or Math.clamp in
            // goal throws.
            min = requestedMin <= min ? requestedMin : Math.min(requestedMin, min + step);
            max = requestedMax >= max ? requestedMax : Math.max(requestedMax, max - step);
            transitioning = Math.abs(min - requestedMin) > 1.0E-10
                    || Math.abs(max - requestedMax) > 1.0E-10;
        }

        public boolean transitioning() {
            return transitioning;
        }

        public double goal(double requested, double measured, double dt) {
            double goal = wrapRadians(requested);
            if (transitioning) {
                double step = Math.toRadians(60.0) * dt;
                // While the stops narrow, the goal moves at most 60 deg/s away from the measured
                // angle.
                goal = wrapRadians(measured)
                        + Math.clamp(wrapRadians(goal - measured), -step, step);
            }
            return Math.clamp(goal, min, max);
        }

        public double min() {
            return min;
        }

        public double max() {
            return max;
        }
    }

    /** Yaw limits around a tracked reference angle; they narrow at a bounded rate. */
    public static final class YawStops {
        private boolean initialized;
        private boolean transitioning;
        private double min;
        private double max;
        private double reference;

        public void reset() {
            initialized = false;
        }

        public void update(double requestedMin, double requestedMax, double measured, double dt) {
            double wrapped = wrapRadians(measured);
            // While stops are narrowing, the reference is unwrapped by adding the wrapped change,
            // so it can pass +-pi without a jump. Otherwise it snaps to the wrapped measured
            // angle.
            reference = !initialized || !transitioning ? wrapped
                    : reference + wrapRadians(wrapped - reference);
            if (!initialized) {
                min = Math.min(requestedMin, reference);
                max = Math.max(requestedMax, reference);
                initialized = true;
            }
            double step = Math.toRadians(60.0) * dt;
            min = requestedMin <= min ? requestedMin : Math.min(requestedMin, min + step);
            max = requestedMax >= max ? requestedMax : Math.max(requestedMax, max - step);
            transitioning = Math.abs(min - requestedMin) > 1.0E-10
                    || Math.abs(max - requestedMax) > 1.0E-10;
        }

        public boolean transitioning() {
            return transitioning;
        }

        public double reference() {
            return reference;
        }

        public double min() {
            return min;
        }

        public double max() {
            return max;
        }

        public double goal(double requested, double dt) {
            double goal = wrapRadians(requested);
            if (transitioning) {
                double step = Math.toRadians(60.0) * dt;
                goal = reference + Math.clamp(wrapRadians(goal - reference), -step, step);
            }
            return Math.clamp(goal, min, max);
        }

        public double nativeMin() {
            // The native limits are offsets from the reference, held within a quarter turn each
            // way.
            return Math.clamp(min - reference, -Math.PI * 0.5, Math.PI * 0.5);
        }

        public double nativeMax() {
            return Math.clamp(max - reference, -Math.PI * 0.5, Math.PI * 0.5);
        }

        public double motorGoal(double goal) {
            return Math.clamp(goal, nativeMin(), nativeMax());
        }
    }

    /** Rate-limited target position that follows the desired angle. */
    public static final class Trajectory {
        private double position;
        private boolean initialized;

        public void reset(double angle) {
            position = angle;
            initialized = true;
        }

        public double advance(double desired, double measured, double maxSpeed, double dt) {
            // The first advance starts from the measured angle.
            if (!initialized) {
                reset(measured);
            }
            // The held position is moved to within pi of the measured angle, so a wrap of either
            // value cannot turn into a full-turn step. With maxSpeed 2 and dt 0.05, the position
            // moves at most 0.1 rad.
            position = measured + wrapRadians(position - measured);
            double error = wrapRadians(desired - position);
            double speed = Math.max(0.0, maxSpeed);
            position += Math.clamp(error, -speed * dt, speed * dt);
            return wrapRadians(position);
        }
    }

    /** Speed- and acceleration-limited approach that stops exactly on the error. */
    public static final class OperatorMotion {
        private double velocity;

        public void reset() {
            velocity = 0.0;
        }

        public double velocity() {
            return velocity;
        }

        /** Resets the velocity when it points against a non-zero error. */
        public boolean restartIfReversing(double error) {
            // A near-zero error never restarts. A velocity of zero counts as not reversing.
            if (!(Math.abs(error) < 1.0E-8) && !(velocity * error >= 0.0)) {
                reset();
                return true;
            }
            return false;
        }

        public double advance(double error, double speed, double dt) {
            return advanceWithAcceleration(error, speed, dt,
                    Math.max(Math.toRadians(720.0), speed * 24.0));
        }

        /** Lower acceleration, reaching full speed after 0.8 seconds. */
        public double advanceDamped(double error, double speed, double dt) {
            // With this acceleration, full speed is reached after 0.8 s. The 1e-6 floor keeps the
            // acceleration positive when speed is 0.
            return advanceWithAcceleration(error, speed, dt,
                    Math.max(1.0E-6, speed / 0.8));
        }

        /** Bounded approach using the caller's velocity budget and acceleration cap. */
        private double advanceWithAcceleration(double error, double speed, double dt,
                double acceleration) {
            speed = Math.max(0.0, speed);
            // A zero or negative dt, zero speed or a negligible error stops the motion and clears
            // the velocity.
            if (dt <= 0.0 || speed == 0.0 || Math.abs(error) < 1.0E-8) {
                reset();
                return 0.0;
            }
            velocity = Math.clamp(velocity, -speed, speed);
            // The braking speed solves v*dt + v^2/(2a) = |error|: one tick at v, then braking at
            // the given acceleration. For a = 4*pi, error 0.1 and dt 0.05 this gives about 1.08
            // rad/s.
            double brakingSpeed = Math.sqrt(2.0 * acceleration * Math.abs(error)
                    + acceleration * acceleration * dt * dt) - acceleration * dt;
            double requested = Math.copySign(Math.min(speed, brakingSpeed), error);
            double previous = velocity;
            velocity += Math.clamp(requested - velocity, -acceleration * dt, acceleration * dt);
            // The step uses the trapezoid of the old and new velocity. If that step would reach or
            // pass the error in its direction, the exact error is returned and the velocity drops
            // to zero, so the motion lands without overshoot.
            double step = (previous + velocity) * 0.5 * dt;
            if (Math.abs(step) >= Math.abs(error) && step * error > 0.0) {
                reset();
                return error;
            }
            return step;
        }
    }

    /** An aim command stays live for the tick it was sent and the next one. */
    public static boolean liveAimCommand(long commandTick, long currentTick) {
        // Long.MIN_VALUE marks that no command exists. A command sent in the future is not live.
        return commandTick != Long.MIN_VALUE && currentTick >= commandTick
                && currentTick - commandTick <= 1L;
    }

    /** The operator's pointing direction in the carrier frame. */
    public static final class ParentAimTarget {
        private final Vector3d localDirection = new Vector3d();

        public void set(Vector3d worldDirection, Quaterniondc parent) {
            // The target is stored in the carrier frame, so it turns with the carrier.
            parent.transformInverse(new Vector3d(worldDirection), localDirection).normalize();
        }

        public Vector3d worldDirection(Quaterniondc parent) {
            return parent.transform(new Vector3d(localDirection));
        }
    }

    public static double stabilizationRate(Vector3d direction, Vector3d axis,
                                           Vector3d parentAngularVelocity) {
        // The result is the negated rate around the axis that the parent rotation gives the
        // direction, divided by the squared sine of its angle to the axis. Within about 0.06
        // degrees of the axis, that division is replaced by the plain axis spin. Direction and
        // axis are taken as unit vectors.
        double axial = Math.clamp(direction.dot(axis), -1.0, 1.0);
        double transverseSqr = 1.0 - axial * axial;
        if (transverseSqr < 1.0E-6) {
            return -parentAngularVelocity.dot(axis);
        }
        return (axial * parentAngularVelocity.dot(direction)
                - parentAngularVelocity.dot(axis)) / transverseSqr;
    }

    /** Estimates the motor target rate and predicts the carrier's part of it. */
    public static final class MotorTarget {
        private boolean initialized;
        private double previous;
        private boolean carrierInitialized;
        private double previousCarrierRate;
        private double carrierRateChange;

        public void reset() {
            initialized = false;
            carrierInitialized = false;
            carrierRateChange = 0.0;
        }

        public boolean hasCarrierPrediction(double threshold) {
            return carrierInitialized
                    && (Math.abs(previousCarrierRate) > threshold || Math.abs(carrierRateChange) > threshold);
        }

        public double velocity(double position, double initialVelocity, double dt) {
            // The first call after reset returns the given initial velocity.
            double rate = initialized ? wrapRadians(position - previous) / dt : initialVelocity;
            previous = position;
            initialized = true;
            return rate;
        }

        public double predictHeldRate(double position, double initialVelocity, double averageOperatorRate,
                double terminalOperatorRate, double dt) {
            double rate = velocity(position, initialVelocity, dt);
            // The carrier rate is the measured rate with the operator's average rate removed. The
            // prediction adds the smoothed rate change and the operator's terminal rate.
            double carrierRate = rate - averageOperatorRate;
            double change = carrierInitialized ? carrierRate - previousCarrierRate : 0.0;
            // Exponential smoothing of the per-tick change with a 0.5 s time constant.
            carrierRateChange += (change - carrierRateChange) * -Math.expm1(-2.0 * dt);
            previousCarrierRate = carrierRate;
            carrierInitialized = true;
            return carrierRate + carrierRateChange + terminalOperatorRate;
        }
    }

    /** Moves the held direction toward the requested one by at most the given rate around the axis. */
    public static Vector3d advanceAimDirection(Vector3d held, Vector3d requested, Vector3d axis,
                                               double maxRadiansPerSecond, double dt) {
        double angle = signedDirectionAngle(held, requested, axis);
        double step = Math.clamp(angle, -Math.max(0.0, maxRadiansPerSecond) * dt,
                Math.max(0.0, maxRadiansPerSecond) * dt);
        return rotateAimDirection(held, requested, axis, step);
    }

    /**
     * Rotates the held direction by a signed step around the axis, taking its height along the
     * axis from the requested direction.
     */
    public static Vector3d rotateAimDirection(Vector3d held, Vector3d requested, Vector3d axis,
                                              double step) {
        double axial = Math.clamp(requested.dot(axis), -1.0, 1.0);
        // The heading comes from held, or from requested when held lies on the axis. If both lie
        // on the axis, requested is returned unchanged.
        Vector3d transverse = new Vector3d(held).sub(new Vector3d(axis).mul(held.dot(axis)));
        if (transverse.lengthSquared() < 1.0E-12) {
            transverse.set(requested).sub(new Vector3d(axis).mul(axial));
        }
        if (transverse.lengthSquared() < 1.0E-12) {
            return new Vector3d(requested);
        }
        // The scale sqrt(1 - axial^2) plus the axial part keeps the result a unit vector at
        // requested's height. The axis must be a unit vector.
        transverse.normalize(Math.sqrt(Math.max(0.0, 1.0 - axial * axial)));
        new Quaterniond().rotationAxis(step, axis.x, axis.y, axis.z).transform(transverse);
        return transverse.add(new Vector3d(axis).mul(axial)).normalize();
    }

    /** Steps the pitch of the held direction toward the requested pitch along the barrel heading. */
    public static Vector3d advancePitchDirection(Vector3d held, Vector3d requested, Vector3d axis,
                                                 Vector3d barrelHeading, Quaterniondc parent, double step) {
        Vector3d next = rotateAimDirection(pitchDirection(held, barrelHeading, parent),
                pitchDirection(requested, barrelHeading, parent), axis, step);
        // The result keeps the stepped pitch but takes its horizontal heading from requested.
        return pitchDirection(next, requested, parent);
    }

    /**
     * Direction with the requested height along the parent's up axis and the horizontal heading
     * of the barrel; falls back to the parent's forward when the heading is vertical.
     */
    public static Vector3d pitchDirection(Vector3d requested, Vector3d barrelHeading, Quaterniondc parent) {
        Vector3d up = parent.transform(new Vector3d(0.0, 1.0, 0.0)).normalize();
        double vertical = Math.clamp(requested.dot(up), -1.0, 1.0);
        Vector3d horizontal = new Vector3d(barrelHeading).sub(new Vector3d(up).mul(barrelHeading.dot(up)));
        if (horizontal.lengthSquared() < 1.0E-12) {
            // Parent forward is perpendicular to parent up, so this fallback always has a
            // horizontal part.
            horizontal = parent.transform(new Vector3d(0.0, 0.0, 1.0));
        }
        return horizontal.normalize(Math.sqrt(Math.max(0.0, 1.0 - vertical * vertical)))
                .add(up.mul(vertical)).normalize();
    }

    /** Signed angle around the axis between the parts of both directions that are transverse to it. */
    public static double signedDirectionAngle(Vector3d current, Vector3d desired, Vector3d axis) {
        Vector3d currentTangent = new Vector3d(current).sub(new Vector3d(axis).mul(current.dot(axis)));
        Vector3d targetTangent = new Vector3d(desired).sub(new Vector3d(axis).mul(desired.dot(axis)));
        // A direction within about 1e-5 of the axis has no defined heading, so the angle is 0. The
        // result is in (-pi, pi], positive counterclockwise around the axis.
        if (currentTangent.lengthSquared() < 1.0E-10 || targetTangent.lengthSquared() < 1.0E-10) {
            return 0.0;
        }
        currentTangent.normalize();
        targetTangent.normalize();
        return Math.atan2(axis.dot(new Vector3d(currentTangent).cross(targetTangent)),
                Math.clamp(currentTangent.dot(targetTangent), -1.0, 1.0));
    }

    /** Signed angle between two world directions, measured in the parent frame. */
    public static double parentRelativeDirectionAngle(Quaterniondc parent, Vector3d localAxis,
                                                      Vector3d currentWorld, Vector3d desiredWorld) {
        return signedDirectionAngle(parent.transformInverse(new Vector3d(currentWorld)),
                parent.transformInverse(new Vector3d(desiredWorld)), localAxis);
    }
}
