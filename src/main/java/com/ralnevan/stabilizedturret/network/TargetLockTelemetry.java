/*
 * Measures target-lock readings between an observer and a target and writes them to or reads them
 * from a buffer as six doubles; UNAVAILABLE uses NaN for every unknown number.
 */
package com.ralnevan.stabilizedturret.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.phys.Vec3;

public record TargetLockTelemetry(Vec3 velocity, double distance, double closingRate, double heightAboveGround) {
    public static final TargetLockTelemetry UNAVAILABLE = new TargetLockTelemetry(Vec3.ZERO, Double.NaN, Double.NaN, Double.NaN);

    public static TargetLockTelemetry measure(Vec3 observer, Vec3 observerVelocity, Vec3 target, Vec3 targetVelocity, double groundHeight) {
        Vec3 lineOfSight = target.subtract(observer);
        double distance = lineOfSight.length();
        // Closing rate is the relative velocity along the line of sight, negated and scaled by 20,
        // so it is positive when the gap shrinks: a target heading straight at a still observer at
        // 0.5 gives a dot of -0.5, then 0.5, then 10. Near-zero distance gives 0 instead of
        // dividing by zero.
        double closing = distance < 1.0e-6 ? 0.0
                : -targetVelocity.subtract(observerVelocity).dot(lineOfSight.scale(1.0 / distance)) * 20.0;
        // Height is clamped to at least zero and is NaN when the ground height is not finite.
        return new TargetLockTelemetry(targetVelocity, distance, closing,
                Double.isFinite(groundHeight) ? Math.max(0.0, target.y - groundHeight) : Double.NaN);
    }

    /**
     * Read must take the doubles in this same order; NaN values pass through unchanged.
     */
    public static void write(RegistryFriendlyByteBuf buffer, TargetLockTelemetry value) {
        buffer.writeDouble(value.velocity.x);
        buffer.writeDouble(value.velocity.y);
        buffer.writeDouble(value.velocity.z);
        buffer.writeDouble(value.distance);
        buffer.writeDouble(value.closingRate);
        buffer.writeDouble(value.heightAboveGround);
    }

    public static TargetLockTelemetry read(RegistryFriendlyByteBuf buffer) {
        return new TargetLockTelemetry(new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }
}
