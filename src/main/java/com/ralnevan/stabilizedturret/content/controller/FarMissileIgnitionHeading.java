/*
 * Estimates where a released missile points at ignition from its saved release NBT. It reads the
 * stored orientation quaternion and angular velocity, rotates the orientation by the velocity
 * multiplied by the elapsed age, and returns the rotated -Z axis as a unit vector. It returns null
 * until the release has flagged SoundPlayed, or when a quaternion component is missing or any
 * value is degenerate or non-finite.
 */
package com.ralnevan.stabilizedturret.content.controller;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

final class FarMissileIgnitionHeading {
    static final String RELEASE_TAG = "MianbaoFarRackRelease";
    static final String ALIGNED_TAG = "CreateFireControlIgnitionHeadingAligned";

    @Nullable
    static Vec3 direction(CompoundTag release) {
        if (!release.getBoolean("SoundPlayed")) {
            return null;
        }
        for (String key : new String[] {"QX", "QY", "QZ", "QW"}) {
            // Tag type 99 is NBT's any-numeric type, so a component stored as any numeric type
            // passes.
            if (!release.contains(key, 99)) {
                return null;
            }
        }
        Quaterniond rotation = new Quaterniond(
            release.getDouble("QX"),
            release.getDouble("QY"),
            release.getDouble("QZ"),
            release.getDouble("QW"));
        double norm = rotation.lengthSquared();
        if (!Double.isFinite(norm) || norm < 1.0E-12) {
            return null;
        }

        // The angular components are not checked for presence; a missing one reads as 0.
        Vector3d angular = new Vector3d(
            release.getDouble("WX"),
            release.getDouble("WY"),
            release.getDouble("WZ"));
        if (!angular.isFinite()) {
            return null;
        }

        // Prefers IgnitionDropAge over Age, and clamps a negative value to 0.
        int age = Math.max(0, release.getInt(
            release.contains("IgnitionDropAge", 99) ? "IgnitionDropAge" : "Age"));
        double speed = angular.length();
        if (!Double.isFinite(speed)) {
            return null;
        }
        if (speed > 1.0E-9) {
            // Advance the rotation by the angular velocity over the elapsed age.
            rotation.premul(new Quaterniond().rotationAxis(speed * age,
                angular.x / speed,
                angular.y / speed,
                angular.z / speed));
        }

        Vector3d forward = rotation.normalize().transform(new Vector3d(0.0, 0.0, -1.0));
        return forward.isFinite() ? new Vec3(forward.x, forward.y, forward.z).normalize() : null;
    }

    private FarMissileIgnitionHeading() {
    }
}
