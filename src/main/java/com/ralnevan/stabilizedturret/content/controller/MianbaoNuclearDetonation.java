/*
 * Turns a warhead impact into persisted, tick-sliced terrain destruction in three phases: a crater
 * pass, a spherical scorch pass, then thirty expanding rings of silent explosions. detonate
 * records the strike in per-level saved data and appends a Work to a shared queue. Each server
 * tick restores saved work for newly seen levels, then advances only the first queued Work that
 * belongs to that server. A Work requests chunk tickets gradually, waits on unloaded world chunks,
 * and reports changed chunks and completion to CruiseMissileGuidance. Its cursors are written back
 * to saved data after every unfinished tick and on server stop, so the work resumes when the level
 * is next seen.
 */
package com.ralnevan.stabilizedturret.content.controller;

import com.ralnevan.stabilizedturret.StabilizedTurret;
import com.ralnevan.stabilizedturret.content.display.CruiseMissileGuidance;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Server-driven radial terrain work for Mianbao nuclear warheads.
 *
 * <p>Existing chunks are not mutated inside the explosion-damage callback.  Each
 * warhead is converted into persistent work and processed for a small bounded
 * number of offsets or blocks per server tick, preventing a single impact from
 * stalling the whole tick.</p>
 */
@EventBusSubscriber(modid = "create_fire_control")
public final class MianbaoNuclearDetonation {
    /**
     * Crater half-axes in blocks. The horizontal radius of 34 must stay below 64 so that an offset
     * plus 34 fits the 7-bit x and z fields used by packOffset.
     */
    private static final int CRATER_HORIZONTAL_RADIUS = 34;
    private static final int CRATER_VERTICAL_RADIUS = 25;
    private static final int SCORCH_RADIUS = 79;
    /**
     * Per-tick budgets count every visited offset, including ones skipped for being outside the
     * sphere or in an unloaded sub-level chunk, not just blocks changed.
     */
    private static final int CRATER_POSITIONS_PER_TICK = 2048;
    private static final int SCORCH_POSITIONS_PER_TICK = 8192;
    /**
     * Each wave blast point collects terrain targets (the world and any sub-levels) that lie
     * within this many blocks of it.
     */
    private static final double WAVE_BLAST_TARGET_RADIUS = 24.0;
    /**
     * Ticks between queuing successive waves; it is also the window over which one wave's blasts
     * are spread.
     */
    private static final int WAVE_INTERVAL_TICKS = 11;
    private static final String DATA_NAME = "create_fire_control_nuclear_detonation";
    /**
     * Ticket planning radius in blocks. It covers the outermost wave check of 30 * 5 + 12 = 162
     * blocks and the scorch radius of 79.
     */
    private static final int MAX_WORK_RADIUS = 168;
    /**
     * At 4 chunks per tick, the 22 by 22 chunk plan around a center at x = z = 0 (484 chunks)
     * takes 121 ticks to be fully ticketed.
     */
    private static final int DETONATION_TICKETS_PER_TICK = 4;
    /**
     * Tickets are keyed by missile UUID, so tickets from different missiles on the same chunk can
     * be added and removed independently.
     */
    private static final TicketType<UUID> DETONATION_TICKET = TicketType.create(
            DATA_NAME, UUID::compareTo);

    /**
     * Only the lower half of the ellipsoid (y from -24 to 0) is carved in the main world, so
     * nothing above the impact point is removed there.
     */
    private static final int[] CRATER_OFFSETS = buildCraterOffsets();
    // Sable sub-levels get the full ellipsoid, above as well as below the impact.
    private static final int[] SABLE_CORE_OFFSETS = buildSableCoreOffsets();

    /**
     * Shared FIFO of in-memory work across all levels and servers. Only the head entry for a given
     * server advances each tick.
     */
    private static final List<Work> ACTIVE = new ArrayList<>();
    /**
     * Identity set recording which level instances have already had their saved work restored. It
     * is cleared on stop, so a restarted server restores again.
     */
    private static final Set<ServerLevel> LOADED_LEVELS = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Vanilla block tags, resolved in the minecraft namespace, used to pick out vegetation that is
     * scorched away to air.
     */
    private static final TagKey<Block> VINES = tag("vines");
    private static final TagKey<Block> WATER_PLANTS = tag("water_plants");
    private static final TagKey<Block> KELP = tag("kelp");

    /**
     * Starts server-side terrain work immediately when the server is idle.
     * Additional simultaneous warheads are queued and persisted instead of
     * processing two full terrain scans together.
     */
    public static void detonate(ServerLevel level, UUID missileId, Vec3 position) {
        // A null argument turns the call into a no-op; nothing is persisted or queued.
        if (level == null || missileId == null || position == null) {
            return;
        }
        // Restore this level's saved work first, so the duplicate check below also sees strikes
        // persisted before a restart.
        ensureLoaded(level);
        BlockPos center = BlockPos.containing(position);
        // Persisting happens before the duplicate check. PendingData.add ignores an id it already
        // holds, so a repeated call writes nothing new.
        data(level).add(missileId, center, true);
        // The same missile in the same level is never queued twice.
        if (ACTIVE.stream().anyMatch(work -> work.level == level && work.missileId.equals(missileId))) {
            return;
        }
        // Counts all queued work on this server, across every level, for the log only; these
        // entries will run before this one.
        long queuedAhead = ACTIVE.stream()
                .filter(work -> work.level.getServer() == level.getServer())
                .count();
        // Created with no progress. The constructor resolves terrain targets and the chunk plan
        // immediately.
        ACTIVE.add(new Work(level, missileId, center, true));
        StabilizedTurret.LOGGER.info(
                "Queued nuclear terrain detonation missile={} center={} queuedAhead={}",
                missileId,
                center,
                queuedAhead);
    }

    /**
     * Runs after each server tick. Saved work is restored for any level not seen yet, then at most
     * one Work is advanced.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        for (ServerLevel level : event.getServer().getAllLevels()) {
            ensureLoaded(level);
        }
        if (ACTIVE.isEmpty()) {
            return;
        }
        // Iterates in insertion order, so strikes run one after another in the order they were
        // queued or restored.
        Iterator<Work> iterator = ACTIVE.iterator();
        while (iterator.hasNext()) {
            Work work = iterator.next();
            // Work belonging to another server instance is skipped without consuming this tick's
            // single slot.
            if (work.level.getServer() != event.getServer()) {
                continue;
            }
            // An unfinished Work has its cursor snapshot written back, so a crash or stop resumes
            // from this point. A finished one releases its chunk tickets, drops its saved entry
            // and leaves the queue.
            boolean complete = work.tick();
            if (!complete) {
                data(work.level).update(work);
            }
            if (complete) {
                work.releaseTickets();
                data(work.level).remove(work.missileId);
                iterator.remove();
            }
            // Never advance two strikes in the same server tick.
            break;
        }
    }

    /**
     * Snapshots every Work and releases its tickets before clearing the in-memory state. The next
     * server start rebuilds the queue from saved data through ensureLoaded.
     */
    @SubscribeEvent
    public static void onStop(ServerStoppingEvent event) {
        ACTIVE.forEach(work -> {
            data(work.level).update(work);
            work.releaseTickets();
        });
        ACTIVE.clear();
        LOADED_LEVELS.clear();
    }

    /**
     * Enumerates integer offsets inside the lower half-ellipsoid with normalized distance <= 1.
     * For example, (34, 0, 0) gives exactly 1.0 and is kept, while (34, 0, 1) exceeds 1 and is
     * dropped.
     */
    private static int[] buildCraterOffsets() {
        List<Integer> offsets = new ArrayList<>();
        // y runs from -24 to 0, so the deepest row is one block short of the vertical radius.
        for (int y = 1 - CRATER_VERTICAL_RADIUS; y <= 0; y++) {
            for (int x = -CRATER_HORIZONTAL_RADIUS; x <= CRATER_HORIZONTAL_RADIUS; x++) {
                for (int z = -CRATER_HORIZONTAL_RADIUS; z <= CRATER_HORIZONTAL_RADIUS; z++) {
                    double distance = x * x / (double) (CRATER_HORIZONTAL_RADIUS * CRATER_HORIZONTAL_RADIUS)
                            + y * y / (double) (CRATER_VERTICAL_RADIUS * CRATER_VERTICAL_RADIUS)
                            + z * z / (double) (CRATER_HORIZONTAL_RADIUS * CRATER_HORIZONTAL_RADIUS);
                    if (distance <= 1.0) {
                        offsets.add(packOffset(x, y, z));
                    }
                }
            }
        }
        return offsets.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Same ellipsoid test as buildCraterOffsets, but y spans -24 to 24, covering both halves for
     * sub-level targets.
     */
    private static int[] buildSableCoreOffsets() {
        List<Integer> offsets = new ArrayList<>();
        for (int y = 1 - CRATER_VERTICAL_RADIUS; y <= CRATER_VERTICAL_RADIUS - 1; y++) {
            for (int x = -CRATER_HORIZONTAL_RADIUS; x <= CRATER_HORIZONTAL_RADIUS; x++) {
                for (int z = -CRATER_HORIZONTAL_RADIUS; z <= CRATER_HORIZONTAL_RADIUS; z++) {
                    double distance = x * x / (double) (CRATER_HORIZONTAL_RADIUS * CRATER_HORIZONTAL_RADIUS)
                            + y * y / (double) (CRATER_VERTICAL_RADIUS * CRATER_VERTICAL_RADIUS)
                            + z * z / (double) (CRATER_HORIZONTAL_RADIUS * CRATER_HORIZONTAL_RADIUS);
                    if (distance <= 1.0) {
                        offsets.add(packOffset(x, y, z));
                    }
                }
            }
        }
        return offsets.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Packs an offset into one int: y + 24 above bit 14, x + 34 in bits 7 to 13, z + 34 in bits 0
     * to 6. For example, (0, 0, 0) packs to 24 << 14 | 34 << 7 | 34 = 397602.
     */
    private static int packOffset(int x, int y, int z) {
        return ((y + CRATER_VERTICAL_RADIUS - 1) << 14)
                | ((x + CRATER_HORIZONTAL_RADIUS) << 7)
                | (z + CRATER_HORIZONTAL_RADIUS);
    }

    /**
     * Reverses packOffset by masking the 7-bit field and removing the +34 bias.
     */
    private static int unpackX(int packed) {
        return ((packed >>> 7) & 0x7F) - CRATER_HORIZONTAL_RADIUS;
    }

    /**
     * The y field is the top part of the int, so no mask is needed. 397602 >>> 14 = 24, and 24 -
     * 24 + 1 - 1 gives 0.
     */
    private static int unpackY(int packed) {
        return (packed >>> 14) - CRATER_VERTICAL_RADIUS + 1;
    }

    private static int unpackZ(int packed) {
        return (packed & 0x7F) - CRATER_HORIZONTAL_RADIUS;
    }

    /**
     * Resumable state for one missile. The crater cursor, scorch cursor, wave counter and pending
     * blast queue together fully describe progress, and StoredWork mirrors all of them except the
     * blast queue, which is rebuilt.
     */
    private static final class Work {
        final ServerLevel level;
        final UUID missileId;
        final BlockPos center;
        /**
         * Terrain targets from MianbaoDeferredDetonation: the world plus any sub-levels near the
         * impact, each with its own level and local center.
         */
        final List<MianbaoDeferredDetonation.TerrainTarget> craterTargets;
        final List<MianbaoDeferredDetonation.TerrainTarget> scorchTargets;
        /**
         * Chunks changed since the last tick's report; they are flushed to CruiseMissileGuidance
         * and cleared every tick.
         */
        final Set<ChunkPos> dirty = new HashSet<>();
        final Set<UUID> loggedDamagedSubLevels = new HashSet<>();
        /**
         * Chunks to ticket, nearest ring first; nextTicket is the index of the next one to
         * request.
         */
        final List<ChunkPos> ticketPlan;
        final Set<ChunkPos> ticketedChunks = new HashSet<>();
        int nextTicket;

        /**
         * Crater cursor: the index into the current target's offset table, plus the index of that
         * target.
         */
        int nextCraterOffset;
        int craterTarget;
        /**
         * Scorch cursor inside the 159-block cube around the current scorch target, scanned z
         * fastest, then x, then y.
         */
        int scorchX = -SCORCH_RADIUS;
        int scorchY = -SCORCH_RADIUS;
        int scorchZ = -SCORCH_RADIUS;
        int scorchTarget;
        /**
         * Radius of the next wave to queue, from 1 to 30; a value above 30 means every wave has
         * been queued.
         */
        int waveRadius = 1;
        /**
         * Radius of the wave whose blasts are still pending, or 0 when no wave is in flight.
         */
        int activeWaveRadius;
        /**
         * Game time before which no new wave is queued. It stays at Long.MIN_VALUE until the
         * scorch pass sets it.
         */
        long nextWaveAt = Long.MIN_VALUE;
        /**
         * Ticks elapsed in the current wave's slice, capped at WAVE_INTERVAL_TICKS, and the count
         * of its blasts already finished. Both are needed to resume mid-wave.
         */
        int activeWaveSliceTicks;
        int completedWaveBlasts;
        boolean craterFinished;
        boolean scorchFinished;
        final boolean spreadVisibleWaves;
        final ArrayDeque<MianbaoDeferredDetonation.SilentExplosionWork> waveBlasts = new ArrayDeque<>();

        /** Set on the first tick that processes this work, so the start is logged once. */
        boolean processingStarted;
        /**
         * Guards the completion callback and log, so a Work that is ticked again after finishing
         * reports only once.
         */
        boolean completionReported;

        /**
         * The flag argument is not used; the field is always set to true.
         */
        Work(ServerLevel level, UUID missileId, BlockPos center, boolean spreadVisibleWaves) {
            this.level = level;
            this.missileId = missileId;
            this.center = center;
            this.spreadVisibleWaves = true;
            // Targets are resolved once, here. Sub-levels that appear near the impact later are
            // not picked up for the crater or scorch passes.
            craterTargets = MianbaoDeferredDetonation.terrainTargets(
                    level, Vec3.atCenterOf(center), CRATER_HORIZONTAL_RADIUS, true);
            scorchTargets = MianbaoDeferredDetonation.terrainTargets(
                    level, Vec3.atCenterOf(center), SCORCH_RADIUS, true);
            ticketPlan = plannedChunks(center, MAX_WORK_RADIUS);
            StabilizedTurret.LOGGER.info(
                    "Created nuclear terrain work missile={} center={} spreadVisibleWaves={} craterTargets={} craterSubLevels={} scorchTargets={} scorchSubLevels={}",
                    missileId,
                    center,
                    this.spreadVisibleWaves,
                    craterTargets.size(),
                    countSubLevels(craterTargets),
                    scorchTargets.size(),
                    countSubLevels(scorchTargets));
        }

        /**
         * Rebuilds a Work from a saved snapshot. Target indices are clamped to the freshly
         * resolved target lists, whose sizes can differ from those at save time.
         */
        Work(ServerLevel level, StoredWork stored) {
            this(level, stored.id, stored.center, true);
            nextCraterOffset = stored.nextCraterOffset;
            craterTarget = Math.min(stored.craterTarget, craterTargets.size());
            scorchX = stored.scorchX;
            scorchY = stored.scorchY;
            scorchZ = stored.scorchZ;
            scorchTarget = Math.min(stored.scorchTarget, scorchTargets.size());
            // Guards against stored zeros, for example from entries that lack these keys.
            waveRadius = Math.max(1, stored.waveRadius);
            activeWaveRadius = Math.max(0, stored.activeWaveRadius);
            nextWaveAt = stored.nextWaveAt;
            craterFinished = stored.craterFinished;
            // If the saved target index already reaches past the list, the scorch pass is treated
            // as done.
            scorchFinished = stored.scorchFinished || scorchTarget >= scorchTargets.size();
            // A wave that was mid-flight is re-expanded deterministically, and the blasts already
            // completed are dropped from the front. The front blast restarts, because its own
            // partial progress is not saved.
            if (activeWaveRadius > 0) {
                queueWave(activeWaveRadius);
                int restoredCompleted = Math.min(stored.completedWaveBlasts, waveBlasts.size());
                for (int i = 0; i < restoredCompleted; i++) {
                    waveBlasts.removeFirst();
                }
                completedWaveBlasts = restoredCompleted;
                // queueWave reset the slice counters, so the restored values are applied after it
                // and clamped to 0 through 11.
                activeWaveSliceTicks = Math.max(0, Math.min(
                        WAVE_INTERVAL_TICKS, stored.activeWaveSliceTicks));
            }
        }

        /**
         * Advances at most one phase step per call and returns true once everything is done. The
         * phases are strictly ordered: crater, then scorch, then wave blasts, with new waves
         * queued only after the scorch pass finishes.
         */
        boolean tick() {
            if (!processingStarted) {
                processingStarted = true;
                StabilizedTurret.LOGGER.info(
                        "Started queued nuclear terrain detonation missile={} center={}",
                        missileId,
                        center);
            }
            // Tickets are requested on every tick, independent of phase, so chunks farther out are
            // loading while inner work proceeds.
            issueTickets();
            // Computed only for the completion log line; it does not change behaviour.
            boolean playerLoaded = MianbaoDeferredDetonation.isImpactAreaLoadedByPlayer(
                    level, Vec3.atCenterOf(center), 192.0);
            if (!craterFinished) {
                processCrater();
            }
            if (craterFinished && !scorchFinished) {
                processScorch();
            }
            // The blast queue is drained before the next wave is considered.
            if (scorchFinished && !waveBlasts.isEmpty()) {
                processWaveBlasts();
            }
            // Clears the in-flight wave markers once its last blast finishes, so a saved snapshot
            // does not rebuild a finished wave.
            if (waveBlasts.isEmpty() && activeWaveRadius != 0) {
                activeWaveRadius = 0;
                activeWaveSliceTicks = 0;
                completedWaveBlasts = 0;
            }
            // The next wave waits for an empty blast queue, the interval, and every chunk under
            // the ring. For example, radius 2 needs chunks within 2 * 5 + 12 = 22 blocks of the
            // center.
            if (scorchFinished
                    && waveBlasts.isEmpty()
                    && waveRadius <= 30
                    && level.getGameTime() >= nextWaveAt
                    && waveChunksReady(waveRadius)) {
                // Post-increment: radius 30 is the last wave queued, after which waveRadius
                // becomes 31 and no more waves are queued.
                int queuedRadius = waveRadius++;
                queueWave(queuedRadius);
                nextWaveAt = level.getGameTime() + WAVE_INTERVAL_TICKS;
            }
            // Only chunks where setBlock reported a change are sent; the set is copied before it
            // is cleared.
            if (!dirty.isEmpty()) {
                CruiseMissileGuidance.markImpactChunksDirty(missileId, Set.copyOf(dirty));
                dirty.clear();
            }
            // Complete requires that all 30 waves were queued and drained after the scorch pass.
            boolean complete = scorchFinished && waveRadius > 30 && waveBlasts.isEmpty();
            if (complete && !completionReported) {
                completionReported = true;
                CruiseMissileGuidance.completeImpactDestruction(missileId);
                StabilizedTurret.LOGGER.info(
                        "Completed silent nuclear terrain detonation missile={} playerLoaded={}",
                        missileId,
                        playerLoaded);
            }
            return complete;
        }

        /**
         * Requests up to four planned chunks per tick. The set prevents adding a second ticket for
         * a chunk already held, which releaseTickets could otherwise leave behind.
         */
        private void issueTickets() {
            int budget = DETONATION_TICKETS_PER_TICK;
            while (budget-- > 0 && nextTicket < ticketPlan.size()) {
                ChunkPos chunk = ticketPlan.get(nextTicket++);
                if (ticketedChunks.add(chunk)) {
                    level.getChunkSource().addRegionTicket(
                            DETONATION_TICKET, chunk, 0, missileId, true);
                }
            }
        }

        /**
         * Removes exactly the tickets this Work added, using the same type, level 0 and missile
         * key.
         */
        private void releaseTickets() {
            for (ChunkPos chunk : ticketedChunks) {
                level.getChunkSource().removeRegionTicket(
                        DETONATION_TICKET, chunk, 0, missileId, true);
            }
            ticketedChunks.clear();
        }

        /**
         * Carves crater offsets for each target in turn, within the 2048-position budget. World
         * targets block on unloaded chunks; sub-level targets skip them.
         */
        private void processCrater() {
            int remainingPositions = CRATER_POSITIONS_PER_TICK;
            while (craterTarget < craterTargets.size() && remainingPositions > 0) {
                MianbaoDeferredDetonation.TerrainTarget target = craterTargets.get(craterTarget);
                // World targets use the lower half-ellipsoid, and sub-level targets use the full
                // one.
                int[] offsets = target.subLevelId() == null
                        ? CRATER_OFFSETS : SABLE_CORE_OFFSETS;
                // Moving to the next target does not consume budget.
                if (nextCraterOffset >= offsets.length) {
                    craterTarget++;
                    nextCraterOffset = 0;
                    continue;
                }
                int packed = offsets[nextCraterOffset];
                // Budget is spent before the load check, so waiting or skipped positions still
                // count toward the 2048.
                remainingPositions--;
                BlockPos pos = BlockPos.containing(
                        target.center().x + unpackX(packed),
                        target.center().y + unpackY(packed),
                        target.center().z + unpackZ(packed));
                // The cursor is not advanced on a world-chunk miss, so the same offset is retried
                // on the next tick.
                if (!loaded(target, pos)) {
                    if (target.subLevelId() != null) {
                        // Unloaded sub-level positions are skipped instead of
                        // holding back the whole missile.
                        nextCraterOffset++;
                        continue;
                    }
                    // Wait for the world chunk to load before issuing any block edit.
                    return;
                }
                nextCraterOffset++;
                BlockState state = target.level().getBlockState(pos);
                // Bedrock and air are left as they are; everything else becomes air before the
                // fire check.
                if (!state.is(Blocks.BEDROCK) && !state.isAir()) {
                    set(target, pos, Blocks.AIR.defaultBlockState());
                }
                // Fire is placed on about 25 percent of positions where it can survive. The roll
                // is keyed by the packed offset, so every sub-level gets the same pattern relative
                // to its center.
                if (Blocks.FIRE.defaultBlockState().canSurvive(target.level(), pos)
                        && randomUnit(1L, target.subLevelId(), packed) < 0.25D) {
                    set(target, pos, Blocks.FIRE.defaultBlockState());
                }
            }
            // Only reached after the last target's offsets are exhausted.
            if (craterTarget >= craterTargets.size()) {
                craterFinished = true;
                StabilizedTurret.LOGGER.info("Completed silent nuclear crater missile={}", missileId);
            }
        }

        /**
         * Walks the scorch cube cursor within a budget of 8192 cube cells per tick. Cells outside
         * the sphere also cost budget, so one target's 159^3 = 4,019,679 cells take about 491
         * ticks.
         */
        private void processScorch() {
            int remainingPositions = SCORCH_POSITIONS_PER_TICK;
            while (!scorchFinished && remainingPositions-- > 0) {
                MianbaoDeferredDetonation.TerrainTarget target = scorchTargets.get(scorchTarget);
                int x = scorchX;
                int y = scorchY;
                int z = scorchZ;
                // The cursor moves ahead before processing. A world-chunk miss must therefore move
                // it back, and the last cell of the last target may already have set
                // scorchFinished.
                advanceScorchCursor();
                // Uses a sphere of radius 79, unlike the crater's ellipsoid.
                double distance = (x * x + y * y + z * z) / (double) (SCORCH_RADIUS * SCORCH_RADIUS);
                if (distance > 1.0D) {
                    continue;
                }
                BlockPos pos = BlockPos.containing(
                        target.center().x + x,
                        target.center().y + y,
                        target.center().z + z);
                if (!loaded(target, pos)) {
                    if (target.subLevelId() != null) {
                        // Skip unloaded sub-level positions.
                        continue;
                    }
                    // Rewinds to the blocked cell and clears the finished flag that advancing may
                    // have set, so the cell is retried next tick.
                    retreatScorchCursor(x, y, z);
                    return;
                }
                transformScorchedBlock(target, pos);
            }
            // The first wave is scheduled one interval after the scorch pass ends.
            if (scorchFinished) {
                nextWaveAt = level.getGameTime() + WAVE_INTERVAL_TICKS;
                StabilizedTurret.LOGGER.info("Completed silent nuclear scorch pass missile={}", missileId);
            }
        }

        /**
         * Odometer-style increment over z, x, y in [-79, 79]. Overflowing y moves on to the next
         * target and resets the cursor; after the last target the coordinates are left as they are
         * and the pass is marked finished.
         */
        private void advanceScorchCursor() {
            scorchZ++;
            if (scorchZ <= SCORCH_RADIUS) {
                return;
            }
            scorchZ = -SCORCH_RADIUS;
            scorchX++;
            if (scorchX <= SCORCH_RADIUS) {
                return;
            }
            scorchX = -SCORCH_RADIUS;
            scorchY++;
            if (scorchY <= SCORCH_RADIUS) {
                return;
            }
            scorchTarget++;
            if (scorchTarget >= scorchTargets.size()) {
                scorchFinished = true;
                return;
            }
            scorchX = -SCORCH_RADIUS;
            scorchY = -SCORCH_RADIUS;
            scorchZ = -SCORCH_RADIUS;
        }

        private void retreatScorchCursor(int x, int y, int z) {
            scorchX = x;
            scorchY = y;
            scorchZ = z;
            scorchFinished = false;
        }

        /**
         * Maps one block to its scorched form. The checks are ordered: vegetation is cleared
         * before fluids are turned to lava, and fluids before rock or soil is swapped. A block
         * that matches none of the groups is left unchanged.
         */
        private void transformScorchedBlock(MianbaoDeferredDetonation.TerrainTarget target, BlockPos pos) {
            ServerLevel targetLevel = target.level();
            BlockState state = targetLevel.getBlockState(pos);
            // Vegetation first, so waterlogged plants are cleared rather than turned into lava.
            if (state.is(BlockTags.LEAVES) || state.is(BlockTags.SAPLINGS)
                    || state.is(BlockTags.FLOWERS) || state.is(VINES) || state.is(BlockTags.CROPS)
                    || state.is(WATER_PLANTS) || state.is(KELP) || state.is(Blocks.SEAGRASS)
                    || state.is(Blocks.TALL_SEAGRASS) || state.is(Blocks.SHORT_GRASS)
                    || state.is(Blocks.FERN) || state.is(Blocks.TALL_GRASS)) {
                set(target, pos, Blocks.AIR.defaultBlockState());
            } else if (state.getBlock() instanceof LiquidBlock || state.getFluidState().isSource()) {
                set(target, pos, Blocks.LAVA.defaultBlockState());
            } else if (state.is(Blocks.GRAVEL)) {
                set(target, pos, Blocks.MUD.defaultBlockState());
            } else if (state.is(BlockTags.MINEABLE_WITH_PICKAXE)) {
                // Pickaxe-mineable blocks: coal for 35 percent, scorchedstone for 45.5 percent,
                // magma for 16.575 percent, and scorchedstone_2 for the remaining 2.925 percent.
                // The roll is keyed by position with salt 2.
                double roll = randomUnit(2L, target.subLevelId(), pos.asLong());
                if (roll < 0.35D) {
                    set(target, pos, Blocks.COAL_BLOCK.defaultBlockState());
                } else if (roll < 0.805D) {
                    set(target, pos, blockState("scorchedstone"));
                } else if (roll < 0.97075D) {
                    set(target, pos, Blocks.MAGMA_BLOCK.defaultBlockState());
                } else {
                    set(target, pos, blockState("scorchedstone_2"));
                }
            } else if (state.is(BlockTags.DIRT)) {
                // Dirt: scorchedland for 30 percent, scorchedland_2 for 49 percent, packed mud for
                // 21 percent.
                double roll = randomUnit(3L, target.subLevelId(), pos.asLong());
                if (roll < 0.3D) {
                    set(target, pos, blockState("scorchedland"));
                } else if (roll < 0.79D) {
                    set(target, pos, blockState("scorchedland_2"));
                } else {
                    set(target, pos, Blocks.PACKED_MUD.defaultBlockState());
                }
            } else if (state.is(BlockTags.LOGS)) {
                set(target, pos, blockState("scorchedwood"));
            } else if (state.is(BlockTags.SAND)) {
                set(target, pos, randomUnit(4L, target.subLevelId(), pos.asLong()) < 0.50D
                        ? Blocks.PRISMARINE.defaultBlockState() : Blocks.SANDSTONE.defaultBlockState());
            }
        }

        /**
         * Builds one wave: 60 points spaced 6 degrees apart on a horizontal ring of radius * 5
         * blocks (radius 3 gives 15 blocks), plus one point above the center. Each point is then
         * expanded into blasts per terrain target.
         */
        private void queueWave(int radius) {
            activeWaveRadius = radius;
            activeWaveSliceTicks = 0;
            completedWaveBlasts = 0;
            double ring = radius * 5.0D;
            // Each point sits 5 to 10 blocks above the center, chosen from a roll keyed by radius
            // and index, so rebuilding the same wave on restore gives the same heights.
            for (int index = 0; index < 60; index++) {
                double angle = index * Math.PI * 2.0D / 60.0D;
                Vec3 pos = new Vec3(
                        center.getX() + Math.cos(angle) * ring,
                        center.getY() + 5 + (int) Math.floor(randomUnit(5L + radius, null, index) * 6.0D),
                        center.getZ() + Math.sin(angle) * ring);
                queueWaveBlast(pos, radius, index);
            }
            // The 61st point rises one block per wave radius, so the central column climbs as the
            // rings expand.
            Vec3 middle = new Vec3(center.getX(), center.getY() + radius, center.getZ());
            queueWaveBlast(middle, radius, 60);
        }

        /**
         * Adds one silent power-10 explosion for every terrain target within 24 blocks of the
         * point. The seed is shared per point and is varied per sub-level by XOR with its low UUID
         * bits.
         */
        private void queueWaveBlast(Vec3 worldPosition, int radius, int index) {
            long seed = mixedSeed(6L + radius, null, index);
            for (MianbaoDeferredDetonation.TerrainTarget target : MianbaoDeferredDetonation.terrainTargets(
                    level, worldPosition, WAVE_BLAST_TARGET_RADIUS, true)) {
                waveBlasts.add(new MianbaoDeferredDetonation.SilentExplosionWork(
                        target.level(),
                        target.center(),
                        10.0F,
                        seed ^ (target.subLevelId() == null
                                ? 0L : target.subLevelId().getLeastSignificantBits())));
            }
        }

        private void processWaveBlasts() {
            // Spread the queued blasts of one wave over the wave interval; stop
            // early while the front blast still needs more ticks.
            int budget = visibleWaveBlastBudget(waveBlasts.size(), activeWaveSliceTicks);
            // Completes up to budget blasts from the front. A blast whose tick returns false stays
            // at the head, and the slice counter does not advance on that tick.
            for (int processed = 0; !waveBlasts.isEmpty() && processed < budget; processed++) {
                if (!waveBlasts.peekFirst().tick(dirty)) {
                    return;
                }
                waveBlasts.removeFirst();
                completedWaveBlasts++;
            }
            // The slice counter stops at 11, at which point the budget formula releases every
            // remaining blast at once.
            if (activeWaveSliceTicks < WAVE_INTERVAL_TICKS) {
                activeWaveSliceTicks++;
            }
        }

        /**
         * True only when every chunk column covering the ring plus a 12-block margin is already
         * loaded. getChunkNow does not load chunks, so this waits on the tickets.
         */
        private boolean waveChunksReady(int radius) {
            double extent = radius * 5.0D + 12.0D;
            int minX = (int) Math.floor(center.getX() - extent) >> 4;
            int maxX = (int) Math.floor(center.getX() + extent) >> 4;
            int minZ = (int) Math.floor(center.getZ() - extent) >> 4;
            int maxZ = (int) Math.floor(center.getZ() + extent) >> 4;
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    if (level.getChunkSource().getChunkNow(x, z) == null) {
                        return false;
                    }
                }
            }
            return true;
        }

        private boolean loaded(BlockPos pos) {
            return level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null;
        }

        /**
         * Checks the chunk in the target's own level, which for sub-levels differs from the Work's
         * main level.
         */
        private boolean loaded(MianbaoDeferredDetonation.TerrainTarget target, BlockPos pos) {
            return target.level().getChunkSource()
                    .getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null;
        }

        private void set(BlockPos pos, BlockState state) {
            if (state == null) {
                return;
            }
            if (level.setBlock(pos, state, Block.UPDATE_CLIENTS)) {
                dirty.add(new ChunkPos(pos));
            }
        }

        /**
         * Writes with client updates only. A chunk is marked dirty only when setBlock reports a
         * change, and the first change in each sub-level is logged once.
         */
        private void set(MianbaoDeferredDetonation.TerrainTarget target, BlockPos pos, BlockState state) {
            if (state == null) {
                return;
            }
            if (target.level().setBlock(pos, state, Block.UPDATE_CLIENTS)) {
                dirty.add(new ChunkPos(pos));
                if (target.subLevelId() != null
                        && loggedDamagedSubLevels.add(target.subLevelId())) {
                    StabilizedTurret.LOGGER.info(
                            "Nuclear terrain work began damaging Sable sublevel missile={} subLevel={} localPos={}",
                            missileId,
                            target.subLevelId(),
                            pos);
                }
            }
        }

        private static long countSubLevels(List<MianbaoDeferredDetonation.TerrainTarget> targets) {
            return targets.stream()
                    .filter(target -> target.subLevelId() != null)
                    .count();
        }

        /**
         * Takes the top 53 bits of the mixed seed and scales them by 2^-53, giving a double in [0,
         * 1).
         */
        private double randomUnit(long salt, UUID subLevelId, long value) {
            return (mixedSeed(salt, subLevelId, value) >>> 11) * 0x1.0p-53D;
        }

        /**
         * The shift-multiply steps are the SplitMix64 finalizer, applied after the inputs are
         * combined with XOR and rotations. Equal inputs always give equal outputs, which makes
         * restored work repeat earlier choices.
         */
        private long mixedSeed(long salt, UUID subLevelId, long value) {
            // Deterministic hash of the missile, sub-level, salt and value.
            long seed = missileId.getMostSignificantBits()
                    ^ Long.rotateLeft(missileId.getLeastSignificantBits(), 23)
                    ^ Long.rotateLeft(value, 11)
                    ^ salt * 0x9E3779B97F4A7C15L;
            // A null sub-level id leaves the seed as it is, so world targets and wave positions
            // share this path.
            if (subLevelId != null) {
                seed ^= subLevelId.getMostSignificantBits()
                        ^ Long.rotateLeft(subLevelId.getLeastSignificantBits(), 37);
            }
            seed ^= seed >>> 30;
            seed *= 0xBF58476D1CE4E5B9L;
            seed ^= seed >>> 27;
            seed *= 0x94D049BB133111EBL;
            return seed ^ seed >>> 31;
        }
    }

    /**
     * Resolves a block from the mianbaos_modernwarfare namespace. A lookup that yields air is
     * replaced by stone, so a missing block never erases terrain.
     */
    private static BlockState blockState(String path) {
        Block block = BuiltInRegistries.BLOCK.get(
                ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare", path));
        return block == Blocks.AIR ? Blocks.STONE.defaultBlockState() : block.defaultBlockState();
    }

    /**
     * Lists every chunk whose column lies within radius + 1 blocks of the center, ordered by
     * Chebyshev ring distance from the center chunk. List.sort is stable, so chunks within a ring
     * keep x-then-z order.
     */
    private static List<ChunkPos> plannedChunks(BlockPos center, int radius) {
        int minX = (center.getX() - radius - 1) >> 4;
        int maxX = (center.getX() + radius + 1) >> 4;
        int minZ = (center.getZ() - radius - 1) >> 4;
        int maxZ = (center.getZ() + radius + 1) >> 4;
        ChunkPos centerChunk = new ChunkPos(center);
        List<ChunkPos> chunks = new ArrayList<>();
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                chunks.add(new ChunkPos(x, z));
            }
        }
        chunks.sort(Comparator.comparingInt(chunk -> Math.max(
                Math.abs(chunk.x - centerChunk.x), Math.abs(chunk.z - centerChunk.z))));
        // Immutable copy, shared by index with nextTicket.
        return List.copyOf(chunks);
    }

    private static TagKey<Block> tag(String path) {
        return TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("minecraft", path));
    }

    /** Spreads the remaining blasts evenly over what is left of the wave interval. */
    static int visibleWaveBlastBudget(int remainingBlasts, int elapsedTicks) {
        // Returns ceil(remaining / ticksLeft). With 61 blasts and 0 elapsed ticks that is ceil(61
        // / 11) = 6; from tick 10 onward ticksLeft is 1, so everything left is released.
        if (remainingBlasts <= 0) {
            return 0;
        }
        int remainingTicks = Math.max(1, WAVE_INTERVAL_TICKS - Math.max(0, elapsedTicks));
        return (remainingBlasts + remainingTicks - 1) / remainingTicks;
    }

    /**
     * Runs at most once per level instance until stop clears the set. It queues saved entries not
     * already active, in the order they were stored.
     */
    private static void ensureLoaded(ServerLevel level) {
        if (!LOADED_LEVELS.add(level)) {
            return;
        }
        for (StoredWork stored : data(level).entries) {
            if (ACTIVE.stream().noneMatch(work -> work.level == level && work.missileId.equals(stored.id))) {
                ACTIVE.add(new Work(level, stored));
            }
        }
    }

    /**
     * One PendingData per level, stored under DATA_NAME and created empty when absent.
     */
    private static PendingData data(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(PendingData::new, PendingData::load), DATA_NAME);
    }

    /**
     * Immutable snapshot of a Work's cursors. Record equality lets update skip marking the data
     * dirty when nothing changed.
     */
    private record StoredWork(UUID id, BlockPos center, int nextCraterOffset, int craterTarget, int scorchX,
                              int scorchY, int scorchZ, int scorchTarget, int waveRadius, int activeWaveRadius,
                              long nextWaveAt, int activeWaveSliceTicks, int completedWaveBlasts,
                              boolean spreadVisibleWaves, boolean craterFinished,
                              boolean scorchFinished) {
        /**
         * The defaults mirror a fresh Work: cursors at -79, wave radius 1, and no wave time set.
         */
        static StoredWork initial(UUID id, BlockPos center, boolean spreadVisibleWaves) {
            return new StoredWork(id, center, 0, 0, -SCORCH_RADIUS, -SCORCH_RADIUS, -SCORCH_RADIUS,
                    0, 1, 0, Long.MIN_VALUE, 0, 0, spreadVisibleWaves, false, false);
        }

        static StoredWork from(Work work) {
            return new StoredWork(work.missileId, work.center, work.nextCraterOffset, work.craterTarget,
                    work.scorchX, work.scorchY, work.scorchZ, work.scorchTarget, work.waveRadius,
                    work.activeWaveRadius, work.nextWaveAt, work.activeWaveSliceTicks,
                    work.completedWaveBlasts, work.spreadVisibleWaves, work.craterFinished,
                    work.scorchFinished);
        }
    }

    /**
     * Per-level saved list of unfinished strikes, holding at most one entry per missile id.
     */
    private static final class PendingData extends SavedData {
        private final List<StoredWork> entries = new ArrayList<>();

        private void add(UUID id, BlockPos center, boolean spreadVisibleWaves) {
            if (entries.stream().anyMatch(entry -> entry.id.equals(id))) {
                return;
            }
            // The center is stored as immutable, so a mutable BlockPos passed in cannot change the
            // stored entry later.
            entries.add(StoredWork.initial(id, center.immutable(), spreadVisibleWaves));
            setDirty();
        }

        /**
         * Replaces the entry with the same id, or appends one if it is missing, for example after
         * remove. setDirty is called only on a real change.
         */
        private void update(Work work) {
            StoredWork replacement = StoredWork.from(work);
            for (int index = 0; index < entries.size(); index++) {
                if (entries.get(index).id.equals(work.missileId)) {
                    if (!entries.get(index).equals(replacement)) {
                        entries.set(index, replacement);
                        setDirty();
                    }
                    return;
                }
            }
            entries.add(replacement);
            setDirty();
        }

        private void remove(UUID id) {
            if (entries.removeIf(entry -> entry.id.equals(id))) {
                setDirty();
            }
        }

        /**
         * Writes each entry as a compound inside the "Pending" list; load reads back the same
         * keys.
         */
        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            ListTag list = new ListTag();
            for (StoredWork entry : entries) {
                CompoundTag item = new CompoundTag();
                item.putUUID("Id", entry.id);
                item.putInt("X", entry.center.getX());
                item.putInt("Y", entry.center.getY());
                item.putInt("Z", entry.center.getZ());
                item.putInt("NextCraterOffset", entry.nextCraterOffset);
                item.putInt("CraterTarget", entry.craterTarget);
                item.putInt("ScorchX", entry.scorchX);
                item.putInt("ScorchY", entry.scorchY);
                item.putInt("ScorchZ", entry.scorchZ);
                item.putInt("ScorchTarget", entry.scorchTarget);
                item.putInt("WaveRadius", entry.waveRadius);
                item.putInt("ActiveWaveRadius", entry.activeWaveRadius);
                item.putLong("NextWaveAt", entry.nextWaveAt);
                item.putInt("ActiveWaveSliceTicks", entry.activeWaveSliceTicks);
                item.putInt("CompletedWaveBlasts", entry.completedWaveBlasts);
                item.putBoolean("SpreadVisibleWaves", entry.spreadVisibleWaves);
                item.putBoolean("CraterFinished", entry.craterFinished);
                item.putBoolean("ScorchFinished", entry.scorchFinished);
                list.add(item);
            }
            tag.put("Pending", list);
            return tag;
        }

        private static PendingData load(CompoundTag tag, HolderLookup.Provider registries) {
            PendingData data = new PendingData();
            // Missing scorch cursor keys default to -79 and WaveRadius to 1; the other int and
            // long keys read as 0 when absent. Entries without an Id are dropped.
            ListTag list = tag.getList("Pending", Tag.TAG_COMPOUND);
            for (int index = 0; index < list.size(); index++) {
                CompoundTag item = list.getCompound(index);
                if (item.hasUUID("Id")) {
                    data.entries.add(new StoredWork(item.getUUID("Id"),
                            new BlockPos(item.getInt("X"), item.getInt("Y"), item.getInt("Z")),
                            item.getInt("NextCraterOffset"), item.getInt("CraterTarget"),
                            item.contains("ScorchX") ? item.getInt("ScorchX") : -SCORCH_RADIUS,
                            item.contains("ScorchY") ? item.getInt("ScorchY") : -SCORCH_RADIUS,
                            item.contains("ScorchZ") ? item.getInt("ScorchZ") : -SCORCH_RADIUS,
                            item.getInt("ScorchTarget"),
                            item.contains("WaveRadius") ? item.getInt("WaveRadius") : 1,
                            item.getInt("ActiveWaveRadius"), item.getLong("NextWaveAt"),
                            item.getInt("ActiveWaveSliceTicks"), item.getInt("CompletedWaveBlasts"),
                            item.getBoolean("SpreadVisibleWaves"), item.getBoolean("CraterFinished"),
                            item.getBoolean("ScorchFinished")));
                }
            }
            return data;
        }
    }

    /**
     * Static-only holder; never instantiated.
     */
    private MianbaoNuclearDetonation() {
    }
}
