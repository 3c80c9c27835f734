package com.ralnevan.stabilizedturret.content.controller;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;

/** Direction helpers for the scope: validity, yaw extraction, wrapping, and hull-forward resolution. */
public final class ScopeOrientationMath {
    private ScopeOrientationMath() {}

    /** True when the vector is non-null, finite, and not zero-length. */
    public static boolean valid(@Nullable Vec3 entryNormal) {
        // Vectors shorter than about 1e-6 count as zero-length.
        return entryNormal != null
            && Double.isFinite(entryNormal.x) && Double.isFinite(entryNormal.y) && Double.isFinite(entryNormal.z)
            && entryNormal.lengthSqr() > 1.0e-12;
    }

    /**
     * Minecraft south is +Z and yaw 90 points west/-X.
     */
    public static double yaw(Vec3 entryNormal) {
        // Examples: (0,0,1) gives 0, (-1,0,0) gives 90, and (1,0,0) gives -90.
        return Math.toDegrees(Math.atan2(-entryNormal.x, entryNormal.z));
    }

    public static double wrap(double degrees) {
        // The result falls in [-180, 180): 190 becomes -170, and 180 becomes -180.
        return degrees - 360.0 * Math.floor((degrees + 180.0) / 360.0);
    }

    public static Vec3 rotate(Quaterniondc rotation, Vec3 vector) {
        Vector3d rotated = rotation.transform(new Vector3d(vector.x, vector.y, vector.z));
        return new Vec3(rotated.x, rotated.y, rotated.z);
    }

    /**
     * Removes the turret pose from the barrel ray, then applies the bearing frame rotated by the
     * assembly zero and the inverse plate frame. Returns the normalized horizontal hull-local forward,
     * or null when that projection is too short.
     */
    @Nullable
    public static Vec3 hullForward(
        Vec3 barrelInTurretLocal,
        Quaterniondc turretPose,
        Quaterniondc bearingOrientation,
        Quaterniondc plateOrientation,
        double assemblyZeroDegrees
    ) {
        // The conjugate undoes the turret pose, provided that pose is a unit quaternion.
        Vec3 platePose = rotate(new Quaterniond(turretPose).conjugate(), barrelInTurretLocal);
        // The order matters: bearing frame first, then the assembly-zero yaw, then the inverse
        // plate frame.
        Quaterniond neutral = new Quaterniond(bearingOrientation)
            .rotateY(Math.toRadians(assemblyZeroDegrees))
            .mul(new Quaterniond(plateOrientation).conjugate());
        Vec3 hullLocal = rotate(neutral, platePose);
        Vec3 horizontal = new Vec3(hullLocal.x, 0.0, hullLocal.z);
        // A near-vertical ray has a horizontal part under 1e-4 long and yields null.
        return horizontal.lengthSqr() > 1.0e-8 ? horizontal.normalize() : null;
    }
}
