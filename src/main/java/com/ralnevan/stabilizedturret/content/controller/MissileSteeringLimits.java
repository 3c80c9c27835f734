package com.ralnevan.stabilizedturret.content.controller;

import net.minecraft.world.phys.Vec3;

public final class MissileSteeringLimits {
    private MissileSteeringLimits() {}

    /** No missile may turn faster than either its hard limit or its lateral-acceleration limit. */
    public static double maxTurn(double speed, double maximumSpeed, double angularLimit, double lateralAcceleration) {
        double currentSpeed = Math.max(0.0, speed);
        double acceleration = lateralAcceleration;
        double accelerationLimit = Math.atan2(acceleration, Math.max(1.0e-8, currentSpeed));
        double fullSpeedAccelerationLimit = Math.min(angularLimit, Math.atan2(acceleration, maximumSpeed));
        // The third term scales the full-speed limit by the share of maximum speed, so at speed 0
        // no turn is allowed.
        return Math.min(Math.min(angularLimit, accelerationLimit),
                fullSpeedAccelerationLimit * currentSpeed / maximumSpeed);
    }

    /**
     * Rotates the previous velocity toward the requested one by at most the given
     * angle, keeping the requested speed.
     */
    public static Vec3 limitVelocity(Vec3 previous, Vec3 requested, double maxRadians) {
        // The result keeps the requested speed, not the previous one.
        return AcceleratingMissileIntercept.rotateTowards(previous, requested, maxRadians)
                .scale(requested.length());
    }
}
