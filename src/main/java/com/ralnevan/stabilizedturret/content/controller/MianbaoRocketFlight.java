/*
 * Computes rocket motion in Minecraft units: closed-form position and velocity after a number of
 * ticks, a bounded steering turn, and a tick-by-tick trace that asks a caller-supplied
 * ContactQuery for hits. afterMove, velocityAt and positionAt share one motion rule. Drag and the
 * effective first drop act only on the move where age is 0, and each later move subtracts a
 * constant gravity. trace iterates afterMove directly, while the other two give the same result in
 * closed form.
 */
package com.ralnevan.stabilizedturret.content.controller;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Pure Minecraft-units rocket tables. This knows nothing about a world, entity or collision
 * backend.
 * <p>
 * The first tick applies drag and the first gravity; later ticks only subtract the repeated drop.
 * Each traced step first advances the position by the current velocity, then updates the velocity
 * for the next tick.
 */
public final class MianbaoRocketFlight {
    public static final double AIR_DRAG = 0.9900000095367432D;
    public static final double WATER_DRAG = 0.6000000238418579D;
    /**
     * Default effective first drop for the overloads that take none.
     */
    public static final double ARROW_GRAVITY = 0.05D;
    public static final double STANDARD_DROP = 0.025D;
    public static final double HEAVY_DROP = 0.03D;

    /** Upper bound on the number of ticks {@link #trace} integrates. */
    public static final int LIFETIME_TICKS = 300;

    /**
     * trace queries this only for segments from safetyTicks onward.
     */
    @FunctionalInterface
    public interface ContactQuery {
        /** Return the first hit between this tick's path endpoints, or null if there is none. */
        @Nullable
        Vec3 firstContact(Vec3 from, Vec3 to);
    }

    private MianbaoRocketFlight() {
    }

    /**
     * Velocity (1, 0, 0) with drag 0.99 and first drop 0.05 becomes (0.99, -0.05, 0) at age 0; at
     * age 1 with gravity 0.025 it becomes (0.99, -0.075, 0), because drag is never applied again.
     */
    public static Vec3 afterMove(Vec3 velocity, int age, double drag, double gravity) {
        return afterMove(velocity, age, drag, gravity, ARROW_GRAVITY);
    }

    public static Vec3 afterMove(Vec3 velocity, int age, double drag, double gravity,
            double effectiveFirstDrop) {
        return age == 0
                ? velocity.scale(drag).add(0.0D, -effectiveFirstDrop, 0.0D)
                : velocity.add(0.0D, -gravity, 0.0D);
    }

    /**
     * birthAge 0 means the first-tick rule is still ahead; any other value means only plain
     * gravity remains.
     */
    public static Vec3 positionAt(Vec3 origin, Vec3 velocity, int birthAge, double ticks,
            double drag, double gravity) {
        return positionAt(origin, velocity, birthAge, ticks, drag, gravity, ARROW_GRAVITY);
    }

    public static Vec3 positionAt(Vec3 origin, Vec3 velocity, int birthAge, double ticks,
            double drag, double gravity, double effectiveFirstDrop) {
        // Negative ticks act as 0; the fractional part is interpolated along the velocity reached
        // after the last whole tick.
        double elapsed = Math.max(0.0D, ticks);
        int wholeTicks = (int) Math.floor(elapsed);
        double partialTick = elapsed - wholeTicks;

        // Within the first tick from birth, motion is a straight line along the launch velocity.
        if (birthAge == 0 && wholeTicks == 0) {
            return origin.add(velocity.scale(partialTick));
        }

        Vec3 whole;
        double planned;
        if (birthAge == 0) {
            // The first move uses the raw velocity, and each later move uses drag·velocity minus
            // drops summing to firstDrop·n + gravity·n(n-1)/2. With wholeTicks 3, velocity (1, 0,
            // 0), drag 0.99, first drop 0.05 and gravity 0.025, this gives x = 2.98 and y =
            // -0.125, the same as stepping afterMove.
            planned = wholeTicks - 1D;
            whole = origin.add(velocity.scale(1D + drag * planned))
                    .add(0.0D, -effectiveFirstDrop * planned
                            - gravity * planned * (planned - 1D) / 2D, 0.0D);
        } else {
            // Without the first-tick rule, per-move drops of 0, g, 2g and so on sum to g·n(n-1)/2.
            planned = wholeTicks;
            whole = origin.add(velocity.scale(planned))
                    .add(0.0D, -gravity * planned * (planned - 1D) / 2D, 0.0D);
        }
        Vec3 currentVelocity = velocityAt(velocity, birthAge, wholeTicks, drag, gravity,
                effectiveFirstDrop);
        return whole.add(currentVelocity.scale(partialTick));
    }

    public static Vec3 velocityAt(Vec3 velocity, int birthAge, int wholeTicks, double drag, double gravity) {
        return velocityAt(velocity, birthAge, wholeTicks, drag, gravity, ARROW_GRAVITY);
    }

    public static Vec3 velocityAt(Vec3 velocity, int birthAge, int wholeTicks, double drag,
            double gravity, double effectiveFirstDrop) {
        // Zero or negative ticks return the input velocity unchanged.
        if (wholeTicks <= 0) {
            return velocity;
        }
        // Equals afterMove applied wholeTicks times: birthAge 0, 3 ticks, first drop 0.05 and
        // gravity 0.025 give a vertical change of -0.1.
        return birthAge == 0
                ? velocity.scale(drag).add(0.0D, -effectiveFirstDrop - gravity * (wholeTicks - 1D), 0.0D)
                : velocity.add(0.0D, -gravity * wholeTicks, 0.0D);
    }

    /** Bounded turn toward the target, keeping the current speed. */
    public static Vec3 steer(Vec3 velocity, Vec3 directionToTarget) {
        // The blend fraction is 1 when the angle is 3 degrees or less, and 3/degrees beyond that:
        // a 30-degree error blends 10% toward the target direction at equal speed, then the result
        // is rescaled to the original speed.
        double speed = velocity.length();
        double distance = directionToTarget.length();
        if (speed < 1.0E-8D || distance < 1.0E-8D) {
            return velocity;
        }
        double cosine = Math.clamp(velocity.dot(directionToTarget) / (speed * distance), -1D, 1D);
        double degrees = Math.toDegrees(Math.acos(cosine));
        double coefficient = 1D / Math.max(degrees / 3D, 1D);
        return velocity.lerp(directionToTarget.scale(speed / distance), coefficient).normalize().scale(speed);
    }

    public static @Nullable Vec3 trace(Vec3 origin, Vec3 velocity, int maxTicks, int safetyTicks,
            double drag, double gravity, double minimumY, ContactQuery contacts) {
        return trace(origin, velocity, maxTicks, safetyTicks, drag, gravity, ARROW_GRAVITY, minimumY, contacts);
    }

    public static @Nullable Vec3 trace(Vec3 origin, Vec3 velocity, int maxTicks, int safetyTicks,
            double drag, double gravity, double effectiveFirstDrop, double minimumY, ContactQuery contacts) {
        // Non-finite inputs yield null instead of a path.
        if (!finite(origin) || !finite(velocity) || !Double.isFinite(drag)
                || !Double.isFinite(gravity) || !Double.isFinite(effectiveFirstDrop)) {
            return null;
        }

        Vec3 position = origin;
        Vec3 currentVelocity = velocity;
        // A maxTicks of zero or less skips the loop and yields null.
        int ticks = Math.min(maxTicks, LIFETIME_TICKS);
        for (int localAge = 0; localAge < ticks; localAge++) {
            int age = localAge;
            Vec3 next = position.add(currentVelocity);
            if (!finite(next)) {
                return null;
            }
            // With safetyTicks 3, moves at ages 0 and 1 are not queried and the first checked
            // segment is the age-2 move; a hit returns the query's point, not the segment end.
            if (age + 1 >= safetyTicks) {
                Vec3 hit = contacts.firstContact(position, next);
                if (hit != null) {
                    return hit;
                }
            }

            position = next;
            currentVelocity = afterMove(currentVelocity, age, drag, gravity, effectiveFirstDrop);
            // The position check runs after the segment was already queried, so a hit on the move
            // that crosses minimumY is still reported.
            if (position.y < minimumY || !finite(currentVelocity)) {
                return null;
            }
        }
        // No contact within the tick budget yields null.
        return null;
    }

    private static boolean finite(@Nullable Vec3 vector) {
        return vector != null && Double.isFinite(vector.x) && Double.isFinite(vector.y) && Double.isFinite(vector.z);
    }
}
