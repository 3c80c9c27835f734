/*
 * Forecasts a body's next angular velocity by one explicit step of torque-free rotation. The world
 * rate is moved into the body frame and turned into angular momentum using principal moments from
 * the inertia tensor's eigenvalues. It then steps the momentum, rescales it to its old magnitude
 * and converts it back to a world rate. Non-finite, non-unit or non-symmetric input throws
 * IllegalArgumentException.
 */
package com.ralnevan.stabilizedturret.content.bearing;

import java.util.Arrays;

import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Predicts a body's angular velocity one step ahead from its torque-free gyroscopic precession,
 * keeping the magnitude of its angular momentum.
 */
final class NativeGyroForecast {
    private NativeGyroForecast() {}

    static Vector3d predict(final Matrix3d localInertia, final Quaterniond worldOrientation,
            final Vector3d nativeOmega, final double dt) {
        // dt must lie in (0, 0.1]; the orientation check allows a squared length of 0.999 to
        // 1.001.
        if (!Double.isFinite(dt) || dt <= 0.0 || dt > 0.1 || !worldOrientation.isFinite()
                || !nativeOmega.isFinite()) {
            throw new IllegalArgumentException("Invalid gyroscopic forecast state");
        }
        final double orientationLength = worldOrientation.lengthSquared();
        if (orientationLength < 0.999 || orientationLength > 1.001) {
            throw new IllegalArgumentException("Gyroscopic forecast requires a unit orientation");
        }

        // The ascending eigenvalues are assigned, in order, to the local x, y and z axes.
        final float[] eigen = orderedEigenvalues(localInertia);
        final Vector3d inversePrincipal = new Vector3d();
        final Vector3d principal = new Vector3d();
        // A zero principal inertia gets a zero inverse.
        for (int axis = 0; axis < 3; axis++) {
            final float inertia = Math.max(0.0F, eigen[axis]);
            final float inverse = inertia == 0.0F ? 0.0F : 1.0F / inertia;
            if (!Float.isFinite(inverse)) {
                throw new IllegalArgumentException("Unrepresentable principal inertia");
            }
            inversePrincipal.setComponent(axis, inverse);
            // The moment is rebuilt as the reciprocal of the stored inverse, so the two stay
            // consistent; a clamped or zero moment stays zero.
            principal.setComponent(axis, inverse == 0.0F ? 0.0 : 1.0F / inverse);
        }

        final Vector3d localOmega = new Quaterniond(worldOrientation).conjugate()
                .transform(new Vector3d(nativeOmega));
        final Vector3d momentum = new Vector3d(localOmega).mul(principal);
        // L' = L - dt (omega × L), the body-frame form of dL/dt = -omega × L. For example, with
        // inertia diag(1,2,3) and omega (1,0,0), L = (1,0,0) and omega × L = 0, so the forecast
        // equals the input.
        final Vector3d nextMomentum = new Vector3d(localOmega).cross(momentum).mul(-dt).add(momentum);
        final double nextNorm = nextMomentum.lengthSquared();
        if (nextNorm == 0.0) {
            // Reached when the momentum is zero, as with zero omega or all-zero moments.
            return new Vector3d(nativeOmega);
        }
        // Rescale to the original momentum magnitude, keeping the new direction.
        nextMomentum.mul(Math.sqrt(momentum.lengthSquared() / nextNorm));
        // The body-frame rate is the inverse inertia times the new momentum, rotated back to world
        // space; an axis with zero moment gets zero rate.
        final Vector3d result = worldOrientation.transform(nextMomentum.mul(inversePrincipal));
        if (!result.isFinite()) {
            throw new IllegalArgumentException("Nonfinite gyroscopic forecast");
        }
        return result;
    }

    /** Eigenvalues of a symmetric 3x3 matrix in ascending order. */
    private static float[] orderedEigenvalues(final Matrix3d inertia) {
        final double[] matrix = inertia.get(new double[9]);
        double magnitude = 0.0;
        for (final double value : matrix) {
            if (!Double.isFinite(value) || Math.abs(value) > Float.MAX_VALUE) {
                throw new IllegalArgumentException("Invalid native inertia");
            }
            magnitude = Math.max(magnitude, Math.abs(value));
        }
        // The symmetry tolerance is 1e-10 times the largest entry, but never less than 1e-10.
        final double symmetryScale = Math.max(1.0, magnitude);
        if (Math.abs(inertia.m01() - inertia.m10()) > symmetryScale * 1.0E-10
                || Math.abs(inertia.m02() - inertia.m20()) > symmetryScale * 1.0E-10
                || Math.abs(inertia.m12() - inertia.m21()) > symmetryScale * 1.0E-10) {
            throw new IllegalArgumentException("Gyroscopic forecast requires symmetric inertia");
        }

        final float xx = (float) inertia.m00();
        final float yy = (float) inertia.m11();
        final float zz = (float) inertia.m22();
        final float xy = (float) inertia.m10();
        final float xz = (float) inertia.m20();
        final float yz = (float) inertia.m21();
        final float p1 = xy * xy + xz * xz + yz * yz;
        // With all off-diagonal terms zero, the diagonal entries are already the eigenvalues.
        if (p1 == 0.0F) {
            final float[] diagonal = {xx, yy, zz};
            Arrays.sort(diagonal);
            return diagonal;
        }
        // Closed form: shift by q = trace/3, scale by p so B = (A - qI)/p, then the eigenvalues
        // are q + 2p cos(phi + 2πk/3) with phi = acos(det B / 2)/3.
        final float q = (xx + yy + zz) / 3.0F;
        final float p2 = (xx - q) * (xx - q) + (yy - q) * (yy - q) + (zz - q) * (zz - q) + 2.0F * p1;
        final float p = (float) Math.sqrt(p2 / 6.0F);
        final float scale = 1.0F / p;
        final float px = (xx - q) * scale;
        final float py = (yy - q) * scale;
        final float pz = (zz - q) * scale;
        final float pxy = xy * scale;
        final float pxz = xz * scale;
        final float pyz = yz * scale;
        // Half the determinant of the scaled, shifted matrix.
        final float crossX = pxy * pyz - pxz * py;
        final float crossY = pxz * pxy - px * pyz;
        final float crossZ = px * py - pxy * pxy;
        final float r = (pxz * crossX + pyz * crossY + pz * crossZ) / 2.0F;
        final float phi;
        // Rounding can push r just outside [-1, 1], where acos gives NaN; clamping picks the edge
        // angle. With r = 1, phi = 0, so highest = q + 2p and lowest = q - p, and the middle is
        // also q - p.
        if (r <= -1.0F) {
            phi = (float) Math.PI / 3.0F;
        } else if (r >= 1.0F) {
            phi = 0.0F;
        } else {
            phi = (float) Math.acos(r) / 3.0F;
        }
        final float highest = q + 2.0F * p * (float) Math.cos(phi);
        final float lowest = q + 2.0F * p * (float) Math.cos(phi + 2.0F * (float) Math.PI / 3.0F);
        // The three eigenvalues sum to the trace, 3q.
        final float middle = 3.0F * q - highest - lowest;
        if (!Float.isFinite(lowest) || !Float.isFinite(middle) || !Float.isFinite(highest)) {
            throw new IllegalArgumentException("Unrepresentable native eigenvalues");
        }
        return new float[] {lowest, middle, highest};
    }
}
