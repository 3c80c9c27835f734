/*
 * Tracks countermeasure entities launched on the server. A launch either captures the
 * countermeasure that joins the level inside an expectLaunch scope, or is deferred and later
 * matched to the nearest untracked countermeasure within six blocks of its origin. Each tracked
 * entity holds region tickets on chunks along its short path ahead, counted per level so flares
 * that overlap share one ticket per chunk. On each server tick that has work, it ends tracking for
 * dead, removed or expired flares, sends positions and removals to players in the same root level
 * in batched payloads, and offers each live flare to both guidance handlers as a decoy. The static
 * state is guarded by synchronizing on TRACKED or PENDING_LAUNCHES.
 */
package com.ralnevan.stabilizedturret.content.controller;

import com.ralnevan.stabilizedturret.network.CountermeasureSalvoPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "create_fire_control")
public final class MianbaoCountermeasureManager {
    public static final double MAX_DECOY_RELATIVE_SPEED_METERS_PER_SECOND = 30.0;
    public static final double DECOY_CHANCE = 0.35;

    /**
     * Flares that were already sent are resent only when game time is a multiple of this value,
     * while newly tracked ones go out on their first sync.
     */
    private static final int REMOTE_SYNC_INTERVAL_TICKS = 4;
    private static final int ENTITY_TICKING_RADIUS = 2;
    /**
     * Tickets are keyed by the packed chunk long, so removal must pass the same key that
     * addRegionTicket used.
     */
    private static final TicketType<Long> TICKET = TicketType.create("create_fire_control_countermeasure", Long::compareTo);
    /**
     * Held per thread and restored by LaunchScope.close, so a nested expectLaunch does not lose
     * the outer scope's context.
     */
    private static final ThreadLocal<LaunchContext> ACTIVE_LAUNCH = new ThreadLocal<>();
    /**
     * Keyed by object identity. TRACKED_IDS mirrors the UUIDs for lookups by id, and removeVisual
     * drops the id when tracking ends.
     */
    private static final Map<Entity, TrackedCountermeasure> TRACKED = new IdentityHashMap<>();
    private static final Set<UUID> TRACKED_IDS = new HashSet<>();
    /**
     * UUIDs whose tracking ended, queued per level until the next sync sends them to clients as
     * removals.
     */
    private static final Map<ServerLevel, List<UUID>> REMOVED = new IdentityHashMap<>();
    private static final List<PendingLaunch> PENDING_LAUNCHES = new ArrayList<>();
    /**
     * Per level, maps a packed chunk to the number of tracked flares that need it. A ticket is
     * added at the first reference and removed when the last reference goes.
     */
    private static final Map<ServerLevel, Map<Long, Integer>> CHUNK_REFERENCES = new IdentityHashMap<>();

    /**
     * Installs a new context on the calling thread with a copy of the carrier ids. The caller
     * should close the returned scope, for example with try-with-resources, so the previous
     * context (or none) comes back.
     */
    static LaunchScope expectLaunch(Set<UUID> carrierIds) {
        LaunchContext previous = ACTIVE_LAUNCH.get();
        ACTIVE_LAUNCH.set(new LaunchContext(carrierIds == null ? Set.of() : Set.copyOf(carrierIds)));
        return new LaunchScope(previous);
    }

    /**
     * Returns the first countermeasure that joined a level while the current scope was open, or
     * null if there is no scope or nothing joined.
     */
    static Entity capturedLaunch() {
        LaunchContext launch = ACTIVE_LAUNCH.get();
        return launch == null ? null : launch.captured();
    }

    /**
     * Client-side entities and non-countermeasures are ignored. Registering an entity that is
     * already tracked replaces its state and first releases the chunk tickets held by the old
     * state.
     */
    static void registerLaunched(Entity countermeasure, Set<UUID> carrierIds) {
        if (countermeasure == null || countermeasure.level().isClientSide()
                || !MianbaoCountermeasureCompat.isCountermeasure(countermeasure)) {
            return;
        }

        // This tag lets onJoin re-register the entity when it is loaded from disk again.
        countermeasure.getPersistentData().putBoolean("CreateFireControlCountermeasureTracked", true);
        TrackedCountermeasure state = new TrackedCountermeasure(carrierIds == null ? Set.of() : Set.copyOf(carrierIds));
        synchronized (TRACKED) {
            TrackedCountermeasure replaced = TRACKED.put(countermeasure, state);
            TRACKED_IDS.add(countermeasure.getUUID());
            if (replaced != null) {
                replaced.release();
            }
            // update runs before launchedAt is computed so that state.level is set when a root
            // level exists.
            state.update(countermeasure);
            long now = state.level == null ? countermeasure.level().getGameTime() : state.level.getGameTime();
            // Backdates the launch by the entity's own "time" value, clamped to 0..200. For
            // example, at game time 1000 with time 150, launchedAt is 850 and the flare expires at
            // 1050.
            state.launchedAt = now - Math.clamp((long) countermeasure.getPersistentData().getDouble("time"), 0L, 200L);
        }
    }

    static boolean isTracked(Entity countermeasure) {
        synchronized (TRACKED) {
            return TRACKED.containsKey(countermeasure);
        }
    }

    public static boolean isTrackedId(UUID id) {
        if (id == null) {
            return false;
        }
        synchronized (TRACKED) {
            return TRACKED_IDS.contains(id);
        }
    }

    /**
     * Queues an origin to be matched by resolvePendingLaunches. The entry expires 6 game ticks
     * after this call.
     */
    static void deferLaunch(Level level, Vec3 origin, Set<UUID> carrierIds) {
        if (level == null || level.isClientSide() || origin == null) {
            return;
        }
        long expiry = level.getGameTime() + 6L;
        synchronized (PENDING_LAUNCHES) {
            PENDING_LAUNCHES.add(new PendingLaunch(level, origin, carrierIds == null ? Set.of() : Set.copyOf(carrierIds), expiry));
        }
    }

    /**
     * Compares squared distance, so 36.0 means any pending origin within 6 blocks of the block's
     * center.
     */
    static boolean hasPendingLaunch(Level level, BlockPos origin) {
        if (level == null || origin == null) {
            return false;
        }
        Vec3 center = Vec3.atCenterOf(origin);
        synchronized (PENDING_LAUNCHES) {
            return PENDING_LAUNCHES.stream()
                    .anyMatch(pending -> pending.level() == level
                            && pending.origin().distanceToSqr(center) <= 36.0);
        }
    }

    /**
     * Copies the live entries under the lock into an immutable list. onServerTick calls this while
     * it already holds TRACKED, which works because Java monitors are reentrant.
     */
    static List<TrackedFlare> snapshotTracked() {
        synchronized (TRACKED) {
            if (TRACKED.isEmpty()) {
                return List.of();
            }
            List<TrackedFlare> result = new ArrayList<>();
            for (var entry : TRACKED.entrySet()) {
                Entity entity = entry.getKey();
                if (entity == null || !entity.isAlive() || entity.isRemoved()) {
                    continue;
                }
                result.add(new TrackedFlare(entity, entry.getValue().carrierIds));
            }
            return List.copyOf(result);
        }
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        Entity countermeasure = event.getEntity();
        // This only reads the context. It does not change it.
        LaunchContext launch = ACTIVE_LAUNCH.get();
        if (event.getLevel().isClientSide() || !MianbaoCountermeasureCompat.isCountermeasure(countermeasure)) {
            return;
        }
        // Entities loaded from disk are tracked again only if they carry the tag, and they come
        // back with an empty carrier set.
        if (event.loadedFromDisk()) {
            if (countermeasure.getPersistentData().getBoolean("CreateFireControlCountermeasureTracked")) {
                registerLaunched(countermeasure, Set.of());
            }
            return;
        }
        // A new countermeasure that spawns outside any launch scope is left untracked.
        if (launch == null) {
            return;
        }
        countermeasure.getPersistentData().putBoolean("CreateFireControlCountermeasureTracked", true);
        // This tags and captures the entity but does not add it to TRACKED.
        launch.capture(countermeasure);
    }

    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        // A leave event counts only when the entity is marked removed.
        if (event.getLevel().isClientSide() || !event.getEntity().isRemoved()) {
            return;
        }
        synchronized (TRACKED) {
            TrackedCountermeasure state = TRACKED.remove(event.getEntity());
            if (state != null) {
                removeVisual(event.getEntity(), state);
                state.release();
            }
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // This cheap check without a lock skips all work on ticks when nothing is tracked, pending
        // or queued for removal.
        if (TRACKED.isEmpty() && PENDING_LAUNCHES.isEmpty() && REMOVED.isEmpty()) {
            return;
        }
        // Pending launches are resolved first, so flares matched on this tick are advanced, synced
        // and offered as decoys on the same tick.
        resolvePendingLaunches(event.getServer().getAllLevels());
        List<TrackedFlare> activeFlares;
        synchronized (TRACKED) {
            Iterator<Map.Entry<Entity, TrackedCountermeasure>> iterator = TRACKED.entrySet().iterator();
            while (iterator.hasNext()) {
                var entry = iterator.next();
                Entity countermeasure = entry.getKey();
                TrackedCountermeasure state = entry.getValue();
                if (countermeasure.isRemoved() || !countermeasure.isAlive()) {
                    removeVisual(countermeasure, state);
                    state.release();
                    iterator.remove();
                    continue;
                }

                // When the entity's own tick was skipped, arrow physics and the trail are applied
                // here instead.
                if (MianbaoMissileCompat.advanceIfNativeTickMissed(countermeasure, false)) {
                    MianbaoCountermeasureCompat.applySkippedArrowPhysics(countermeasure);
                    MianbaoCountermeasureCompat.runManagedTrail(countermeasure, false);
                }
                // Refreshes the chunk tickets every tick to follow the flare's current path.
                state.update(countermeasure);
                ServerLevel root = MianbaoMissileCompat.getRootServerLevel(countermeasure);
                // A flare expires when its own time counter reaches 200, or when 200 ticks of
                // root-level game time have passed since launchedAt.
                if (countermeasure.getPersistentData().getDouble("time") >= 200.0
                        || root != null && root.getGameTime() - state.launchedAt >= 200L) {
                    removeVisual(countermeasure, state);
                    state.release();
                    iterator.remove();
                    // The entry is removed before discard, so the onLeave fired by discard finds
                    // no state to release twice.
                    countermeasure.discard();
                }
            }
            // The snapshot is taken under the lock. The decoy handlers below then run without
            // holding TRACKED.
            activeFlares = snapshotTracked();
        }

        for (ServerLevel level : event.getServer().getAllLevels()) {
            sync(level);
        }
        for (TrackedFlare flare : activeFlares) {
            MianbaoAircraftGuidanceHandler.tryCountermeasureDecoy(flare);
            MianbaoAirDefenseGuidanceHandler.tryCountermeasureDecoy(flare);
        }
    }

    /**
     * Queues a removal for the level whose tickets the state held. Nothing is queued if that level
     * is null, though the id is still dropped.
     */
    private static void removeVisual(Entity entity, TrackedCountermeasure state) {
        TRACKED_IDS.remove(entity.getUUID());
        if (state.level != null) {
            REMOVED.computeIfAbsent(state.level, ignored -> new ArrayList<>()).add(entity.getUUID());
        }
    }

    private static void sync(ServerLevel level) {
        if (TRACKED.isEmpty() && !REMOVED.containsKey(level)) {
            return;
        }
        long now = level.getGameTime();
        List<CountermeasureSalvoPayload.State> states = new ArrayList<>();
        synchronized (TRACKED) {
            for (var entry : TRACKED.entrySet()) {
                Entity entity = entry.getKey();
                TrackedCountermeasure state = entry.getValue();
                // Skips flares of other levels. A flare that is still unsent bypasses the interval
                // check, so it is sent on its first sync.
                if (state.level != level || entity.isRemoved() || !entity.isAlive()
                        || !state.unsent && now % REMOTE_SYNC_INTERVAL_TICKS != 0) {
                    continue;
                }
                states.add(new CountermeasureSalvoPayload.State(entity.getUUID(),
                        MianbaoMissileCompat.getWorldPosition(entity), MianbaoMissileCompat.getWorldVelocity(entity)));
                state.unsent = false;
            }
        }
        // The queue is taken out before any player check, so each removal list is handed to
        // players at most once.
        List<UUID> removed = REMOVED.remove(level);
        if (removed == null) {
            removed = List.of();
        }
        if (states.isEmpty() && removed.isEmpty()) {
            return;
        }
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            if (MianbaoMissileCompat.getRootServerLevel(player) != level) {
                continue;
            }
            Vec3 viewer = MianbaoMissileCompat.getWorldPosition(player);
            // 400,000,000 is 20,000 squared, so only states within 20,000 blocks of the player are
            // sent. Removals are sent without a distance filter.
            List<CountermeasureSalvoPayload.State> visible = states.stream()
                    .filter(state -> state.position().distanceToSqr(viewer) <= 400_000_000.0)
                    .toList();
            int batchSize = 192;
            // Runs as many batches as the longer list needs, and the min clamps give empty
            // sublists once a list runs out. For example, 200 states and 10 removals give one
            // payload with 192 states and 10 removals, then one with 8 states and no removals.
            for (int offset = 0; offset < Math.max(visible.size(), removed.size()); offset += batchSize) {
                PacketDistributor.sendToPlayer(player, new CountermeasureSalvoPayload(level.dimension().location(), now,
                        visible.subList(Math.min(offset, visible.size()), Math.min(offset + batchSize, visible.size())),
                        removed.subList(Math.min(offset, removed.size()), Math.min(offset + batchSize, removed.size()))));
            }
        }
    }

    private static void resolvePendingLaunches(Iterable<ServerLevel> levels) {
        synchronized (PENDING_LAUNCHES) {
            Iterator<PendingLaunch> iterator = PENDING_LAUNCHES.iterator();
            while (iterator.hasNext()) {
                PendingLaunch pending = iterator.next();
                // An entry is dropped once game time passes its expiry, so it is tried on each
                // tick up to and including the expiry tick.
                if (pending.level().isClientSide() || pending.level().getGameTime() > pending.expiry()) {
                    iterator.remove();
                    continue;
                }

                // Inflating a zero-size box by 6 gives a 12-block cube centered on the origin.
                AABB area = new AABB(pending.origin(), pending.origin()).inflate(6.0);
                // Candidates must be untracked countermeasures whose "jilu1" value is at most 3.0.
                // The nearest one by squared distance wins.
                List<Entity> candidates = pending.level().getEntitiesOfClass(Entity.class, area,
                        entity -> MianbaoCountermeasureCompat.isCountermeasure(entity)
                                && !isTracked(entity)
                                && entity.getPersistentData().getDouble("jilu1") <= 3.0);
                Entity nearest = null;
                double nearestDistance = Double.POSITIVE_INFINITY;
                for (Entity candidate : candidates) {
                    double distance = candidate.position().distanceToSqr(pending.origin());
                    if (distance < nearestDistance) {
                        nearest = candidate;
                        nearestDistance = distance;
                    }
                }
                // An unmatched entry stays queued and is retried on later ticks until it expires.
                if (nearest != null) {
                    registerLaunched(nearest, pending.carrierIds());
                    iterator.remove();
                }
            }
        }
    }

    /**
     * First releases each state's tickets through the reference counts, then removes any ticket
     * still listed in CHUNK_REFERENCES before clearing all state.
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        synchronized (TRACKED) {
            for (TrackedCountermeasure state : TRACKED.values()) {
                state.release();
            }
            TRACKED.clear();
            TRACKED_IDS.clear();
            REMOVED.clear();
            for (var levelEntry : CHUNK_REFERENCES.entrySet()) {
                ServerLevel level = levelEntry.getKey();
                for (long chunk : levelEntry.getValue().keySet()) {
                    level.getChunkSource().removeRegionTicket(TICKET, new ChunkPos(chunk), ENTITY_TICKING_RADIUS, chunk, true);
                }
            }
            CHUNK_REFERENCES.clear();
        }
        synchronized (PENDING_LAUNCHES) {
            PENDING_LAUNCHES.clear();
        }
    }

    /**
     * Returns the closing rate along the line of sight minus the missile's own speed, both in
     * blocks per second (×20), or infinity when an input is null or the two positions coincide.
     * Example: a missile at 1 block per tick heading straight at a target that moves away at 0.5
     * along the same line has a closing rate of 10 and a speed of 20, giving −10.
     */
    static double approachSpeedMismatchMetersPerSecond(
            Vec3 missilePosition, Vec3 missileVelocity, Vec3 targetPosition, Vec3 targetVelocity) {
        if (missilePosition == null || missileVelocity == null || targetPosition == null || targetVelocity == null) {
            return Double.POSITIVE_INFINITY;
        }
        var missileToTarget = targetPosition.subtract(missilePosition);
        if (missileToTarget.lengthSqr() < 1.0E-8) {
            return Double.POSITIVE_INFINITY;
        }
        var towardTarget = missileToTarget.normalize();
        double closingRate = missileVelocity.subtract(targetVelocity).dot(towardTarget) * 20.0;
        double missileSpeed = missileVelocity.length() * 20.0;
        return closingRate - missileSpeed;
    }

    /**
     * Example: velocities (1,0,0) and (0.5,0,0) differ by 0.5 blocks per tick, which is 10 per
     * second.
     */
    static double relativeSpeedMetersPerSecond(Vec3 missileVelocity, Vec3 targetVelocity) {
        if (missileVelocity == null || targetVelocity == null) {
            return Double.POSITIVE_INFINITY;
        }
        return missileVelocity.subtract(targetVelocity).length() * 20.0;
    }

    /**
     * Keeps the current speed, at least 0.1, and points the missile away from the target with a
     * sideways component. Example: a missile at (10,0,0) and a target at the origin give away
     * (1,0,0) and lateral (0,0,1), so the direction (1.25,0,±1) is about 39° off straight away.
     */
    static Vec3 divertedVelocity(Entity missile, Vec3 missilePosition, Vec3 targetPosition, Vec3 currentVelocity) {
        double speed = Math.max(0.1, currentVelocity.length());
        var away = missilePosition.subtract(targetPosition);
        // If the positions coincide, the reverse of the current velocity is used instead, and
        // straight up is used if that is also zero.
        if (away.lengthSqr() < 1.0E-8) {
            away = currentVelocity.scale(-1.0);
        }
        if (away.lengthSqr() < 1.0E-8) {
            away = new Vec3(0.0, 1.0, 0.0);
        }
        away = away.normalize();

        var lateral = away.cross(new Vec3(0.0, 1.0, 0.0));
        // When away is vertical its cross product with up is zero, so the X axis is used instead.
        if (lateral.lengthSqr() < 1.0E-8) {
            lateral = away.cross(new Vec3(1.0, 0.0, 0.0));
        }
        // Takes the side from the lowest bit of the UUID, so a given missile always veers to the
        // same side.
        double sign = (missile.getUUID().getLeastSignificantBits() & 1L) == 0L ? 1.0 : -1.0;
        var direction = away.scale(1.25).add(lateral.normalize().scale(sign));
        return direction.normalize().scale(speed);
    }

    // Chunks along the path the countermeasure covers over the next two ticks.
    private static Set<Long> requiredChunks(Entity countermeasure) {
        // Uses one sample per 8 horizontal blocks covered, with at least one, and samples both
        // endpoints. Example: velocity (20,0,0) looks 40 blocks ahead, giving 5 samples and 6
        // points 8 blocks apart. Y is ignored.
        Vec3 position = MianbaoMissileCompat.getWorldPosition(countermeasure);
        Vec3 velocity = MianbaoMissileCompat.getWorldVelocity(countermeasure);
        Vec3 lookAhead = position.add(velocity.scale(2.0));
        int samples = Math.max(1, Mth.ceil(Math.max(
                Math.abs(lookAhead.x - position.x), Math.abs(lookAhead.z - position.z)) / 8.0));
        Set<Long> result = new HashSet<>();
        for (int index = 0; index <= samples; index++) {
            double fraction = index / (double) samples;
            int blockX = Mth.floor(Mth.lerp(fraction, position.x, lookAhead.x));
            int blockZ = Mth.floor(Mth.lerp(fraction, position.z, lookAhead.z));
            result.add(ChunkPos.asLong(blockX >> 4, blockZ >> 4));
        }
        return result;
    }

    /**
     * The ticket is added only when the count goes from 0 to 1.
     */
    private static void retain(ServerLevel level, long chunk) {
        Map<Long, Integer> references = CHUNK_REFERENCES.computeIfAbsent(level, ignored -> new HashMap<>());
        int count = references.getOrDefault(chunk, 0);
        if (count == 0) {
            level.getChunkSource().addRegionTicket(TICKET, new ChunkPos(chunk), ENTITY_TICKING_RADIUS, chunk, true);
        }
        references.put(chunk, count + 1);
    }

    /**
     * Does nothing for a level that has no counts. At a count of 1 or less, it removes the ticket
     * and drops the level's map once it is empty.
     */
    private static void release(ServerLevel level, long chunk) {
        Map<Long, Integer> references = CHUNK_REFERENCES.get(level);
        if (references == null) {
            return;
        }
        int count = references.getOrDefault(chunk, 0);
        if (count <= 1) {
            references.remove(chunk);
            level.getChunkSource().removeRegionTicket(TICKET, new ChunkPos(chunk), ENTITY_TICKING_RADIUS, chunk, true);
        } else {
            references.put(chunk, count - 1);
        }
        if (references.isEmpty()) {
            CHUNK_REFERENCES.remove(level);
        }
    }

    /**
     * Per-flare state: its carriers, the level where its tickets live, the chunks it currently
     * holds, its launch time, and whether it has been synced yet.
     */
    private static final class TrackedCountermeasure {
        private final Set<UUID> carrierIds;
        private ServerLevel level;
        private Set<Long> chunks = Set.of();
        private long launchedAt;
        /**
         * Stays true until the first sync includes this flare, which makes sync send it at once.
         */
        private boolean unsent = true;

        private TrackedCountermeasure(Set<UUID> carrierIds) {
            this.carrierIds = carrierIds;
        }

        void update(Entity countermeasure) {
            // If no root level is found, the tickets held so far are kept unchanged.
            ServerLevel nextLevel = MianbaoMissileCompat.getRootServerLevel(countermeasure);
            if (nextLevel == null) {
                return;
            }
            // Only chunks that no player keeps loaded need a ticket.
            Set<Long> desired = new HashSet<>();
            for (long chunk : requiredChunks(countermeasure)) {
                if (nextLevel.getChunkSource().chunkMap.getPlayers(new ChunkPos(chunk), false).isEmpty()) {
                    desired.add(chunk);
                }
            }
            // On a level change, every ticket in the old level is released first, so the loops
            // below compare against an empty set.
            if (level != nextLevel) {
                release();
                level = nextLevel;
            }
            // Only the differences change counts, so a chunk kept from tick to tick stays counted
            // once for this flare.
            for (long chunk : desired) {
                if (!chunks.contains(chunk)) {
                    retain(nextLevel, chunk);
                }
            }
            for (long chunk : chunks) {
                if (!desired.contains(chunk)) {
                    MianbaoCountermeasureManager.release(nextLevel, chunk);
                }
            }
            chunks = Set.copyOf(desired);
        }

        /**
         * Clears chunks and level, so a second call does nothing.
         */
        void release() {
            if (level != null) {
                for (long chunk : chunks) {
                    MianbaoCountermeasureManager.release(level, chunk);
                }
            }
            chunks = Set.of();
            level = null;
        }
    }

    private record PendingLaunch(Level level, Vec3 origin, Set<UUID> carrierIds, long expiry) {
    }

    record TrackedFlare(Entity entity, Set<UUID> carrierIds) {
    }

    private static final class LaunchContext {
        private final Set<UUID> carrierIds;
        private Entity captured;

        private LaunchContext(Set<UUID> carrierIds) {
            this.carrierIds = carrierIds;
        }

        private Set<UUID> carrierIds() {
            return carrierIds;
        }

        private Entity captured() {
            return captured;
        }

        /**
         * Only the first entity that joins during the scope is kept.
         */
        private void capture(Entity entity) {
            if (captured == null) {
                captured = entity;
            }
        }
    }

    /**
     * Closing it restores the previous context, or removes the ThreadLocal value when there was
     * none. The closed flag makes a second close do nothing.
     */
    static final class LaunchScope implements AutoCloseable {
        private final LaunchContext previous;
        private boolean closed;

        private LaunchScope(LaunchContext previous) {
            this.previous = previous;
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            if (previous == null) {
                ACTIVE_LAUNCH.remove();
            } else {
                ACTIVE_LAUNCH.set(previous);
            }
        }
    }

    private MianbaoCountermeasureManager() {
    }
}
