package com.ralnevan.stabilizedturret.client;

import java.util.UUID;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Steers the camera onto a locked target: on acquisition the initial yaw and pitch error is closed
 * exponentially, and afterwards the target's bearing change is followed each frame.
 */
public final class RadarLockCameraTracker {
    /** Exponential rate, per second, at which the remaining acquisition error is closed. */
    private static final double CONTROL_RATE = 6.0D;
    /**
     * Caps the frame time, so one step after a stall closes at most 1 - e^-0.6, about 45%, of the
     * remaining error.
     */
    private static final double MAX_STEP_SECONDS = 0.1D;

    private UUID targetId;
    private int view;
    private Vec3 previousBearing;
    private double remainingYaw;
    private double remainingPitch;
    private final LockCameraAcquisitionMemory acquisitions = new LockCameraAcquisitionMemory();

    public record Correction(float yaw, float pitch) {}

    public void suspend() {
        targetId = null;
        previousBearing = null;
        remainingYaw = 0D;
        remainingPitch = 0D;
    }

    public void reset() {
        suspend();
        acquisitions.clear();
    }

    /** Returns this frame's camera yaw and pitch correction toward the target. */
    public Correction update(UUID id, int viewMode, Vec3 target, Vec3 origin, Vec3 sight, double seconds) {
        Vec3 bearing = target.subtract(origin);
        // Degenerate vectors give no correction and leave the stored bearing untouched.
        if (bearing.lengthSqr() < 1.0E-8D || sight.lengthSqr() < 1.0E-8D) return new Correction(0F, 0F);

        float motionYaw = 0F;
        float motionPitch = 0F;
        if (acquisitions.begin(id)) {
            targetId = id;
            view = viewMode;
            // The full wrapped error between sight and bearing is stored and closed over the
            // following frames.
            remainingYaw = Mth.wrapDegrees(yaw(bearing) - yaw(sight));
            remainingPitch = pitch(bearing) - pitch(sight);
        } else if (!id.equals(targetId) || viewMode != view || previousBearing == null) {
            targetId = id;
            view = viewMode;
            remainingYaw = 0D;
            remainingPitch = 0D;
        } else {
            // Wrapping keeps a crossing of ±180 small: 179 to -179 gives +2, not -358.
            motionYaw = Mth.wrapDegrees(yaw(bearing) - yaw(previousBearing));
            motionPitch = pitch(bearing) - pitch(previousBearing);
        }
        previousBearing = bearing;

        // At 0.05 s the step is 1 - e^-0.3, about 26% of the remaining error.
        double alpha = 1D - Math.exp(-CONTROL_RATE * Math.clamp(seconds, 0D, MAX_STEP_SECONDS));
        float yaw = (float) (remainingYaw * alpha);
        float pitch = (float) (remainingPitch * alpha);
        remainingYaw -= yaw;
        remainingPitch -= pitch;
        return new Correction(motionYaw + yaw, motionPitch + pitch);
    }

    private static float yaw(Vec3 v) {
        // Minecraft convention: yaw 0 faces +Z, and pitch is negative when looking up.
        return (float) Math.toDegrees(Math.atan2(-v.x, v.z));
    }

    private static float pitch(Vec3 v) {
        return (float) -Math.toDegrees(Math.atan2(v.y, Math.hypot(v.x, v.z)));
    }
}
