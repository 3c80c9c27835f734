/*
 * Plausibility checks for aim camera positions, focus points and offsets, each built on finite
 * coordinates and squared-distance bounds so no square roots are taken.
 */
package com.ralnevan.stabilizedturret.network;

import net.minecraft.world.phys.Vec3;

public final class AimCameraGeometry {
    public static final double MAX_OFFSET = 65536.0D;
    public static final double MOVING_POSE_TOLERANCE = 512.0D;
    private static final double POSE_TOLERANCE = 64.0D;

    public static boolean validOffset(Vec3 offset) {
        // Rejects null or non-finite vectors and any offset longer than 65536.
        return finite(offset) && offset.lengthSqr() <= MAX_OFFSET * MAX_OFFSET;
    }

    public static boolean matches(Vec3 controlPos, Vec3 eyePos, Vec3 focus, Vec3 offset) {
        // The control position must lie within 64 of the eye, and the focus within 64 of the eye
        // shifted by the offset.
        return finite(controlPos)
            && finite(eyePos)
            && finite(focus)
            && validOffset(offset)
            && controlPos.distanceToSqr(eyePos) <= POSE_TOLERANCE * POSE_TOLERANCE
            && focus.distanceToSqr(eyePos.add(offset)) <= POSE_TOLERANCE * POSE_TOLERANCE;
    }

    public static boolean matchesSeat(Vec3 anchorPos, Vec3 clientEyePos, Vec3 controlPos, Vec3 focus, Vec3 offset) {
        return finite(anchorPos)
            && finite(clientEyePos)
            && finite(controlPos)
            && finite(focus)
            && validOffset(offset)
            && anchorPos.distanceToSqr(clientEyePos) <= 64.0D
            && focus.distanceToSqr(controlPos.add(offset)) <= MOVING_POSE_TOLERANCE * MOVING_POSE_TOLERANCE;
    }

    private static boolean finite(Vec3 value) {
        return value != null
            && Double.isFinite(value.x)
            && Double.isFinite(value.y)
            && Double.isFinite(value.z);
    }

    private AimCameraGeometry() {
    }
}
