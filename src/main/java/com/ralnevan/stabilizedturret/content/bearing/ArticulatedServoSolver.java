/*
 * Finds hinge goal angles that make the predicted barrel rays point along requested world
 * directions, each measured as a signed angle about a goal axis. Each evaluation copies the hinge
 * motors with trial goals and runs ArticulatedServoPredictor.predict for one step. It then
 * compares the average direction of each goal's barrel rays with its held or dynamic ray. solve
 * runs a damped Newton iteration over a finite-difference Jacobian, with per-step and total
 * correction limits. solveIndependent repeats single-hinge solves goal by goal. A rejected Result
 * carries the caller's original goals and a Failure reason; all methods are static and share no
 * state.
 */
package com.ralnevan.stabilizedturret.content.bearing;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class ArticulatedServoSolver {
    /**
     * Caps both the body count and the hinge count accepted by the solvers; BearingBodyChain also
     * uses it to bound one rigid component.
     */
    public static final int MAX_BODIES = 64;
    /**
     * Caps the number of controlled hinges, and so the number of goals, since validation requires
     * one goal per controlled hinge.
     */
    private static final int MAX_AXES = 8;
    private static final int MAX_ITERATIONS = 3;
    /**
     * Used by solve when any goal has a dynamic target, and as the pass count of solveIndependent.
     */
    private static final int MAX_DYNAMIC_ITERATIONS = 6;
    /**
     * Forward-difference step added to one hinge goal when building the Jacobian.
     */
    private static final double PROBE_RADIANS = 1.0e-4;
    /**
     * Acceptance threshold on the largest absolute goal residual, in radians.
     */
    private static final double RESIDUAL_TOLERANCE = 1.0e-5;
    /**
     * Each Newton increment is clamped to this many radians per hinge before the total limit
     * applies.
     */
    private static final double STEP_CORRECTION_LIMIT = 0.05;
    /**
     * Maximum total offset from the original goal: 0.05 * 3 = 0.15 rad. It stays 0.15 in dynamic
     * mode even though six iterations are allowed there.
     */
    private static final double TOTAL_CORRECTION_LIMIT =
            STEP_CORRECTION_LIMIT * MAX_ITERATIONS;

    private ArticulatedServoSolver() {}

    /**
     * One barrel body index and a ray in that body's local frame; the ray is copied in and out so
     * callers cannot mutate it.
     */
    public record RaySource(int barrelIndex, Vector3d localRay) {
        public RaySource {
            localRay = new Vector3d(Objects.requireNonNull(localRay));
        }

        @Override
        public Vector3d localRay() {
            return new Vector3d(localRay);
        }
    }

    /**
     * Called inside every evaluation with the predicted body states, so the requested direction
     * can follow the predicted pose; a null, non-finite or near-zero result ends the solve as
     * DEGENERATE_RAY.
     */
    @FunctionalInterface
    public interface DynamicRayTarget {
        Vector3d direction(List<ArticulatedServoPredictor.BodyState> bodies);
    }

    /**
     * A parentIndex of -1 measures the axis in world space (identity orientation). Otherwise the
     * axis is rotated by that body's predicted orientation. Multiple sources are summed into one
     * averaged ray. heldWorldRay is validated even when a dynamic target replaces it.
     */
    public record RayGoal(
            int parentIndex, List<RaySource> sources, Vector3d localAxis,
            Vector3d heldWorldRay, @Nullable DynamicRayTarget dynamicTarget
    ) {
        public RayGoal {
            sources = List.copyOf(Objects.requireNonNull(sources));
            localAxis = new Vector3d(Objects.requireNonNull(localAxis));
            heldWorldRay = new Vector3d(Objects.requireNonNull(heldWorldRay));
        }

        public RayGoal(
                int parentIndex, List<RaySource> sources, Vector3d localAxis,
                Vector3d heldWorldRay
        ) {
            this(parentIndex, sources, localAxis, heldWorldRay, null);
        }

        /**
         * Convenience form for a goal driven by a single barrel ray.
         */
        public RayGoal(
                int parentIndex, int barrelIndex, Vector3d localAxis,
                Vector3d localRay, Vector3d heldWorldRay
        ) {
            this(parentIndex, List.of(new RaySource(barrelIndex, localRay)),
                    localAxis, heldWorldRay);
        }

        /**
         * Same as the four-argument canonical form with the source list moved last.
         */
        public RayGoal(
                int parentIndex, Vector3d localAxis, Vector3d heldWorldRay,
                List<RaySource> sources
        ) {
            this(parentIndex, sources, localAxis, heldWorldRay);
        }

        public RayGoal(
                int parentIndex, Vector3d localAxis, Vector3d heldWorldRay,
                List<RaySource> sources, @Nullable DynamicRayTarget dynamicTarget
        ) {
            this(parentIndex, sources, localAxis, heldWorldRay, dynamicTarget);
        }

        @Override
        public Vector3d localAxis() {
            return new Vector3d(localAxis);
        }

        @Override
        public Vector3d heldWorldRay() {
            return new Vector3d(heldWorldRay);
        }
    }

    /**
     * residual holds one signed angle per goal in goal order; maximum is the largest absolute
     * value among them.
     */
    private record Evaluation(double[] residual, double maximum) {}
    /**
     * Thrown inside evaluate to unwind to the solver, which maps it to DEGENERATE_RAY.
     */
    private static final class DegenerateRay extends RuntimeException {}

    public enum Failure {
        NONE, INVALID_SNAPSHOT, DEGENERATE_RAY, INVALID_PREDICTION,
        SINGULAR_RESPONSE, SATURATED_RESPONSE, CORRECTION_LIMIT,
        DID_NOT_CONVERGE
    }

    /**
     * targets holds one goal per hinge, indexed like the hinge list, and is cloned on the way in
     * and out. On rejection it is the unchanged original goals.
     */
    public record Result(
            boolean accepted,
            double[] targets,
            double maxResidualRadians,
            int iterations,
            Failure failure
    ) {
        public Result {
            targets = targets.clone();
        }

        @Override
        public double[] targets() {
            return targets.clone();
        }
    }

    /**
     * Defaults: no world motors, 18 substeps, 2 constraint iterations, 2 stabilization passes,
     * joint frequency 550.0, damping ratio 4.0, hinge motors before the staff.
     */
    public static Result solve(
            List<ArticulatedServoPredictor.BodyState> bodies,
            List<ArticulatedServoPredictor.HingeMotor> hinges,
            ArticulatedServoPredictor.StaffMotor staff,
            Vector3d gravity, double step, List<RayGoal> goals
    ) {
        return solve(bodies, hinges, staff, List.of(), gravity, step, goals,
                18, 2, 2, 550.0, 4.0, false);
    }

    public static Result solve(
            List<ArticulatedServoPredictor.BodyState> bodies,
            List<ArticulatedServoPredictor.HingeMotor> hinges,
            ArticulatedServoPredictor.StaffMotor staff,
            List<ArticulatedServoPredictor.WorldMotor> worldMotors,
            Vector3d gravity, double step, List<RayGoal> goals
    ) {
        return solve(bodies, hinges, staff, worldMotors, gravity, step, goals,
                18, 2, 2, 550.0, 4.0, false);
    }

    public static Result solve(
            List<ArticulatedServoPredictor.BodyState> bodies,
            List<ArticulatedServoPredictor.HingeMotor> hinges,
            ArticulatedServoPredictor.StaffMotor staff,
            List<ArticulatedServoPredictor.WorldMotor> worldMotors,
            Vector3d gravity, double step, List<RayGoal> goals,
            int[] controlledHinges
    ) {
        return solve(bodies, hinges, staff, worldMotors, gravity, step, goals,
                controlledHinges, 18, 2, 2, 550.0, 4.0, false);
    }

    public static Result solve(
            List<ArticulatedServoPredictor.BodyState> bodies,
            List<ArticulatedServoPredictor.HingeMotor> hinges,
            ArticulatedServoPredictor.StaffMotor staff,
            Vector3d gravity, double step, List<RayGoal> goals, int substeps,
            int constraintIterations, int stabilizationPasses,
            double jointFrequency, double jointDampingRatio, boolean staffFirst
    ) {
        return solve(bodies, hinges, staff, List.of(), gravity, step, goals,
                substeps, constraintIterations, stabilizationPasses,
                jointFrequency, jointDampingRatio, staffFirst);
    }

    /**
     * Controls every hinge in list order. Validation therefore only passes when there are at most
     * MAX_AXES hinges and exactly one goal per hinge.
     */
    public static Result solve(
            List<ArticulatedServoPredictor.BodyState> bodies,
            List<ArticulatedServoPredictor.HingeMotor> hinges,
            ArticulatedServoPredictor.StaffMotor staff,
            List<ArticulatedServoPredictor.WorldMotor> worldMotors,
            Vector3d gravity, double step, List<RayGoal> goals,
            int substeps, int constraintIterations, int stabilizationPasses,
            double jointFrequency, double jointDampingRatio, boolean staffFirst
    ) {
        int[] controlled = new int[hinges == null ? 0 : hinges.size()];
        for (int i = 0; i < controlled.length; i++) controlled[i] = i;
        return solve(bodies, hinges, staff, worldMotors, gravity, step, goals,
                controlled, substeps, constraintIterations, stabilizationPasses,
                jointFrequency, jointDampingRatio, staffFirst);
    }

    public static Result solve(
            List<ArticulatedServoPredictor.BodyState> bodies,
            List<ArticulatedServoPredictor.HingeMotor> hinges,
            ArticulatedServoPredictor.StaffMotor staff,
            List<ArticulatedServoPredictor.WorldMotor> worldMotors,
            Vector3d gravity, double step, List<RayGoal> goals,
            int[] controlledHinges, int substeps, int constraintIterations,
            int stabilizationPasses, double jointFrequency,
            double jointDampingRatio, boolean staffFirst
    ) {
        // Read before validation so even an INVALID_SNAPSHOT rejection returns them; a null hinge
        // becomes NaN and then fails the finite check.
        double[] original = originalTargets(hinges);
        if (bodies == null || hinges == null || worldMotors == null
                || goals == null || gravity == null || bodies.isEmpty()
                || bodies.size() > MAX_BODIES || hinges.isEmpty()
                || hinges.size() > MAX_BODIES
                || controlledHinges == null || controlledHinges.length > MAX_AXES
                || !validIndices(controlledHinges, hinges.size())
                || goals.size() != controlledHinges.length
                || !gravity.isFinite() || !Double.isFinite(step) || step <= 0.0
                || !finite(original) || !validGoals(goals, bodies.size())) {
            return reject(original, Double.POSITIVE_INFINITY, 0,
                    Failure.INVALID_SNAPSHOT);
        }
        // Copied so the caller's array cannot change mid-solve.
        int[] axes = controlledHinges.clone();
        boolean dynamic = goals.stream().anyMatch(goal -> goal.dynamicTarget != null);
        int maxIterations = dynamic ? MAX_DYNAMIC_ITERATIONS : MAX_ITERATIONS;
        double[] targets = original.clone();
        int iteration = 0;
        double startingResidual = Double.POSITIVE_INFINITY;
        try {
            Evaluation current = evaluate(bodies, hinges, staff, worldMotors,
                    gravity, step, goals, targets, substeps, constraintIterations,
                    stabilizationPasses, jointFrequency, jointDampingRatio,
                    staffFirst);
            // Every later rejection in solve reports this first residual, not the residual of the
            // last tried step.
            startingResidual = current.maximum;
            // Already on target, so the original goals are accepted with zero iterations.
            if (current.maximum <= RESIDUAL_TOLERANCE) {
                return new Result(true, targets, current.maximum, 0,
                        Failure.NONE);
            }
            for (; iteration < maxIterations; iteration++) {
                // Finite-difference response of each goal residual to each controlled hinge.
                double[][] jacobian = new double[axes.length][axes.length];
                for (int column = 0; column < axes.length; column++) {
                    double[] probe = targets.clone();
                    int hinge = axes[column];
                    probe[hinge] = BearingServoMath.wrapRadians(
                            probe[hinge] + PROBE_RADIANS);
                    Evaluation changed = evaluate(bodies, hinges, staff,
                            worldMotors, gravity, step, goals, probe,
                            substeps, constraintIterations, stabilizationPasses,
                            jointFrequency, jointDampingRatio, staffFirst);
                    for (int row = 0; row < axes.length; row++) {
                        // The residual difference is wrapped, then divided by the probe; e.g. a
                        // residual moving from 0.0200 to 0.0199 gives -1.0.
                        jacobian[row][column] = BearingServoMath.wrapRadians(
                                changed.residual[row] - current.residual[row])
                                / PROBE_RADIANS;
                    }
                }
                double[] increment = new double[axes.length];
                for (int row = 0; row < increment.length; row++) {
                    // Newton step: solve J·increment = -residual so the linear model drives every
                    // residual to zero.
                    increment[row] = -current.residual[row];
                }
                // solveResponse overwrites both jacobian and increment; null means the response is
                // singular, too small, or non-finite.
                increment = solveResponse(jacobian, increment);
                if (increment == null) {
                    return reject(original, startingResidual, iteration,
                            Failure.SINGULAR_RESPONSE);
                }
                double[] proposed = targets.clone();
                boolean clipped = false;
                // Each step is clamped to ±0.05 and the resulting offset from the original to
                // ±0.15. E.g. original 1.00, current 1.12, raw step 0.08 gives step 0.05, offset
                // 0.17, clipped to 1.15 with clipped set.
                for (int i = 0; i < axes.length; i++) {
                    int hinge = axes[i];
                    double proposedIncrement =
                            Math.clamp(increment[i],
                                    -STEP_CORRECTION_LIMIT,
                                    STEP_CORRECTION_LIMIT);
                    double delta = BearingServoMath.wrapRadians(
                            proposed[hinge] + proposedIncrement - original[hinge]);
                    // The 1e-10 margin keeps an offset that sits exactly on the limit, give or
                    // take rounding, from counting as clipped.
                    if (Math.abs(delta) > TOTAL_CORRECTION_LIMIT + 1.0e-10) {
                        clipped = true;
                    }
                    proposed[hinge] = BearingServoMath.wrapRadians(
                            original[hinge] + Math.clamp(delta,
                                    -TOTAL_CORRECTION_LIMIT,
                                    TOTAL_CORRECTION_LIMIT));
                }
                Evaluation candidate = evaluate(bodies, hinges, staff,
                        worldMotors, gravity, step, goals, proposed,
                        substeps, constraintIterations, stabilizationPasses,
                        jointFrequency, jointDampingRatio, staffFirst);
                if (candidate.maximum <= RESIDUAL_TOLERANCE) {
                    return new Result(true, proposed, candidate.maximum,
                            iteration + 1, Failure.NONE);
                }
                // A step must cut the worst residual by at least 0.1%. The negated comparison also
                // rejects a NaN residual. The reason says whether the total limit was hit.
                if (!(candidate.maximum < current.maximum * 0.999)) {
                    return reject(original, startingResidual, iteration + 1,
                            clipped ? Failure.CORRECTION_LIMIT
                                    : Failure.SATURATED_RESPONSE);
                }
                // Only improving steps are kept, so current always describes targets for the next
                // Jacobian.
                targets = proposed;
                current = candidate;
            }
            // Every iteration improved but tolerance was never reached.
            return reject(original, startingResidual, iteration,
                    Failure.DID_NOT_CONVERGE);
        } catch (DegenerateRay ignored) {
            return reject(original, startingResidual, iteration,
                    Failure.DEGENERATE_RAY);
        } catch (IllegalArgumentException | ArithmeticException ignored) {
            // Exceptions of these types raised during prediction or residual evaluation map to
            // INVALID_PREDICTION.
            return reject(original, startingResidual, iteration,
                    Failure.INVALID_PREDICTION);
        }
    }

    /**
     * Each pass first measures all goals together. It then solves each goal alone on its own
     * hinge, with every hinge goal set to the current targets. Each correction is written back
     * before the next goal, so later goals see earlier corrections. Any sub-solve failure or any
     * total offset beyond 0.15 rejects the whole result.
     */
    public static Result solveIndependent(
            List<ArticulatedServoPredictor.BodyState> bodies,
            List<ArticulatedServoPredictor.HingeMotor> hinges,
            ArticulatedServoPredictor.StaffMotor staff,
            List<ArticulatedServoPredictor.WorldMotor> worldMotors,
            Vector3d gravity, double step, List<RayGoal> goals,
            int[] controlledHinges, int substeps, int constraintIterations,
            int stabilizationPasses, double jointFrequency,
            double jointDampingRatio, boolean staffFirst
    ) {
        double[] original = originalTargets(hinges);
        double[] targets = original.clone();
        if (bodies == null || hinges == null || worldMotors == null
                || goals == null || gravity == null || bodies.isEmpty()
                || bodies.size() > MAX_BODIES || hinges.isEmpty()
                || hinges.size() > MAX_BODIES
                || controlledHinges == null || controlledHinges.length > MAX_AXES
                || !validIndices(controlledHinges, hinges.size())
                || goals.size() != controlledHinges.length
                || !gravity.isFinite() || !Double.isFinite(step) || step <= 0.0
                || !finite(original) || !validGoals(goals, bodies.size())) {
            return reject(original, Double.POSITIVE_INFINITY, 0,
                    Failure.INVALID_SNAPSHOT);
        }
        try {
            // At most six passes; if none reaches tolerance, one final evaluation decides.
            for (int pass = 0; pass < MAX_DYNAMIC_ITERATIONS; pass++) {
                Evaluation measured = evaluate(bodies, hinges, staff,
                        worldMotors, gravity, step, goals, targets,
                        substeps, constraintIterations, stabilizationPasses,
                        jointFrequency, jointDampingRatio, staffFirst);
                if (measured.maximum <= RESIDUAL_TOLERANCE) {
                    return new Result(true, targets, measured.maximum, pass,
                            Failure.NONE);
                }
                for (int i = 0; i < controlledHinges.length; i++) {
                    java.util.ArrayList<ArticulatedServoPredictor.HingeMotor>
                            trial = new java.util.ArrayList<>(hinges.size());
                    for (int hinge = 0; hinge < hinges.size(); hinge++) {
                        // The sub-solve treats these goals as its originals, so its own 0.15 limit
                        // is relative to the current targets. The check below enforces the limit
                        // against the caller's originals.
                        trial.add(hinges.get(hinge).withGoal(targets[hinge]));
                    }
                    Result solved = solve(bodies, trial, staff, worldMotors,
                            gravity, step, List.of(goals.get(i)),
                            new int[] {controlledHinges[i]}, substeps,
                            constraintIterations, stabilizationPasses,
                            jointFrequency, jointDampingRatio, staffFirst);
                    if (!solved.accepted) {
                        // The rejection keeps the sub-solve's Failure reason but reports this
                        // pass's combined residual.
                        return reject(original, measured.maximum, pass,
                                solved.failure);
                    }
                    int hinge = controlledHinges[i];
                    double corrected = solved.targets[hinge];
                    if (Math.abs(BearingServoMath.wrapRadians(
                            corrected - original[hinge])) >
                            TOTAL_CORRECTION_LIMIT + 1.0e-10) {
                        return reject(original, measured.maximum, pass,
                                Failure.CORRECTION_LIMIT);
                    }
                    targets[hinge] = corrected;
                }
            }
            // Checks the targets left after the sixth pass, whose corrections were never measured
            // together.
            Evaluation finalState = evaluate(bodies, hinges, staff,
                    worldMotors, gravity, step, goals, targets, substeps,
                    constraintIterations, stabilizationPasses, jointFrequency,
                    jointDampingRatio, staffFirst);
            return finalState.maximum <= RESIDUAL_TOLERANCE
                    ? new Result(true, targets, finalState.maximum,
                    MAX_DYNAMIC_ITERATIONS, Failure.NONE)
                    : reject(original, finalState.maximum,
                    MAX_DYNAMIC_ITERATIONS, Failure.DID_NOT_CONVERGE);
        } catch (DegenerateRay ignored) {
            // Exceptions from the evaluations made here report an infinite residual and zero
            // iterations.
            return reject(original, Double.POSITIVE_INFINITY, 0,
                    Failure.DEGENERATE_RAY);
        } catch (IllegalArgumentException | ArithmeticException ignored) {
            return reject(original, Double.POSITIVE_INFINITY, 0,
                    Failure.INVALID_PREDICTION);
        }
    }

    /**
     * Rebuilds every hinge with goal targets[i] and predicts one step. Per goal, it rotates the
     * axis by the parent's predicted orientation. It normalizes and sums each source ray rotated
     * by its barrel's orientation, then normalizes the sum. The residual is the signed angle from
     * that ray to the requested one about the axis.
     */
    private static Evaluation evaluate(
            List<ArticulatedServoPredictor.BodyState> bodies,
            List<ArticulatedServoPredictor.HingeMotor> hinges,
            ArticulatedServoPredictor.StaffMotor staff,
            List<ArticulatedServoPredictor.WorldMotor> worldMotors,
            Vector3d gravity, double step, List<RayGoal> goals,
            double[] targets, int substeps, int constraintIterations,
            int stabilizationPasses, double jointFrequency,
            double jointDampingRatio, boolean staffFirst
    ) {
        java.util.ArrayList<ArticulatedServoPredictor.HingeMotor>
                trialHinges = new java.util.ArrayList<>(hinges.size());
        for (int i = 0; i < hinges.size(); i++) {
            ArticulatedServoPredictor.HingeMotor hinge = hinges.get(i);
            trialHinges.add(hinge.withGoal(targets[i]));
        }
        var predicted = ArticulatedServoPredictor.predict(bodies,
                trialHinges, staff, worldMotors, gravity, step, substeps,
                constraintIterations, stabilizationPasses, jointFrequency,
                jointDampingRatio, staffFirst).bodies();
        double[] residual = new double[goals.size()];
        double maximum = 0.0;
        for (int i = 0; i < goals.size(); i++) {
            RayGoal goal = goals.get(i);
            Quaterniond parent = goal.parentIndex < 0
                    ? new Quaterniond()
                    : new Quaterniond(
                    predicted.get(goal.parentIndex).orientation());
            Vector3d axis = new Vector3d(goal.localAxis)
                    .rotate(parent).normalize();
            Vector3d actual = new Vector3d();
            for (RaySource source : goal.sources) {
                Quaterniond body = new Quaterniond(
                        predicted.get(source.barrelIndex)
                                .orientation());
                Vector3d ray = new Vector3d(source.localRay)
                        .rotate(body).normalize();
                // A source whose rotated ray is not finite makes the whole goal degenerate.
                if (!ray.isFinite()) throw new DegenerateRay();
                actual.add(ray);
            }
            // Rays that cancel, such as two opposite barrels, leave no direction to steer.
            if (actual.lengthSquared() < 1.0e-12) throw new DegenerateRay();
            actual.normalize();
            Vector3d requested = goal.dynamicTarget == null
                    ? goal.heldWorldRay
                    : goal.dynamicTarget.direction(predicted);
            if (requested == null || !requested.isFinite() ||
                    requested.lengthSquared() < 1.0e-12) {
                throw new DegenerateRay();
            }
            Vector3d held = new Vector3d(requested).normalize();
            // 1 - cos² is sin² of the angle to the axis; below 1e-8, within about 1e-4 rad of the
            // axis, a ray has no usable angle about that axis.
            if (!axis.isFinite() || !actual.isFinite() || !held.isFinite()
                    || 1.0 - Math.pow(actual.dot(axis), 2.0) < 1.0e-8
                    || 1.0 - Math.pow(held.dot(axis), 2.0) < 1.0e-8) {
                throw new DegenerateRay();
            }
            residual[i] = BearingServoMath.signedDirectionAngle(
                    actual, held, axis);
            if (!Double.isFinite(residual[i])) {
                throw new ArithmeticException("Non-finite ray residual");
            }
            // Only the magnitude feeds the tolerance and improvement tests; the signed values
            // drive the Newton step.
            maximum = Math.max(maximum, Math.abs(residual[i]));
        }
        return new Evaluation(residual, maximum);
    }

    // Gauss-Jordan elimination with partial pivoting; solves in place into rhs.
    private static double[] solveResponse(double[][] matrix, double[] rhs) {
        int n = rhs.length;
        // The largest absolute entry sets a relative pivot tolerance, so the test does not depend
        // on the units of the response.
        double scale = 0.0;
        for (double[] row : matrix) {
            for (double value : row) {
                if (!Double.isFinite(value)) return null;
                scale = Math.max(scale, Math.abs(value));
            }
        }
        // A response below 1e-6 everywhere means no controlled hinge moves any goal noticeably.
        if (scale < 1.0e-6 || !finite(rhs)) return null;
        // E.g. scale 2.0 gives tolerance 2e-7; a smaller best pivot is treated as singular.
        double tolerance = scale * 1.0e-7;
        for (int column = 0; column < n; column++) {
            int pivot = column;
            for (int row = column + 1; row < n; row++) {
                if (Math.abs(matrix[row][column]) >
                        Math.abs(matrix[pivot][column])) pivot = row;
            }
            double divisor = matrix[pivot][column];
            if (!Double.isFinite(divisor) || Math.abs(divisor) < tolerance) {
                return null;
            }
            // Rows of the matrix and entries of rhs are swapped together so the equations stay
            // paired.
            double[] row = matrix[column];
            matrix[column] = matrix[pivot];
            matrix[pivot] = row;
            double value = rhs[column];
            rhs[column] = rhs[pivot];
            rhs[pivot] = value;
            // Entries left of column are already zero in this row, so scaling starts at the pivot.
            for (int j = column; j < n; j++) {
                matrix[column][j] /= divisor;
            }
            rhs[column] /= divisor;
            // Eliminates above and below the pivot; after the last column the matrix is the
            // identity and rhs holds the solution.
            for (int other = 0; other < n; other++) {
                if (other == column) continue;
                double factor = matrix[other][column];
                for (int j = column; j < n; j++) {
                    matrix[other][j] -= factor * matrix[column][j];
                }
                rhs[other] -= factor * rhs[column];
            }
        }
        return finite(rhs) ? rhs : null;
    }

    /**
     * Checks indices against the body count and rejects non-finite or near-zero axis, held ray and
     * source rays. The dynamic target is not inspected here; its output is checked per evaluation.
     */
    private static boolean validGoals(List<RayGoal> goals, int bodyCount) {
        for (RayGoal goal : goals) {
            if (goal == null || goal.parentIndex < -1
                    || goal.parentIndex >= bodyCount
                    || !goal.localAxis.isFinite()
                    || goal.localAxis.lengthSquared() < 1.0e-12
                    || goal.sources.isEmpty()
                    || !goal.heldWorldRay.isFinite()
                    || goal.heldWorldRay.lengthSquared() < 1.0e-12) {
                return false;
            }
            for (RaySource source : goal.sources) {
                if (source == null || source.barrelIndex < 0
                        || source.barrelIndex >= bodyCount
                        || !source.localRay.isFinite()
                        || source.localRay.lengthSquared() < 1.0e-12) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean validIndices(int[] indices, int hingeCount) {
        if (indices == null || indices.length == 0
                || indices.length > MAX_AXES) {
            return false;
        }
        // The seen flags make any repeated hinge index invalid, so no hinge can be driven by two
        // goals.
        boolean[] seen = new boolean[hingeCount];
        for (int hinge : indices) {
            if (hinge < 0 || hinge >= hingeCount || seen[hinge]) {
                return false;
            }
            seen[hinge] = true;
        }
        return true;
    }

    private static double[] originalTargets(
            List<ArticulatedServoPredictor.HingeMotor> hinges
    ) {
        // A null list gives an empty array so rejection still has targets to return.
        if (hinges == null) {
            return new double[0];
        }
        double[] targets = new double[hinges.size()];
        for (int i = 0; i < targets.length; i++) {
            ArticulatedServoPredictor.HingeMotor hinge = hinges.get(i);
            targets[i] = hinge == null ? Double.NaN : hinge.goal();
        }
        return targets;
    }

    private static boolean finite(double[] values) {
        for (double value : values) {
            if (!Double.isFinite(value)) return false;
        }
        return true;
    }

    private static Result reject(
            double[] targets, double residual, int iterations,
            Failure failure
    ) {
        return new Result(false, targets, residual, iterations, failure);
    }
}
