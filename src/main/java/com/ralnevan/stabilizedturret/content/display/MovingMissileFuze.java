/*
 * Finds the earliest point within one tick at which two moving missiles meet. It returns that
 * fraction of the tick and both positions at that moment, or null when no contact falls inside the
 * tick. Both methods work in the target's frame, so only the interceptor appears to move.
 * firstContact solves a quadratic for when the separation reaches the fuze radius. firstBoxContact
 * clips the relative path against the target box grown by half the interceptor box.
 */
package com.ralnevan.stabilizedturret.content.display;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Swept collision tests for two simultaneously moving missiles. */
public final class MovingMissileFuze {
    public record Contact(double fraction, Vec3 interceptor, Vec3 target) {}

    /**
     * Uses the relative coordinates of two linearly moving points against a
     * constant fuze radius.
     */
    @Nullable
    public static Contact firstContact(
            Vec3 interceptorFrom, Vec3 interceptorTo,
            Vec3 targetFrom, Vec3 targetTo, double fuzeRadius
    ) {
        if (!Double.isFinite(fuzeRadius) || fuzeRadius <= 0
                || !finite(interceptorFrom) || !finite(interceptorTo)
                || !finite(targetFrom) || !finite(targetTo)) return null;
        Vec3 relativeStart = interceptorFrom.subtract(targetFrom);
        Vec3 relativeStep = interceptorTo.subtract(interceptorFrom)
                .subtract(targetTo.subtract(targetFrom));
        double startSq = relativeStart.lengthSqr() - fuzeRadius * fuzeRadius;
        double fraction;
        if (startSq <= 0.0) {
            fraction = 0.0;
        } else {
            double stepSq = relativeStep.lengthSqr();
            double projection = relativeStart.dot(relativeStep);
            // A pair that starts outside the radius meets only if the relative motion is nonzero
            // and closing.
            if (stepSq < 1.0e-24 || projection >= 0.0) return null;
            double discriminant = projection * projection - stepSq * startSq;
            if (discriminant < 0.0) return null;
            // This is the smaller root of stepSq·t² + 2·projection·t + startSq = 0, written to
            // avoid cancellation. Example: 10 apart, closing 20 per tick, radius 2 gives
            // 96/(200+40) = 0.4.
            fraction = startSq / (-projection + Math.sqrt(discriminant));
            if (fraction < 0.0 || fraction > 1.0) return null;
        }
        return new Contact(fraction, interceptorFrom.lerp(interceptorTo, fraction),
                targetFrom.lerp(targetTo, fraction));
    }

    @Nullable
    public static Contact firstBoxContact(Vec3 interceptorFrom, AABB interceptorBox,
                                          Vec3 targetFrom, AABB targetBox) {
        Vec3 interceptorTo = interceptorBox.getCenter();
        Vec3 targetTo = targetBox.getCenter();
        // The interceptor start is shifted by the target's displacement. The segment from here to
        // interceptorTo is then the relative path against the target's end box.
        Vec3 relativeStart = interceptorFrom.add(targetTo.subtract(targetFrom));
        AABB expanded = targetBox.inflate(interceptorBox.getXsize() / 2,
                interceptorBox.getYsize() / 2, interceptorBox.getZsize() / 2);
        if (expanded.contains(relativeStart)) {
            return new Contact(0, interceptorFrom, targetFrom);
        }
        return expanded.clip(relativeStart, interceptorTo).map(hit -> {
            double fraction = relativeStart.distanceTo(hit) / relativeStart.distanceTo(interceptorTo);
            return new Contact(fraction, interceptorFrom.lerp(interceptorTo, fraction),
                    targetFrom.lerp(targetTo, fraction));
        }).orElse(null);
    }

    private static boolean finite(Vec3 v) {
        return v != null && Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
    }

    private MovingMissileFuze() {}
}
