package com.ralnevan.stabilizedturret.content.controller;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Receiver-side RWR missile approach rule. A missile is incoming only when it is inside, or about to
 * enter, the receiver-grid AABB expanded by 16 blocks.
 */
public final class RwrMissileApproach {
    public static boolean isIncoming(Vec3 missilePosition, Vec3 missileVelocity, AABB receiverBounds, Vec3 receiverVelocity) {
        // Null or non-finite vectors never count as incoming, so a missile with a broken state
        // cannot raise an alert.
        if (!finite(missilePosition) || !finite(missileVelocity) || !finite(receiverVelocity)) return false;
        Vec3 relativeVelocity = missileVelocity.subtract(receiverVelocity);
        Vec3 receiverCenter = receiverBounds.getCenter();
        Vec3 receiverFromMissile = receiverCenter.subtract(missilePosition);
        // Ignore missiles at rest relative to the receiver or moving away from it.
        if (relativeVelocity.lengthSqr() < 1.0e-8 || relativeVelocity.dot(receiverFromMissile) <= 0.0) return false;
        AABB danger = receiverBounds.inflate(16.0);
        if (danger.contains(missilePosition)) return true;
        // The probe segment runs 200 times the relative velocity ahead. For example, a relative
        // speed of 0.5 gives a 100-block look-ahead, and the missile is incoming if that segment
        // enters the 16-block danger box.
        return danger.clip(missilePosition, missilePosition.add(relativeVelocity.scale(200.0))).isPresent();
    }

    private static boolean finite(Vec3 vector) {
        return vector != null && Double.isFinite(vector.x) && Double.isFinite(vector.y) && Double.isFinite(vector.z);
    }

    private RwrMissileApproach() {}
}
