package com.ralnevan.stabilizedturret.content.controller;

import net.minecraft.world.phys.Vec3;

/** Distance limits for aim-ray targets. */
public final class AimRayLimits {

    public static final double LOADED_DISTANCE = 4_096.0D;
    public static final double LOD_DISTANCE = 48_000.0D;
    /** Farthest distance a target may be from the ray origin. */
    public static final double MAX_TARGET_DISTANCE = 65_536.0D;

    /** Compares squared distances. */
    public static boolean withinTargetRange(Vec3 origin, Vec3 target) {
        // The squared distance is compared against 65,536² to avoid a square root. A NaN distance
        // fails the isFinite check.
        double distanceSquared = target.distanceToSqr(origin);
        return Double.isFinite(distanceSquared)
                && distanceSquared <= MAX_TARGET_DISTANCE * MAX_TARGET_DISTANCE;
    }

    /** The target must be in range and in front of the origin along the direction. */
    public static boolean isForwardTarget(Vec3 origin, Vec3 direction, Vec3 target) {
        // The direction must be non-zero to normalise. A strictly positive dot product excludes
        // targets level with the origin or behind it.
        return isFinite(origin) && isFinite(direction) && isFinite(target)
                && direction.lengthSqr() >= 1.0E-12D
                && withinTargetRange(origin, target)
                && target.subtract(origin).dot(direction.normalize()) > 0.0D;
    }

    private static boolean isFinite(Vec3 vector) {
        return vector != null && Double.isFinite(vector.x) && Double.isFinite(vector.y)
                && Double.isFinite(vector.z);
    }

    private AimRayLimits() {
    }
}
