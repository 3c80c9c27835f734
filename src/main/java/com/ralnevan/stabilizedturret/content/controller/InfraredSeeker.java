/*
 * Tracks a missile's assigned ship with an infrared seeker whose state lives in the missile
 * entity's persistent data under TAG. assign writes the target, the ship's member sub-level ids,
 * the cone tangent and an initial track. The constructor reads that compound back. update runs at
 * most one observation per game tick: it unions the bounds of the member sub-levels through
 * observe, then checks range and cone against the missile's world position and velocity with
 * detectable. On lock it folds the new frame into memory with a finite-difference velocity and
 * writes it back; on failure it returns null and never picks another ship.
 */
package com.ralnevan.stabilizedturret.content.controller;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Infrared tracker bound to its assigned target; it never reacquires another ship. */
public final class InfraredSeeker {
    public static final String TAG = "CreateFireControlInfraredSeeker";
    private final UUID target;
    private final Set<UUID> members;
    /**
     * Tangent of the cone half-angle; positive infinity means a hemisphere, so any target ahead of
     * the missile within range qualifies.
     */
    private final double tangent;
    /**
     * The last locked observation; it is restored from NBT and rewritten after every successful
     * lock.
     */
    private Track memory;

    /** Last valid observation; {@code center} is the measured bounds center and {@code velocity} is the finite-difference velocity. */
    public record Track(UUID id, Vec3 center, Vec3 velocity, AABB bounds, Set<UUID> members, long tick) {
        /**
         * If both frames share a tick, the previous velocity is kept, which avoids dividing by
         * zero. With no previous track, or an older frame, this track is returned unchanged.
         * Otherwise the velocity is the displacement per tick: a center that moved 10 blocks over
         * 2 ticks gives 5 blocks per tick.
         */
        Track withVelocityFrom(@Nullable Track previous) {
            if (previous != null && tick == previous.tick) return new Track(id, center, previous.velocity,
                    bounds, members, tick);
            return previous == null || tick < previous.tick ? this : new Track(id, center,
                    center.subtract(previous.center).scale(1 / (double) (tick - previous.tick)), bounds,
                    members, tick);
        }
    }

    /**
     * attemptedAt and locked cache the result for the current game tick, so repeated update calls
     * in one tick do only one observation.
     */
    private long attemptedAt = Long.MIN_VALUE;
    private boolean locked;

    public InfraredSeeker(CompoundTag data) {
        // With no seeker compound this reads an empty one, so target stays null and update always
        // returns null.
        CompoundTag tag = data.getCompound(TAG);
        target = tag.hasUUID("Target") ? tag.getUUID("Target") : null;
        Set<UUID> loaded = new HashSet<>();
        for (Tag raw : tag.getList("Members", Tag.TAG_COMPOUND)) {
            CompoundTag member = (CompoundTag) raw;
            if (member.hasUUID("Id")) loaded.add(member.getUUID("Id"));
        }
        members = Set.copyOf(loaded);
        // A missing Tangent reads as 0, and zero, negative, NaN and infinite values all fall back
        // to the hemisphere, as does an explicit Hemisphere flag.
        double saved = tag.getDouble("Tangent");
        tangent = tag.getBoolean("Hemisphere") ? Double.POSITIVE_INFINITY
                : Double.isFinite(saved) && saved > 0 ? saved : Double.POSITIVE_INFINITY;
        // Memory is restored only together with a target, and its Tick lets the next lock measure
        // velocity across the gap.
        if (target != null && tag.getBoolean("HasMemory")) memory = new Track(target, vector(tag, "P"),
                vector(tag, "V"), new AABB(vector(tag, "Min"), vector(tag, "Max")), members, tag.getLong("Tick"));
    }

    /**
     * Replaces any existing seeker compound with a fresh one for the track's ship. It writes
     * infinity as the Hemisphere flag rather than as a double, and removes the active-radar seeker
     * key from the same data.
     */
    public static void assign(CompoundTag data, Track track, double tangent) {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("Target", track.id());
        if (tangent == Double.POSITIVE_INFINITY) tag.putBoolean("Hemisphere", true);
        else tag.putDouble("Tangent", tangent);
        ListTag members = new ListTag();
        for (UUID id : track.members()) {
            CompoundTag member = new CompoundTag(); member.putUUID("Id", id); members.add(member);
        }
        tag.put("Members", members);
        writeMemory(tag, track);
        data.put(TAG, tag);
        data.remove("CreateFireControlActiveRadarSeeker");
    }

    /** Returns lock memory; failed reacquisition returns null and never searches elsewhere. */
    public @Nullable Track update(Entity missile) {
        long now = missile.level().getGameTime();
        // A second call in the same tick reuses the cached outcome without observing again.
        if (attemptedAt == now) return locked ? memory : null;
        attemptedAt = now;
        Track frame = target == null ? null : observe(missile.level(), target, members, now);
        // A lock needs the ship to be observable and, from the missile's world position, inside
        // the cone around its world velocity.
        locked = frame != null && detectable(MianbaoMissileCompat.getWorldPosition(missile),
                MianbaoMissileCompat.getWorldVelocity(missile), frame.center(), tangent);
        if (locked) {
            memory = frame.withVelocityFrom(memory);
            // Only the memory keys are rewritten, so the target, members and tangent stored by
            // assign stay as they were.
            CompoundTag data = missile.getPersistentData().getCompound(TAG);
            writeMemory(data, memory);
            missile.getPersistentData().put(TAG, data);
        }
        return locked ? memory : null;
    }

    /**
     * Decides whether targetCenter is seen from missileCenter looking along velocity. It requires
     * a nonzero velocity and a distance of at most 2000 blocks (4.0e6 is 2000 squared). It then
     * applies either the hemisphere test or the cone test.
     */
    static boolean detectable(Vec3 missileCenter, Vec3 velocity, Vec3 targetCenter,
                              double tangent) {
        Vec3 delta = targetCenter.subtract(missileCenter);
        if (velocity.lengthSqr() < 1.0e-12) return false;
        double forward = delta.dot(velocity.normalize());
        if (!Double.isFinite(delta.lengthSqr()) || delta.lengthSqr() > 4.0e6 + 1.0e-6) return false;
        if (tangent == Double.POSITIVE_INFINITY) return forward >= -1.0e-8;
        if (forward <= 0.0) return false;
        // This is the squared distance perpendicular to the axis. With forward 100 and tangent
        // 0.5, a lateral offset of up to 50 blocks passes.
        double tangentSquared = delta.lengthSqr() - forward * forward;
        return tangentSquared <= forward * forward * tangent * tangent + 1.0e-8;
    }

    /** Aggregates the loaded Sable sub-levels of the target into one track. */
    public static @Nullable Track observe(Level level, UUID target, Set<UUID> members, long tick) {
        AABB aggregate = null; Set<UUID> valid = new HashSet<>();
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        // An empty member set falls back to observing the target id alone.
        for (UUID id : members.isEmpty() ? Set.of(target) : members) {
            SubLevel candidate = container.getSubLevel(id);
            if (candidate == null || candidate.isRemoved()) continue;
            BoundingBox3ic plot = candidate.getPlot().getBoundingBox();
            // Min greater than max on any axis marks an empty plot, which is skipped.
            if (plot.minX() > plot.maxX() || plot.minY() > plot.maxY() || plot.minZ() > plot.maxZ()) continue;
            AABB part = StabilizerControllerBlockEntity.subLevelWorldBounds(candidate);
            if (!Double.isFinite(part.getCenter().lengthSqr())) continue;
            aggregate = aggregate == null ? part : aggregate.minmax(part); valid.add(id);
        }
        // Velocity starts at zero; withVelocityFrom fills it in against an earlier track.
        return aggregate == null ? null : new Track(target, aggregate.getCenter(), Vec3.ZERO,
                aggregate, Set.copyOf(valid), tick);
    }

    /**
     * Stores the track as HasMemory, Tick, and the P, V, Min and Max vectors, each split into
     * X/Y/Z doubles that the constructor reads back through vector.
     */
    private static void writeMemory(CompoundTag tag, Track t) {
        tag.putBoolean("HasMemory", true); tag.putLong("Tick", t.tick()); put(tag, "P", t.center());
        put(tag, "V", t.velocity()); put(tag, "Min", new Vec3(t.bounds().minX, t.bounds().minY, t.bounds().minZ));
        put(tag, "Max", new Vec3(t.bounds().maxX, t.bounds().maxY, t.bounds().maxZ));
    }

    private static Vec3 vector(CompoundTag tag, String key) {
        return new Vec3(tag.getDouble(key + "X"), tag.getDouble(key + "Y"), tag.getDouble(key + "Z"));
    }

    private static void put(CompoundTag tag, String key, Vec3 value) {
        tag.putDouble(key + "X", value.x); tag.putDouble(key + "Y", value.y); tag.putDouble(key + "Z", value.z);
    }
}
