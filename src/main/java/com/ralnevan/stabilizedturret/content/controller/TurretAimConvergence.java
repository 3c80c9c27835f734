/*
 * Helps a turret decide where to aim: it picks a unit direction toward a world target or a given
 * relative direction, and detects when a target is too close to the muzzle to converge on.
 */
package com.ralnevan.stabilizedturret.content.controller;

import net.minecraft.world.phys.Vec3;

final class TurretAimConvergence {
    private static final double MIN_DIRECTION_LENGTH_SQR = 1.0e-8;

    private TurretAimConvergence() {}

    static final class NearTargetGuard {
        private boolean directionOnly;

        boolean update(Vec3 barrelPivot, Vec3 muzzle, Vec3 target) {
            double range = target.distanceTo(barrelPivot);
            double muzzleOffset = muzzle.distanceTo(barrelPivot);
            double margin = range - muzzleOffset;
            // Hysteresis: direction-only mode starts when the margin drops to 0.5 or below and
            // ends only once it exceeds 1.0. A margin of 0.7 keeps the current mode either way.
            directionOnly = margin <= (directionOnly ? 1.0 : 0.5);
            return directionOnly;
        }
    }

    static Vec3 requestedDirection(boolean hasWorldTarget, Vec3 worldTarget, Vec3 barrelPivot,
                                   Vec3 relativeDirection) {
        Vec3 raw = hasWorldTarget ? worldTarget.subtract(barrelPivot) : relativeDirection;
        // Near-zero vectors return ZERO rather than being normalized.
        return raw.lengthSqr() < MIN_DIRECTION_LENGTH_SQR ? Vec3.ZERO : raw.normalize();
    }
}
