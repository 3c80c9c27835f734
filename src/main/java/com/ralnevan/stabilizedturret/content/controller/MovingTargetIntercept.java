/*
 * Finds a launch direction and flight time that let a projectile meet a target moving at constant
 * velocity, under gravity and per-tick drag. solve scans flight times in 0.25-tick steps, calling
 * speedError, which uses requiredVelocity to get the launch velocity that reaches the target's
 * extrapolated position at that time and compares its carrier-relative length with the muzzle
 * speed. At the first crossing from too slow to fast enough, solve bisects the bracket and turns
 * the root into a predicted meeting point and unit direction. Every method is static and keeps no
 * state.
 */
package com.ralnevan.stabilizedturret.content.controller;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Finite-flight intercept solution against a target moving at constant velocity.
 *
 * <p>Drag is treated as linear; for quadratic drag the coefficient is scaled by the muzzle speed
 * as a constant reference speed.</p>
 */
final class MovingTargetIntercept {
    private MovingTargetIntercept() {
    }

    /**
     * target is the extrapolated meeting point, launchDirection is a unit vector relative to the
     * carrier, and flightTicks may be fractional.
     */
    record Solution(Vec3 target, Vec3 launchDirection, double flightTicks) {
    }

    @Nullable
    static Solution solve(Vec3 muzzle, Vec3 carrierVelocity, double muzzleSpeed, double gravity,
                          double drag, boolean quadraticDrag, double maxTime,
                          Vec3 target, Vec3 targetVelocity) {
        // Rejects non-finite vectors, a muzzle speed that is effectively zero and an empty search
        // window.
        if (!isFinite(muzzle) || !isFinite(carrierVelocity) || !isFinite(target)
                || !isFinite(targetVelocity) || muzzleSpeed <= 1.0E-5 || maxTime <= 0.0) {
            return null;
        }
        double effectiveDrag = Math.max(0.0, drag);
        // For quadratic drag the coefficient is multiplied by the muzzle speed, floored at 1; for
        // example drag 0.01 at speed 3 becomes 0.03.
        if (quadraticDrag) effectiveDrag *= Math.max(muzzleSpeed, 1.0);
        // The cap keeps q = 1 - drag positive in requiredVelocity.
        effectiveDrag = Math.min(0.999, effectiveDrag);

        // The first sample is just above zero because requiredVelocity divides by time; the
        // required speed there is very large, so the error is normally positive.
        double previousTime = 1.0E-4;
        double previousError = speedError(muzzle, carrierVelocity, muzzleSpeed, gravity,
                effectiveDrag, target, targetVelocity, previousTime);
        if (!Double.isFinite(previousError)) return null;

        double time = Math.min(0.25, maxTime);
        while (true) {
            double error = speedError(muzzle, carrierVelocity, muzzleSpeed, gravity,
                    effectiveDrag, target, targetVelocity, time);
            if (!Double.isFinite(error)) return null;
            // Only a positive-to-non-positive change is a bracket, so the earliest time at which
            // the muzzle speed suffices is taken; if the first sample is already non-positive, the
            // scan needs a later sign change.
            if (previousError > 0.0 && error <= 0.0) {
                double low = previousTime;
                double high = time;
                // Each of the 28 halvings keeps error(low) > 0 and error(high) <= 0, shrinking a
                // 0.25-tick bracket to about 9.3e-10 ticks.
                for (int iteration = 0; iteration < 28; iteration++) {
                    double middle = (low + high) * 0.5;
                    double value = speedError(muzzle, carrierVelocity, muzzleSpeed, gravity,
                            effectiveDrag, target, targetVelocity, middle);
                    if (value > 0.0) low = middle;
                    else high = middle;
                }
                double flightTicks = (low + high) * 0.5;
                Vec3 predicted = target.add(targetVelocity.scale(flightTicks));
                // The carrier velocity is subtracted because the projectile inherits it, so the
                // direction is relative to the carrier.
                Vec3 relativeVelocity = requiredVelocity(predicted.subtract(muzzle), flightTicks,
                        gravity, effectiveDrag).subtract(carrierVelocity);
                // A near-zero relative velocity has no direction to normalize.
                if (relativeVelocity.lengthSqr() < 1.0E-10) return null;
                return new Solution(predicted, relativeVelocity.normalize(), flightTicks);
            }
            // The last step is clipped to maxTime; with maxTime 0.6 the samples are 0.25, 0.5 and
            // 0.6, and the solve gives up after that.
            if (time >= maxTime) return null;
            previousTime = time;
            previousError = error;
            time = Math.min(time + 0.25, maxTime);
        }
    }

    /**
     * Difference between the launch speed needed to meet the target after {@code time} ticks and
     * the available muzzle speed; its zero is the flight time.
     */
    private static double speedError(Vec3 muzzle, Vec3 carrierVelocity, double muzzleSpeed,
                                     double gravity, double drag, Vec3 target,
                                     Vec3 targetVelocity, double time) {
        // The target position at the sampled time is a straight-line extrapolation.
        Vec3 displacement = target.add(targetVelocity.scale(time)).subtract(muzzle);
        return requiredVelocity(displacement, time, gravity, drag)
                .subtract(carrierVelocity).length() - muzzleSpeed;
    }

    /**
     * Solve the launch velocity that covers {@code displacement} in {@code time} ticks under
     * gravity and per-tick drag, with the last tick possibly partial.
     */
    private static Vec3 requiredVelocity(Vec3 displacement, double time, double gravity, double drag) {
        // Splits time into whole ticks and a fractional last tick; 2.5 gives fullTicks 2 and
        // partialTick 0.5.
        int fullTicks = Math.max(0, (int) Math.floor(time));
        double partialTick = Math.max(0.0, time - fullTicks);
        if (drag < 1.0E-8) {
            // The drag-free gravity term is g(n²/2 + p(n + 0.5)); for time 2.5 that is g(2 + 1.25)
            // = 3.25g, removed from y before dividing by time.
            double gravityDisplacement = gravity
                    * (0.5 * fullTicks * fullTicks + partialTick * (fullTicks + 0.5));
            return new Vec3(displacement.x / time,
                    (displacement.y - gravityDisplacement) / time,
                    displacement.z / time);
        }

        // q is the velocity kept per tick, and velocitySum = (1 - q^n)/drag is the geometric sum
        // of q^k for k below n. With drag 0.1 and n = 2: q = 0.9, qn = 0.81, velocitySum = 1.9,
        // halfStepFactor = 0.95, and with no partial tick launchCoefficient = 1.805.
        double q = 1.0 - Math.min(drag, 1.0);
        double qn = Math.pow(q, fullTicks);
        double velocitySum = (1.0 - qn) / drag;
        double halfStepFactor = 1.0 - drag * 0.5;
        double launchCoefficient = halfStepFactor * (velocitySum + partialTick * qn);
        double gravityDisplacement =
                halfStepFactor * gravity / drag * (fullTicks - velocitySum
                        + partialTick * (1.0 - qn))
                        + 0.5 * gravity * (fullTicks + partialTick);
        // When the coefficient is too small to divide by, the velocity falls back to displacement
        // over time, with no gravity term.
        if (launchCoefficient < 1.0E-8) {
            return displacement.scale(1.0 / Math.max(time, 1.0E-8));
        }
        return new Vec3(displacement.x / launchCoefficient,
                (displacement.y - gravityDisplacement) / launchCoefficient,
                displacement.z / launchCoefficient);
    }

    private static boolean isFinite(Vec3 value) {
        return value != null && Double.isFinite(value.x) && Double.isFinite(value.y)
                && Double.isFinite(value.z);
    }
}
