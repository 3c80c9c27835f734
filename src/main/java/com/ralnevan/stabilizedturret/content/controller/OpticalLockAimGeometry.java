/*
 * Projects an aim ray onto the plane through the target that faces the camera, giving the point on
 * the ray at the same depth as the target. marker uses that point unless a finite obstruction hit
 * lies strictly closer to the ray origin.
 */
package com.ralnevan.stabilizedturret.content.controller;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Places a point on the aim ray at the target's depth as seen from the camera. */
public final class OpticalLockAimGeometry {
    private OpticalLockAimGeometry() {}

    @Nullable
    public static Vec3 atTargetDepth(Vec3 origin, Vec3 direction,
                                     Vec3 camera, Vec3 target) {
        if (!(finite(origin) && finite(direction) && finite(camera) && finite(target))) return null;
        Vec3 normal = target.subtract(camera);
        if (normal.lengthSqr() < 1.0E-8 || direction.lengthSqr() < 1.0E-8) return null;
        normal = normal.normalize();
        direction = direction.normalize();
        double denominator = direction.dot(normal);
        // A ray parallel to the plane or pointing away from it has no forward crossing.
        if (denominator <= 1.0E-6) return null;
        // Both vectors are unit length here, so this is the distance along the ray from origin to
        // the plane.
        double distance = target.subtract(origin).dot(normal) / denominator;
        // A crossing at or behind the origin is rejected.
        if (!Double.isFinite(distance) || distance <= 0.0) return null;
        Vec3 point = origin.add(direction.scale(distance));
        return finite(point) ? point : null;
    }

    @Nullable
    public static Vec3 marker(Vec3 origin, Vec3 direction, Vec3 camera, Vec3 target,
                              @Nullable Vec3 nearerHit) {
        Vec3 point = atTargetDepth(origin, direction, camera, target);
        // When there is no depth point, null is returned even if nearerHit exists; an obstruction
        // at an equal or greater distance is ignored.
        return point == null || !finite(nearerHit) || origin.distanceToSqr(nearerHit) >= origin.distanceToSqr(point)
                ? point : nearerHit;
    }

    private static boolean finite(@Nullable Vec3 v) {
        return v != null && Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
    }
}
