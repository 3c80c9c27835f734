package com.ralnevan.stabilizedturret.content.bearing;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/// Finite-step forecast of the carrier rotation and the joint displacements it implies.
/// The forecast rotation is `slerp(identity, e, r)` with `r = -expm1(-k * dt / damping)`.
public final class StaffCarrierForecast {
    private StaffCarrierForecast() {}

    /// Computes `e = q(queued) * conjugate(q(actual))` and returns the fraction of it reached in one step.
    /// Invalid input yields the identity.
    public static Quaterniond forecastDelta(Quaterniondc actualMuzzleTransform,
            Quaterniondc queuedMuzzleTransform, double deltaSeconds,
            double stiffness, double damping) {
        // The !(x > 0) form also rejects NaN.
        if (!(deltaSeconds > 0) || !Double.isFinite(deltaSeconds) ||
                !(stiffness > 0) || !Double.isFinite(stiffness) ||
                !(damping > 0) || !Double.isFinite(damping) ||
                !valid(actualMuzzleTransform) || !valid(queuedMuzzleTransform))
            return new Quaterniond();
        Quaterniond actual = new Quaterniond(actualMuzzleTransform).normalize();
        Quaterniond queued = new Quaterniond(queuedMuzzleTransform).normalize();
        // The rotation that carries the actual orientation to the queued one.
        Quaterniond error = queued.mul(actual.conjugate()).normalize();
        // Sets w >= 0 so slerp takes the shorter of the two equivalent paths.
        if (error.w < 0.0) error.mul(-1.0);
        // Ratio lies in (0, 1). Example: dt 0.05, stiffness 20, damping 1 gives 1 - e^-1 = 0.632.
        // expm1 keeps tiny exponents accurate.
        double ratio = -Math.expm1(-deltaSeconds * stiffness / damping);
        return new Quaterniond().slerp(error, ratio).normalize();
    }

    /// Signed change in the angle from the ray to the held ray about the axis
    /// after both are rotated by the carrier delta.
    public static double carrierJointDisplacement(Vector3dc actualRay, Vector3dc heldRay,
            Vector3dc carrierWorldAxis, Quaterniondc rotationDelta) {
        // Rotating the ray and the axis together measures the angle in the carrier's moved frame.
        // The difference is wrapped to one turn.
        Vector3d nextRay = rotationDelta.transform(new Vector3d(actualRay));
        Vector3d nextAxis = rotationDelta.transform(new Vector3d(carrierWorldAxis));
        return BearingServoMath.wrapRadians(
                BearingServoMath.signedDirectionAngle(nextRay, new Vector3d(heldRay), nextAxis) -
                BearingServoMath.signedDirectionAngle(new Vector3d(actualRay),
                        new Vector3d(heldRay), new Vector3d(carrierWorldAxis)));
    }

    /// Like [#carrierJointDisplacement] for the pitch axis, additionally turning the
    /// ray and pitch axis by the yaw displacement about the rotated yaw axis.
    public static double pitchDisplacement(Vector3dc actualRay, Vector3dc heldRay,
            Vector3dc carrierWorldPitchAxis, Quaterniondc rotationDelta,
            Vector3dc carrierWorldYawAxis, double yawDisplacement) {
        Vector3d nextRay = rotationDelta.transform(new Vector3d(actualRay));
        Vector3d nextAxis = rotationDelta.transform(new Vector3d(carrierWorldPitchAxis));
        // The yaw turn applies only with a finite, nonzero displacement about a yaw axis of usable
        // length. Otherwise this reduces to carrierJointDisplacement.
        if (carrierWorldYawAxis != null && Double.isFinite(yawDisplacement) &&
                yawDisplacement != 0.0) {
            Vector3d carrierYaw = rotationDelta.transform(new Vector3d(carrierWorldYawAxis));
            if (carrierYaw.lengthSquared() > 1e-12) {
                carrierYaw.normalize();
                Quaterniond supportedRotation = new Quaterniond().rotationAxis(
                        yawDisplacement, carrierYaw.x, carrierYaw.y, carrierYaw.z);
                supportedRotation.transform(nextRay);
                supportedRotation.transform(nextAxis);
            }
        }
        return BearingServoMath.wrapRadians(
                BearingServoMath.signedDirectionAngle(nextRay, new Vector3d(heldRay), nextAxis) -
                BearingServoMath.signedDirectionAngle(new Vector3d(actualRay),
                        new Vector3d(heldRay), new Vector3d(carrierWorldPitchAxis)));
    }

    private static boolean valid(Quaterniondc q) {
        // Also requires usable length, so that normalize() cannot divide by zero.
        return q != null && Double.isFinite(q.x()) && Double.isFinite(q.y()) &&
                Double.isFinite(q.z()) && Double.isFinite(q.w()) &&
                q.lengthSquared() > 1e-12;
    }
}
