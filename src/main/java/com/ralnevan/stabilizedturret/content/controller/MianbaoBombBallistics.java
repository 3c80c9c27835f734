/*
 * Simulates a dropped bomb's flight one tick at a time and predicts where it first meets terrain
 * or a structure. requested gives the velocity a weapon steers toward, such as a coordinate target
 * or the nearest laser point. step then applies a bounded turn toward it, glide lift, gravity and
 * speed-dependent drag. trace moves the bomb one segment per tick, asks the caller's collision
 * function about each segment and samples water at the segment end. predict supplies server-world
 * clipping plus structure contact, and gives up when any sampled chunk is not loaded.
 */
package com.ralnevan.stabilizedturret.content.controller;

import dev.ryanhcode.sable.mixinterface.clip_overwrite.ClipContextExtension;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side bomb flight integration and terrain prediction. Collision callers
 * supply their own segment query.
 */
public final class MianbaoBombBallistics {
    /**
     * 1200 ticks, one minute of flight at 20 ticks per second.
     */
    public static final int MAX_TICKS = 20 * 60;
    public static final double GRAVITY = 0.024525D;

    public record Flight(MianbaoAircraftCompat.WeaponType type, Vec3 origin,
                         Vec3 velocity, boolean coordinates, Vec3 target,
                         List<Vec3> lasers) {
        /**
         * List.copyOf throws on a null list or null elements and keeps later changes to the
         * caller's list out of the record.
         */
        public Flight { lasers = List.copyOf(lasers); }
    }

    /**
     * Drag coefficient by weapon type; any other type falls back to 0.0008.
     */
    public static double drag(MianbaoAircraftCompat.WeaponType type) {
        return type == MianbaoAircraftCompat.WeaponType.RETARDED_BOMB ? 0.02 :
                type == MianbaoAircraftCompat.WeaponType.SMALL_BOMB ? 0.0025 :
                        type == MianbaoAircraftCompat.WeaponType.GLIDE_BOMB ? 0.0006 : 0.0008;
    }

    public static boolean guided(MianbaoAircraftCompat.WeaponType type) {
        return type == MianbaoAircraftCompat.WeaponType.LASER_BOMB ||
                type == MianbaoAircraftCompat.WeaponType.JDAM_BOMB ||
                type == MianbaoAircraftCompat.WeaponType.GLIDE_BOMB ||
                type == MianbaoAircraftCompat.WeaponType.EARTH_PENETRATOR_BOMB;
    }

    /**
     * The turn rotates the current direction toward the requested one within their common plane,
     * using the part of the desired vector perpendicular to the direction, and keeps the speed
     * unchanged.
     */
    public static Vec3 step(Vec3 velocity, Vec3 requested, boolean guided,
                            boolean glide, double drag, boolean water) {
        if (!finite(velocity)) return Vec3.ZERO;
        final double speed = velocity.length();
        if (guided && speed > 1.0E-8 && finite(requested) && requested.lengthSqr() > 1.0E-16) {
            final Vec3 direction = velocity.scale(1.0 / speed);
            final Vec3 desired = requested.normalize();
            final double cosine = Mth.clamp(direction.dot(desired), -1.0, 1.0);
            final double angle = Math.acos(cosine);
            final Vec3 tangent = desired.subtract(direction.scale(cosine));
            // No turn when already aligned, or when exactly opposite, where the perpendicular part
            // vanishes.
            if (angle > 1.0E-8 && tangent.lengthSqr() > 1.0E-16) {
                final double turn = Math.min(angle,
                        Math.toRadians(glide ? 1.5 : 2.0));
                velocity = direction.scale(Math.cos(turn))
                        .add(tangent.normalize().scale(Math.sin(turn))).scale(speed);
            }
        }
        // Lift is horizontal speed squared times 0.05, capped at 0.8: horizontal speed 2 cuts
        // gravity to 80 percent, and speed 4 or more cuts it to 20 percent.
        final double lift = glide && !water ?
                Math.min(0.8, velocity.horizontalDistanceSqr() * (0.4 / 8.0)) : 0.0;
        velocity = velocity.add(0.0, -GRAVITY * (1.0 - lift), 0.0);
        // Water raises drag to at least 0.12. At speed 1 and drag 0.02, velocity is scaled by 1 /
        // 1.02.
        final double resistance = water ? Math.max(drag, 0.12) : drag;
        return velocity.scale(1.0 / (1.0 + resistance * velocity.length()));
    }

    static Vec3 requested(Flight flight, Vec3 position, Vec3 velocity, int age) {
        return requested(flight, position, velocity, age, false);
    }

    public static Vec3 requested(Flight flight, Vec3 position, Vec3 velocity, int age,
                                 boolean water) {
        // The damped velocity is the request for unguided types; step ignores the request for them
        // anyway.
        velocity = velocity.scale(water ? 0.6f : 0.99f);
        if (!guided(flight.type)) return velocity;
        final boolean glide = flight.type ==
                MianbaoAircraftCompat.WeaponType.GLIDE_BOMB;
        final boolean earlyGuide = flight.type ==
                MianbaoAircraftCompat.WeaponType.LASER_BOMB ||
                flight.type == MianbaoAircraftCompat.WeaponType.JDAM_BOMB;
        // Laser and JDAM bombs start steering at age 20, the other guided types at 21.
        if (age < (earlyGuide ? 20 : 21)) return velocity;
        Vec3 target = null;
        // Coordinate mode uses the fixed target except for laser bombs. Laser and JDAM bombs
        // otherwise pick the nearest laser point within 300 blocks on every axis. Glide and
        // penetrator bombs without coordinates get no target.
        if (flight.coordinates && flight.type !=
                MianbaoAircraftCompat.WeaponType.LASER_BOMB) target = flight.target;
        else if (earlyGuide) {
            double nearest = Double.POSITIVE_INFINITY;
            for (var laser : flight.lasers) {
                var offset = laser.subtract(position);
                if (Math.abs(offset.x) > 300 || Math.abs(offset.y) > 300 ||
                        Math.abs(offset.z) > 300) continue;
                double distance = offset.lengthSqr();
                if (distance < nearest) { nearest = distance; target = laser; }
            }
        }
        // An unguided glide only sinks an extra 0.01 per tick.
        if (glide && !flight.coordinates) return velocity.add(0, -0.01, 0);
        if (target == null || target.distanceToSqr(position) < 1.0E-16 ||
                velocity.lengthSqr() < 1.0E-16) return velocity;
        final var direction = target.subtract(position).normalize();
        // The variable holds the angle in radians here, and is reused below as the divisor.
        var cosine = Math.acos(Mth.clamp(direction.dot(velocity.normalize()), -1, 1));
        final var angle = Math.toDegrees(cosine);
        // A target more than 90 degrees off the current heading is not steered toward.
        if (angle > 90.0)
            return glide ? velocity.add(0, -0.01, 0) : velocity;
        if (glide) velocity = velocity.add(0, -0.001, 0);
        cosine = glide ? 3.0 : 1.5;
        // This blends toward a speed-3 vector at the target by 1 / max(angle / k, 1). At 6 degrees
        // with k 1.5 it moves a quarter of the way; at 1.5 degrees or less it jumps fully.
        return velocity.add(direction.scale(3.0).subtract(velocity)
                .scale(1.0 / Math.max(angle / cosine, 1.0)));
    }

    @Nullable
    public static Vec3 trace(Flight flight, double minY,
                             BiFunction<Vec3, Vec3, Vec3> collision) {
        return trace(flight, minY, collision, ignored -> false);
    }

    /** Water is sampled at the end of each tick's segment; a collision on that segment is returned first. */
    @Nullable
    public static Vec3 trace(Flight flight, double minY,
                             BiFunction<Vec3, Vec3, Vec3> collision,
                             Predicate<Vec3> inWater) {
        // Non-bombs and non-finite starts give no prediction.
        if (!MianbaoBombCompat.isBomb(flight.type) || !finite(flight.origin) || !finite(flight.velocity))
            return null;
        Vec3 position = flight.origin;
        Vec3 velocity = flight.velocity;
        for (int age = 1; age <= MAX_TICKS; age++) {
            final Vec3 next = position.add(velocity);
            // Flight is abandoned once the next point is non-finite or more than 4096 blocks from
            // the origin.
            if (!finite(next) || next.distanceToSqr(flight.origin) >
                    4096.0 * 4096.0) return null;
            // Collision is checked before the height floor, so a hit on the segment that drops
            // below minY still counts.
            final Vec3 contact = collision.apply(position, next);
            if (contact != null) return contact;
            if (next.y < minY) return null;
            // Water found at this segment's end changes the damping and drag used for the next
            // tick's velocity.
            final boolean water = inWater.test(next);
            velocity = step(velocity, requested(flight, next, velocity, age, water),
                    guided(flight.type), flight.type ==
                            MianbaoAircraftCompat.WeaponType.GLIDE_BOMB,
                    drag(flight.type), water);
            position = next;
        }
        return null;
    }

    @Nullable
    public static Vec3 predict(ServerLevel root, Flight flight, Set<UUID> ignored) {
        // A one-element array lets the lambdas set the flag. Once it is set, collision returns
        // null, water reads false, and the final result is null.
        final boolean[] unknown = {false};
        final Vec3 hit = trace(flight, root.getMinBuildHeight() - 64.0, (from, to) -> {
            if (unknown[0]) return null;
            // One probe per block along the longer horizontal axis makes sure each chunk the
            // segment crosses is checked with getChunkNow, which returns null for a chunk that is
            // not loaded.
            final int samples = Math.max(1, Mth.ceil(Math.max(
                    Math.abs(to.x - from.x), Math.abs(to.z - from.z))));
            for (int sample = 0; sample <= samples; sample++) {
                final var probe = from.lerp(to, (double) sample / samples);
                if (root.getChunkSource().getChunkNow(
                        Mth.floor(probe.x) >> 4, Mth.floor(probe.z) >> 4) == null) {
                    unknown[0] = true;
                    return null;
                }
            }
            // Only block collision shapes are clipped; fluids are ignored here and handled by the
            // water predicate.
            final var context = new ClipContext(from, to, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, CollisionContext.empty());
            ((ClipContextExtension) context).sable$setDoNotProject(true);
            final var terrain = root.clip(context);
            var closest = terrain.getType() == HitResult.Type.MISS ? null : terrain.getLocation();
            final var structure = SableMissileFuze.firstBlockContact(root, from, to, ignored);
            // The nearer of the terrain hit and the structure contact wins, compared by squared
            // distance from the segment start.
            if (structure != null && (closest == null || from.distanceToSqr(structure.position()) <
                    from.distanceToSqr(closest))) closest = structure.position();
            return closest;
        }, point -> !unknown[0]
                && root.getFluidState(BlockPos.containing(point)).is(FluidTags.WATER));
        // A hit found after an unloaded chunk was seen is discarded.
        return unknown[0] ? null : hit;
    }

    public static boolean finite(Vec3 value) {
        return value != null && Double.isFinite(value.x)
                && Double.isFinite(value.y) && Double.isFinite(value.z);
    }

    private MianbaoBombBallistics() {}
}
