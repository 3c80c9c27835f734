/*
 * Keeps a smoothed display position for one locked target. It extrapolates the latest
 * server-supplied position and velocity, and adds an exponentially decaying offset that eases the
 * display from its old path onto the new one. accept builds that offset from sample and
 * velocityAt, both evaluated before any field is overwritten; clear drops the target so sample
 * returns null.
 */
package com.ralnevan.stabilizedturret.client;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** One locked target's latest authoritative location and a locally settled correction. */
public final class LockTargetSmoother {
    private static final double CORRECTION_RATE = 16.0;
    private static final double EXTRAPOLATION_SECONDS = 0.15;
    /**
     * Compared as a squared distance: a gap of 256 units or more between the displayed and new
     * position snaps instead of smoothing.
     */
    private static final double MAX_SMOOTHED_JUMP = 256.0;

    private UUID acquisition;
    private Vec3 anchor;
    private Vec3 velocity = Vec3.ZERO;
    private Vec3 correction = Vec3.ZERO;
    private Vec3 correctionSlope = Vec3.ZERO;
    private double receivedAt;

    public void clear() {
        acquisition = null;
        anchor = null;
        correctionSlope = correction = velocity = Vec3.ZERO;
    }

    public void accept(UUID newAcquisition, Vec3 target, Vec3 targetVelocity, double now) {
        // A malformed authoritative update should be ignored rather than overwriting the only valid anchor.
        if (!finite(target) || !finite(targetVelocity) || !Double.isFinite(now)) return;
        // Sampled before the fields change so the correction starts from what was actually on
        // screen.
        Vec3 previousPosition = sample(now);
        Vec3 previousVelocity = velocityAt(now);
        boolean sameTarget = Objects.equals(newAcquisition, acquisition) && previousPosition != null
                && previousPosition.distanceToSqr(target) < MAX_SMOOTHED_JUMP * MAX_SMOOTHED_JUMP;
        acquisition = newAcquisition;
        anchor = target;
        velocity = targetVelocity;
        correction = sameTarget ? previousPosition.subtract(target) : Vec3.ZERO;
        // Chosen so velocityAt at age zero equals previousVelocity, because its derivative there
        // is velocity*20 + slope − correction*16; both position and speed stay continuous across
        // the update.
        correctionSlope = sameTarget ? previousVelocity.subtract(targetVelocity.scale(20.0)).add(correction.scale(CORRECTION_RATE)) : Vec3.ZERO;
        receivedAt = now;
    }

    /** Advances authoritative motion and the remaining local correction. */
    public @Nullable Vec3 sample(double now) {
        if (anchor == null || !Double.isFinite(now)) return null;
        // Clamped so an update stamped later than now behaves as age zero.
        double age = Math.max(0.0, now - receivedAt);
        // Extrapolation stops after 0.15 s, so a stale update holds at anchor plus three ticks of
        // velocity instead of drifting.
        Vec3 movement = anchor.add(velocity.scale(20.0 * Math.min(age, EXTRAPOLATION_SECONDS)));
        // The (c + s·t)·e^(−16t) offset is critically damped: at age 0.1 s about 20% of (c +
        // 0.1·s) remains.
        return movement.add(correction.add(correctionSlope.scale(age)).scale(Math.exp(-CORRECTION_RATE * age)));
    }

    /** Derivative of the displayed position returned by {@link #sample(double)}. */
    private Vec3 velocityAt(double now) {
        if (anchor == null) return Vec3.ZERO;
        double age = Math.max(0.0, now - receivedAt);
        // Zero once extrapolation stops, matching the flat part of sample.
        Vec3 movementVelocity = age < EXTRAPOLATION_SECONDS ? velocity.scale(20.0) : Vec3.ZERO;
        Vec3 remaining = correction.add(correctionSlope.scale(age));
        return movementVelocity.add(correctionSlope.subtract(remaining.scale(CORRECTION_RATE)).scale(Math.exp(-CORRECTION_RATE * age)));
    }

    private static boolean finite(Vec3 vector) {
        return vector != null && Double.isFinite(vector.x) && Double.isFinite(vector.y) && Double.isFinite(vector.z);
    }
}
