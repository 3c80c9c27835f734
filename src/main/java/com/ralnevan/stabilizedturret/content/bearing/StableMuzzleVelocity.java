/*
 * Computes a muzzle's world velocity while a chain of revolute joints counter-rotates to hold the
 * firing ray's direction against the carrier's rotation. Prediction turns stored joint frames into
 * world-space Joint records using per-body states, adds the carrier's rigid transport at the
 * muzzle, and passes both to sample. sample solves for minimum-norm joint rates in the plane
 * perpendicular to the ray, then adds each joint's swept velocity at the muzzle. Non-finite input,
 * more than eight joints, or a rotation the joints cannot cancel yields null.
 */
package com.ralnevan.stabilizedturret.content.bearing;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/// Muzzle velocity from rigid carrier transport plus revolute joint rates that hold the ray direction.
public final class StableMuzzleVelocity {
    private static final int MAX_JOINTS = 8;
    private static final double MIN_LENGTH_SQUARED = 1.0e-12;
    private static final double RANK_TOLERANCE = 1.0e-12;
    /**
     * Residual allowance, scaled by max(1, demanded rate), used by both reachability checks in
     * sample.
     */
    private static final double REACHABLE_TOLERANCE = 1.0e-8;
    private StableMuzzleVelocity() {}

    /// Parent and child body indices plus local axis and pivot of one joint.
    public record JointFrame(int parent, int child, Vector3d localAxis, Vector3d localPivot) {
        /**
         * Copies the vectors so later changes to the caller's vectors do not alter the stored
         * frame.
         */
        public JointFrame {
            localAxis = new Vector3d(localAxis);
            localPivot = new Vector3d(localPivot);
        }
    }

    public record Prediction(int carrier, List<JointFrame> frames) {
        /**
         * List.copyOf takes an immutable snapshot and throws on null elements.
         */
        public Prediction { frames = List.copyOf(frames); }

        public @Nullable Vector3d velocity(List<ArticulatedServoPredictor.BodyState> bodies,
                Vector3d worldMuzzle, Vector3d heldWorldRay) {
            ArticulatedServoPredictor.BodyState carrierState = bodies.get(carrier);
            return velocity(bodies, carrierState, worldMuzzle, heldWorldRay);
        }

        /**
         * carrierState supplies the velocities while the carrier's position still comes from
         * bodies, so a caller can pass substituted velocities. Transport is omega × (muzzle −
         * position) + linear velocity; for omega (0,1,0) and offset (1,0,0) that is (0,0,-1) plus
         * the linear velocity.
         */
        public @Nullable Vector3d velocity(List<ArticulatedServoPredictor.BodyState> bodies,
                ArticulatedServoPredictor.BodyState carrierState, Vector3d worldMuzzle,
                Vector3d heldWorldRay) {
            ArticulatedServoPredictor.BodyState body = bodies.get(carrier);
            Vector3d carrierOmega = carrierState.angularVelocity();
            Vector3d carrierTransport = carrierOmega
                    .cross(new Vector3d(worldMuzzle).sub(body.position()), new Vector3d())
                    .add(carrierState.linearVelocity());
            List<Joint> actuators = new ArrayList<>();
            for (JointFrame frame : frames) {
                ArticulatedServoPredictor.BodyState parent = bodies.get(frame.parent());
                ArticulatedServoPredictor.BodyState child = bodies.get(frame.child());
                // The axis turns with the parent body and the pivot moves with the child body.
                actuators.add(new Joint(
                        parent.orientation().transform(new Vector3d(frame.localAxis())),
                        child.orientation().transform(new Vector3d(frame.localPivot()))
                                .add(child.position())));
            }
            return sample(carrierTransport, carrierOmega, worldMuzzle, heldWorldRay,
                    actuators);
        }
    }

    public record Joint(Vector3d worldAxis, Vector3d worldPivot) {
        public Joint(Vector3d worldAxis, Vector3d worldPivot) {
            this.worldAxis = new Vector3d(Objects.requireNonNull(worldAxis));
            this.worldPivot = new Vector3d(Objects.requireNonNull(worldPivot));
            // Validation runs before normalizing, so a zero-length axis is rejected rather than
            // normalized into NaN.
            if (!worldAxis.isFinite() || worldAxis.lengthSquared() < MIN_LENGTH_SQUARED ||
                    !worldPivot.isFinite()) throw new IllegalArgumentException(
                            "Invalid stable muzzle joint");
            this.worldAxis.normalize();
        }

        public Vector3d worldAxis() { return new Vector3d(worldAxis); }

        public Vector3d worldPivot() { return new Vector3d(worldPivot); }
    }

    /// Solves, in the plane perpendicular to the ray, for the minimum-norm joint rates that cancel
    /// the carrier's rotation of the ray, and returns the resulting muzzle velocity.
    /// Returns `null` on invalid input or when the correction is not reachable.
    public static @Nullable Vector3d sample(Vector3d carrierTransport,
            Vector3d carrierOmega, Vector3d worldMuzzle, Vector3d heldWorldRay,
            List<Joint> joints) {
        if (!valid(carrierTransport) || !valid(carrierOmega) || !valid(worldMuzzle) ||
                !valid(heldWorldRay) || heldWorldRay.lengthSquared()
                < MIN_LENGTH_SQUARED || joints == null || joints.size() > MAX_JOINTS)
            return null;
        Vector3d ray = new Vector3d(heldWorldRay).normalize();
        // The helper is kept away from the ray so the cross products stay well conditioned; u and
        // v form an orthonormal basis of the plane perpendicular to the ray.
        Vector3d helper = Math.abs(ray.y) < 0.9 ? new Vector3d(0, 1, 0)
                : new Vector3d(1, 0, 0);
        Vector3d u = ray.cross(helper, new Vector3d()).normalize();
        Vector3d v = ray.cross(u, new Vector3d()).normalize();
        // The carrier turns the ray at omega × ray; rhs is the opposite rate, which the joints
        // must supply.
        Vector3d rhs = carrierOmega.cross(ray, new Vector3d()).negate();
        double b1 = rhs.dot(u), b2 = rhs.dot(v);
        double[][] column = new double[joints.size()][2];
        double a11 = 0, a12 = 0, a22 = 0;
        for (int i = 0; i < joints.size(); i++) {
            Joint joint = joints.get(i);
            if (joint == null) return null;
            // A unit rate on this joint turns the ray at axis × ray; its (u, v) components form
            // column i of A, and a11, a12 and a22 accumulate A·Aᵀ.
            Vector3d c = joint.worldAxis().cross(ray, new Vector3d());
            double c1 = c.dot(u), c2 = c.dot(v);
            column[i][0] = c1;
            column[i][1] = c2;
            a11 += c1 * c1;
            a12 += c1 * c2;
            a22 += c2 * c2;
        }
        double trace = a11 + a22;
        double spread = Math.hypot(a11 - a22, 2.0 * a12);
        // Largest eigenvalue of the symmetric 2×2 matrix A·Aᵀ.
        double larger = 0.5 * (trace + spread);
        double det = a11 * a22 - a12 * a12;
        double p;
        double q;
        // Every axis is parallel to the ray, or there are no joints, so only a zero demand is
        // reachable.
        if (larger < RANK_TOLERANCE) {
            if (Math.hypot(b1, b2) > REACHABLE_TOLERANCE) return null;
            p = 0.0;
            q = 0.0;
        }
        else if (det > larger * larger * RANK_TOLERANCE) {
            p = (a22 * b1 - a12 * b2) / det;
            q = (a11 * b2 - a12 * b1) / det;
        }
        else {
            // Rank one: project onto the dominant eigenvector.
            double x;
            double y;
            if (Math.abs(a12) > RANK_TOLERANCE) {
                x = a12;
                y = larger - a11;
                double length = Math.hypot(x, y);
                x /= length;
                y /= length;
            } else {
                x = a11 >= a22 ? 1.0 : 0.0;
                y = a11 >= a22 ? 0.0 : 1.0;
            }
            // Example: ray (1,0,0), one axis (0,1,0), carrier omega (0,1,0) give u (0,0,1), v
            // (0,-1,0), column (-1, 0), larger 1, b (1, 0), so p = 1 and the joint rate is -1,
            // cancelling the carrier's spin.
            double coefficient = x * b1 + y * b2;
            // Demand outside the dominant direction cannot be produced by these joints.
            if (Math.hypot(b1 - coefficient * x, b2 - coefficient * y) >
                    REACHABLE_TOLERANCE * Math.max(1.0, Math.hypot(b1, b2))) return null;
            p = coefficient * x / larger;
            q = coefficient * y / larger;
        }

        Vector3d velocity = new Vector3d(carrierTransport);
        // Starts at omega × ray and adds each joint's ray rate, so exact cancellation leaves zero.
        Vector3d residual = new Vector3d(rhs).negate();
        for (int i = 0; i < joints.size(); i++) {
            Joint joint = joints.get(i);
            double rate = column[i][0] * p + column[i][1] * q;
            if (!Double.isFinite(rate)) return null;
            Vector3d omega = new Vector3d(joint.worldAxis()).mul(rate);
            velocity.add(omega.cross(
                    new Vector3d(worldMuzzle).sub(joint.worldPivot()), new Vector3d()));
            residual.add(omega.cross(ray, new Vector3d()));
        }
        // The final check catches rates that solved the projected system but still leave the ray
        // turning.
        return velocity.isFinite() && residual.isFinite() && !(residual.length() >
                REACHABLE_TOLERANCE * Math.max(1.0, rhs.length()))
                ? velocity : null;
    }

    private static boolean valid(Vector3d value) {
        return value != null && value.isFinite();
    }
}
