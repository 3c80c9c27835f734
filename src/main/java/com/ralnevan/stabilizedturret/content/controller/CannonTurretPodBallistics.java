/*
 * Finds the launch direction, relative to a moving carrier, for a fixed muzzle speed of 10 under
 * per-tick gravity 0.035 and drag 0.01. solveDirection scans flight times in quarter ticks up to
 * 400 and stops at the first time where the required relative speed falls to the muzzle speed. It
 * then bisects that bracket 28 times. requiredWorldVelocity inverts the drag and gravity sums to
 * get the world velocity that covers the displacement in a given time.
 */
package com.ralnevan.stabilizedturret.content.controller;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

final class CannonTurretPodBallistics {
    static final double MUZZLE_SPEED = 10.0;
    static final double GRAVITY_PER_TICK = 0.035;
    static final double DRAG_PER_TICK = 0.01;
    private static final int MAX_FLIGHT_TICKS = 400;

    /// Solves the projectile-relative launch direction that carries the projectile from the muzzle to the target.
    @Nullable
    static Vec3 solveDirection(Vec3 muzzle, Vec3 forward, Vec3 carrierVelocity, Vec3 target) {
        // Non-finite inputs or a zero forward vector give null, and a target at the muzzle gives
        // forward.
        if (!finite(muzzle) || !finite(forward) || !finite(carrierVelocity) || !finite(target) || forward.lengthSqr() < 1.0e-10) return null;
        Vec3 displacement = target.subtract(muzzle);
        if (displacement.lengthSqr() < 1.0e-10) return forward.normalize();

        // A near-zero start time needs a huge velocity, so the error begins positive and the first
        // crossing is the shortest flight time.
        double previousTime = 0.0001;
        double previousError = speedError(displacement, carrierVelocity, previousTime);
        for (double time = 0.25; time <= MAX_FLIGHT_TICKS; time += 0.25) {
            double error = speedError(displacement, carrierVelocity, time);
            if (previousError > 0.0 && error <= 0.0) {
                double low = previousTime;
                double high = time;
                // 28 halvings shrink the 0.25-tick bracket to under 1e-9 ticks.
                for (int iteration = 0; iteration < 28; iteration++) {
                    double middle = 0.5 * (low + high);
                    if (speedError(displacement, carrierVelocity, middle) > 0.0) low = middle;
                    else high = middle;
                }
                Vec3 relative = requiredWorldVelocity(displacement, 0.5 * (low + high)).subtract(carrierVelocity);
                return relative.lengthSqr() < 1.0e-10 ? null : relative.normalize();
            }
            previousTime = time;
            previousError = error;
        }
        return null;
    }

    private static double speedError(Vec3 displacement, Vec3 carrierVelocity, double flightTicks) {
        return requiredWorldVelocity(displacement, flightTicks).subtract(carrierVelocity).length() - MUZZLE_SPEED;
    }

    /**
     * After n ticks the launch velocity covers v(1 - 0.99^n)/0.01, and gravity lowers y by the
     * accumulated term; e.g. n=1 gives coefficient 1 and no drop, while n=2 gives 1.99 and a drop
     * of 0.035.
     */
    private static Vec3 requiredWorldVelocity(Vec3 displacement, double flightTicks) {
        int fullTicks = Math.max(0, (int) Math.floor(flightTicks));
        double partialTick = Math.max(0.0, flightTicks - fullTicks);
        double velocityMultiplier = 1.0 - DRAG_PER_TICK;
        double qn = Math.pow(velocityMultiplier, fullTicks);
        double velocitySum = (1.0 - qn) / DRAG_PER_TICK;
        double launchCoefficient = velocitySum + partialTick * qn;
        // Guards a near-zero coefficient, which only a near-zero flight time produces.
        if (launchCoefficient < 1.0e-10) return displacement.scale(1.0 / Math.max(flightTicks, 1.0e-10));
        double accumulatedGravity = GRAVITY_PER_TICK * ((fullTicks - velocitySum) / DRAG_PER_TICK
            + partialTick * (1.0 - qn) / DRAG_PER_TICK);
        return new Vec3(displacement.x / launchCoefficient, (displacement.y + accumulatedGravity) / launchCoefficient, displacement.z / launchCoefficient);
    }

    private static boolean finite(@Nullable Vec3 vector) {
        return vector != null && Double.isFinite(vector.x) && Double.isFinite(vector.y) && Double.isFinite(vector.z);
    }

    private CannonTurretPodBallistics() {
    }
}
