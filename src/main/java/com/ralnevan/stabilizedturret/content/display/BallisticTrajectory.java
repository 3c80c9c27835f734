/*
 * Models a projectile path as a quadratic Bezier curve from a fixed start, through a stored
 * control point, to a target passed into every query. Because the target is not stored, the
 * curve's end can follow a moving target without rebuilding it. The two factories place the
 * control point either on a launch ray or above the start–target midpoint. point, tangent and
 * apexParameter evaluate the curve; advance walks it by arc length using polyline estimates.
 */
package com.ralnevan.stabilizedturret.content.display;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

final class BallisticTrajectory {
    private static final int LENGTH_SAMPLES = 64;
    private static final int ADVANCE_ITERATIONS = 12;
    /**
     * Each bisection probe uses coarse sampling so the twelve probes stay cheap. The bound check
     * in advance still uses LENGTH_SAMPLES.
     */
    private static final int ADVANCE_LENGTH_SAMPLES = 6;

    private final Vec3 start;
    private final Vec3 control;

    private BallisticTrajectory(Vec3 start, Vec3 control) {
        this.start = start;
        this.control = control;
    }

    /**
     * The control point lies on the launch ray, so the curve leaves start along the launch
     * direction. Its distance is the smaller of a range bound and a height bound, floored at 8.
     * Example: with unit direction (0.6, 0.8, 0), range 40 and arc 5, the bounds are 20/0.6≈33.3
     * and 10/0.8=12.5, so control = start + (7.5, 10, 0).
     */
    static BallisticTrajectory fromLaunch(Vec3 start, Vec3 launchDirection, Vec3 target, double requestedArcHeight) {
        Vec3 targetOffset = target.subtract(start);
        Vec3 direction = launchDirection.lengthSqr() >= 1.0E-12
            ? launchDirection.normalize()
            : targetOffset.lengthSqr() >= 1.0E-12 ? targetOffset.normalize() : new Vec3(0.0, 1.0, 0.0);

        double horizontalRange = Math.hypot(target.x - start.x, target.z - start.z);
        double horizontalSpeed = Math.hypot(direction.x, direction.z);
        double safeArcHeight = Math.max(1.0, requestedArcHeight);
        double controlByRange = horizontalSpeed > 1.0E-6
            ? Math.max(8.0, horizontalRange * 0.5) / horizontalSpeed
            : Double.POSITIVE_INFINITY;
        // When start and target are level, the curve peaks halfway to the control height. Doubling
        // the arc height therefore puts that peak about arc height above start.
        double controlByAltitude = direction.y > 1.0E-6
            ? safeArcHeight * 2.0 / direction.y
            : Double.POSITIVE_INFINITY;
        double controlDistance = Math.min(controlByRange, controlByAltitude);
        // Both bounds are infinite only when the direction has almost no horizontal part and does
        // not point upward.
        if (!Double.isFinite(controlDistance)) {
            controlDistance = Math.max(8.0, target.distanceTo(start) * 0.5);
        }
        return new BallisticTrajectory(start, start.add(direction.scale(Math.max(8.0, controlDistance))));
    }

    static BallisticTrajectory fromArc(Vec3 start, Vec3 target, double requestedArcHeight) {
        double safeArcHeight = Math.max(1.0, requestedArcHeight);
        // At t = 0.5 the curve's height is 0.25·(start.y + target.y) + 0.5·control.y, which this
        // control height makes equal to controlY. Example: start.y 0, target.y 4 and arc 3 give
        // controlY 7, control.y 12 and a midpoint height of 7.
        double controlY = Math.max(start.y, target.y) + safeArcHeight;
        Vec3 control = new Vec3(
            (start.x + target.x) * 0.5,
            2.0 * controlY - (start.y + target.y) * 0.5,
            (start.z + target.z) * 0.5);
        return new BallisticTrajectory(start, control);
    }

    Vec3 point(double parameter, Vec3 target) {
        double t = Mth.clamp(parameter, 0.0, 1.0);
        double invertedT = 1.0 - t;
        return start.scale(invertedT * invertedT)
            .add(control.scale(2.0 * invertedT * t))
            .add(target.scale(t * t));
    }

    Vec3 tangent(double parameter, Vec3 target) {
        double t = Mth.clamp(parameter, 0.0, 1.0);
        return control.subtract(start).scale(2.0 * (1.0 - t))
            .add(target.subtract(control).scale(2.0 * t));
    }

    /**
     * Solves dy/dt = 0 for the quadratic. Returns 0 when the curve never rises from start or has
     * no interior maximum.
     */
    double apexParameter(Vec3 target) {
        double numerator = control.y - start.y;
        double denominator = 2.0 * control.y - start.y - target.y;
        if (numerator <= 0.0 || denominator <= 1.0E-8) {
            return 0.0;
        }
        return Mth.clamp(numerator / denominator, 0.0, 1.0);
    }

    double approximateLength(Vec3 target) {
        return approximateLength(0.0, 1.0, target, LENGTH_SAMPLES);
    }

    double approximateLength(double from, double to, Vec3 target) {
        return approximateLength(from, to, target, LENGTH_SAMPLES);
    }

    /**
     * Bisects on estimated partial lengths to find the parameter reached after travelling distance
     * from parameter. Twelve halvings narrow it to 1/4096 of the remaining span.
     */
    double advance(double parameter, double distance, Vec3 target) {
        double from = Mth.clamp(parameter, 0.0, 1.0);
        if (from >= 1.0 || distance <= 0.0) {
            return from;
        }
        double totalRemaining = approximateLength(from, 1.0, target, LENGTH_SAMPLES);
        // Returns 1 when the rest of the curve is shorter than the requested distance.
        if (totalRemaining <= distance) {
            return 1.0;
        }
        double low = from;
        double high = 1.0;
        for (int i = 0; i < ADVANCE_ITERATIONS; i++) {
            double mid = (low + high) * 0.5;
            if (approximateLength(from, mid, target, ADVANCE_LENGTH_SAMPLES) < distance) {
                low = mid;
            } else {
                high = mid;
            }
        }
        return (low + high) * 0.5;
    }

    /**
     * Sums chords between evenly spaced parameters, which slightly underestimates the arc length.
     * A reversed or empty range gives 0.
     */
    private double approximateLength(double from, double to, Vec3 target, int samples) {
        if (to <= from) {
            return 0.0;
        }
        Vec3 previous = point(from, target);
        double length = 0.0;
        for (int i = 1; i <= samples; i++) {
            double fraction = (double) i / samples;
            double parameter = Mth.lerp(fraction, from, to);
            Vec3 current = point(parameter, target);
            length += current.distanceTo(previous);
            previous = current;
        }
        return length;
    }
}
