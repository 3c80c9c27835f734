/*
 * Smooths a stream of server position and velocity samples into a continuous display path. accept
 * stores each newer sample and records, as correction, the gap between where the path was last
 * shown and where the new sample says it should start; sample extrapolates the latest sample along
 * its velocity and repays that correction gradually, so a new sample never snaps the shown
 * position. clear returns to the empty state.
 */
package com.ralnevan.stabilizedturret.client;

import net.minecraft.world.phys.Vec3;

public final class WeaponViewMotion {
    /**
     * Long.MIN_VALUE lets any first tick through.
     */
    private long serverTick = Long.MIN_VALUE;
    private Vec3 position;
    private Vec3 velocity = Vec3.ZERO;
    private Vec3 correction = Vec3.ZERO;
    private Vec3 displayed;
    private Vec3 lastTarget;
    private double received;
    private double sampled;

    public boolean accept(long tick, Vec3 point, Vec3 speed, double clientTime) {
        // Repeated or out-of-order ticks and non-finite values are rejected and leave the state
        // untouched.
        if (tick <= serverTick || !finite(point) || !finite(speed) || !Double.isFinite(clientTime)) {
            return false;
        }
        // Sampling the old path at arrival advances it to now, so continuous is exactly what was
        // last displayed.
        Vec3 continuous = position == null ? null : sample(clientTime);
        received = position == null ? clientTime : Math.max(clientTime, sampled);
        position = point;
        velocity = speed;
        serverTick = tick;
        // One velocity step back from the point, which is the target sample computes at prediction
        // -1 right at receipt.
        lastTarget = point.subtract(speed);
        correction = continuous == null ? Vec3.ZERO : continuous.subtract(lastTarget);
        displayed = continuous == null ? lastTarget : continuous;
        sampled = received;
        return true;
    }

    public Vec3 sample(double clientTime) {
        if (position == null) {
            return Vec3.ZERO;
        }
        double time = Math.max(sampled, clientTime);
        double delta = time - sampled;
        // At receipt time prediction is -1, so target equals lastTarget; one unit later it reaches
        // the sample, and extrapolation stops 3 units ahead.
        double prediction = Math.clamp(time - received - 1.0, -1.0, 3.0);
        Vec3 target = position.add(velocity.scale(prediction));
        Vec3 travel = target.subtract(lastTarget);
        // Pay back the accumulated correction gradually, never faster than half the frame's travel
        // while the target moves; a stationary target repays at the plain exponential rate
        Vec3 repayment = correction.scale(1.0 - Math.exp(-delta * 0.5));
        // Delta 1 repays about 39% of a correction of length 2, i.e. 0.79, but a travel of 0.5
        // caps it at 0.25.
        double limit = travel.length() * 0.5;
        double length = repayment.length();
        if (length > limit && limit > 0.0) {
            repayment = repayment.scale(limit / length);
        }
        correction = correction.subtract(repayment);
        displayed = target.add(correction);
        sampled = time;
        lastTarget = target;
        return displayed;
    }

    public Vec3 velocity() {
        return velocity;
    }

    public void clear() {
        serverTick = Long.MIN_VALUE;
        position = null;
        velocity = Vec3.ZERO;
        correction = Vec3.ZERO;
        displayed = null;
        lastTarget = null;
        received = 0.0;
        sampled = 0.0;
    }

    private static boolean finite(Vec3 point) {
        return point != null && Double.isFinite(point.x)
                && Double.isFinite(point.y) && Double.isFinite(point.z);
    }
}
