/*
 * Simulates a rocket one tick at a time and returns each travelled segment. There are two modes.
 * In visually guided mode, speed decays by drag and the rocket turns toward the target inside a
 * tick window. Otherwise the rocket follows MianbaoRocketFlight's drop-and-steer model, keeping a
 * separate cached velocity. Callers call advance once per simulated tick and read position,
 * velocity and age in between.
 */
package com.ralnevan.stabilizedturret.content.controller;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Missile state advanced one game tick at a time. */
public final class VirtualRocketFlight {
    private Vec3 position;
    private Vec3 velocity;
    private Vec3 cachedVelocity;
    private int age;
    private final double firstDrag;
    private final double drop;
    private final double firstGravity;
    private final boolean visualGuided;

    public VirtualRocketFlight(Vec3 position, Vec3 velocity, int age, double firstDrag, double drop) {
        // The short form uses a first-tick gravity of 0.05 and the unguided mode.
        this(position, velocity, age, firstDrag, drop, 0.05, false);
    }

    public VirtualRocketFlight(Vec3 position, Vec3 velocity, int age, double firstDrag, double drop,
                               double firstGravity, boolean visualGuided) {
        this.position = position;
        this.velocity = velocity;
        this.cachedVelocity = velocity;
        this.age = age;
        this.firstDrag = firstDrag;
        this.drop = drop;
        this.firstGravity = firstGravity;
        this.visualGuided = visualGuided;
    }

    public Segment advance(@Nullable Vec3 target) {
        Vec3 from = position;
        position = position.add(velocity);
        if (visualGuided) {
            // The first tick is scaled by firstDrag and every later tick by 0.99.
            velocity = velocity.scale(age == 0 ? firstDrag : 0.99f);
            // Steering applies only when the post-move age is from 11 to 299 inclusive.
            if (target != null && age + 1 > 10 && age + 1 < 300) {
                Vec3 direction = target.subtract(position);
                double speed = velocity.length();
                double targetDistance = direction.length();
                if (speed > 1.0e-8 && targetDistance > 1.0e-8) {
                    double direct = Math.clamp(velocity.dot(direction) / (speed * targetDistance), -1.0, 1.0);
                    double angleDegrees = Math.toDegrees(Math.acos(direct));
                    // Turns sharper than 8 degrees blend only partway toward the target. At 40
                    // degrees the factor is 5, so velocity moves a fifth of the way toward a
                    // vector of length 6 aimed at the target. At 8 degrees or less, it snaps fully
                    // onto that vector.
                    double turnFactor = Math.max(angleDegrees / 8.0, 1.0);
                    velocity = velocity.lerp(direction.scale(6.0 / targetDistance), 1.0 / turnFactor);
                }
            }
            return new Segment(from, position, ++age);
        }
        // On the first tick, afterMove applies firstDrag, drop and firstGravity. After that, each
        // tick only subtracts drop from the cached vertical speed.
        cachedVelocity = age == 0
                ? MianbaoRocketFlight.afterMove(velocity, 0, firstDrag, drop, firstGravity)
                : cachedVelocity.add(0.0, -drop, 0.0);
        velocity = cachedVelocity;
        // Steering changes only the cached value, so the reported velocity stays unsteered and the
        // turn takes effect on the next tick's move.
        if (target != null) cachedVelocity = MianbaoRocketFlight.steer(cachedVelocity, target.subtract(position));
        // Age is incremented before being stored, so the segment carries the age after this tick.
        return new Segment(from, position, ++age);
    }

    public Vec3 position() {
        return position;
    }

    public Vec3 velocity() {
        return velocity;
    }

    public int age() {
        return age;
    }

    public double firstDrag() {
        return firstDrag;
    }

    public double drop() {
        return drop;
    }

    public record Segment(Vec3 from, Vec3 to, int age) {}
}
