/*
 * Simulates a dropped bomb one tick at a time, for prediction. Each advance moves the bomb by its
 * current velocity and then asks MianbaoBombBallistics for a guided direction. The new velocity
 * comes from the weapon type's guidance, glide, drag and water rules. It returns the segment just
 * flown.
 */
package com.ralnevan.stabilizedturret.content.controller;

import java.util.List;

import net.minecraft.world.phys.Vec3;

/** Bomb state advanced one game tick at a time. */
public final class VirtualBombFlight {
    private final MianbaoAircraftCompat.WeaponType type;
    private Vec3 position;
    private Vec3 velocity;
    private int age;

    public VirtualBombFlight(MianbaoAircraftCompat.WeaponType type, Vec3 position, Vec3 velocity, int age) {
        this.type = type;
        this.position = position;
        this.velocity = velocity;
        this.age = age;
    }

    /** Advances one game tick with one guidance request. */
    public Segment advance(boolean contains, Vec3 localMarker, List<Vec3> centres, boolean target) {
        Vec3 from = position;
        Vec3 move = velocity;
        // Position moves by the velocity from before this tick, and the new velocity only affects
        // the next call.
        position = position.add(move);
        age++;

        MianbaoBombBallistics.Flight request = new MianbaoBombBallistics.Flight(type, from, move, contains,
                localMarker, centres);
        // The target argument is passed on as the water flag to both requested and step.
        boolean water = target;
        Vec3 requested = MianbaoBombBallistics.requested(request, position, move, age, water);
        velocity = MianbaoBombBallistics.step(move, requested, MianbaoBombBallistics.guided(type),
                type == MianbaoAircraftCompat.WeaponType.GLIDE_BOMB, MianbaoBombBallistics.drag(type), water);
        // The segment records the velocity actually used for this move, not the updated one.
        return new Segment(from, position, move, age, water);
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

    public record Segment(Vec3 from, Vec3 to, Vec3 incoming, int age, boolean water) {}
}
