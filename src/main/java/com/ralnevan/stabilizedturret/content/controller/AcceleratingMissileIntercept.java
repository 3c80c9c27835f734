/*
 * Predicts where an interceptor meets a target moving at constant velocity, when the interceptor's
 * speed ramps linearly to a maximum, and turns that prediction into a per-tick steering direction.
 * solve steps forward one tick at a time, tracking the target's offset and the distance the
 * missile has already covered. For each tick it solves a quadratic in the fraction of that tick
 * for the first moment the missile's reach equals the target's range. guide blends a
 * proportional-navigation turn with a bounded capture turn toward that solution, and falls back to
 * acquire when no intercept lies within the horizon. Every steering path ends in rotateTowards,
 * which caps the angle turned per call.
 */
package com.ralnevan.stabilizedturret.content.controller;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Shared pure-vector kinematics for accelerating interceptors and moving targets.
 * The solver finds the earliest valid intercept tick and fraction.
 */
public final class AcceleratingMissileIntercept {
    /**
     * Slack allowed on either side of [0, 1] before a tick-fraction root is rejected. Accepted
     * roots are then clamped into the interval.
     */
    private static final double ROOT_TOLERANCE = 1.0E-9D;
    /**
     * Gain used by the public guide and acquire overloads. It also serves as the flight-time floor
     * in acquire and the near-intercept threshold in guide.
     */
    private static final double NAVIGATION_CONSTANT = 3.0D;

    private AcceleratingMissileIntercept() {
    }

    public record SpeedProfile(double initialSpeed, double maximumSpeed, int accelerationTicks) {
        public SpeedProfile {
            if (!Double.isFinite(initialSpeed) || !Double.isFinite(maximumSpeed) || initialSpeed < 0.0D
                    || maximumSpeed <= 0.0D || accelerationTicks <= 0) {
                throw new IllegalArgumentException("Invalid missile speed profile");
            }
        }

        /**
         * Linear ramp clamped at both ends. With initial 1, maximum 3 over 10 ticks: age 5 gives 1
         * + 2·5/10 = 2.0, any negative age gives 1.0, and age 10 or later gives 3.0.
         */
        public double speedAt(int ageTicks) {
            return initialSpeed + (maximumSpeed - initialSpeed)
                    * Math.min(accelerationTicks, Math.max(0, ageTicks)) / (double) accelerationTicks;
        }
    }

    /**
     * point is the target's predicted position at intercept. direction is the unit vector from the
     * missile's starting position to that point. flightTicks counts whole ticks plus a fraction
     * from now.
     */
    public record Solution(Vec3 point, Vec3 direction, double flightTicks) {
    }

    @Nullable
    public static Solution solve(Vec3 missilePosition, Vec3 targetPosition, Vec3 targetVelocity,
            SpeedProfile speedProfile, int ageTicks, int horizonTicks) {
        // Returns null for non-finite input, a non-positive horizon, or a missile already on the
        // target.
        if (!isFinite(missilePosition) || !isFinite(targetPosition) || !isFinite(targetVelocity) || horizonTicks <= 0) {
            return null;
        }
        Vec3 initialDisplacement = targetPosition.subtract(missilePosition);
        if (initialDisplacement.lengthSqr() < 1.0E-12D) {
            return null;
        }

        double displacementX = initialDisplacement.x;
        double displacementY = initialDisplacement.y;
        double displacementZ = initialDisplacement.z;
        double targetSpeedSquared = targetVelocity.lengthSqr();
        double launchedDistance = 0.0D;

        // Speed s is held constant within a tick. Equating the squared reach (L + s·f)² with the
        // squared range |D + v·f|² gives (v² − s²)f² + 2(D·v − L·s)f + (|D|² − L²) = 0. Example: a
        // still target 5 away with constant speed 2 finds no root in ticks 0 and 1, then f = 0.5
        // in tick 2, so elapsed is 2.5.
        for (int tick = 0; tick < horizonTicks; tick++) {
            double missileSpeed = speedProfile.speedAt(ageTicks + tick);
            double a = targetSpeedSquared - missileSpeed * missileSpeed;
            double b = 2.0D * (displacementX * targetVelocity.x
                    + displacementY * targetVelocity.y
                    + displacementZ * targetVelocity.z
                    - launchedDistance * missileSpeed);
            double c = displacementX * displacementX
                    + displacementY * displacementY
                    + displacementZ * displacementZ
                    - launchedDistance * launchedDistance;
            double hitFraction = firstRootInTick(a, b, c);
            if (Double.isFinite(hitFraction)) {
                double elapsed = tick + hitFraction;
                // Offset from the missile's starting position to the predicted target position;
                // its normalized form is the aim direction.
                Vec3 aimDisplacement = initialDisplacement.add(targetVelocity.scale(elapsed));
                Vec3 aimPoint = targetPosition.add(targetVelocity.scale(elapsed));
                return new Solution(aimPoint, aimDisplacement.normalize(), elapsed);
            }

            // Advances both bodies by one whole tick before the next tick's quadratic.
            launchedDistance += missileSpeed;
            displacementX += targetVelocity.x;
            displacementY += targetVelocity.y;
            displacementZ += targetVelocity.z;
        }
        return null;
    }

    /**
     * Returns the smaller root that lies in [0, 1] within tolerance, or NaN if none does.
     */
    private static double firstRootInTick(double a, double b, double c) {
        // Equal missile and target speeds make the equation linear. If b also vanishes, no root is
        // reported.
        if (Math.abs(a) < 1.0E-12D) {
            if (Math.abs(b) < 1.0E-12D) {
                return Double.NaN;
            }
            return rootInTick(-c / b);
        }

        double discriminant = b * b - 4.0D * a * c;
        // The relative tolerance lets a slightly negative discriminant, caused by rounding, count
        // as a double root.
        double tolerance = 1.0E-12D * Math.max(1.0D, Math.abs(b * b) + Math.abs(4.0D * a * c));
        if (discriminant < -tolerance) {
            return Double.NaN;
        }
        double root = Math.sqrt(Math.max(0.0D, discriminant));
        // Bhaskara is numerically unstable when a and c nearly cancel. Derive one root from the
        // stable Citardauq q term, then recover the complementary root directly from C/q.
        double middle = -0.5D * (b + Math.copySign(root, b));
        // middle is zero only when b and the clamped square root are both zero. The double root is
        // then −b/2a.
        if (middle == 0.0D) {
            return rootInTick(-b / (2.0D * a));
        }
        double firstRoot = rootInTick(middle / a);
        double secondRoot = rootInTick(c / middle);
        // When only one root falls inside the tick, that root is used.
        if (!Double.isFinite(firstRoot)) {
            return secondRoot;
        }
        if (!Double.isFinite(secondRoot)) {
            return firstRoot;
        }
        return Math.min(firstRoot, secondRoot);
    }

    private static double rootInTick(double root) {
        if (!Double.isFinite(root) || root < -ROOT_TOLERANCE || root > 1.0D + ROOT_TOLERANCE) {
            return Double.NaN;
        }
        return Math.max(0.0D, Math.min(1.0D, root));
    }

    /**
     * Extrapolates linearly from a timed sample; for example, velocity (0.5, 0, 0) sampled at 100
     * and queried at 104 adds 2 to x. Long.MIN_VALUE marks a sample with no time. Queries earlier
     * than the sample are not extrapolated backwards.
     */
    public static Vec3 targetPositionAt(Vec3 sample, Vec3 velocity, long sampleGameTime, long queryGameTime) {
        if (sampleGameTime == Long.MIN_VALUE) {
            return sample;
        }
        return sample.add(velocity.scale(Math.max(0L, queryGameTime - sampleGameTime)));
    }

    /**
     * Returns a unit direction rotated from the missile's actual current bearing by at most the
     * steering angle.
     */
    public static Vec3 guide(Vec3 missilePosition, Vec3 missileDirection, Vec3 targetPosition, Vec3 targetVelocity,
            SpeedProfile speedProfile, int ageTicks, int horizonTicks, double maximumSteerRadians) {
        return guide(missilePosition, missileDirection, targetPosition, targetVelocity, speedProfile, ageTicks,
                horizonTicks, maximumSteerRadians, NAVIGATION_CONSTANT);
    }

    static Vec3 guide(Vec3 missilePosition, Vec3 missileDirection, Vec3 targetPosition, Vec3 targetVelocity,
            SpeedProfile speedProfile, int ageTicks, int horizonTicks, double maximumSteerRadians,
            double navigationConstant) {
        Solution solution = solve(missilePosition, targetPosition, targetVelocity, speedProfile, ageTicks, horizonTicks);
        Vec3 initialLineOfSight = targetPosition.subtract(missilePosition);
        if (!isFinite(initialLineOfSight) || initialLineOfSight.lengthSqr() < 1.0E-12D) {
            // A zero-angle rotateTowards only normalizes the heading, substituting +Z when the
            // heading is unusable.
            return rotateTowards(missileDirection, missileDirection, 0.0D);
        }

        Vec3 current = rotateTowards(missileDirection, missileDirection, 0.0D);
        // The current speed turns range into a rough time-to-go for the fallback acquire turn.
        double currentSpeed = speedProfile.speedAt(ageTicks);
        if (solution == null) {
            // No future crossing exists within the bounded search; keep turning toward the target.
            return acquire(current, initialLineOfSight, initialLineOfSight.length()
                    / Math.max(1.0E-8D, currentSpeed), maximumSteerRadians, navigationConstant);
        }

        Vec3 commandedDirection = solution.direction();
        // The one-tick floor bounds the capture-turn division.
        double commandedFlightTicks = Math.max(1.0D, solution.flightTicks());
        // Angle in radians between the current heading and the solution direction.
        double gainDemand = Math.acos(Math.max(-1.0D, Math.min(1.0D, current.dot(commandedDirection))));
        if (gainDemand < 1.0E-8D || commandedFlightTicks <= navigationConstant) {
            // Negligible error or near intercept: point straight at the crossing solution.
            return rotateTowards(current, commandedDirection, maximumSteerRadians);
        }

        // Distance from the missile to the predicted aim point. Divided by flight time, it gives
        // the average speed the missile needs.
        double closingDistance = initialLineOfSight.add(targetVelocity.scale(solution.flightTicks())).length();
        double closingSpeed = closingDistance / Math.max(1.0E-8D, solution.flightTicks());
        Vec3 lineOfSight = initialLineOfSight.normalize();
        // Target velocity relative to a missile flying the current heading at that average speed.
        // The line-of-sight rate is R × V / |R|².
        Vec3 relativeVelocity = targetVelocity.subtract(current.scale(closingSpeed));
        Vec3 lineOfSightRate = initialLineOfSight.cross(relativeVelocity)
                .scale(1.0D / initialLineOfSight.lengthSqr());
        // Floored at a quarter of the average speed so that opening geometry still yields a turn.
        double effectiveClosingSpeed = Math.max(-relativeVelocity.dot(lineOfSight), closingSpeed * 0.25D);
        // ω × heading is perpendicular to the heading. N·Vc/closingSpeed makes its length a turn
        // in radians per tick.
        Vec3 proportionalNavigationTurn = lineOfSightRate.cross(current)
                .scale(navigationConstant * effectiveClosingSpeed / Math.max(1.0E-8D, closingSpeed));

        // At large errors blend the PN turn toward a bounded capture bearing.
        Vec3 captureBearing = rotateTowards(current, commandedDirection, Math.PI / 2.0D);
        // Keeps only the part of the capture bearing perpendicular to the heading, scaled to
        // N·error/flightTicks.
        Vec3 captureTurn = captureBearing.subtract(current.scale(current.dot(captureBearing))).normalize()
                .scale(navigationConstant * gainDemand / commandedFlightTicks);
        // Smoothstep on the error: 0 up to 30°, 1 from 60°. For example, 45° gives t = 0.5 and a
        // blend of 0.5.
        double wideErrorFactor = Math.max(0.0D, Math.min(1.0D,
                (gainDemand - Math.PI / 6.0D) / (Math.PI / 6.0D)));
        wideErrorFactor = wideErrorFactor * wideErrorFactor * (3.0D - 2.0D * wideErrorFactor);
        Vec3 desiredTurn = proportionalNavigationTurn.scale(1.0D - wideErrorFactor)
                .add(captureTurn.scale(wideErrorFactor));
        double desiredTurnRate = desiredTurn.length();
        // The heading is already unit length, so it is returned as is.
        if (desiredTurnRate < 1.0E-12D) {
            return current;
        }

        // Both turn terms are perpendicular to the heading, so this bearing lies desiredTurnRate
        // radians away from it, capped at 90°. The final step is capped at the error, so the
        // heading cannot swing past the solution.
        Vec3 wideAngleBearing = current.scale(Math.cos(Math.min(Math.PI / 2.0D, desiredTurnRate)))
                .add(desiredTurn.scale(Math.sin(Math.min(Math.PI / 2.0D, desiredTurnRate)) / desiredTurnRate));
        return rotateTowards(current, wideAngleBearing, Math.min(maximumSteerRadians, gainDemand));
    }

    /** Turns a missile toward the target by a range-scaled step. */
    public static Vec3 acquire(Vec3 missileDirection, Vec3 missileToTarget, double flightTicks, double maximumSteerRadians) {
        return acquire(missileDirection, missileToTarget, flightTicks, maximumSteerRadians, NAVIGATION_CONSTANT);
    }

    private static Vec3 acquire(Vec3 missileDirection, Vec3 missileToTarget, double flightTicks,
            double maximumSteerRadians, double navigationConstant) {
        Vec3 current = rotateTowards(missileDirection, missileDirection, 0.0D);
        if (!isFinite(missileToTarget) || missileToTarget.lengthSqr() < 1.0E-12D) {
            return current;
        }
        Vec3 desired = missileToTarget.normalize();
        double bearingError = Math.acos(Math.max(-1.0D, Math.min(1.0D, current.dot(desired))));
        // Flooring time at N keeps the turn at or below the bearing error. For example, an error
        // of 0.6 rad with 30 ticks left and N = 3 gives 0.06 rad, further capped by
        // maximumSteerRadians.
        double effectiveTime = Math.max(navigationConstant, flightTicks);
        double commandedTurn = navigationConstant * bearingError / effectiveTime;
        return rotateTowards(current, missileToTarget, Math.min(maximumSteerRadians, commandedTurn));
    }

    /**
     * Returns the unit vector for desired when it is within the limit. Otherwise it rotates the
     * heading by exactly the limit, clamped to [0, π], about start × end. Non-finite or zero
     * headings become +Z; unusable targets leave the heading unchanged.
     */
    public static Vec3 rotateTowards(Vec3 current, Vec3 desired, double maximumRadians) {
        Vec3 start = isFinite(current) && current.lengthSqr() >= 1.0E-12D
                ? current.normalize()
                : new Vec3(0.0D, 0.0D, 1.0D);
        if (!isFinite(desired) || desired.lengthSqr() < 1.0E-12D) {
            return start;
        }
        Vec3 end = desired.normalize();
        double dot = Math.max(-1.0D, Math.min(1.0D, start.dot(end)));
        double angle = Math.acos(dot);
        double maximum = Math.max(0.0D, Math.min(Math.PI, maximumRadians));
        if (angle <= maximum) {
            return end;
        }

        Vec3 axis = start.cross(end);
        // For parallel or opposite vectors the cross product vanishes. A perpendicular axis is
        // then taken from world Y, or from X when the heading is nearly vertical.
        if (axis.lengthSqr() < 1.0E-12D) {
            axis = start.cross(Math.abs(start.y) < 0.9D ? new Vec3(0.0D, 1.0D, 0.0D)
                    : new Vec3(1.0D, 0.0D, 0.0D));
        }
        axis = axis.normalize();
        return start.scale(Math.cos(maximum))
                .add(axis.cross(start).scale(Math.sin(maximum)))
                .normalize();
    }

    /**
     * Null counts as non-finite, so callers need no separate null check.
     */
    private static boolean isFinite(Vec3 value) {
        return value != null && Double.isFinite(value.x) && Double.isFinite(value.y) && Double.isFinite(value.z);
    }
}
