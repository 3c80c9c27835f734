/*
 * Finds a launch direction and flight time so that a simulated shell meets a target moving at
 * constant velocity. solve first validates the shot profile and target, then seeds the search from
 * MovingTargetIntercept, retrying with gravity and drag set to zero if the full model fails.
 * refine then runs damped Newton iterations against position(), which replays
 * CannonProjectileFlight tick by tick. Invalid input, a singular system, a step that cannot
 * improve, or running out of iterations all give null.
 */
package com.ralnevan.stabilizedturret.content.controller;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Solves cannon lead for a moving target by refining a ballistic intercept. */
public final class CannonLeadSolver {
    /**
     * Accepted miss distance in world units; refine compares the squared miss with 0.025², which
     * is 0.000625.
     */
    private static final double TOLERANCE = 0.025;

    private CannonLeadSolver() {
    }

    public record Solution(Vec3 launchDirection, Vec3 intercept, double flightTicks) {
    }

    @Nullable
    public static Solution solve(CannonBallisticsCompat.ShotProfile shot, Vec3 target, Vec3 targetVelocity) {
        // Rejects non-finite vectors, near-zero muzzle speed, a lifetime under one tick, and a
        // target within 1e-4 of the muzzle (squared distance 1e-8). Each of these would make the
        // solve degenerate.
        if (shot == null || !finite(shot.muzzle()) || !finite(shot.carrierVelocity()) || !finite(target)
                || !finite(targetVelocity) || !Double.isFinite(shot.muzzleSpeed()) || shot.muzzleSpeed() <= 1e-5
                || !Double.isFinite(shot.gravity()) || !Double.isFinite(shot.drag())
                || shot.maxFlightTicks() < 1 || target.distanceToSqr(shot.muzzle()) < 1.0e-8)
            return null;
        // Caps flight time at 1200 ticks regardless of the profile, which also bounds the tick
        // loop in position().
        double maxTime = Math.min(1200, shot.maxFlightTicks());
        MovingTargetIntercept.Solution seed = MovingTargetIntercept.solve(shot.muzzle(), shot.carrierVelocity(),
                shot.muzzleSpeed(), shot.gravity(), shot.drag(), shot.quadraticDrag(), maxTime,
                target, targetVelocity);
        // Fall back to a drag-free seed when the full ballistic solve finds no intercept.
        if (seed == null)
            seed = MovingTargetIntercept.solve(shot.muzzle(), shot.carrierVelocity(), shot.muzzleSpeed(), 0.0,
                    0.0, false, maxTime, target, targetVelocity);
        if (seed == null)
            return null;
        return refine(shot, target, targetVelocity, seed.launchDirection(), seed.flightTicks(), maxTime);
    }

    @Nullable
    private static Solution refine(
            CannonBallisticsCompat.ShotProfile shot,
            Vec3 target,
            Vec3 targetVelocity,
            Vec3 direction,
            double time,
            double maxTime
    ) {
        // Allows at most 18 Newton iterations; if the tolerance is never met, the method falls
        // through to return null.
        for (int iteration = 0; iteration < 18; iteration++) {
            Vec3 position = position(shot, direction, time);
            Vec3 desired = target.add(targetVelocity.scale(time));
            Vec3 miss = desired.subtract(position);
            double residual = miss.lengthSqr();
            if (!finite(miss))
                return null;
            if (residual < TOLERANCE * TOLERANCE)
                return new Solution(direction, target.add(targetVelocity.scale(time)), time);
            // Newton step over the launch direction's two tangent freedoms plus the flight time,
            // using finite differences of the simulated trajectory.
            Vec3 u = direction.cross(new Vec3(0.0, 1.0, 0.0));
            if (u.lengthSqr() < 1.0e-8)
                u = new Vec3(1.0, 0.0, 0.0);
            else
                u = u.normalize();
            Vec3 v = u.cross(direction).normalize();
            double directionEpsilon = 1.0e-4;
            Vec3 dU = position(shot, direction.add(u.scale(directionEpsilon)).normalize(), time)
                    .subtract(position).scale(1.0 / directionEpsilon);
            Vec3 dV = position(shot, direction.add(v.scale(directionEpsilon)).normalize(), time)
                    .subtract(position).scale(1.0 / directionEpsilon);
            // Takes the time derivative backward when a forward step would pass maxTime.
            double dt = time + 0.001 <= maxTime ? 0.001 : -0.001;
            // Subtracting the target velocity makes dT the rate of change of (shell minus target),
            // so dU, dV and dT are the columns of the Jacobian of the shell's position relative to
            // the moving aim point.
            Vec3 dT = position(shot, direction, time + dt).subtract(position).scale(1.0 / dt)
                    .subtract(targetVelocity);
            // Cramer's rule: the scalar triple product is the determinant of [dU dV dT], and each
            // numerator below puts miss in place of one column. A near-zero value means the
            // columns are nearly coplanar, so no step is taken.
            double determinant = dU.dot(dV.cross(dT));
            if (!Double.isFinite(determinant) || Math.abs(determinant) < 1.0e-10)
                return null;
            double du = miss.dot(dV.cross(dT)) / determinant;
            double dv = dU.dot(miss.cross(dT)) / determinant;
            double dTime = dU.dot(dV.cross(miss)) / determinant;
            // Damping keeps the angular move near 0.25 and the time change within max(0.25,
            // time/2). Example: with time 40 and dTime 100, the cap is 20 / 100 = 0.2, so time
            // moves at most 20 ticks.
            double attitudeStep = Math.min(1.0, 0.25 / Math.max(0.25, Math.hypot(du, dv)));
            attitudeStep = Math.min(attitudeStep, Math.max(0.25, time * 0.5) / Math.max(0.25, Math.abs(dTime)));
            boolean improved = false;
            // Backtracking line search: the step is halved up to seven times, down to 1/128. The
            // first candidate inside (1e-4, maxTime] that lowers the squared miss is accepted.
            for (int scale = 0; scale < 8; scale++) {
                double scaledStep = attitudeStep * Math.pow(0.5, scale);
                double candidateTime = time + dTime * scaledStep;
                if (candidateTime <= 1.0e-4 || candidateTime > maxTime)
                    continue;
                Vec3 candidate = direction.add(u.scale(du * scaledStep)).add(v.scale(dv * scaledStep)).normalize();
                Vec3 candidateMiss = target.add(targetVelocity.scale(candidateTime))
                        .subtract(position(shot, candidate, candidateTime));
                if (finite(candidateMiss) && candidateMiss.lengthSqr() < residual) {
                    direction = candidate;
                    time = candidateTime;
                    improved = true;
                    break;
                }
            }
            if (!improved)
                return null;
        }
        return null;
    }

    /**
     * Starts at the muzzle, with the carrier velocity added to the launch velocity, and runs one
     * CannonProjectileFlight step per whole tick. It then interpolates linearly into the next
     * step; for example, time 3.4 runs three steps and moves 40% toward the fourth position.
     */
    static Vec3 position(CannonBallisticsCompat.ShotProfile shot, Vec3 direction, double time) {
        Vec3 position = shot.muzzle();
        Vec3 velocity = direction.scale(shot.muzzleSpeed()).add(shot.carrierVelocity());
        int wholeTick = (int) Math.floor(time);
        for (int tick = 0; tick < wholeTick; tick++) {
            CannonProjectileFlight.Step step = CannonProjectileFlight.step(
                    position, velocity, shot.gravity(), shot.drag(), shot.quadraticDrag());
            position = step.position();
            velocity = step.velocity();
        }
        double fraction = time - wholeTick;
        if (fraction < 1.0e-10)
            return position;
        CannonProjectileFlight.Step next = CannonProjectileFlight.step(
                position, velocity, shot.gravity(), shot.drag(), shot.quadraticDrag());
        return position.lerp(next.position(), fraction);
    }

    private static boolean finite(Vec3 vector) {
        return vector != null && Double.isFinite(vector.x) && Double.isFinite(vector.y)
                && Double.isFinite(vector.z);
    }
}
