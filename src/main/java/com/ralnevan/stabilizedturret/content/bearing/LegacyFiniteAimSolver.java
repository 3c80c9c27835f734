/*
 * Finds how far to turn a mount about one axis so that the combined current firing direction of a
 * set of rays lines up with the combined direction their targets require. For yaw, `correction`
 * first builds a closed-form seed from each ray's flattened geometry and may return it directly.
 * Otherwise it refines the angle with up to six damped, backtracking Newton steps on `error`.
 * `error` rotates every muzzle and forward by a trial angle, re-solves each launch direction and
 * returns the signed angle between the summed current and summed requested directions projected
 * off the axis. For pitch, `pitchDirection` keeps only the vertical part of each requested
 * direction.
 */
package com.ralnevan.stabilizedturret.content.bearing;

import com.ralnevan.stabilizedturret.content.controller.CannonBallisticsCompat;
import com.ralnevan.stabilizedturret.content.controller.LaserRangeCompensation;

import java.util.List;
import java.util.function.DoubleFunction;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Numeric solver for the rotation about a single axis that turns the
 * rays' current firing directions onto their requested launch directions.
 *
 * <p>Uses a geometric seed for yaw, then up to six damped Newton steps.
 */
public final class LegacyFiniteAimSolver {
    private LegacyFiniteAimSolver() {
    }

    /**
     * targetAtAngle, when present, replaces target inside `error` so the aim point can depend on
     * the trial angle.
     */
    public record Ray(
        Vec3 muzzle,
        Vec3 forward,
        Vec3 target,
        @Nullable CannonBallisticsCompat.ShotProfile profile,
        Vec3 inheritedVelocity,
        @Nullable DoubleFunction<Vec3> targetAtAngle,
        double elevationCorrection,
        boolean fixedElevation,
        @Nullable Vec3 parallelSight
    ) {
        /**
         * Leaves parallelSight null.
         */
        public Ray(
            Vec3 muzzle,
            Vec3 forward,
            Vec3 target,
            @Nullable CannonBallisticsCompat.ShotProfile profile,
            Vec3 inheritedVelocity,
            @Nullable DoubleFunction<Vec3> targetAtAngle,
            double elevationCorrection,
            boolean fixedElevation
        ) {
            this(
                muzzle,
                forward,
                target,
                profile,
                inheritedVelocity,
                targetAtAngle,
                elevationCorrection,
                fixedElevation,
                null
            );
        }

        /**
         * This seven-argument form turns fixedElevation on, unlike the six-argument form below,
         * which leaves it off.
         */
        public Ray(
            Vec3 muzzle,
            Vec3 forward,
            Vec3 target,
            @Nullable CannonBallisticsCompat.ShotProfile profile,
            Vec3 inheritedVelocity,
            @Nullable DoubleFunction<Vec3> targetAtAngle,
            double elevationCorrection
        ) {
            this(
                muzzle,
                forward,
                target,
                profile,
                inheritedVelocity,
                targetAtAngle,
                elevationCorrection,
                true
            );
        }

        public Ray(
            Vec3 muzzle,
            Vec3 forward,
            Vec3 target,
            @Nullable CannonBallisticsCompat.ShotProfile profile,
            Vec3 inheritedVelocity,
            @Nullable DoubleFunction<Vec3> targetAtAngle
        ) {
            this(
                muzzle,
                forward,
                target,
                profile,
                inheritedVelocity,
                targetAtAngle,
                0.0,
                false
            );
        }

        /**
         * Assumes zero inherited velocity and a target that does not depend on angle.
         */
        public Ray(
            Vec3 muzzle,
            Vec3 forward,
            Vec3 target,
            @Nullable CannonBallisticsCompat.ShotProfile profile
        ) {
            this(muzzle, forward, target, profile, Vec3.ZERO, null);
        }

        @Nullable
        public CannonBallisticsCompat.ShotProfile profile() {
            return profile;
        }

        @Nullable
        public DoubleFunction<Vec3> targetAtAngle() {
            return targetAtAngle;
        }

        @Nullable
        public Vec3 parallelSight() {
            return parallelSight;
        }
    }

    public static double correction(
        List<Ray> rays,
        Vec3 pivot,
        Vec3 axis,
        Vec3 up,
        boolean yaw
    ) {
        // With no rays there is nothing to align, so no turn is requested.
        if (rays.isEmpty()) {
            return 0.0;
        }
        double base = 0.0;
        if (yaw) {
            double sumSin = 0.0;
            double sumCos = 0.0;
            boolean solved = false;
            for (Ray ray : rays) {
                // Both vectors are projected onto the plane normal to the axis; a sight direction
                // is used in place of the pivot-to-target offset.
                Vec3 flatForward =
                    transverse(ray.forward(), axis).normalize();
                Vec3 flatTarget =
                    transverse(ray.parallelSight() == null
                        ? ray.target().subtract(pivot)
                        : ray.parallelSight(), axis);
                // Rays whose forward or target runs along the axis give no heading and are left
                // out of the seed.
                if (flatForward.lengthSqr() < 1.0e-12
                    || flatTarget.lengthSqr() < 1.0e-12) {
                    continue;
                }
                Vec3 side = axis.cross(flatForward);
                // With a parallel sight, the seed is simply the angle from forward to the sight;
                // the muzzle offset does not matter.
                if (ray.parallelSight() != null) {
                    double direct = Math.atan2(
                        flatTarget.dot(side),
                        flatTarget.dot(flatForward)
                    );
                    sumSin += Math.sin(direct);
                    sumCos += Math.cos(direct);
                    solved = true;
                    continue;
                }
                // sideError is the muzzle's offset from the pivot across the barrel; forwardError
                // is its offset along the barrel.
                Vec3 relative = ray.muzzle().subtract(pivot);
                double sideError = relative.dot(side);
                double forwardError = relative.dot(flatForward);
                double range = flatTarget.length();
                double targetAngle = Math.atan2(
                    flatTarget.dot(side),
                    flatTarget.dot(flatForward)
                );
                // The target is reached when its range circle passes the muzzle ahead of it. For
                // range 10, sideError 2 and forwardError 1: √96 ≈ 9.80 > 1, so muzzleLead =
                // asin(0.2) ≈ 0.201 rad is subtracted from the target angle.
                boolean reached = range * range > sideError * sideError
                    && Math.sqrt(range * range - sideError * sideError)
                        > forwardError;
                double muzzleLead = reached
                    ? Math.asin(Math.clamp(sideError / range, -1.0, 1.0))
                    : Math.atan2(sideError, forwardError);
                double targetLead = targetAngle - muzzleLead;
                sumSin += Math.sin(targetLead);
                sumCos += Math.cos(targetLead);
                solved |= reached;
            }
            // Averaging through sin and cos sums avoids wrap-around: leads of 3.1 and −3.1 average
            // near π rather than 0. If no ray contributed, both sums are zero and the seed is 0.
            base = Math.atan2(sumSin, sumCos);
            // When no ray reached its target and no target depends on angle, the seed is returned
            // without refinement.
            if (!solved && rays.stream().allMatch(ray -> ray.targetAtAngle() == null)) {
                return base;
            }
        }
        // For pitch, base stays 0, so the search starts from the current orientation.
        double entryBase = base;
        double error = error(rays, pivot, axis, up, yaw, entryBase);
        double best = entryBase;
        double bestError = Math.abs(error);
        // Starting from zero is preferred if it already gives a smaller finite error than the
        // seed.
        double zeroError = error(rays, pivot, axis, up, yaw, 0.0);
        if (Double.isFinite(zeroError)
            && (!Double.isFinite(bestError)
                || Math.abs(zeroError) < bestError)) {
            best = 0.0;
            bestError = Math.abs(zeroError);
        }
        for (int i = 0; i < 6 && Double.isFinite(error); i++) {
            // Convergence returns the current estimate, which is then within 1e-8 rad of aligned.
            if (Math.abs(error) < 1.0e-8) {
                return wrap(entryBase);
            }
            double probe = 1.0e-4;
            // A forward difference over 1e-4 rad gives the slope, with the difference wrapped so
            // that a jump across ±π does not create a huge slope.
            double slope = wrap(
                error(rays, pivot, axis, up, yaw, entryBase + probe) - error
            ) / probe;
            if (!Double.isFinite(slope) || Math.abs(slope) < 1.0e-5) {
                break;
            }
            // Each Newton step is clamped to ±π/4.
            double step = Math.clamp(
                -error / slope,
                -Math.PI * 0.25,
                Math.PI * 0.25
            );
            double trialBase = entryBase + step;
            double trialError = error(rays, pivot, axis, up, yaw, trialBase);
            // Up to three halvings (π/4 → π/8 → π/16 → π/32) are tried until the error shrinks.
            for (int backtrack = 0;
                backtrack < 3
                    && (!Double.isFinite(trialError)
                        || Math.abs(trialError) > Math.abs(error));
                backtrack++) {
                step *= 0.5;
                trialBase = entryBase + step;
                trialError = error(rays, pivot, axis, up, yaw, trialBase);
            }
            // If the error still has not improved, iteration stops and the best angle found so far
            // is kept.
            if (!Double.isFinite(trialError)
                || Math.abs(trialError) >= Math.abs(error)) {
                break;
            }
            entryBase = trialBase;
            error = trialError;
            if (Math.abs(error) < bestError
                || !Double.isFinite(bestError)) {
                best = entryBase;
                bestError = Math.abs(error);
            }
        }
        // If no finite error was ever seen, the unrefined seed is returned.
        return Double.isFinite(bestError) ? wrap(best) : base;
    }

    private static double error(
        List<Ray> rays,
        Vec3 pivot,
        Vec3 axis,
        Vec3 up,
        boolean yaw,
        double base
    ) {
        Quaterniond rotation =
            new Quaterniond().rotationAxis(base, axis.x, axis.y, axis.z);
        Vec3 currentSum = Vec3.ZERO;
        Vec3 targetSum = Vec3.ZERO;
        for (Ray ray : rays) {
            Vec3 muzzle = pivot.add(
                rotate(rotation, ray.muzzle().subtract(pivot))
            );
            Vec3 forward = rotate(rotation, ray.forward());
            Vec3 target = ray.targetAtAngle() == null
                ? ray.target()
                : ray.targetAtAngle().apply(base);
            // A single missing target or failed launch solution makes the whole error NaN, which
            // `correction` treats as unusable.
            if (target == null) {
                return Double.NaN;
            }
            Vec3 requested = ray.fixedElevation()
                ? LaserRangeCompensation.launchDirection(
                    ray.profile(),
                    muzzle,
                    forward,
                    ray.inheritedVelocity(),
                    target,
                    ray.elevationCorrection(),
                    ray.parallelSight()
                )
                : ray.profile() == null
                    ? target.subtract(muzzle).normalize()
                    : CannonBallisticsCompat.solveLaunchDirection(
                        CannonBallisticsCompat.withFrame(
                            ray.profile(),
                            muzzle,
                            forward,
                            ray.inheritedVelocity()
                        ),
                        target
                    );
            if (requested == null || requested.lengthSqr() < 1.0e-12) {
                return Double.NaN;
            }
            // For pitch, only the elevation of the requested direction is kept, in forward's
            // heading.
            if (!yaw) {
                requested = pitchDirection(requested, forward, up);
            }
            // Summing unit projections gives each ray equal weight.
            currentSum = currentSum.add(
                transverse(forward, axis).normalize()
            );
            targetSum = targetSum.add(
                transverse(requested, axis).normalize()
            );
        }
        if (currentSum.lengthSqr() < 1.0e-12
            || targetSum.lengthSqr() < 1.0e-12) {
            return Double.NaN;
        }
        // atan2(axis·(a×b), a·b) is the signed angle from current to requested about the axis, in
        // (−π, π].
        return Math.atan2(axis.dot(currentSum.cross(targetSum)),
            currentSum.dot(targetSum));
    }

    /**
     * Keeps requested's component along up and rebuilds a unit vector in forward's horizontal
     * heading: up (0,1,0), forward (1,0,0) and requested (0,0.6,0.8) give (0.8,0.6,0). A vertical
     * forward has no heading and is returned unchanged.
     */
    static Vec3 pitchDirection(Vec3 requested, Vec3 forward, Vec3 up) {
        double z = Math.clamp(requested.dot(up), -1.0, 1.0);
        Vec3 horizontal = transverse(forward, up);
        if (horizontal.lengthSqr() < 1.0e-12) {
            return forward;
        }
        return horizontal.normalize()
            .scale(Math.sqrt(Math.max(0.0, 1.0 - z * z)))
            .add(up.scale(z))
            .normalize();
    }

    /**
     * Removes the component along axis, which is an exact projection only when axis is unit
     * length.
     */
    private static Vec3 transverse(Vec3 value, Vec3 axis) {
        return value.subtract(axis.scale(value.dot(axis)));
    }

    /**
     * Maps any angle into (−π, π]; for example 3π/2 becomes −π/2.
     */
    private static double wrap(double angle) {
        return Math.atan2(Math.sin(angle), Math.cos(angle));
    }

    private static Vec3 rotate(Quaterniond rotation, Vec3 value) {
        Vector3d result = rotation.transform(
            new Vector3d(value.x, value.y, value.z)
        );
        return new Vec3(result.x, result.y, result.z);
    }
}
