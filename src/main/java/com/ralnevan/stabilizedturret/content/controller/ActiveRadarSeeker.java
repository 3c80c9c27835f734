/*
 * Tracks one target for an active-radar missile. Each update resolves the target's current
 * observation and checks it against range and a forward cone. If the target is detected, the
 * remembered snapshot is replaced with the new centre, estimated velocity, bounds and member ids.
 * The snapshot, the lock flag and the attempt tick are written under one compound in the missile's
 * persistent data, and the constructor restores them only when the stored target matches.
 * Observations are cached per level and per game tick under target, member set and aim point, so
 * seekers that share those resolve the level once. A target is resolved first as a group of
 * sub-levels, then as a living entity, then as a virtual radar target.
 */
package com.ralnevan.stabilizedturret.content.controller;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.jetbrains.annotations.Nullable;

/** Owns the independent active-radar seek state and performs target updates behind it. */
@EventBusSubscriber(modid = "create_fire_control")
public final class ActiveRadarSeeker {

    /**
     * Key of the compound inside the missile's persistent data that holds all of this seeker's
     * state.
     */
    public static final String TAG = "CreateFireControlActiveRadarSeeker";
    /** Active-radar reach in blocks. */
    public static final double RANGE = 12_000.0D;
    /** Targets more than 85 degrees off the missile's heading are not detected. */
    private static final double MIN_FORWARD_COSINE = Math.cos(Math.toRadians(85.0D));
    /** Per-level cache so missiles sharing a target resolve it once per tick. */
    private static final Map<ServerLevel, WorldSamples> WORLD_SAMPLES = new IdentityHashMap<>();

    /**
     * BOUNDS aims at the centre of the union of the member boxes; the choice only affects
     * sub-level targets, since entity and virtual targets pick their own aim point.
     */
    public enum AimPoint {
        BOUNDS,
        /** Mass-weighted centre; falls back to the plain centre average, then the bounds centre. */
        PHYSICAL_CENTER
    }

    /**
     * Last accepted observation; tick is the game time it was taken and serves as the base for the
     * finite-difference velocity.
     */
    public record Snapshot(
            Vec3 center,
            Vec3 velocity,
            AABB bounds,
            Set<UUID> members,
            long tick
    ) {
    }

    /**
     * Velocity is null for sub-level groups, and members is empty for entity and virtual targets.
     */
    record Observation(Vec3 center, @Nullable Vec3 velocity, AABB bounds, Set<UUID> members) {
        @Nullable public Vec3 velocity() {
            return velocity;
        }
    }

    /**
     * Members are part of the key, so seekers on the same target UUID but with different
     * remembered member sets resolve separately.
     */
    private record Key(UUID target, Set<UUID> members, AimPoint aimPoint) {
    }

    /**
     * Tick starts at Long.MIN_VALUE, so the first lookup in a level always clears and restamps the
     * map.
     */
    private static final class WorldSamples {
        long tick = Long.MIN_VALUE;
        final Map<Key, Optional<Observation>> targets = new HashMap<>();
    }

    private final UUID target;
    private final AimPoint aimPoint;
    /**
     * While this is empty, resolve treats the target UUID itself as the only sub-level.
     */
    private Set<UUID> members = Set.of();
    /**
     * Set last written to NBT; null until the first write, so the first save that has memory
     * always writes the Members list.
     */
    private Set<UUID> persistedMembers;
    @Nullable private Snapshot memory;
    /**
     * Game tick of the last sample call; a repeated call in the same tick returns the earlier lock
     * result.
     */
    private long attemptedAt = Long.MIN_VALUE;
    private boolean locked;

    /**
     * State is restored only when the stored Target equals this target and HasMemory is set;
     * otherwise the seeker starts with no memory, unlocked.
     */
    public ActiveRadarSeeker(UUID target, AimPoint aimPoint, CompoundTag root) {
        this.target = target;
        this.aimPoint = aimPoint;
        CompoundTag radar = root.getCompound(TAG);
        if (!radar.hasUUID("Target") || !radar.getUUID("Target").equals(target)
                || !radar.getBoolean("HasMemory")) {
            return;
        }

        Set<UUID> restored = new HashSet<>();
        // With an expected type of TAG_COMPOUND, getList yields only compound entries, so the cast
        // holds.
        for (Tag tag : radar.getList("Members", Tag.TAG_COMPOUND)) {
            CompoundTag member = (CompoundTag) tag;
            if (member.hasUUID("Id")) {
                restored.add(member.getUUID("Id"));
            }
        }
        // Memory is still null here, so seed applies unless the stored vectors or bounds are
        // non-finite; in that case memory stays null but AttemptedAt and Locked are still
        // restored.
        seed(vector(radar, "P"), vector(radar, "V"),
                new AABB(radar.getDouble("MinX"), radar.getDouble("MinY"),
                        radar.getDouble("MinZ"), radar.getDouble("MaxX"),
                        radar.getDouble("MaxY"), radar.getDouble("MaxZ")),
                restored, radar.getLong("Tick"));
        // If AttemptedAt is absent, the snapshot tick stands in as the last attempt.
        this.attemptedAt = radar.contains("AttemptedAt")
                ? radar.getLong("AttemptedAt") : radar.getLong("Tick");
        this.locked = radar.getBoolean("Locked");
    }

    /**
     * Applies at most once: it is ignored once memory exists or if any input is non-finite; the
     * member ids are copied into an immutable set.
     */
    public void seed(Vec3 position, Vec3 velocity, AABB bounds, Set<UUID> componentIds, long ticks) {
        if (memory != null || !finite(position) || !finite(velocity) || !finite(bounds)) {
            return;
        }
        members = Set.copyOf(componentIds);
        memory = new Snapshot(position, velocity, bounds, members, ticks);
    }

    @Nullable public Snapshot memory() {
        return memory;
    }

    public boolean locked() {
        return locked;
    }

    /** Advances radar memory for this tick and stores it in the missile's persistent data. */
    public void update(Entity missile) {
        ServerLevel level = MianbaoMissileCompat.getRootServerLevel(missile);
        if (level == null) {
            return;
        }
        // The root level's game time stamps the memory and keys the per-level cache.
        long ticks = level.getGameTime();
        // The missile's velocity serves as its heading for the cone test; the observation is
        // supplied lazily, so the cache is not touched when this tick was already attempted.
        sample(ticks, MianbaoMissileCompat.getWorldPosition(missile),
                MianbaoMissileCompat.getWorldVelocity(missile), () -> worldObservation(level));
        // Saved on every update, even when unlocked, so Locked and AttemptedAt persist.
        save(missile.getPersistentData());
    }

    /**
     * Returns whether the target is locked this tick. The lock is cleared before detection, so any
     * failure leaves it false while memory keeps the last snapshot.
     */
    boolean sample(long ticks, Vec3 missile, Vec3 forward, Supplier<@Nullable Observation> pointing) {
        if (attemptedAt == ticks) {
            return locked;
        }
        attemptedAt = ticks;
        locked = false;

        Observation observed = pointing.get();
        if (observed == null || !finite(observed.center) || !finite(observed.bounds)
                || !detectable(missile, forward, observed.center)) {
            return false;
        }

        Vec3 estimated;
        // Prefers the finite difference against memory. Example: memory at (0,0,0) on tick 100 and
        // an observation at (30,0,6) on tick 103 give (10,0,2) per tick. Otherwise it uses the
        // reported velocity, then the remembered velocity, then zero.
        if (memory != null && ticks > memory.tick) {
            estimated = observed.center.subtract(memory.center).scale(1.0D / (ticks - memory.tick));
        } else if (observed.velocity != null) {
            estimated = observed.velocity;
        } else {
            estimated = memory == null ? Vec3.ZERO : memory.velocity;
        }
        if (!finite(estimated)) {
            return false;
        }

        // Entity and virtual targets observe no members, which resets resolve to the target UUID
        // alone.
        members = Set.copyOf(observed.members);
        memory = new Snapshot(observed.center, estimated, observed.bounds, members, ticks);
        locked = true;
        return true;
    }

    /**
     * The squared distance is compared with 12,000 squared. A coincident target counts as detected
     * and a zero heading detects nothing. Example: heading (1,0,0) and target offset (0,10,0) give
     * cosine 0, below cos 85°, so the target is not detected.
     */
    static boolean detectable(Vec3 missile, Vec3 forward, Vec3 targetCenter) {
        if (!finite(missile) || !finite(forward) || !finite(targetCenter)) {
            return false;
        }
        Vec3 toTarget = targetCenter.subtract(missile);
        if (toTarget.lengthSqr() > RANGE * RANGE) {
            return false;
        }
        if (toTarget.lengthSqr() < 1.0E-12D) {
            return true;
        }
        return forward.lengthSqr() > 1.0E-12D
                && forward.normalize().dot(toTarget.normalize()) >= MIN_FORWARD_COSINE;
    }

    /**
     * A compound stored for a different target is replaced by a fresh one, so that target's memory
     * is not carried over.
     */
    public void save(CompoundTag root) {
        CompoundTag radar = root.getCompound(TAG);
        boolean newTarget = !radar.hasUUID("Target") || !radar.getUUID("Target").equals(target);
        if (newTarget) {
            radar = new CompoundTag();
            radar.putUUID("Target", target);
        }
        radar.putBoolean("Locked", locked);
        radar.putLong("AttemptedAt", attemptedAt);
        if (memory != null) {
            radar.putBoolean("HasMemory", true);
            putVector(radar, "P", memory.center);
            putVector(radar, "V", memory.velocity);
            radar.putLong("Tick", memory.tick);
            radar.putDouble("MinX", memory.bounds.minX);
            radar.putDouble("MinY", memory.bounds.minY);
            radar.putDouble("MinZ", memory.bounds.minZ);
            radar.putDouble("MaxX", memory.bounds.maxX);
            radar.putDouble("MaxY", memory.bounds.maxY);
            radar.putDouble("MaxZ", memory.bounds.maxZ);
            // The member list is rewritten only for a new target or when the set has changed since
            // the last write; otherwise the list already in the compound is kept.
            if (newTarget || !members.equals(persistedMembers)) {
                ListTag list = new ListTag();
                for (UUID id : members) {
                    CompoundTag member = new CompoundTag();
                    member.putUUID("Id", id);
                    list.add(member);
                }
                radar.put("Members", list);
                persistedMembers = members;
            }
        }
        // getCompound returns a detached empty tag when the key is absent, so the compound must be
        // put back explicitly.
        root.put(TAG, radar);
    }

    /**
     * The per-level map is cleared when the game time advances, so cached observations last one
     * tick.
     */
    @Nullable private Observation worldObservation(ServerLevel level) {
        WorldSamples samples = WORLD_SAMPLES.computeIfAbsent(level, ignored -> new WorldSamples());
        long ticks = level.getGameTime();
        if (samples.tick != ticks) {
            samples.targets.clear();
            samples.tick = ticks;
        }
        // computeIfAbsent stores no null value, so wrapping the result in Optional also caches a
        // failed resolve for the rest of the tick.
        return samples.targets.computeIfAbsent(new Key(target, members, aimPoint),
                ignored -> Optional.ofNullable(resolve(level))).orElse(null);
    }

    @Nullable private Observation resolve(ServerLevel level) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        // While no members are known, the target UUID itself is looked up as the single sub-level.
        Set<UUID> ensemble = members.isEmpty() ? Set.of(target) : members;
        AABB bounds = null;
        Vec3 massCentre = Vec3.ZERO;
        Vec3 fallbackCentre = Vec3.ZERO;
        double mass = 0.0D;
        int fallbackCount = 0;

        for (UUID componentId : ensemble) {
            SubLevel component = container.getSubLevel(componentId);
            if (component == null || component.isRemoved()) {
                continue;
            }
            BoundingBox3ic localBounds = component.getPlot().getBoundingBox();
            // A plot whose min exceeds its max on any axis has no blocks and is skipped.
            if (localBounds.minX() > localBounds.maxX() || localBounds.minY() > localBounds.maxY()
                    || localBounds.minZ() > localBounds.maxZ()) {
                continue;
            }
            AABB worldBounds = StabilizerControllerBlockEntity.subLevelWorldBounds(component);
            if (!finite(worldBounds)) {
                continue;
            }
            // The union takes in every valid component's bounds, even when that component's centre
            // turns out to be unusable.
            bounds = bounds == null ? worldBounds : bounds.minmax(worldBounds);
            Vec3 physicalCenter = SableMissileFuze.physicalCenterOfMass(component);
            if (physicalCenter == null || !finite(physicalCenter)) {
                continue;
            }
            fallbackCentre = fallbackCentre.add(physicalCenter);
            fallbackCount++;
            // Mass is only read from a server sub-level's tracker; any other component counts
            // toward the plain average only.
            double componentMass = component instanceof ServerSubLevel serverComponent
                    && serverComponent.getMassTracker() != null
                    ? serverComponent.getMassTracker().getMass()
                    : 0.0D;
            if (Double.isFinite(componentMass) && componentMass > 1.0E-8D) {
                massCentre = massCentre.add(physicalCenter.scale(componentMass));
                mass += componentMass;
            }
        }
        if (bounds != null) {
            // Example: centres (0,0,0) with mass 3 and (4,0,0) with mass 1 give (1,0,0); with no
            // usable mass, the plain average is (2,0,0).
            Vec3 aim = aimPoint == AimPoint.BOUNDS
                    ? bounds.getCenter()
                    : mass > 1.0E-8D ? massCentre.scale(1.0D / mass)
                    : fallbackCount > 0 ? fallbackCentre.scale(1.0D / fallbackCount) : bounds.getCenter();
            // Velocity is left null so that sample derives it from memory.
            return new Observation(aim, null, bounds, ensemble);
        }

        // When no component resolved, the UUID is tried as an entity.
        Entity entity = RadarMissileTarget.findEntity(level, target);
        if (entity != null) {
            // A dead entity yields no observation, and the virtual lookup is not tried.
            if (!entity.isAlive()) {
                return null;
            }
            AABB visualBounds = RadarMissileTarget.worldBounds(entity);
            // Radar missiles are aimed at the centre of their bounds; other entities at their
            // world position.
            Vec3 aim = RadarMissileTarget.isRadarMissile(entity)
                    ? visualBounds.getCenter()
                    : MianbaoMissileCompat.getWorldPosition(entity);
            return new Observation(aim, MianbaoMissileCompat.getWorldVelocity(entity), visualBounds, Set.of());
        }
        RadarMissileTarget virtual = RadarMissileTarget.findVirtual(level, target);
        return virtual == null ? null : new Observation(virtual.virtual().position(), virtual.virtual().velocity(),
                virtual.bounds(), Set.of());
    }

    private static boolean finite(Vec3 value) {
        return value != null && Double.isFinite(value.x) && Double.isFinite(value.y)
                && Double.isFinite(value.z);
    }

    private static boolean finite(AABB box) {
        return box != null && Double.isFinite(box.minX) && Double.isFinite(box.minY)
                && Double.isFinite(box.minZ) && Double.isFinite(box.maxX)
                && Double.isFinite(box.maxY) && Double.isFinite(box.maxZ);
    }

    /**
     * Missing keys read as zero.
     */
    private static Vec3 vector(CompoundTag tag, String prefix) {
        return new Vec3(tag.getDouble(prefix + "X"), tag.getDouble(prefix + "Y"),
                tag.getDouble(prefix + "Z"));
    }

    private static void putVector(CompoundTag tag, String prefix, Vec3 value) {
        tag.putDouble(prefix + "X", value.x);
        tag.putDouble(prefix + "Y", value.y);
        tag.putDouble(prefix + "Z", value.z);
    }

    /**
     * Drops the cached per-level entries, which hold the ServerLevel keys, when the server stops.
     */
    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        WORLD_SAMPLES.clear();
    }
}
