/*
 * A one-sided plane for finding where an aim ray or a simulated shell path crosses it from the
 * side its normal faces. ray solves the line-plane equation, and trajectory hands
 * CannonProjectileFlight.trace a per-segment crossing test.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.content.controller.CannonProjectileFlight;

import net.minecraft.world.phys.Vec3;

/** Plane through {@code point}, hit only from the side its normal faces. */
public record CannonMarkerSurface(Vec3 point, Vec3 normal) {

    public Vec3 ray(Vec3 origin, Vec3 direction, double range) {
        final double denominator = direction.dot(normal);
        // The direction must point against the normal; rays that are parallel or leave through the
        // back get null.
        if (denominator >= -1.0e-10) return null;
        final double t = point.subtract(origin).dot(normal) / denominator;
        return t >= 0.0 && t <= range ? origin.add(direction.scale(t)) : null;
    }

    public Vec3 trajectory(CannonRenderFrame launch, double gravity, double drag,
            boolean quadratic, int maxTicks, double minY) {
        return CannonProjectileFlight.trace(launch.origin(), launch.velocity(),
                gravity, drag, quadratic, maxTicks, minY, (from, to) -> {
                    final double before = from.subtract(point).dot(normal);
                    final double after = to.subtract(point).dot(normal);
                    // A segment counts only when it goes from the front or on the plane to behind
                    // or on it, with the crossing at before/(before-after) along it: before 2 and
                    // after -1 gives 2/3.
                    if (before < 0.0 || after > 0.0 || before - after < 1.0e-12) return null;
                    return from.lerp(to, before / (before - after));
                });
    }
}
