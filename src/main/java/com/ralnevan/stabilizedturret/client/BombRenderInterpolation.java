package com.ralnevan.stabilizedturret.client;

import net.minecraft.world.phys.Vec3;

/**
 * Smooths the rendered bomb position between received states. The track is
 * extrapolated by velocity and pulled a third of the way toward each target;
 * it snaps to the target only when the error grows too large.
 */
public final class BombRenderInterpolation {
    private Vec3 previous;
    private Vec3 current;
    private Vec3 previousVelocity;
    private Vec3 velocity;

    public boolean initialized() {
        return current != null;
    }

    public void initialize(Vec3 position, Vec3 velocity) {
        current = position;
        previous = position;
        this.velocity = velocity;
        previousVelocity = velocity;
    }

    /**
     * Call once per received state. The first call only seeds the track.
     */
    public void advance(Vec3 target, Vec3 targetVelocity) {
        if (!initialized()) {
            initialize(target, targetVelocity);
            return;
        }
        previous = current;
        previousVelocity = velocity;
        Vec3 predicted = current.add(velocity);
        Vec3 error = target.subtract(predicted);
        // Snap threshold grows with speed.
        double maxError = 16D * 4D + velocity.length() * 10D;
        // The threshold is 64 blocks plus ten ticks of travel; at speed 2 per tick, an error above
        // 84 snaps.
        if (error.lengthSqr() > maxError * maxError) {
            current = target;
            // Setting previous to the target as well keeps a snap from being drawn as a sweep
            // across partial ticks.
            previous = target;
            previousVelocity = targetVelocity;
        } else {
            // Otherwise one third of the remaining error is removed per update.
            current = predicted.add(error.scale(1D / 3D));
        }
        this.velocity = targetVelocity;
    }

    public Vec3 position(float partialTick) {
        // Valid only after initialization; before that, previous and current are null.
        return previous.lerp(current, partialTick);
    }

    public Vec3 velocity(float partialTick) {
        return previousVelocity.lerp(velocity, partialTick);
    }
}
