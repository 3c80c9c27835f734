/*
 * Predicts where a set of rigid bodies joined by hinges, welds and world-space motors will be
 * after one time step, by running a private copy of the assembly through a soft-constraint
 * velocity solver. The records check and copy their inputs, and predict turns each hinge and world
 * motor into constraint rows and puts those rows in order. On every substep it then adds gravity,
 * rebuilds the rows from the current poses, runs projected Gauss-Seidel passes, integrates poses,
 * and runs a second pass with position bias dropped from locked rows. Rows live in a reusable
 * workspace that is reset each substep. Row order matters because each row changes the shared
 * velocity array before the next row reads it.
 */
package com.ralnevan.stabilizedturret.content.bearing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class ArticulatedServoPredictor {
    /**
     * Bounds that predict checks; MAX_ITERATIONS limits both the pgs and the stabilization pass
     * counts.
     */
    public static final int MAX_BODIES = 64;
    public static final int MAX_HINGES = 64;
    public static final int MAX_WORLD_MOTORS = 128;
    public static final int MAX_SUBSTEPS = 32;
    public static final int MAX_ITERATIONS = 8;
    /**
     * Only static members are used, so no instance is ever needed.
     */
    private ArticulatedServoPredictor() {
    }
    /**
     * Snapshot of one body: mass, body-space inertia tensor, world pose and world velocities. Each
     * accessor returns a fresh copy, so changes made to the returned objects do not reach the
     * stored values.
     */
    public record BodyState(double mass, Matrix3d inertiaLocal,
            Vector3d position, Quaterniond orientation,
            Vector3d linearVelocity, Vector3d angularVelocity) {
        public BodyState {
            // Mass must be finite and above 1e-12, so that the inverse mass 1/mass in predict
            // stays finite.
            positive(mass, "mass");

            // Inertia must be symmetric and positive definite; orientation is stored normalized.
            inertiaLocal = copyInertia(inertiaLocal);
            position = copyVector(position);
            orientation = copyRotation(orientation);
            linearVelocity = copyVector(linearVelocity);
            angularVelocity = copyVector(angularVelocity);
        }

        @Override
        public Matrix3d inertiaLocal() {
            return new Matrix3d(inertiaLocal);
        }

        @Override
        public Vector3d position() {
            return new Vector3d(position);
        }

        @Override
        public Quaterniond orientation() {
            return new Quaterniond(orientation);
        }

        @Override
        public Vector3d linearVelocity() {
            return new Vector3d(linearVelocity);
        }

        @Override
        public Vector3d angularVelocity() {
            return new Vector3d(angularVelocity);
        }
    }

    /**
     * Joint from parent (the world when parent is -1) to child. Anchors are in each body's local
     * space, and the frames orient the joint so that the parent frame's x axis is the driven or
     * free axis. fixed locks all three rotations, the limits bound rotation about x, and
     * angularOnly drops the three anchor rows.
     */
    public record HingeMotor(int parent, int child,
            Vector3d parentAnchor, Vector3d childAnchor,
            Quaterniond parentFrame, Quaterniond childFrame, double goal,
            double stiffness, double damping, double torqueCap, long rowOrder,
            boolean childOnly, long driveOrder,
            boolean fixed, double limitMin, double limitMax,
            boolean angularOnly) {
        public HingeMotor {
            // -1 is the only negative parent allowed; child must be a real body other than the
            // parent. predict checks the indices against the body count.
            if (parent < -1 || child < 0 || parent == child) {
                throw new IllegalArgumentException("Invalid hinge bodies");
            }

            parentAnchor = copyVector(parentAnchor);
            childAnchor = copyVector(childAnchor);
            parentFrame = copyRotation(parentFrame);
            childFrame = copyRotation(childFrame);
            finite(goal, "motor goal");
            gain(stiffness);
            gain(damping);
            cap(torqueCap);
            // A weld carries no drive: with fixed set, goal, stiffness and damping must be exactly
            // zero and childOnly false. As a result, withGoal with a nonzero goal throws on a
            // fixed hinge.
            if (fixed && (childOnly || goal != 0.0 || stiffness != 0.0 || damping != 0.0)) {
                throw new IllegalArgumentException("Fixed weld cannot have a driven axis");
            }
            // Infinite limits are accepted and mean unlimited; appendHinge adds a limit row only
            // when both ends are finite.
            if (Double.isNaN(limitMin) || Double.isNaN(limitMax) || limitMin > limitMax) {
                throw new IllegalArgumentException("Invalid hinge limits");
            }
        }

        /**
         * Defaults angularOnly to false.
         */
        public HingeMotor(int parent, int child,
                Vector3d parentAnchor, Vector3d childAnchor,
                Quaterniond parentFrame, Quaterniond childFrame, double goal,
                double stiffness, double damping, double torqueCap, long rowOrder,
                boolean childOnly, long driveOrder, boolean fixed, double limitMin, double limitMax) {
            this(parent, child, parentAnchor, childAnchor, parentFrame, childFrame, goal, stiffness, damping, torqueCap,
                    rowOrder, childOnly, driveOrder, fixed, limitMin, limitMax, false);
        }

        /**
         * Defaults to unlimited rotation about the hinge axis.
         */
        public HingeMotor(int parent, int child,
                Vector3d parentAnchor, Vector3d childAnchor,
                Quaterniond parentFrame, Quaterniond childFrame, double goal,
                double stiffness, double damping, double torqueCap, long rowOrder,
                boolean childOnly, long driveOrder, boolean fixed) {
            this(parent, child, parentAnchor, childAnchor, parentFrame, childFrame, goal, stiffness, damping, torqueCap,
                    rowOrder, childOnly, driveOrder, fixed, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
        }

        /**
         * Defaults to a non-welded hinge.
         */
        public HingeMotor(int parent, int child,
                Vector3d parentAnchor, Vector3d childAnchor,
                Quaterniond parentFrame, Quaterniond childFrame, double goal,
                double stiffness, double damping, double torqueCap, long rowOrder,
                boolean childOnly, long driveOrder) {
            this(parent, child, parentAnchor, childAnchor, parentFrame, childFrame, goal, stiffness, damping, torqueCap,
                    rowOrder, childOnly, driveOrder, false);
        }

        /**
         * Defaults driveOrder to rowOrder and childOnly to false.
         */
        public HingeMotor(int parent, int child,
                Vector3d parentAnchor, Vector3d childAnchor,
                Quaterniond parentFrame, Quaterniond childFrame, double goal,
                double stiffness, double damping, double torqueCap, long rowOrder) {
            this(parent, child, parentAnchor, childAnchor, parentFrame, childFrame, goal, stiffness, damping, torqueCap,
                    rowOrder, false, rowOrder);
        }
        /**
         * Defaults rowOrder to Long.MAX_VALUE, which predict replaces with the hinge's index in
         * its list.
         */
        public HingeMotor(int parent, int child,
                Vector3d parentAnchor, Vector3d childAnchor,
                Quaterniond parentFrame, Quaterniond childFrame, double goal,
                double stiffness, double damping, double torqueCap) {
            this(parent, child, parentAnchor, childAnchor, parentFrame, childFrame, goal, stiffness, damping, torqueCap,
                    Long.MAX_VALUE);
        }

        @Override
        public Vector3d parentAnchor() {
            return new Vector3d(parentAnchor);
        }

        @Override
        public Vector3d childAnchor() {
            return new Vector3d(childAnchor);
        }

        @Override
        public Quaterniond parentFrame() {
            return new Quaterniond(parentFrame);
        }

        @Override
        public Quaterniond childFrame() {
            return new Quaterniond(childFrame);
        }
        /**
         * World-parented weld with no anchor rows: worldFrame serves directly as the world
         * orientation, so all three angular error components of child are held at zero while its
         * position stays free.
         */
        public static HingeMotor angularHold(int child, Quaterniond worldFrame,
                long rowOrder) {
            return new HingeMotor(-1, child, new Vector3d(), new Vector3d(),
                    worldFrame, new Quaterniond(), 0, 0, 0, 0,
                    rowOrder, false, rowOrder, true,
                    Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, true);
        }

        /**
         * World-parented, non-fixed, angular-only joint with zero gains. appendHinge therefore
         * adds no motor row and locks only the y and z error components, leaving rotation about
         * worldFrame's x axis free.
         */
        public static HingeMotor angularHinge(int child, Quaterniond worldFrame,
                Quaterniond childFrame, long rowOrder) {
            return new HingeMotor(-1, child, new Vector3d(), new Vector3d(),
                    worldFrame, childFrame, 0, 0, 0, 0, rowOrder, false, rowOrder,
                    false, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, true);
        }

        /**
         * Like withGoal and withLimits, this rebuilds through the canonical constructor, so every
         * check runs again on the changed copy.
         */
        public HingeMotor withParentFrame(Quaterniond frame) {
            return new HingeMotor(parent, child, parentAnchor, childAnchor,
                    frame, childFrame, goal, stiffness, damping, torqueCap,
                    rowOrder, childOnly, driveOrder, fixed, limitMin, limitMax,
                    angularOnly);
        }
        /**
         * Weld with zero gains and no limits: it gets three angular and three anchor rows, and
         * nativeFixedJointOrder groups it with other welds.
         */
        public static HingeMotor fixed(int parent, int child,
                Vector3d parentAnchor, Vector3d childAnchor,
                Quaterniond parentFrame, Quaterniond childFrame, long rowOrder) {
            return new HingeMotor(parent, child, parentAnchor, childAnchor,
                    parentFrame, childFrame, 0, 0, 0, 0, rowOrder, false,
                    rowOrder, true);
        }

        public HingeMotor withGoal(double goal) {
            return new HingeMotor(parent, child, parentAnchor, childAnchor,
                    parentFrame, childFrame, goal, stiffness, damping, torqueCap,
                    rowOrder, childOnly, driveOrder, fixed, limitMin, limitMax,
                    angularOnly);
        }

        public HingeMotor withLimits(double min, double max) {
            return new HingeMotor(parent, child, parentAnchor, childAnchor,
                    parentFrame, childFrame, goal, stiffness, damping, torqueCap,
                    rowOrder, childOnly, driveOrder, fixed, min, max, angularOnly);
        }
    }

    /**
     * Six-axis pull of one body's local anchor toward the world point worldGoal and toward the
     * orientation queued. One stiffness and damping pair is shared by the three angular axes and
     * another by the three linear axes; predict uses it only through asWorldMotor.
     */
    public record StaffMotor(int child, Quaterniond queued,
            Vector3d anchor, Vector3d worldGoal,
            double angularStiffness, double angularDamping,
            double linearStiffness, double linearDamping) {

        public StaffMotor {
            if (child < 0) {
                throw new IllegalArgumentException("Invalid staff body");
            }

            queued = copyRotation(queued);
            anchor = copyVector(anchor);
            worldGoal = copyVector(worldGoal);
            gain(angularStiffness);
            gain(angularDamping);
            gain(linearStiffness);
            gain(linearDamping);
        }

        @Override
        public Quaterniond queued() {
            return new Quaterniond(queued);
        }

        @Override
        public Vector3d anchor() {
            return new Vector3d(anchor);
        }

        @Override
        public Vector3d worldGoal() {
            return new Vector3d(worldGoal);
        }
        public WorldMotor asWorldMotor(boolean beforeHinges) {
            // The goal is rotated into queued's frame because appendWorld measures the anchor
            // along queued's axes. With parentWorldAnchor at zero, that measure is the anchor's
            // world position, so each linear error is its coordinate minus the goal's. Example:
            // queued identity, worldGoal (0,5,0), anchor at world (0,4,0) gives errors 0, -1, 0.
            Vector3d localGoal = queued.transformInverse(new Vector3d(worldGoal));
            // All six mask bits are set, caps are infinite and angular goals are zero, so the
            // motor pulls toward exactly queued.
            return new WorldMotor(child, queued, anchor, new Vector3d(),
                    new double[3], new double[] {localGoal.x, localGoal.y, localGoal.z},
                    new double[] {linearStiffness, linearStiffness, linearStiffness,
                            angularStiffness, angularStiffness, angularStiffness},
                    new double[] {linearDamping, linearDamping, linearDamping,
                            angularDamping, angularDamping, angularDamping},
                    new double[] {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
                            Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
                            Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY},
                    0b111111, beforeHinges);
        }
    }

    /** A motor driving up to six axes of a body toward a world frame and anchor. */
    public record WorldMotor(int child,
            Quaterniond queuedFrame, Vector3d childAnchor, Vector3d parentWorldAnchor,
            double[] angularGoals, double[] linearGoals, double[] stiffness, double[] damping,
            double[] cap, int activeMask, boolean beforeHinges, long rowOrder,
            Quaterniond childFrame) {
        /**
         * Defaults childFrame to identity, which appendWorld detects and skips.
         */
        public WorldMotor(int child,
                Quaterniond queuedFrame, Vector3d childAnchor, Vector3d parentWorldAnchor,
                double[] angularGoals, double[] linearGoals, double[] stiffness, double[] damping,
                double[] cap, int activeMask, boolean beforeHinges, long rowOrder) {
            this(child, queuedFrame, childAnchor, parentWorldAnchor, angularGoals, linearGoals,
                    stiffness, damping, cap, activeMask, beforeHinges, rowOrder, new Quaterniond());
        }

        public WorldMotor(int child,
                Quaterniond queuedFrame, Vector3d childAnchor, Vector3d parentWorldAnchor,
                double[] angularGoals, double[] linearGoals, double[] stiffness, double[] damping,
                double[] cap, int activeMask, boolean beforeHinges) {
            // beforeHinges maps to Long.MIN_VALUE or Long.MAX_VALUE, placing the motor at one end
            // of the sorted row order; ties keep their list order under the stable sort.
            this(child, queuedFrame, childAnchor, parentWorldAnchor, angularGoals, linearGoals,
                    stiffness, damping, cap, activeMask, beforeHinges,
                    beforeHinges ? Long.MIN_VALUE : Long.MAX_VALUE);
        }

        public WorldMotor(int child,
                Quaterniond queuedFrame, Vector3d childAnchor, Vector3d parentWorldAnchor,
                double[] angularGoals, double[] linearGoals, double[] stiffness, double[] damping,
                double[] cap, int activeMask) {
            this(child, queuedFrame, childAnchor, parentWorldAnchor, angularGoals, linearGoals,
                    stiffness, damping, cap, activeMask, false);
        }

        public WorldMotor {
            // Mask bits 0-2 select linear axes and bits 3-5 angular axes, both along the queued
            // frame's axes.
            if (child < 0 || activeMask < 0 || activeMask > 0b111111) {
                throw new IllegalArgumentException("Invalid world motor");
            }

            queuedFrame = copyRotation(queuedFrame);
            childAnchor = copyVector(childAnchor);
            parentWorldAnchor = copyVector(parentWorldAnchor);
            childFrame = copyRotation(childFrame);
            // Arrays must have exactly 3 goals and 6 gains and caps; caps may be +infinity, while
            // every other value must be finite.
            angularGoals = copyNumbers(angularGoals, 3, false);
            linearGoals = copyNumbers(linearGoals, 3, false);
            stiffness = copyNumbers(stiffness, 6, false);
            damping = copyNumbers(damping, 6, false);
            cap = copyNumbers(cap, 6, true);
            for (int i = 0; i < 6; i++) {
                gain(stiffness[i]);
                gain(damping[i]);
                ArticulatedServoPredictor.cap(cap[i]);
            }
        }

        @Override
        public Quaterniond queuedFrame() {
            return new Quaterniond(queuedFrame);
        }

        @Override
        public Quaterniond childFrame() {
            return new Quaterniond(childFrame);
        }

        @Override
        public Vector3d childAnchor() {
            return new Vector3d(childAnchor);
        }

        @Override
        public Vector3d parentWorldAnchor() {
            return new Vector3d(parentWorldAnchor);
        }

        @Override
        public double[] angularGoals() {
            return angularGoals.clone();
        }

        @Override
        public double[] linearGoals() {
            return linearGoals.clone();
        }

        @Override
        public double[] stiffness() {
            return stiffness.clone();
        }

        @Override
        public double[] damping() {
            return damping.clone();
        }

        @Override
        public double[] cap() {
            return cap.clone();
        }
    }

    /**
     * Predicted states in the same order as the input bodies.
     */
    public record Prediction(List<BodyState> bodies) {
        public Prediction {
            bodies = List.copyOf(bodies);
        }
    }

    /** Advances a disposable copy of the assembly and returns the predicted body states. */
    public static Prediction predict(List<BodyState> input, List<HingeMotor> hinges,
            StaffMotor staff, Vector3d gravity, double dt, int substeps, int pgs,
            int stabilization, double jointFrequency, double jointDampingRatio, boolean staffFirst) {
        return predict(input, hinges, staff, List.of(), gravity, dt, substeps, pgs, stabilization,
                jointFrequency, jointDampingRatio, staffFirst);
    }

    public static Prediction predict(List<BodyState> input, List<HingeMotor> hinges,
            StaffMotor staff, List<WorldMotor> worldMotors, Vector3d gravity, double dt, int substeps,
            int pgs, int stabilization, double jointFrequency, double jointDampingRatio, boolean staffFirst) {
        // Copying first means later changes to the caller's lists or gravity vector cannot affect
        // this run; List.copyOf also throws on null elements.
        input = List.copyOf(input);
        hinges = List.copyOf(hinges);
        worldMotors = List.copyOf(worldMotors);
        gravity = copyVector(gravity);

        // The staff, when present, counts toward the world motor limit.
        if (input.isEmpty() || input.size() > MAX_BODIES || hinges.size() > MAX_HINGES
                || worldMotors.size() + (staff == null ? 0 : 1) > MAX_WORLD_MOTORS) {
            throw new IllegalArgumentException("Assembly prediction bounds exceeded");
        }

        // dt must lie in [1e-6, 0.25] seconds, substeps in 1..32, pgs in 1..8 and stabilization in
        // 0..8.
        if (dt < 1e-6 || dt > 0.25 || !Double.isFinite(dt) || substeps < 1
                || substeps > MAX_SUBSTEPS || pgs < 1 || pgs > MAX_ITERATIONS
                || stabilization < 0 || stabilization > MAX_ITERATIONS) {
            throw new IllegalArgumentException("Invalid prediction step");
        }

        positive(jointFrequency, "joint frequency");
        positive(jointDampingRatio, "joint damping ratio");

        // The staff goes after the caller's world motors; its place in the solve comes from the
        // order that staffFirst selects.
        List<WorldMotor> worlds = new ArrayList<>(worldMotors);
        if (staff != null) {
            worlds.add(staff.asWorldMotor(staffFirst));
        }

        // The records already reject negative indices, other than a -1 parent, so only the upper
        // bound is checked here.
        for (HingeMotor hinge : hinges) {
            if (hinge.parent >= input.size() || hinge.child >= input.size()) {
                throw new IllegalArgumentException("Missing hinge body");
            }
        }

        for (WorldMotor world : worlds) {
            if (world.child >= input.size()) {
                throw new IllegalArgumentException("Missing world motor body");
            }
        }

        // Each hinge is keyed by rowOrder, or by its list index when rowOrder is Long.MAX_VALUE. A
        // childOnly hinge gets no motor row in appendHinge. Instead it adds a world motor on
        // angular axis 3 (mask 0b001000) under driveOrder, whose frame is fixed from the parent's
        // starting orientation and does not follow the parent during substeps.
        List<OrderedJoint> ordered = new ArrayList<>();
        for (int i = 0; i < hinges.size(); i++) {
            HingeMotor hinge = hinges.get(i);
            ordered.add(new OrderedJoint(hinge.rowOrder == Long.MAX_VALUE ? i : hinge.rowOrder, hinge, null));
            if (hinge.childOnly) {
                Quaterniond frame = hinge.parent < 0 ? hinge.parentFrame()
                        : input.get(hinge.parent).orientation().mul(hinge.parentFrame);
                WorldMotor actuator = new WorldMotor(hinge.child, frame, new Vector3d(),
                        new Vector3d(), new double[] {hinge.goal, 0, 0}, new double[3],
                        new double[] {0, 0, 0, hinge.stiffness, 0, 0},
                        new double[] {0, 0, 0, hinge.damping, 0, 0},
                        new double[] {0, 0, 0, hinge.torqueCap, 0, 0}, 0b001000,
                        false, hinge.driveOrder, hinge.childFrame);
                ordered.add(new OrderedJoint(hinge.driveOrder, null, actuator));
            }
        }

        for (WorldMotor world : worlds) {
            ordered.add(new OrderedJoint(world.rowOrder, null, world));
        }
        // The stable sort keeps list order among equal keys; nativeFixedJointOrder then moves the
        // welds to the end.
        ordered.sort(Comparator.comparingLong(OrderedJoint::order));
        ordered = nativeFixedJointOrder(ordered, input.size());
        int bodies = input.size();
        int size = bodies * 6;
        Vector3d[] pos = new Vector3d[bodies];
        Quaterniond[] q = new Quaterniond[bodies];
        Matrix3d[] invI = new Matrix3d[bodies];
        double[] im = new double[bodies];
        double[] velocity = new double[size];
        for (int i = 0; i < bodies; i++) {
            BodyState state = input.get(i);
            pos[i] = new Vector3d(state.position);
            // Normalizing here keeps later quaternion products unit length even if the caller's
            // orientation drifted.
            q[i] = new Quaterniond(state.orientation).normalize();
            im[i] = 1 / state.mass;
            Matrix3d r = new Matrix3d().rotation(q[i]);
            // World inverse inertia (R I Rᵀ)⁻¹, computed once from the starting orientation and
            // reused unchanged for every substep.
            invI[i] = new Matrix3d(r).mul(state.inertiaLocal).mul(new Matrix3d(r).transpose()).invert();
            velocity[i * 6] = state.linearVelocity.x;
            velocity[i * 6 + 1] = state.linearVelocity.y;
            velocity[i * 6 + 2] = state.linearVelocity.z;
            // Starting angular velocity comes from NativeGyroForecast.predict rather than straight
            // from the input; linear velocity is copied as given.
            Vector3d gyro = NativeGyroForecast.predict(
                    state.inertiaLocal, q[i], state.angularVelocity, dt);
            velocity[i * 6 + 3] = gyro.x;
            velocity[i * 6 + 4] = gyro.y;
            velocity[i * 6 + 5] = gyro.z;
        }

        // Joint stiffness and damping come from a spring frequency and damping ratio. Example: 10
        // Hz and ratio 1 give w ≈ 62.83, lockedK ≈ 3948 and lockedD ≈ 125.7.
        double h = dt / substeps;
        double w = 2 * Math.PI * jointFrequency;
        double lockedK = w * w;
        double lockedD = 2 * jointDampingRatio * w;
        // Seven rows per joint covers the largest case. A free hinge can have 1 motor, 2 angular,
        // 3 anchor and 1 limit row; a weld has 6; a world motor has at most 6.
        RowWorkspace workspace = new RowWorkspace(ordered.size() * 7);
        for (int substep = 0; substep < substeps; substep++) {
            for (int i = 0; i < bodies; i++) {
                // Gravity goes into velocity before the rows are built, so the solver corrects
                // against it in the same substep.
                velocity[i * 6] += gravity.x * h;
                velocity[i * 6 + 1] += gravity.y * h;
                velocity[i * 6 + 2] += gravity.z * h;
            }
            // Rows are rebuilt from the current poses every substep, and their impulses restart at
            // zero.
            workspace.beginSubstep();

            for (OrderedJoint joint : ordered) {
                if (joint.hinge != null) {
                    appendHinge(workspace, joint.hinge, pos, q, im, invI, h, size, lockedK, lockedD);
                } else {
                    appendWorld(workspace, joint.world, pos, q, im, invI, h, size);
                }
            }

            solve(workspace.rows, velocity, pgs, false);

            for (int i = 0; i < bodies; i++) {
                // Semi-implicit Euler: positions advance with the velocity just solved. The
                // orientation is pre-multiplied by the quaternion (hω/2, 1), a first-order
                // rotation by the world angular velocity, and then renormalized.
                pos[i].add(h * velocity[i * 6], h * velocity[i * 6 + 1], h * velocity[i * 6 + 2]);
                q[i] = new Quaterniond(h * velocity[i * 6 + 3] / 2, h * velocity[i * 6 + 4] / 2,
                                h * velocity[i * 6 + 5] / 2, 1)
                        .normalize().mul(q[i]).normalize();
            }

            // Second pass over the same rows, continuing from the impulses the first pass built
            // up. Locked rows drop their position bias so they only remove velocity error, while
            // motor rows keep theirs. A count of zero skips the pass.
            solve(workspace.rows, velocity, stabilization, true);
            // Any non-finite or huge velocity aborts the whole prediction with an exception
            // instead of returning a result.
            for (double value : velocity) {
                finite(value, "predicted velocity");
            }
        }

        List<BodyState> output = new ArrayList<>();
        for (int i = 0; i < bodies; i++) {
            BodyState state = input.get(i);
            // Mass and inertia carry over from the input; pose and velocities are the predicted
            // ones.
            output.add(new BodyState(state.mass, new Matrix3d(state.inertiaLocal), pos[i], q[i],
                    new Vector3d(velocity[i * 6], velocity[i * 6 + 1], velocity[i * 6 + 2]),
                    new Vector3d(velocity[i * 6 + 3], velocity[i * 6 + 4], velocity[i * 6 + 5])));
        }

        return new Prediction(List.copyOf(output));
    }

    /**
     * Exactly one of hinge or world is non-null; order is the key used for sorting.
     */
    private record OrderedJoint(long order, HingeMotor hinge,
            WorldMotor world) {
    }

    /**
     * Moves welds (fixed, not angularOnly) behind every other joint and packs them into groups of
     * four that share no body. Other joints keep their sorted order at the front. Each weld goes
     * into the first non-empty bucket where neither of its bodies is marked, else into the first
     * empty bucket, else into a new one. masks[body][bucket] records which bodies a bucket already
     * uses.
     */
    private static List<OrderedJoint> nativeFixedJointOrder(List<OrderedJoint> dense, int bodies) {
        List<OrderedJoint> scalar = new ArrayList<>();
        List<OrderedJoint> simd = new ArrayList<>();
        List<List<OrderedJoint>> buckets = new ArrayList<>();
        boolean[][] masks = new boolean[bodies][64];

        for (OrderedJoint joint : dense) {
            if (joint.hinge == null || !joint.hinge.fixed || joint.hinge.angularOnly) {
                scalar.add(joint);
                continue;
            }

            HingeMotor fixed = joint.hinge;
            int target = -1;

            for (int i = 0; i < buckets.size(); i++) {
                // A world parent (-1) occupies no mask, so only the child has to be free in the
                // bucket.
                if (!buckets.get(i).isEmpty() && !masks[fixed.child][i]
                        && (fixed.parent < 0 || !masks[fixed.parent][i])) {
                    target = i;
                    break;
                }
            }

            if (target < 0) {
                for (int i = 0; i < buckets.size(); i++) {
                    if (buckets.get(i).isEmpty()) {
                        target = i;
                        break;
                    }
                }

                if (target < 0) {
                    target = buckets.size();
                    buckets.add(new ArrayList<>());
                }
            }

            List<OrderedJoint> bucket = buckets.get(target);
            bucket.add(joint);
            masks[fixed.child][target] = true;
            if (fixed.parent >= 0) {
                masks[fixed.parent][target] = true;
            }

            // A full group of four moves to simd and its bucket empties, so the bucket can take
            // later welds.
            if (bucket.size() == 4) {
                simd.addAll(bucket);
                bucket.clear();
            }
        }

        // Final order: non-weld joints, then partly filled buckets in bucket order, then full
        // groups in the order they filled. Example: welds 0-1, 2-3, 4-5 and 6-7 all land in bucket
        // 0 and end up last together, while 0-1 followed by 1-2 splits into two buckets.
        for (List<OrderedJoint> bucket : buckets) {
            scalar.addAll(bucket);
        }

        scalar.addAll(simd);

        return scalar;
    }

    /**
     * Adds one soft row per active axis: angular rows first, then linear rows. Each row acts on
     * the child alone against a fixed world target.
     */
    private static void appendWorld(RowWorkspace workspace, WorldMotor m, Vector3d[] pos, Quaterniond[] q,
            double[] im, Matrix3d[] invI, double h, int size) {
        int b = m.child;
        // The exact identity test skips the extra product for the default childFrame.
        Quaterniond childOrientation = m.childFrame.x == 0 && m.childFrame.y == 0
                && m.childFrame.z == 0 && m.childFrame.w == 1 ? q[b]
                : new Quaterniond(q[b]).mul(m.childFrame);
        Quaterniond error = error(m.queuedFrame, childOrientation);
        Vector3d[] basis = basis(m.queuedFrame);
        // radius is the world-space lever arm of the anchor. delta runs from parentWorldAnchor to
        // the anchor's world point.
        Vector3d radius = q[b].transform(new Vector3d(m.childAnchor));
        Vector3d delta = new Vector3d(pos[b]).add(radius).sub(m.parentWorldAnchor);

        for (int i = 0; i < 3; i++) {
            int axis = i + 3;

            if (!active(m, axis)) {
                continue;
            }

            // For a unit error quaternion with w ≥ 0, 2·asin of component i gives an angle about
            // axis i. Example: 0.7071 gives π/2; the goal is then subtracted and the result
            // wrapped to (-π, π].
            double angle = wrap(2 * Math.asin(Math.clamp(component(error, i), -1, 1))
                    - m.angularGoals[i]);
            Row row = row(workspace, -1, b, new Vector3d(), new Vector3d(),
                    basis[i], basis[i], angle, m.stiffness[axis], m.damping[axis], false,
                    m.cap[axis], h, size, im, invI);

            workspace.rows.add(row);
        }

        for (int i = 0; i < 3; i++) {
            if (!active(m, i)) {
                continue;
            }

            // An angular part of radius × axis makes the row measure the anchor point's velocity
            // along the axis, not the centre of mass's velocity.
            Vector3d torque = radius.cross(basis[i], new Vector3d());
            workspace.rows.add(row(workspace, -1, b, basis[i], basis[i],
                    new Vector3d(), torque, delta.dot(basis[i]) - m.linearGoals[i],
                    m.stiffness[i], m.damping[i], false, m.cap[i], h, size, im, invI));
        }
    }

    /**
     * Builds one hinge's rows: an optional motor on the parent frame's x axis, locked angular
     * rows, anchor rows and an optional limit row. The locked rows are made independent of one
     * another before they are appended.
     */
    private static void appendHinge(RowWorkspace workspace, HingeMotor hinge,
            Vector3d[] pos, Quaterniond[] q, double[] im, Matrix3d[] invI,
            double h, int size, double lockedK, double lockedD) {
        int a = hinge.parent;
        int b = hinge.child;
        // With a world parent, parentFrame is the world orientation itself.
        Quaterniond qa = a < 0 ? new Quaterniond(hinge.parentFrame)
                : new Quaterniond(q[a]).mul(hinge.parentFrame);
        Quaterniond qb = new Quaterniond(q[b]).mul(hinge.childFrame);
        Quaterniond error = error(qa, qb);
        Vector3d[] basis = basis(qa);
        Vector3d e = new Vector3d(error.x, error.y, error.z);
        // Rotation angle about the hinge's x axis, taken from the error's x component.
        double motorAngle = 2 * Math.asin(Math.clamp(error.x, -1, 1));

        // The motor row needs stiffness, damping and cap all positive, and a childOnly hinge is
        // driven by its world motor instead. Example: goal 3.0 and angle -3.0 give an error of
        // -6.0, which wraps to about 0.283.
        if (!hinge.childOnly && hinge.stiffness > 0 && hinge.damping > 0 && hinge.torqueCap > 0) {
            workspace.rows.add(row(workspace, a, b, new Vector3d(), new Vector3d(),
                    basis[0], basis[0], wrap(motorAngle - hinge.goal),
                    hinge.stiffness, hinge.damping, false, hinge.torqueCap, h, size, im, invI));
        }

        // The scratch list is shared across hinges, so it is cleared before use.
        List<Row> locked = workspace.locked;
        locked.clear();

        // A weld locks all three error components; a hinge leaves x free and locks y and z.
        for (int i = hinge.fixed ? 0 : 1; i < 3; i++) {
            Vector3d axis = new Vector3d(i == 0 ? 1 : 0, i == 1 ? 1 : 0, i == 2 ? 1 : 0);
            // This angular Jacobian for error component i combines the error's vector and scalar
            // parts and is rotated into world space by the parent frame.
            Vector3d gradient = qa.transform(e.cross(axis, new Vector3d())
                    .add(new Vector3d(axis).mul(error.w)).mul(0.5));
            locked.add(row(workspace, a, b, new Vector3d(), new Vector3d(), gradient, gradient,
                    component(error, i), lockedK, lockedD, true, Double.POSITIVE_INFINITY, h, size, im, invI));
        }

        // With a world parent, parentAnchor is already a world point and ra doubles as anchorA.
        Vector3d ra = a < 0 ? new Vector3d(hinge.parentAnchor)
                : q[a].transform(new Vector3d(hinge.parentAnchor));
        Vector3d rb = q[b].transform(new Vector3d(hinge.childAnchor));
        Vector3d anchorA = a < 0 ? ra : new Vector3d(pos[a]).add(ra);
        Vector3d anchorB = new Vector3d(pos[b]).add(rb);
        Vector3d delta = anchorB.sub(anchorA);

        // Three anchor-coincidence rows along the parent frame's axes; row() negates the parent's
        // block.
        for (int i = 0; i < 3 && !hinge.angularOnly; i++) {
            Vector3d ta = ra.cross(basis[i], new Vector3d());
            Vector3d tb = rb.cross(basis[i], new Vector3d());
            locked.add(row(workspace, a, b, basis[i], basis[i], ta, tb, delta.dot(basis[i]),
                    lockedK, lockedD, true, Double.POSITIVE_INFINITY, h, size, im, invI));
        }

        if (!hinge.fixed && Double.isFinite(hinge.limitMin) && Double.isFinite(hinge.limitMax)) {
            // Limits are compared in sin(θ/2) space against the error's x component. Example:
            // limitMax π/2 gives max ≈ 0.7071.
            double min = Math.sin(hinge.limitMin * 0.5);
            double max = Math.sin(hinge.limitMax * 0.5);
            Vector3d gradient = qa.transform(e.cross(new Vector3d(1, 0, 0), new Vector3d())
                    .add(new Vector3d(error.w, 0, 0)).mul(0.5));
            Row limit = row(workspace, a, b, new Vector3d(), new Vector3d(), gradient, gradient,
                    Math.max(error.x - max, 0) - Math.max(min - error.x, 0), lockedK, lockedD,
                    true, Double.POSITIVE_INFINITY, h, size, im, invI);
            limit.bilateral = false;
            // Past max only negative impulse is allowed and below min only positive; strictly
            // between the limits both bounds are 0, so the row does nothing.
            limit.minImpulse = error.x >= max ? Double.NEGATIVE_INFINITY : 0;
            limit.maxImpulse = error.x <= min ? Double.POSITIVE_INFINITY : 0;
            locked.add(limit);
        }

        // Gram-Schmidt in the mass metric: each later row has its projection onto earlier
        // bilateral rows, weighted by M⁻¹, removed from its jac, response and bias. The rows then
        // stop fighting each other in a single Gauss-Seidel pass. A row's mobility is only
        // finished once the earlier rows have changed it.
        for (int j = 0; j < locked.size(); j++) {
            Row rj = locked.get(j);
            finish(rj);
            if (rj.bilateral) {
                for (int i = j + 1; i < locked.size(); i++) {
                    Row ri = locked.get(i);
                    double coefficient = dot(ri.jac, rj.response) / rj.mobility;

                    for (int k = 0; k < ri.width; k++) {
                        ri.jac[k] -= rj.jac[k] * coefficient;
                        ri.response[k] -= rj.response[k] * coefficient;
                    }

                    ri.bias -= rj.bias * coefficient;
                }
            }
        }

        for (int i = 0; i < locked.size(); i++) {
            workspace.rows.add(locked.get(i));
        }
    }
    /**
     * Fills a pooled row for the bodies a (-1 for the world) and b, with linear and angular
     * Jacobian parts for each side. Locked rows are finished later by the caller.
     */
    private static Row row(RowWorkspace workspace, int a, int b, Vector3d la, Vector3d lb,
            Vector3d aa, Vector3d ab, double error, double k, double d,
            boolean locked, double cap, double h, int size, double[] im, Matrix3d[] invI) {
        Row row = workspace.next();

        row.locked = locked;
        row.bilateral = locked;
        // Spring-damper softness. Example: k=100, d=20, h=0.01 give bias ≈ 4.76·error and cfm =
        // 1/0.21 ≈ 4.76.
        row.bias = error * k / (h * k + d);
        row.cfm = 1 / (h * h * k + h * d);
        // A force or torque cap becomes an impulse limit per substep; an infinite cap stays
        // unbounded.
        row.cap = cap * h;
        row.minImpulse = -row.cap;
        row.maxImpulse = row.cap;
        // The lower body index takes jac entries 0-5 and the higher takes 6-11. Example: parent 3
        // and child 1 give firstOffset 6 and secondOffset 18, with the child's block first.
        row.firstOffset = (a < 0 ? b : Math.min(a, b)) * 6;
        row.secondOffset = a < 0 ? -1 : Math.max(a, b) * 6;
        row.width = a < 0 ? 6 : 12;

        // The parent's block is negated, so the row measures the child's velocity relative to the
        // parent.
        if (a >= 0) {
            set(row.jac, a * 6 == row.firstOffset ? 0 : 6, la, aa, -1);
        }

        set(row.jac, b * 6 == row.firstOffset ? 0 : 6, lb, ab, 1);

        // response holds M⁻¹Jᵀ for each block: inverse mass on the linear part and world inverse
        // inertia on the angular part.
        for (int offset = 0; offset < row.width; offset += 6) {
            int body = ((offset == 0 ? row.firstOffset : row.secondOffset) / 6);

            for (int j = 0; j < 3; j++) {
                row.response[offset + j] = row.jac[offset + j] * im[body];
            }

            Vector3d angular = invI[body].transform(workspace.angular.set(
                    row.jac[offset + 3], row.jac[offset + 4], row.jac[offset + 5]));

            row.response[offset + 3] = angular.x;
            row.response[offset + 4] = angular.y;
            row.response[offset + 5] = angular.z;
        }

        // Locked rows are finished only after appendHinge orthogonalizes them, since that changes
        // jac and response.
        if (!locked) {
            finish(row);
        }

        return row;
    }
    private static void set(double[] row, int offset, Vector3d linear, Vector3d angular,
            double scale) {
        row[offset] = linear.x * scale;
        row[offset + 1] = linear.y * scale;
        row[offset + 2] = linear.z * scale;
        row[offset + 3] = angular.x * scale;
        row[offset + 4] = angular.y * scale;
        row[offset + 5] = angular.z * scale;
    }
    /**
     * mobility is J·M⁻¹·Jᵀ. A row that cannot move its bodies, such as one with a zero Jacobian,
     * throws here.
     */
    private static void finish(Row row) {
        row.mobility = dot(row.jac, row.response);
        row.soft = row.mobility * row.cfm;
        row.inverse = 1 / (row.mobility + row.soft);

        positive(row.mobility, "constraint mobility");

        finite(row.inverse, "constraint response");
    }

    /**
     * Sequential impulses: each row reads the current velocity and applies its impulse change at
     * once, so the rows that follow see the result.
     */
    private static void solve(List<Row> rows, double[] velocity, int count, boolean removeBias) {
        for (int iter = 0; iter < count; iter++) {
            for (Row row : rows) {
                double speed = 0;

                for (int j = 0; j < row.width; j++) {
                    // Entries 6-11 index the second body: secondOffset - 6 + j equals secondOffset
                    // + (j - 6).
                    speed += row.jac[j] * velocity[(j < 6
                            ? row.firstOffset
                            : row.secondOffset - 6) + j];
                }

                // The soft·impulse term makes a row yield more as its accumulated impulse grows,
                // which keeps it springy instead of rigid.
                double delta = -(speed + (removeBias && row.locked ? 0 : row.bias)
                        + row.soft * row.impulse) * row.inverse;

                // The accumulated impulse is clamped, not each change, so later passes can reduce
                // it again.
                double next = Math.clamp(row.impulse + delta, row.minImpulse, row.maxImpulse);

                delta = next - row.impulse;
                row.impulse = next;

                for (int j = 0; j < row.width; j++) {
                    velocity[(j < 6
                            ? row.firstOffset
                            : row.secondOffset - 6) + j] += row.response[j] * delta;
                }
            }
        }
    }

    /**
     * The relative rotation a⁻¹·b, flipped to w ≥ 0 so that it always describes the shorter way
     * around.
     */
    private static Quaterniond error(Quaterniond a, Quaterniond b) {
        Quaterniond error = new Quaterniond(a).conjugate().mul(b).normalize();

        if (error.w < 0) {
            error.mul(-1);
        }

        return error;
    }

    /**
     * World directions of the frame's x, y and z axes.
     */
    private static Vector3d[] basis(Quaterniond q) {
        return new Vector3d[] {q.transform(new Vector3d(1, 0, 0)),
                q.transform(new Vector3d(0, 1, 0)),
                q.transform(new Vector3d(0, 0, 1))};
    }

    private static double component(Quaterniond q, int i) {
        return i == 0 ? q.x : (i == 1 ? q.y : q.z);
    }

    /**
     * Maps any angle into (-π, π]. Example: -6.0 becomes about 0.283.
     */
    private static double wrap(double angle) {
        return Math.atan2(Math.sin(angle), Math.cos(angle));
    }

    private static double dot(double[] a, double[] b) {
        double result = 0;

        // Covers all 12 entries; for world-parented rows entries 6-11 are zero, so they add
        // nothing.
        for (int i = 0; i < a.length; i++) {
            result += a[i] * b[i];
        }

        return result;
    }

    private static boolean active(WorldMotor motor, int axis) {
        // An axis is active only when its mask bit is set, it has some stiffness or damping, and
        // its cap is positive, which also keeps h·k+d nonzero in row().
        return (motor.activeMask & (1 << axis)) != 0
                && (motor.stiffness[axis] > 0 || motor.damping[axis] > 0)
                && motor.cap[axis] > 0;
    }

    private static void finite(double value, String name) {
        // The 1e100 bound rejects huge values before later products can overflow.
        if (!Double.isFinite(value) || Math.abs(value) > 1e100) {
            throw new IllegalArgumentException("Invalid " + name);
        }
    }
    private static void positive(double value, String name) {
        finite(value, name);

        // Written as !(value > 1e-12) so that NaN fails as well.
        if (!(value > 1e-12)) {
            throw new IllegalArgumentException("Invalid " + name);
        }
    }
    private static void gain(double value) {
        finite(value, "motor gain");

        // Gains must lie between 0 and 1e16.
        if (value < 0 || value > 1e16) {
            throw new IllegalArgumentException("Invalid motor gain");
        }
    }
    private static void cap(double value) {
        // +infinity is accepted and means unlimited; NaN fails !(value >= 0).
        if (!(value >= 0) || value == Double.NEGATIVE_INFINITY) {
            throw new IllegalArgumentException("Invalid motor cap");
        }
    }

    private static Vector3d copyVector(Vector3d value) {
        Objects.requireNonNull(value, "vector");

        finite(value.x, "vector");
        finite(value.y, "vector");
        finite(value.z, "vector");

        return new Vector3d(value);
    }

    private static Quaterniond copyRotation(Quaterniond value) {
        Objects.requireNonNull(value, "rotation");

        finite(value.x, "rotation");
        finite(value.y, "rotation");
        finite(value.z, "rotation");
        finite(value.w, "rotation");

        // A near-zero quaternion cannot be normalized, so it is rejected before the normalized
        // copy is made.
        positive(value.lengthSquared(), "rotation");

        return new Quaterniond(value).normalize();
    }

    private static double[] copyNumbers(double[] values, int count,
            boolean allowInfinite) {
        // Lengths must match exactly: 3 for goals, 6 for gains and caps.
        if (values == null || values.length != count) {
            throw new IllegalArgumentException("Invalid motor axis values");
        }

        double[] copy = values.clone();

        for (double value : copy) {
            if (allowInfinite) {
                cap(value);
            } else {
                finite(value, "motor axis value");
            }
        }

        return copy;
    }

    private static Matrix3d copyInertia(Matrix3d value) {
        Objects.requireNonNull(value, "inertia");

        double[] numbers = value.get(new double[9]);

        for (double number : numbers) {
            finite(number, "inertia");
        }

        // The symmetry tolerance scales with the largest diagonal entry, never below 1. Example:
        // diag(2,3,4) allows a 4e-6 mismatch.
        double scale = Math.max(1,
                Math.max(Math.abs(value.m00()),
                        Math.max(Math.abs(value.m11()), Math.abs(value.m22()))));

        // Symmetric with positive leading minors (m00, the 2×2 block and the determinant), which
        // is Sylvester's test for positive definiteness.
        if (Math.abs(value.m01() - value.m10()) > scale * 1e-6
                || Math.abs(value.m02() - value.m20()) > scale * 1e-6
                || Math.abs(value.m12() - value.m21()) > scale * 1e-6
                || value.m00() <= 0
                || !(value.m00() * value.m11() - value.m01() * value.m10() > 0)
                || !(value.determinant() > 0)) {
            throw new IllegalArgumentException("Invalid inertia tensor");
        }

        return new Matrix3d(value);
    }

    /**
     * One scalar constraint: jac has one 6-wide block per body (linear part, then angular part),
     * and width says whether one or two blocks are used. locked rows lose their bias in the
     * stabilization pass; non-bilateral rows are skipped as projection sources.
     */
    private static final class Row {
        final double[] jac = new double[12];
        final double[] response = new double[12];
        int firstOffset;
        int secondOffset;
        int width;
        boolean locked;
        boolean bilateral;
        double bias;
        double cfm;
        double cap;
        double minImpulse;
        double maxImpulse;
        double mobility;
        double soft;
        double inverse;
        double impulse;
    }

    /**
     * Pool of rows reused across substeps so each substep allocates no new rows; locked and
     * angular are scratch space for appendHinge and row().
     */
    private static final class RowWorkspace {
        final List<Row> rows;
        final List<Row> locked = new ArrayList<>(5);
        final Vector3d angular = new Vector3d();
        private final Row[] storage;
        private int used;

        RowWorkspace(int capacity) {
            this.storage = new Row[capacity];
            this.rows = new ArrayList<>(capacity);
        }

        void beginSubstep() {
            this.rows.clear();
            this.locked.clear();
            this.used = 0;
        }

        Row next() {
            // The pool size is fixed at construction, so predict sizes it for the worst case.
            if (this.used >= this.storage.length) {
                throw new IllegalArgumentException("Constraint row bounds exceeded");
            }

            Row row = this.storage[this.used];
            if (row == null) {
                this.storage[this.used] = row = new Row();
            } else {
                // A reused row's arrays are zeroed, because a world-parented row writes only
                // entries 0-5 and dot reads all 12.
                Arrays.fill(row.jac, 0);
                Arrays.fill(row.response, 0);
            }

            row.locked = false;
            row.impulse = 0;
            row.inverse = 0;
            row.soft = 0;
            row.mobility = 0;
            row.cap = 0;
            row.cfm = 0;
            row.bias = 0;
            this.used += 1;

            return row;
        }
    }
}
