/*
 * Pure math for stepping a missile like a vanilla arrow and placing its smoke trail. step moves by
 * the current velocity, then computes the next velocity with drag (0.99 in air, 0.6 in water) and
 * an optional 0.05 downward pull. Smoke puffs are spaced one block apart backwards from the end
 * point.
 */
package com.ralnevan.stabilizedturret.content.controller;

import net.minecraft.world.phys.Vec3;

public final class GuidedMissileFlight {
    public record Step(Vec3 from, Vec3 to, Vec3 incoming, Vec3 afterArrow) {}

    private GuidedMissileFlight() {}

    public static Step step(Vec3 position, Vec3 velocity, boolean gravity, boolean water) {
        Vec3 after = velocity.scale(water ? 0.6F : 0.99F);
        if (gravity) after = after.add(0.0, -0.05, 0.0);
        return new Step(position, position.add(velocity), velocity, after);
    }

    public static int smokeCount(Vec3 velocity) {
        // Speed 4 gives round(3.0) = 3 puffs. Any speed below about 0.67 still gives one puff.
        return (int) Math.max(Math.round(velocity.length() * 0.75), 1L);
    }

    /** Points in smoke age order: index zero is newest at the missile tail. */
    public static Vec3 smokePosition(Vec3 end, Vec3 velocity, int index) {
        double speed = velocity.length();
        // Index 2 at speed 4 lies two blocks behind the end, along the velocity.
        return speed < 1.0e-12 ? end : end.subtract(velocity.scale(index / speed));
    }

    public static double smokeTimeFraction(Vec3 velocity, int index) {
        double speed = velocity.length();
        // This is the share of the tick still left when the puff was placed: speed 4 and index 1
        // give 0.75. The result is clamped to the range 0 to 1.
        return speed < 1.0e-12 ? 1.0 : Math.max(0.0, Math.min(1.0, 1.0 - index / speed));
    }
}
