package com.ralnevan.stabilizedturret.content.bearing;

import net.minecraft.nbt.CompoundTag;

import org.joml.Quaterniondc;
import org.joml.Vector3d;

/// Left and right yaw limits in degrees around a four-way center direction.
/// A limit of 180 on both sides means unlimited.
public record YawLimits(double left, double right, int centerDirection) {
    public static final int EAST = 0;
    public static final int SOUTH = 1;
    public static final int WEST = 2;
    public static final int NORTH = 3;
    public static final YawLimits UNLIMITED = new YawLimits(180.0, 180.0, SOUTH);

    public YawLimits {
        // Components are clamped to [0, 180], and non-finite values become 180. A center outside
        // 0..3 falls back to SOUTH.
        left = clamp(left);
        right = clamp(right);
        if (centerDirection < EAST || centerDirection > NORTH) centerDirection = SOUTH;
    }

    public static double clamp(double value) {
        return Double.isFinite(value) ? Math.clamp(value, 0.0, 180.0) : 180.0;
    }

    public boolean enabled() {
        return left < 180.0 || right < 180.0;
    }

    public double minDegrees() {
        // Example: left 30 and right 60 give min -60, max 30, midpoint -15 and a half range of 45
        // degrees.
        return right < 180.0 ? -right : left - 360.0;
    }

    public double maxDegrees() {
        return left < 180.0 ? left : 360.0 - right;
    }

    public double midpointDegrees() {
        return (minDegrees() + maxDegrees()) * 0.5;
    }

    public double halfRangeRadians() {
        return Math.toRadians((maxDegrees() - minDegrees()) * 0.5);
    }

    /// The midpoint of the limits relative to the current heading, on the joint's axis sign, wrapped to degrees.
    public double nativeCenterDegrees(Vector3d zeroForward, Quaterniondc childFrame,
            double yawSign) {
        return Math.toDegrees(BearingServoMath.wrapRadians(Math.toRadians(
                (midpointDegrees() - angleDegrees(zeroForward, childFrame)) * yawSign)));
    }

    public Vector3d localCenter() {
        return switch (centerDirection) {
            case NORTH -> new Vector3d(0.0, 0.0, -1.0);
            case WEST -> new Vector3d(-1.0, 0.0, 0.0);
            case EAST -> new Vector3d(1.0, 0.0, 0.0);
            default -> new Vector3d(0.0, 0.0, 1.0);
        };
    }

    /// Signed forward-from-center angle in degrees, positive left.
    public double angleDegrees(Vector3d worldForward, Quaterniondc childFrame) {
        Vector3d local = childFrame.transformInverse(new Vector3d(worldForward));
        Vector3d center = localCenter();
        // A forward vector along the child's Y axis has no horizontal heading and counts as 0.
        if (local.x * local.x + local.z * local.z < 1.0e-12) return 0.0;
        // atan2(cross, dot) in the child XZ plane gives the signed angle from the center to the
        // heading.
        double degrees = Math.toDegrees(Math.atan2(
                center.z * local.x - center.x * local.z,
                center.x * local.x + center.z * local.z));
        // Shifts by whole turns to within 180 of the midpoint. With limits -60..30, a raw 170
        // becomes -190 and then clamps to -60 rather than 30.
        if (enabled()) degrees += 360.0 * Math.rint((midpointDegrees() - degrees) / 360.0);
        return degrees;
    }

    /// Clamps only the horizontal yaw component of a world-space ray.
    public Vector3d limitDirection(Vector3d worldForward, Quaterniondc childFrame) {
        // Unlimited returns a copy, never the caller's vector.
        if (!enabled()) return new Vector3d(worldForward);
        double degrees = angleDegrees(worldForward, childFrame);
        double clamped = Math.clamp(degrees, minDegrees(), maxDegrees());
        // Turns only by the clamp correction about the child Y axis, so the vertical part of the
        // ray is kept.
        return rotate(worldForward, childFrame, Math.toRadians(clamped - degrees));
    }

    /// Yaw error toward the limited target, on the joint's axis sign.
    public double errorRadians(Vector3d current, Vector3d target, Quaterniondc childFrame,
            double yawSign) {
        double error = Math.toRadians(angleDegrees(limitDirection(target, childFrame), childFrame) -
                angleDegrees(current, childFrame));
        if (!enabled()) error = BearingServoMath.wrapRadians(error);
        return error * yawSign;
    }

    /// Advances a horizontal heading by a signed step, clamped to the limits.
    public Vector3d advance(Vector3d current, Quaterniondc childFrame, double stepRadians,
            double yawSign) {
        double before = angleDegrees(current, childFrame);
        double step = Math.toDegrees(stepRadians);
        // The step is applied and then clamped when limits are set, so one call never moves the
        // heading past a limit.
        double after = before + step * yawSign;
        if (enabled()) after = Math.clamp(after, minDegrees(), maxDegrees());
        return rotate(current, childFrame, Math.toRadians(after - before));
    }

    private static Vector3d rotate(Vector3d world, Quaterniondc childFrame, double radians) {
        Vector3d local = childFrame.transformInverse(new Vector3d(world));
        // The rotation is about the child-local Y axis, so the child-frame vertical component
        // stays the same.
        local.rotateY(radians);
        return childFrame.transform(local);
    }

    public void save(CompoundTag tag) {
        tag.putDouble("YawLeftLimit", left);
        tag.putDouble("YawRightLimit", right);
        tag.putInt("YawLimitCenter", centerDirection);
    }

    public static YawLimits load(CompoundTag tag) {
        // Missing keys fall back to unlimited and SOUTH. The constructor clamps whatever values
        // are loaded.
        double left = tag.contains("YawLeftLimit") ? tag.getDouble("YawLeftLimit") : 180.0;
        double right = tag.contains("YawRightLimit") ? tag.getDouble("YawRightLimit") : 180.0;
        int center = tag.contains("YawLimitCenter") ? tag.getInt("YawLimitCenter") : SOUTH;
        return new YawLimits(left, right, center);
    }
}
