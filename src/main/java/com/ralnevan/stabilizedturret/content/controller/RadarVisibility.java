/*
 * Decides whether a radar at a given origin can see each of its targets. It walks the straight
 * segment toward each target section by section through live chunks, then through saved chunk data
 * read asynchronously from region files, and then checks other sub-levels. scan and checkNow first
 * start the shared per-level Terrain budget for the tick, then call evaluate, which resumes or
 * starts a Progress record, runs clear and stores a Sample. A spent budget or an unfinished read
 * surfaces as the Deferred signal and leaves the check pending for a later call. Per-scanner maps
 * hold samples, unfinished progress and motion, while the static WORLDS map holds one Terrain per
 * level with its region-header, chunk-read and column-summary caches.
 */
package com.ralnevan.stabilizedturret.content.controller;

import com.ralnevan.stabilizedturret.config.FireControlSettings;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.SubLevel;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ChunkEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Line-of-sight checks from a radar to its targets through terrain (loaded chunks and saved
 * sections read from disk) and other sub-levels, spread over ticks under a shared step budget.
 */
@EventBusSubscriber(modid = "create_fire_control")
public final class RadarVisibility {
    /** Maximum rays cast per scan.  Targets with a current cached sample are skipped first. */
    static final int MAX_RAYS_PER_SCAN = 64;

    /** Terrain walk steps shared by all scanners of a level each tick. */
    static final int MAX_WORLD_STEPS = 16_384;
    /** Maximum entries kept in each per-target cache. */
    static final int MAX_CACHE_TARGETS = 4_096;
    /** Ticks a visible sample stays usable while its source or target moves. */
    static final int PENDING_TRACK_TICKS = 12;
    /** Default number of saved-chunk read requests per tick. */
    static final int MAX_WORLD_READS = 128;
    /** Read requests per tick allowed while maintaining an already visible target. */
    static final int MAX_TRACK_READS = 126;
    /** Maximum saved-chunk reads in flight at once. */
    static final int MAX_PENDING_READS = 128;
    /**
     * Read limit given to priority checks ahead of a discovery, and the extra reads a discovery
     * may add beyond those already used when tracked targets also exist.
     */
    private static final int DISCOVERY_READS = 64;
    /**
     * Ticks a running discovery keeps its claim; after that the scan picks the discovery target
     * afresh by cursor distance, so one slow target does not hold the slot unless it is picked
     * again.
     */
    private static final int DISCOVERY_TURN_TICKS = 24;

    /**
     * Sentinel compared by identity: a read that found no stored chunk completes with this empty
     * snapshot, which savedSection treats as holding no blocking section and requests again after
     * 20 ticks.
     */
    private static final RocketTerrainCache.Snapshot MISSING_CHUNK =
            new RocketTerrainCache.Snapshot(Map.of());
    /**
     * Two daemon threads, below normal priority, decode chunk data, build column summaries and
     * read region headers away from the calling thread; as daemons they do not keep the JVM
     * running.
     */
    private static final ExecutorService TERRAIN_DECODER =
            Executors.newFixedThreadPool(2, task -> {
                var thread = new Thread(task, "Radar terrain decoder");
                thread.setDaemon(true);
                thread.setPriority(Thread.NORM_PRIORITY - 1);
                return thread;
            });
    /**
     * One Terrain per server level; weak keys let an entry go once the level itself is no longer
     * referenced elsewhere.
     */
    private static final Map<ServerLevel, Terrain> WORLDS = new WeakHashMap<>();

    /**
     * A target to check: center is where the ray aims, bounds and members take part in cache
     * matching, and members lists sub-level IDs that never block the ray toward this target.
     */
    public record Target(UUID id, Vec3 center, AABB bounds, Set<UUID> members) {
    }

    /**
     * CLEAR and BLOCKED are final answers from checkNow; PENDING means the check ran out of budget
     * or is waiting for a saved-chunk read and keeps its progress.
     */
    public enum Result {
        CLEAR,
        BLOCKED,
        PENDING
    }

    /** Cache key covers the task's logical target, not only the selected tracking point. */
    private record Sample(Vec3 origin, Vec3 center, AABB bounds, Set<UUID> members, long tick,
                          boolean visible) {
        /**
         * Used as a squared-distance tolerance for origin and center, which allows 0.25 blocks,
         * and as a linear tolerance of 0.0625 blocks for each bounds coordinate.
         */
        private static final double EPSILON = 0.0625;

        /**
         * A sample is current only within ttl ticks of its own tick and for nearly the same
         * geometry; a tick earlier than the sample's never matches. For example, a sample at tick
         * 100 with ttl 4 matches at ticks 100 to 103.
         */
        boolean matches(Vec3 origin, Target target, long tick, int ttl) {
            return tick >= this.tick && tick - this.tick < ttl
                    && origin.distanceToSqr(this.origin) < EPSILON
                    && target.center.distanceToSqr(center) < EPSILON
                    && nearBounds(target.bounds, bounds) && members.equals(target.members);
        }

        /**
         * Only visible samples survive movement; a blocked sample is reused only while it matches
         * exactly.
         */
        boolean retain(Vec3 origin, Target target, long tick) {
            return visible && withinMotion(origin, target, tick);
        }

        /**
         * Looser window than matches: up to PENDING_TRACK_TICKS ticks inclusive, the source moved
         * up to 128 blocks and the target center up to 256 blocks, but the member set must be
         * identical.
         */
        boolean withinMotion(Vec3 origin, Target target, long tick) {
            return tick >= this.tick && tick - this.tick <= PENDING_TRACK_TICKS
                    && members.equals(target.members)
                    && origin.distanceToSqr(this.origin) <= 128.0 * 128.0
                    && target.center.distanceToSqr(center) <= 256.0 * 256.0;
        }
    }

    /**
     * Each of the six corner coordinates is compared separately, so each may differ by at most
     * Sample.EPSILON blocks.
     */
    private static boolean nearBounds(AABB first, AABB second) {
        return Math.abs(first.minX - second.minX) <= Sample.EPSILON
                && Math.abs(first.minY - second.minY) <= Sample.EPSILON
                && Math.abs(first.minZ - second.minZ) <= Sample.EPSILON
                && Math.abs(first.maxX - second.maxX) <= Sample.EPSILON
                && Math.abs(first.maxY - second.maxY) <= Sample.EPSILON
                && Math.abs(first.maxZ - second.maxZ) <= Sample.EPSILON;
    }

    /**
     * Last finished result per target ID, kept in insertion order so the oldest entry is evicted
     * first once MAX_CACHE_TARGETS is reached.
     */
    private final Map<UUID, Sample> samples = new LinkedHashMap<>();
    /**
     * Unfinished checks per target ID; an entry means the last evaluate deferred, and its Progress
     * lets the next call resume where the saved-data pass stopped.
     */
    private final Map<UUID, Progress> pending = new LinkedHashMap<>();
    /**
     * Last origin and target center seen per target, from which per-tick velocities for
     * prefetching are derived.
     */
    private final Map<UUID, Motion> motion = new LinkedHashMap<>();
    /**
     * Random per instance; it keys this scanner when Terrain splits the step budget between active
     * scanners.
     */
    private final UUID scannerId = UUID.randomUUID();
    /**
     * Round-robin position in the full target list for the final pass of scan.
     */
    private int cursor;
    /**
     * Rotation position within the distance-sorted list of tracked targets.
     */
    private int trackedCursor;
    /**
     * Index after the last chosen discovery target; the next discovery is the first candidate at
     * or after it.
     */
    private int discoveryCursor;
    /**
     * Target whose discovery is running; null when none is, which also lifts the read freeze in
     * the round-robin pass.
     */
    @Nullable private UUID discoveryId;
    /**
     * Game tick when discoveryId was chosen, measured against DISCOVERY_TURN_TICKS.
     */
    private long discoveryStarted;

    public Set<UUID> scan(Level level, Vec3 origin, Set<UUID> own, List<Target> targets) {
        // Same as the five-argument scan with no priority targets.
        return scan(level, origin, own, targets, Set.of());
    }

    /** The locked target takes priority over the selected one. */
    public static Set<UUID> lockPriority(@Nullable UUID activeTarget, @Nullable UUID selected) {
        var priority = activeTarget != null ? activeTarget : selected;
        // The result is an immutable set of at most one ID.
        return priority == null ? Set.of() : Set.of(priority);
    }

    /** Forgets cached saved data for an unloaded chunk, on the server thread. */
    @SubscribeEvent
    public static void chunkUnloaded(ChunkEvent.Unload event) {
        // Only server levels have a Terrain entry, so other levels are ignored.
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        ChunkPos pos = event.getChunk().getPos();
        // The work is posted to the server's task queue rather than done inline, and a level with
        // no Terrain yet has nothing to forget.
        level.getServer().execute(() -> {
            var terrain = WORLDS.get(level);
            if (terrain != null) {
                terrain.chunkUnloaded(pos);
            }
        });
    }

    /**
     * Evaluate one target without waiting for the normal scan rotation, using the remaining terrain
     * budget of this tick.
     */
    public Result checkNow(Level level, Vec3 origin, Set<UUID> own, Target target) {
        // With raycasting switched off every target counts as visible.
        if (!FireControlSettings.radarRaycastEnabled()) {
            return Result.CLEAR;
        }
        var container = SubLevelContainer.getContainer(level);
        // Without a server level there is no terrain to read, so the target is reported as
        // blocked.
        if (!(container.getLevel() instanceof ServerLevel root)) {
            return Result.BLOCKED;
        }
        long now = root.getGameTime();
        var terrain = WORLDS.computeIfAbsent(root, Terrain::new);
        terrain.begin(now, scannerId);
        // The oldest pending entry is evicted when the map is full; the new Progress below
        // replaces any earlier one for this target, so the check restarts from the start of the
        // segment.
        if (pending.size() >= MAX_CACHE_TARGETS && !pending.containsKey(target.id)) {
            pending.remove(pending.keySet().iterator().next());
        }
        pending.put(target.id, new Progress(origin, target, own, now));

        // No motion prefetch here; an unfinished check stays pending.
        evaluate(root, terrain, origin, own, target, now, new HashSet<>(), false);
        // evaluate removes the pending entry only when clear finished, so an entry that remains
        // means the check deferred.
        if (pending.containsKey(target.id)) {
            return Result.PENDING;
        }
        // The sample written by evaluate decides between CLEAR and BLOCKED.
        var visible = samples.get(target.id);
        return visible != null && visible.visible ? Result.CLEAR : Result.BLOCKED;
    }

    public boolean isPending(UUID targetId) {
        return pending.containsKey(targetId);
    }

    /**
     * Returns the IDs currently visible. Work runs in this order: priority targets, one discovery
     * of a target without a usable sample, nearest tracked targets, then a round-robin pass over
     * all targets. Each pass stops when rays, steps or reads run out, and unfinished checks resume
     * in later scans.
     */
    public Set<UUID> scan(Level level, Vec3 origin, Set<UUID> own, List<Target> targets,
                          Set<UUID> priority) {
        // With raycasting disabled the caches are cleared and every target ID is returned as
        // visible.
        if (!FireControlSettings.radarRaycastEnabled()) {
            clear();
            var visible = new HashSet<UUID>();
            for (Target target : targets) {
                visible.add(target.id);
            }
            return visible;
        }
        var container = SubLevelContainer.getContainer(level);
        // With no server level or no targets, all per-target state and cursors are reset and
        // nothing is visible.
        if (!(container.getLevel() instanceof ServerLevel root) || targets.isEmpty()) {
            clear();
            return Set.of();
        }
        var terrain = WORLDS.computeIfAbsent(root, Terrain::new);
        long now = root.getGameTime();
        terrain.begin(now, scannerId);
        // Cache lifetime grows with the target count: up to 96 targets give 4 ticks, 100 give (100
        // + 31) / 32 = 4, 640 give 20, and any count above 640 stays at 20.
        int ttl = Math.min(20, Math.max(4, (targets.size() + 31) / 32));

        int total = targets.size();
        int rays = 0;
        int checked = 0;
        // The list may have shrunk since the last scan, so the cursor is wrapped into range;
        // floorMod also handles a negative value.
        discoveryCursor = Math.floorMod(discoveryCursor, total);
        // The running discovery keeps its claim only for DISCOVERY_TURN_TICKS ticks after it
        // began.
        boolean reservedActive = discoveryId != null && now >= discoveryStarted
                && now - discoveryStarted < DISCOVERY_TURN_TICKS;
        Target reserved = null;
        Target active = null;
        // Starts above every possible distance, which ranges from -total for priority targets to
        // total - 1, so the first candidate always replaces it.
        int activeDistance = total;
        int activeIndex = -1;
        int index = 0;
        // Every listed target ID, used afterwards to drop cache entries of targets that left the
        // list.
        var tracked = new ObjectOpenHashSet<UUID>(total);
        // IDs returned as visible; filled here with retained samples and updated by each evaluate.
        var fresh = new HashSet<UUID>();
        List<Target> tracking = new ArrayList<>();
        // Keep visible targets whose sample is current or still within motion limits; the others
        // are candidates for the single discovery of this scan.
        for (Target target : targets) {
            tracked.add(target.id);
            var sample = samples.get(target.id);
            boolean matches = sample != null && sample.matches(origin, target, now, ttl);
            if (sample != null && sample.visible && (matches || sample.retain(origin, target, now))) {
                fresh.add(target.id);
                tracking.add(target);
            } else if (!matches && reserved == null) {
                // Continue the running discovery, otherwise take the next target after the
                // discovery cursor, priority targets first.
                if (reservedActive && target.id.equals(discoveryId)) {
                    reserved = target;
                } else {
                    // Cyclic distance from the cursor, made negative for priority targets so they
                    // always win. With 10 targets and cursor 7, index 8 gives 1, index 2 gives 2 -
                    // 7 + 10 = 5, and a priority target at index 2 gives 5 - 10 = -5.
                    int distance = index - discoveryCursor;
                    if (distance < 0) {
                        distance += total;
                    }
                    if (priority.contains(target.id)) {
                        distance -= total;
                    }
                    if (distance < activeDistance) {
                        active = target;
                        activeDistance = distance;
                        activeIndex = index;
                    }
                }
            }
            index++;
        }
        // Entries for targets no longer listed are dropped from all three maps.
        samples.keySet().retainAll(tracked);
        pending.keySet().retainAll(tracked);
        motion.keySet().retainAll(tracked);
        // No discovery continues, so the best candidate found above starts a new one, or none when
        // every target is current or visible.
        if (reserved == null) {
            reserved = active;
            discoveryId = reserved == null ? null : reserved.id;
            if (reserved != null) {
                discoveryStarted = now;
                // The next discovery starts after this target.
                discoveryCursor = (activeIndex + 1) % total;
            }
        }
        // Tracked targets are refreshed nearest first, and at most MAX_RAYS_PER_SCAN of them are
        // considered.
        tracking.sort(Comparator.comparingDouble(
                target -> target.center.distanceToSqr(origin)));
        if (tracking.size() > MAX_RAYS_PER_SCAN) {
            tracking = tracking.subList(0, MAX_RAYS_PER_SCAN);
        }

        var attemptedFresh = new HashSet<UUID>();
        // While a discovery waits, priority checks may use only DISCOVERY_READS reads, leaving the
        // rest of the tick's reads to the discovery.
        if (reserved != null) {
            terrain.readLimit = DISCOVERY_READS;
        }
        if (!priority.isEmpty()) {
            // Priority targets other than the discovery are checked first.
            for (Target target : targets) {
                // Stops once the shared or local step budget is spent or the ray count is reached.
                if (!terrain.hasWork() || rays >= MAX_RAYS_PER_SCAN) {
                    break;
                }
                if (target == reserved || !priority.contains(target.id)) {
                    continue;
                }
                var sample = samples.get(target.id);
                if (sample != null && sample.matches(origin, target, now, ttl)) {
                    continue;
                }
                // Marked as attempted so the later passes do not evaluate it again in this scan,
                // even when it deferred.
                attemptedFresh.add(target.id);
                rays++;
                evaluate(root, terrain, origin, own, target, now, fresh);
            }
        }
        if (reserved != null && terrain.hasWork() && rays < MAX_RAYS_PER_SCAN) {
            // Without tracked targets discovery may use the full read limit, otherwise only
            // DISCOVERY_READS more.
            terrain.readLimit = tracking.isEmpty()
                    ? MAX_WORLD_READS : Math.min(MAX_WORLD_READS, terrain.reads + DISCOVERY_READS);
            attemptedFresh.add(reserved.id);
            rays++;
            evaluate(root, terrain, origin, own, reserved, now, fresh);
            // evaluate leaves the pending entry only when the check deferred.
            if (!pending.containsKey(reserved.id)) {
                // Discovery finished; a new one is picked next scan.
                discoveryId = null;
            }
        }
        // Tracked targets and the round-robin pass get the normal read limit again.
        terrain.readLimit = MAX_WORLD_READS;
        // Leave a quarter of the local budget for the round-robin pass below.
        int trackReserve = terrain.localRemaining / 4;
        // Refresh tracked targets, nearest first, in rotation.
        if (!tracking.isEmpty()) {
            trackedCursor = Math.floorMod(trackedCursor, tracking.size());
            // At most 32 rays overall, counting those spent above. The loop also stops once the
            // local budget falls to the reserve: with 4096 local steps left at this point, it
            // stops when 1024 or fewer remain.
            for (int count = 0; count < tracking.size() && rays < 32 && terrain.hasWork()
                    && terrain.localRemaining > trackReserve; count++) {
                // The cursor advances even past skipped targets, so the rotation continues in the
                // next scan.
                Target target = tracking.get(trackedCursor);
                trackedCursor = (trackedCursor + 1) % tracking.size();
                if (attemptedFresh.contains(target.id)) {
                    continue;
                }
                var sample = samples.get(target.id);
                if (sample != null && sample.matches(origin, target, now, ttl)) {
                    continue;
                }
                attemptedFresh.add(target.id);
                rays++;
                evaluate(root, terrain, origin, own, target, now, fresh);
            }
        }

        // Final pass: walks the whole list once from the saved cursor and checks anything not
        // attempted and not current, including blocked targets whose sample expired and tracked
        // targets beyond the earlier limits.
        cursor = Math.floorMod(cursor, total);
        while (checked < total && rays < MAX_RAYS_PER_SCAN && terrain.hasWork()) {
            Target target = targets.get(cursor);
            cursor = (cursor + 1) % total;
            checked++;
            if (attemptedFresh.contains(target.id)) {
                continue;
            }
            var sample = samples.get(target.id);
            if (sample != null && sample.matches(origin, target, now, ttl)) {
                continue;
            }
            rays++;
            if (discoveryId != null && !fresh.contains(target.id)) {
                // While a discovery is unresolved, targets not visible get no new reads.
                terrain.readLimit = terrain.reads;
            }
            evaluate(root, terrain, origin, own, target, now, fresh);
            // Restored after each target, so visible targets in this pass may still request reads.
            terrain.readLimit = MAX_WORLD_READS;
        }
        return fresh;
    }

    private void evaluate(ServerLevel root, Terrain terrain, Vec3 origin, Set<UUID> own,
                          Target target, long now, Set<UUID> fresh) {
        // Form used by scan, which also prefetches along the current and predicted lines of sight.
        evaluate(root, terrain, origin, own, target, now, fresh, true);
    }

    private void evaluate(ServerLevel root, Terrain terrain, Vec3 origin, Set<UUID> own,
                          Target target, long now, Set<UUID> fresh, boolean prefetchPrediction) {
        // maintaining marks a check of a target seen visible within 40 ticks with the same
        // members; it selects live-first checking below and counts reads against MAX_TRACK_READS.
        var accepted = samples.get(target.id);
        terrain.maintaining = accepted != null && accepted.visible
                && now >= accepted.tick && now - accepted.tick <= 40
                && accepted.members.equals(target.members);
        var progress = pending.get(target.id);
        // Keep unfinished progress while its geometry still matches or is within motion limits.
        if (progress == null
                || !progress.geometry.matches(origin, target, now, 40)
                        && !progress.geometry.withinMotion(origin, target, now)
                || !progress.own.equals(own)) {
            // A new Progress starts at fraction 0 with the current geometry; the map stays capped
            // by evicting its oldest entry.
            progress = new Progress(origin, target, own, now);
            if (pending.size() >= MAX_CACHE_TARGETS && !pending.containsKey(target.id)) {
                pending.remove(pending.keySet().iterator().next());
            }
            pending.put(target.id, progress);
        }

        try {
            // Continue with the geometry captured when the check started.
            var geometry = progress.geometry;
            // The ray is cast with the starting geometry even if the target has since moved
            // slightly, so the resumed fraction still refers to the same segment.
            var targetGeometry = new Target(target.id, geometry.center, geometry.bounds,
                    geometry.members);
            boolean clear = clear(root, terrain, geometry.origin, targetGeometry, own, progress,
                    // Check loaded chunks along the whole segment first when maintaining or
                    // when not predicting.
                    !prefetchPrediction || terrain.maintaining);
            // Reached only when clear returned; a Deferred jumps to the catch and leaves the
            // progress in place.
            pending.remove(target.id);
            if (samples.size() >= MAX_CACHE_TARGETS && !samples.containsKey(target.id)) {
                samples.remove(samples.keySet().iterator().next());
            }
            // A result for geometry that still matches counts as taken now; one computed for older
            // geometry keeps the start tick, so it ages out sooner. For example, a check begun at
            // tick 200 and finished at 210 after the target moved a block is stored with tick 200.
            long resultTick = geometry.matches(origin, target, now, 40) ? now : geometry.tick;
            var result = new Sample(geometry.origin, geometry.center, geometry.bounds,
                    geometry.members, resultTick, clear);
            samples.put(target.id, result);
            // A clear result counts as visible only if it is within motion limits of the current
            // geometry; otherwise the target is removed from the returned set.
            if (clear && result.retain(origin, target, now)) {
                fresh.add(target.id);
            } else {
                fresh.remove(target.id);
            }
        } catch (Deferred ignored) {
            // Out of budget or waiting for a read; the check stays pending.
        }
        // Runs whether the check finished or deferred, so prefetching uses any budget still left.
        if (prefetchPrediction) {
            prefetchMotion(root, terrain, origin, target, now, accepted);
        }
    }

    /**
     * Records the source and target motion and, for a visible moving target, prefetches terrain
     * along the current and predicted lines of sight.
     */
    private void prefetchMotion(ServerLevel root, Terrain terrain, Vec3 origin, Target target,
                                long now, @Nullable Sample accepted) {
        var previous = motion.get(target.id);
        // Motion is recorded at most once per tick for each target.
        if (previous != null && now == previous.tick) {
            return;
        }
        Vec3 sourceVelocity = Vec3.ZERO;
        Vec3 targetVelocity = Vec3.ZERO;
        // Velocity is derived only from a previous record at most 20 ticks old, within 128 blocks
        // for the source and 256 for the target. For example, an origin that moved 6 blocks in 3
        // ticks gives 2 blocks per tick.
        if (previous != null && now > previous.tick && now - previous.tick <= 20
                && origin.distanceToSqr(previous.origin) <= 128.0 * 128.0
                && target.center.distanceToSqr(previous.center) <= 256.0 * 256.0) {
            sourceVelocity = origin.subtract(previous.origin).scale(1.0 / (now - previous.tick));
            targetVelocity = target.center.subtract(previous.center)
                    .scale(1.0 / (now - previous.tick));
        }
        if (motion.size() >= MAX_CACHE_TARGETS && !motion.containsKey(target.id)) {
            motion.remove(motion.keySet().iterator().next());
        }
        motion.put(target.id, new Motion(origin, target.center, now, sourceVelocity, targetVelocity));
        // Prefetching is limited to targets whose accepted sample is still visible within motion
        // limits. It is skipped when the summed squared speeds are below 1.0E-4, about 0.01 blocks
        // per tick.
        if (accepted == null || !accepted.retain(origin, target, now)
                || sourceVelocity.lengthSqr() + targetVelocity.lengthSqr() < 1.0E-4) {
            return;
        }
        // Prefetch the line of sight now and two ticks ahead.
        for (int horizon : new int[]{0, 2}) {
            if (!terrain.hasWork() || !terrain.canRequest()) {
                break;
            }
            var projectedOrigin = origin.add(sourceVelocity.scale(horizon));
            var projectedTarget = target.center.add(targetVelocity.scale(horizon));
            // The projected segment is cropped to the build height; a null crop leaves nothing to
            // prefetch for that horizon.
            Vec3[] crop = OpticalVisibilityRaycast.crop(projectedOrigin, projectedTarget,
                    new AABB(-3.0E7, root.getMinBuildHeight(), -3.0E7,
                            3.0E7, root.getMaxBuildHeight(), 3.0E7));
            if (crop == null) {
                continue;
            }
            var direction = crop[1].subtract(crop[0]);
            // The epsilon matches the one terrainClear uses to probe just inside each section. A
            // Deferred here comes from the step budget, so the remaining horizon is skipped.
            try {
                prefetch(root, terrain, crop[0], direction, 0.0,
                        1.0E-8 / Math.max(1.0, direction.length()));
            } catch (Deferred ignored) {
                break;
            }
        }
    }

    public void clear() {
        // Resets all per-target state and cursors, so the next discovery starts from the first
        // target.
        samples.clear();
        pending.clear();
        motion.clear();
        discoveryCursor = 0;
        trackedCursor = 0;
        cursor = 0;
        discoveryId = null;
    }

    private static boolean clear(ServerLevel root, Terrain terrain, Vec3 from, Target target,
                                 Set<UUID> own, Progress progress, boolean prioritizeLiveWork) {
        // Returns true only if neither terrain nor any other sub-level blocks the segment. A
        // Deferred thrown inside propagates to evaluate, with progress.fraction recording how far
        // the saved-data pass got.
        var delta = target.center.subtract(from);
        double length = delta.length();
        // A zero-length or non-finite segment is reported as blocked.
        if (!Double.isFinite(length) || length < 1.0E-6) {
            return false;
        }
        // The ray stops just short of the target center, by 1 percent of its length capped at 0.2
        // blocks: 10 blocks away it ends 0.1 short, 50 blocks away 0.2 short.
        var to = target.center.subtract(delta.scale(Math.min(0.2, length * 0.01) / length));
        // The block containing the radar origin is ignored by every terrain traversal.
        var sourceBlock = BlockPos.containing(from);

        // Horizontal limits of 3.0E7 either way with the level's build height; a null crop skips
        // both terrain passes and goes straight to sub-levels.
        var bounds = new AABB(-3.0E7, root.getMinBuildHeight(), -3.0E7,
                3.0E7, root.getMaxBuildHeight(), 3.0E7);
        var crop = OpticalVisibilityRaycast.crop(from, to, bounds);
        if (crop != null) {
            // Loaded chunks first, then saved sections from the verified fraction on.
            double checkedLiveThrough = prioritizeLiveWork ? 1.0 : progress.fraction;
            // The first pass checks loaded chunks again from 0 up to checkedLiveThrough on every
            // call. The second resumes saved data at progress.fraction and skips loaded chunks the
            // first pass covered. With prioritizeLiveWork the first pass covers the whole segment
            // before any saved read is tried.
            if (!terrainClear(root, terrain, crop[0], crop[1], sourceBlock, progress, true,
                    checkedLiveThrough)
                    || !terrainClear(root, terrain, crop[0], crop[1], sourceBlock, progress, false,
                            checkedLiveThrough)) {
                return false;
            }
        }

        // Other sub-levels along the line, except the radar's own and the target's.
        for (SubLevel other : SubLevelContainer.getContainer(root)
                .queryIntersecting(new BoundingBox3d(from, to))) {
            // Sub-levels are checked after terrain and from scratch on every call; each one costs
            // a step even when skipped.
            terrain.step();
            if (other == null || other.isRemoved() || own.contains(other.getUniqueId())
                    || target.members.contains(other.getUniqueId())) {
                continue;
            }
            var plotBounds = other.getPlot().getBoundingBox();
            // Plots whose box has a minimum above its maximum on any axis are skipped.
            if (plotBounds.minX() > plotBounds.maxX()
                    || plotBounds.minY() > plotBounds.maxY()
                    || plotBounds.minZ() > plotBounds.maxZ()) {
                continue;
            }
            // The segment is moved into the plot's local space through the inverse of its logical
            // pose and cropped to the plot box, whose maximum is widened by one so the last block
            // row is included.
            Pose3d pose = other.logicalPose();
            Vec3[] local = OpticalVisibilityRaycast.crop(
                    pose.transformPositionInverse(from),
                    pose.transformPositionInverse(to),
                    new AABB(plotBounds.minX(), plotBounds.minY(), plotBounds.minZ(),
                            plotBounds.maxX() + 1.0, plotBounds.maxY() + 1.0,
                            plotBounds.maxZ() + 1.0));
            if (local == null) {
                continue;
            }
            var plot = OpticalVisibilityRaycast.loadedView(root, other.getPlot());
            // No source block is excluded inside another sub-level.
            if (blocked(plot, local[0], local[1], null, terrain)) {
                return false;
            }
        }
        return true;
    }

    private static boolean terrainClear(ServerLevel root, Terrain terrain, Vec3 from, Vec3 to,
                                        BlockPos sourceBlock, Progress progress,
                                        boolean loadedOnly, double checkedLiveThrough) {
        var delta = to.subtract(from);
        // epsilon is a tiny parameter step, 1.0E-8 divided by the segment length when that exceeds
        // one block, used to probe just past t into the next section.
        double epsilon = 1.0E-8 / Math.max(1.0, delta.length());
        // The loaded pass always starts at 0 and ends at checkedLiveThrough; the saved pass
        // resumes at the verified fraction and runs to the end.
        double t = loadedOnly ? 0.0 : progress.fraction;
        double last = loadedOnly ? checkedLiveThrough : 1.0;
        while (t < last) {
            terrain.step();
            double probe = Math.min(last, t + epsilon);
            // Section coordinates of the point just past t: floor, then a shift by 4, turns block
            // coordinates into 16-block sections, so x = -0.5 floors to -1 and lies in section -1.
            int chunkX = (int) Math.floor(from.x + delta.x * probe) >> 4;
            int chunkY = (int) Math.floor(from.y + delta.y * probe) >> 4;
            int chunkZ = (int) Math.floor(from.z + delta.z * probe) >> 4;
            // exit is the parameter at which the ray first leaves this section on any axis, capped
            // at last.
            double exit = Math.min(last, Math.min(boundary(from.x, delta.x, chunkX),
                    Math.min(boundary(from.y, delta.y, chunkY),
                            boundary(from.z, delta.z, chunkZ))));
            // Rounding can leave exit at or behind t; a forced 1.0E-7 advance keeps the loop
            // moving.
            if (exit <= t) {
                exit = Math.min(last, t + 1.0E-7);
            }
            PalettedContainer<BlockState> states;
            try {
                var loaded = root.getChunkSource().getChunkNow(chunkX, chunkZ);
                if (loaded != null) {
                    // In the saved pass, a loaded chunk before checkedLiveThrough was already
                    // covered by the loaded pass; sections outside the build height hold nothing.
                    if (!loadedOnly && t < checkedLiveThrough
                            || chunkY < root.getMinSection() || chunkY >= root.getMaxSection()) {
                        states = null;
                    } else {
                        // A loaded chunk makes any cached saved copy of it obsolete.
                        terrain.forgetLoaded(chunkX, chunkZ);
                        states = loaded.getSection(root.getSectionIndexFromSectionY(chunkY))
                                .getStates();
                    }
                } else {
                    // Only the block layers the ray crosses in this section are passed, so a
                    // cached column summary can rule the section out without a read.
                    states = loadedOnly ? null : terrain.savedSection(root, chunkX, chunkY, chunkZ,
                            layerMask(from.y + delta.y * t, from.y + delta.y * exit, chunkY));
                }
            } catch (Deferred deferred) {
                // Prefetch the sections ahead before giving up for this tick.
                prefetch(root, terrain, from, delta, exit, epsilon);
                // progress.fraction still points at the start of this section, so the next call
                // retries it.
                throw deferred;
            }
            // maybeHas checks the palette, so a section without any non-air, non-liquid state is
            // skipped without a block traversal.
            if (states != null && states.maybeHas(RadarVisibility::potentialBlocker)) {
                // A view confined to this one section: everything outside it, and the radar's own
                // block, reads as air, so neighbouring sections are left to their own iterations.
                BlockGetter view = new BlockGetter() {
                    @Override
                    public BlockState getBlockState(BlockPos pos) {
                        if (pos.getX() >> 4 == chunkX && pos.getY() >> 4 == chunkY
                                && pos.getZ() >> 4 == chunkZ && !pos.equals(sourceBlock)) {
                            return states.get(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
                        }
                        return Blocks.AIR.defaultBlockState();
                    }

                    @Override
                    @Nullable
                    public BlockEntity getBlockEntity(BlockPos pos) {
                        return null;
                    }

                    @Override
                    public FluidState getFluidState(BlockPos pos) {
                        return getBlockState(pos).getFluidState();
                    }

                    @Override
                    public int getHeight() {
                        return root.getHeight();
                    }

                    @Override
                    public int getMinBuildHeight() {
                        return root.getMinBuildHeight();
                    }
                };
                // The traversal covers only the sub-segment from t to exit.
                if (blocked(view, from.add(delta.scale(t)), from.add(delta.scale(exit)),
                        sourceBlock, terrain)) {
                    return false;
                }
            }
            t = exit;
            // Only the saved pass records progress, and only after the section has been fully
            // checked.
            if (!loadedOnly) {
                progress.fraction = t;
            }
        }
        return true;
    }

    private static void prefetch(ServerLevel root, Terrain terrain, Vec3 from, Vec3 delta,
                                 double cursor, double epsilon) {
        // Requests sections ahead along the segment from cursor, up to 256 sections or until the
        // step budget or read allowance runs out. A Deferred from a pending read is swallowed so
        // later sections are still requested, but terrain.step can still throw out of here.
        int sectors = 0;
        while (sectors < 256 && cursor < 1.0 && terrain.hasWork() && terrain.canRequest()) {
            terrain.step();
            double probe = Math.min(1.0, cursor + epsilon);
            int chunkX = (int) Math.floor(from.x + delta.x * probe) >> 4;
            int chunkY = (int) Math.floor(from.y + delta.y * probe) >> 4;
            int chunkZ = (int) Math.floor(from.z + delta.z * probe) >> 4;
            double exit = Math.min(1.0, Math.min(boundary(from.x, delta.x, chunkX),
                    Math.min(boundary(from.y, delta.y, chunkY),
                            boundary(from.z, delta.z, chunkZ))));
            try {
                // section returns live data for loaded chunks, so only unloaded ones cost a read.
                terrain.section(root, chunkX, chunkY, chunkZ,
                        layerMask(from.y + delta.y * cursor, from.y + delta.y * exit, chunkY));
            } catch (Deferred ignored) {
            }
            // Same forced advance as in terrainClear when exit does not move past cursor.
            cursor = exit > cursor ? exit : Math.min(1.0, cursor + 1.0E-7);
            sectors++;
        }
    }

    private static double boundary(double origin, double direction, int section) {
        // Gives the parameter at which the ray reaches the far face of the section on one axis:
        // origin 5, direction 20 and section 0 give edge 16 and (16 - 5) / 20 = 0.55. A near-zero
        // component never crosses a face and yields infinity.
        if (Math.abs(direction) < 1.0E-12) {
            return Double.POSITIVE_INFINITY;
        }
        double edge = (direction > 0 ? section + 1.0 : section) * 16.0;
        return (edge - origin) / direction;
    }

    /** Bit mask of the block layers within a section touched between two heights. */
    private static int layerMask(double firstY, double lastY, int sectionY) {
        // Both heights become layer indices inside the section, clamped to 0 to 15. For heights
        // 35.2 and 38.9 in section 2, min is 3 and max is 6.
        int min = Math.max(0, Math.min(15,
                (int) Math.floor(Math.min(firstY, lastY)) - sectionY * 16));
        int max = Math.max(0, Math.min(15,
                (int) Math.floor(Math.max(firstY, lastY)) - sectionY * 16));
        // Shifts bind tighter than the and, so the mask keeps bits min through max: (0xFFFF << 3)
        // & (0xFFFF >>> 9) sets bits 3 to 6, that is 0x78.
        return 0xFFFF << min & 0xFFFF >>> 15 - max;
    }

    static boolean potentialBlocker(BlockState state) {
        // Anything except air and liquid blocks may stop a ray; whether it actually does is
        // decided by the collision shape in blocked.
        return !state.isAir() && !(state.getBlock() instanceof LiquidBlock);
    }

    private static boolean blocked(BlockGetter level, Vec3 from, Vec3 to,
                                   @Nullable BlockPos sourceBlock, Terrain terrain) {
        // Each visited block costs a step, so a long traversal can throw Deferred midway. The
        // first block whose non-empty collision shape the segment clips ends the walk with a hit;
        // the miss function returns null, so no hit means clear.
        var hit = BlockGetter.traverseBlocks(from, to, level, (view, pos) -> {
            terrain.step();
            if (pos.equals(sourceBlock)) {
                return null;
            }
            BlockState state = view.getBlockState(pos);
            if (!potentialBlocker(state)) {
                return null;
            }
            var shape = state.getCollisionShape(view, pos, CollisionContext.empty());
            if (shape.isEmpty()) {
                return null;
            }
            return shape.clip(from, to, pos);
        }, unused -> null);
        return hit != null;
    }

    /** Per-level step budget and saved-terrain caches shared by all scanners. */
    private static final class Terrain {
        /**
         * Region folder of this level's dimension, used only for header reads.
         */
        private final Path regionFolder;
        /**
         * LRU caches keyed by packed coordinates: region headers by region, read requests and
         * column summaries by chunk. getAndMoveToLast touches an entry and removeFirst drops the
         * least recently used one.
         */
        private final Long2ObjectLinkedOpenHashMap<RegionHeader> regions =
                new Long2ObjectLinkedOpenHashMap<>();
        private final Long2ObjectLinkedOpenHashMap<Saved> saved =
                new Long2ObjectLinkedOpenHashMap<>();
        private final Long2ObjectLinkedOpenHashMap<ColumnSummary> columns =
                new Long2ObjectLinkedOpenHashMap<>();
        /**
         * Decremented from completion callbacks that can run on decoder threads, so the count is
         * atomic.
         */
        private final AtomicInteger inFlight = new AtomicInteger();
        /**
         * Scanner ID to the last tick it began, used to count active scanners for the budget
         * split.
         */
        private final Map<UUID, Long> scanners = new HashMap<>();
        private long tick = Long.MIN_VALUE;
        /**
         * Steps left this tick for all scanners of the level.
         */
        private int remaining;
        /**
         * Steps left for the current call; every begin resets it.
         */
        private int localRemaining;
        /**
         * Read requests issued this tick by all scanners.
         */
        private int reads;
        /**
         * Reads issued this tick while maintaining a visible target.
         */
        private int trackReads;
        /**
         * Current cap on reads, lowered temporarily by scan.
         */
        private int readLimit;
        private boolean maintaining;

        Terrain(ServerLevel level) {
            // Standard dimension storage folder with its region subfolder.
            regionFolder = DimensionType.getStorageFolder(level.dimension(),
                    level.getServer().getWorldPath(LevelResource.ROOT)).resolve("region");
        }

        void begin(long tick, UUID scannerId) {
            // Reset the shared budget once per tick and drop scanners idle for over 40 ticks
            // or seen in a later tick.
            if (this.tick != tick) {
                this.tick = tick;
                remaining = MAX_WORLD_STEPS;
                trackReads = 0;
                reads = 0;
                scanners.values().removeIf(last -> tick < last || tick - last > 40);
            }
            scanners.put(scannerId, tick);
            // Split the step budget between the active scanners.
            localRemaining = Math.max(1, Math.min(MAX_WORLD_STEPS / 4, MAX_WORLD_STEPS / scanners.size()));
            readLimit = MAX_WORLD_READS;
        }

        boolean hasWork() {
            return remaining > 0 && localRemaining > 0;
        }

        boolean canRequest() {
            // A read may start only while under this call's read limit, with fewer than
            // MAX_PENDING_READS in flight, and, when maintaining, fewer than MAX_TRACK_READS
            // maintaining reads this tick.
            return reads < readLimit && inFlight.get() < MAX_PENDING_READS
                    && (!maintaining || trackReads < MAX_TRACK_READS);
        }

        /** Counts a read request and keeps it in flight until its future completes. */
        private void trackRequest(CompletableFuture<?> future) {
            reads++;
            if (maintaining) {
                trackReads++;
            }
            inFlight.incrementAndGet();
            // The counter drops when the future completes, whether normally or with a failure.
            future.whenComplete((ignored, failure) -> inFlight.decrementAndGet());
        }

        /** Drops cached data for the chunk and stops its region header from proving absence. */
        void chunkUnloaded(ChunkPos chunk) {
            forgetLoaded(chunk.x, chunk.z);
            // The region header may predate this chunk's save.
            var region = regions.get(ChunkPos.asLong(chunk.getRegionX(), chunk.getRegionZ()));
            if (region != null) {
                // The unloaded bit set is handed on to refreshed headers of the same region, so it
                // keeps forcing reads for this chunk.
                region.unloaded.set(RegionHeader.index(chunk.x, chunk.z));
            }
        }

        /** Loaded chunks are read live, so their saved data is dropped. */
        void forgetLoaded(int chunkX, int chunkZ) {
            long chunk = ChunkPos.asLong(chunkX, chunkZ);
            // The isEmpty checks skip the hash lookup when nothing is cached.
            if (!saved.isEmpty()) {
                saved.remove(chunk);
            }
            if (!columns.isEmpty()) {
                columns.remove(chunk);
            }
        }

        void step() {
            // Both budgets are decremented; the first to go negative ends the current walk with
            // Deferred. By short-circuiting, the local count is left alone once the shared one is
            // exhausted.
            if (--remaining < 0 || --localRemaining < 0) {
                throw Deferred.INSTANCE;
            }
        }

        @Nullable
        PalettedContainer<BlockState> section(ServerLevel level, int chunkX, int sectionY,
                                              int chunkZ, int layerMask) {
            if (sectionY < level.getMinSection() || sectionY >= level.getMaxSection()) {
                return null;
            }
            var loaded = level.getChunkSource().getChunkNow(chunkX, chunkZ);
            if (loaded != null) {
                forgetLoaded(chunkX, chunkZ);
                return loaded.getSection(level.getSectionIndexFromSectionY(sectionY)).getStates();
            }
            return savedSection(level, chunkX, sectionY, chunkZ, layerMask);
        }

        @Nullable
        PalettedContainer<BlockState> savedSection(ServerLevel level, int chunkX, int sectionY,
                                                   int chunkZ, int layerMask) {
            if (sectionY < level.getMinSection() || sectionY >= level.getMaxSection()) {
                return null;
            }
            long chunk = ChunkPos.asLong(chunkX, chunkZ);
            // A column summary idle for over 100 ticks, or from a later tick, is dropped; a live
            // one can rule out this section without touching the read cache.
            var summary = columns.getAndMoveToLast(chunk);
            boolean expiredSummary = summary != null
                    && (tick < summary.accessed || tick - summary.accessed > 100);
            if (expiredSummary) {
                columns.remove(chunk);
            } else if (summary != null) {
                summary.accessed = tick;
                if (!summary.intersects(sectionY, layerMask)) {
                    // No blocking layer in the traversed part of this section.
                    return null;
                }
            }
            var request = saved.getAndMoveToLast(chunk);
            // Finished requests expire after 100 idle ticks; a failed read, with a null result, is
            // tried again 100 ticks after its request and a missing chunk 20 ticks after.
            if (request != null && request.future.isDone()) {
                boolean expired = tick < request.accessed
                        || tick - request.accessed > 100
                        // Failed reads and missing chunks are retried after a while.
                        || request.future.getNow(null) == null
                                && tick - request.requested > 100
                        || request.future.getNow(null) == MISSING_CHUNK
                                && tick - request.requested > 20;
                if (expired) {
                    saved.remove(chunk);
                    request = null;
                }
            }
            if (request == null) {
                // The region header shows the chunk was never saved, so there is nothing to read
                // or block.
                if (absentFromRegion(chunkX, chunkZ)) {
                    return null;
                }
                if (!canRequest()) {
                    throw Deferred.INSTANCE;
                }
                // The read cache holds at most 512 chunks; eviction walks from the least recently
                // used end and removes only completed requests.
                if (saved.size() >= 512) {
                    // Evict finished requests to make room; wait if all are still in flight.
                    var iterator = saved.values().iterator();
                    while (saved.size() >= 512 && iterator.hasNext()) {
                        if (iterator.next().future.isDone()) {
                            iterator.remove();
                        }
                    }
                    if (saved.size() >= 512) {
                        throw Deferred.INSTANCE;
                    }
                }
                // Read the chunk asynchronously and decode it on the decoder threads.
                CompletableFuture<RocketTerrainCache.Snapshot> future =
                        level.getChunkSource().chunkMap.read(new ChunkPos(chunkX, chunkZ))
                                .thenApplyAsync(tag -> tag.isEmpty() ? MISSING_CHUNK
                                                : RocketTerrainCache.decodeSections(tag.get()),
                                        TERRAIN_DECODER)
                                .exceptionally(failure -> null);
                request = new Saved(tick, future);
                // The wrapped future from Saved is tracked, so a read stays in flight until its
                // column summary is built.
                trackRequest(request.future);
                saved.putAndMoveToLast(chunk, request);
            }
            request.accessed = tick;
            // A read still running defers this walk; the request stays cached for the next call.
            if (!request.future.isDone()) {
                throw Deferred.INSTANCE;
            }
            var snapshot = request.future.getNow(null);
            // A failed read also defers, until the expiry rule above lets it be requested again.
            if (snapshot == null) {
                throw Deferred.INSTANCE;
            }
            if (snapshot == MISSING_CHUNK) {
                return null;
            }
            // The summary is registered so later calls can skip this column's empty layers before
            // any read-cache lookup; at most 8192 summaries are kept.
            request.column.accessed = tick;
            columns.putAndMoveToLast(chunk, request.column);
            if (columns.size() > 8192) {
                columns.removeFirst();
            }
            if (!request.column.intersects(sectionY, layerMask)) {
                return null;
            }
            // Snapshot keys are section Y masked to 0 to 255, so section -4 is looked up as 252.
            return snapshot.sections().get(sectionY & 255);
        }

        private boolean absentFromRegion(int chunkX, int chunkZ) {
            // True only when a readable region header says the chunk has no data; a missing region
            // file counts as empty, so every chunk in it is absent.
            int regionX = chunkX >> 5;
            int regionZ = chunkZ >> 5;
            long region = ChunkPos.asLong(regionX, regionZ);
            var header = regions.getAndMoveToLast(region);
            int at = RegionHeader.index(chunkX, chunkZ);
            if (header != null && header.unloaded.get(at)) {
                // Unloaded since the header was read, so it may have been saved since.
                return false;
            }
            // A completed header older than 100 ticks is read again when a request is allowed;
            // otherwise the stale one stays in use.
            boolean expired = header != null && header.present.isDone()
                    && (tick < header.requested || tick - header.requested > 100);
            if (header == null || (expired && canRequest())) {
                // Only a region with no header at all has to wait for a read slot.
                if (!canRequest()) {
                    throw Deferred.INSTANCE;
                }
                Path file = regionFolder.resolve("r." + regionX + "." + regionZ + ".mca");
                var future = CompletableFuture.supplyAsync(
                        () -> RegionHeader.read(file), TERRAIN_DECODER)
                        .exceptionally(failure -> RegionHeader.UNREADABLE);
                trackRequest(future);
                // The new header carries the previous result, so answers continue while the new
                // read is in flight.
                header = new RegionHeader(tick, future, header);
                regions.putAndMoveToLast(region, header);
                if (regions.size() > 512) {
                    regions.removeFirst();
                }
            }
            // Falls back to the previous result until the new read completes; with neither, the
            // walk defers.
            var present = header.present.getNow(header.previous);
            if (present == null) {
                throw Deferred.INSTANCE;
            }
            // UNREADABLE is told apart from EMPTY by identity, since both are empty bit sets; an
            // unreadable header never proves absence.
            return present != RegionHeader.UNREADABLE && !present.get(at);
        }
    }

    /** Which chunks of a region file hold data, read from the file's offset table. */
    private static final class RegionHeader {
        private static final int CHUNKS_PER_REGION = 1024;
        /**
         * Both are empty and shared; only reference comparison distinguishes a missing or empty
         * file from one that could not be read.
         */
        private static final BitSet EMPTY = new BitSet();
        private static final BitSet UNREADABLE = new BitSet();

        final long requested;
        final CompletableFuture<BitSet> present;
        @Nullable final BitSet previous;
        /**
         * Chunks unloaded since a header of this region was read; shared with later headers of the
         * region.
         */
        final BitSet unloaded;

        RegionHeader(long requested, CompletableFuture<BitSet> present,
                     @Nullable RegionHeader previous) {
            this.requested = requested;
            this.present = present;
            // The old header's result is kept only if its read had already completed.
            this.previous = previous == null ? null : previous.present.getNow(null);
            this.unloaded = previous == null ? new BitSet() : previous.unloaded;
        }

        static int index(int chunkX, int chunkZ) {
            // Position in the region's 32 by 32 table, rows by z: chunk (33, 2) gives 2 * 32 + 1 =
            // 65.
            return (chunkZ & 31) * 32 + (chunkX & 31);
        }

        static BitSet read(Path file) {
            // Reads the region file's 4096-byte location table of 1024 big-endian ints; a nonzero
            // entry means that chunk has stored data.
            try (var input = Files.newInputStream(file)) {
                byte[] bytes = input.readNBytes(CHUNKS_PER_REGION * Integer.BYTES);
                // A zero-length file holds no chunks; a file shorter than the table is treated as
                // unreadable.
                if (bytes.length == 0) {
                    return EMPTY;
                }
                if (bytes.length < CHUNKS_PER_REGION * Integer.BYTES) {
                    return UNREADABLE;
                }
                var offsets = ByteBuffer.wrap(bytes).asIntBuffer();
                var result = new BitSet(CHUNKS_PER_REGION);
                for (int i = 0; i < CHUNKS_PER_REGION; i++) {
                    if (offsets.get(i) != 0) {
                        result.set(i);
                    }
                }
                return result;
            } catch (NoSuchFileException missing) {
                // A missing region file means none of its chunks were saved.
                return EMPTY;
            } catch (IOException | SecurityException failed) {
                return UNREADABLE;
            }
        }
    }

    /** Per-section masks of the block layers of a saved column that may block a ray. */
    private static final class ColumnSummary {
        /**
         * Tick of last use, compared against the 100-tick expiry in savedSection.
         */
        long accessed;
        final int minSection;
        final short[] layers;

        ColumnSummary(RocketTerrainCache.Snapshot snapshot, long tick) {
            accessed = tick;
            // Keys are unsigned bytes; casting back to byte recovers the signed section Y, so key
            // 252 becomes section -4. An empty snapshot gives minSection 0 and maxSection 0, hence
            // no layers.
            minSection = snapshot.sections().keySet().stream()
                    .mapToInt(key -> (byte) key.intValue()).min().orElse(0);
            int maxSection = snapshot.sections().keySet().stream()
                    .mapToInt(key -> (byte) key.intValue()).max().orElse(-1) + 1;
            // Sections missing between min and max keep mask 0 and never intersect.
            layers = new short[maxSection - minSection];
            for (int sectionY = minSection; sectionY < maxSection; sectionY++) {
                var states = snapshot.sections().get(sectionY & 255);
                if (states != null) {
                    layers[sectionY - minSection] = (short) solidLayers(states);
                }
            }
        }

        boolean intersects(int sectionY, int mask) {
            int index = sectionY - minSection;
            // Sections outside the saved range are treated as holding nothing.
            return index >= 0 && index < layers.length && (layers[index] & mask) != 0;
        }

        private static int solidLayers(PalettedContainer<BlockState> states) {
            // Bit y is set when any block in layer y may block a ray.
            if (!states.maybeHas(RadarVisibility::potentialBlocker)) {
                return 0;
            }
            // A palette of only blockers makes every layer solid.
            if (!states.maybeHas(state -> !RadarVisibility.potentialBlocker(state))) {
                return 0xFFFF;
            }
            int result = 0;
            // The labelled continue moves on to the next layer at the first blocker found.
            layers:
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        if (RadarVisibility.potentialBlocker(states.get(x, y, z))) {
                            result |= 1 << y;
                            continue layers;
                        }
                    }
                }
            }
            return result;
        }
    }

    /** Last observed origin and target center with their derived velocities per tick. */
    private record Motion(Vec3 origin, Vec3 center, long tick,
                          Vec3 sourceVelocity, Vec3 targetVelocity) {
    }

    /**
     * One saved-chunk read: its request tick, its result future and, once decoded, a summary of
     * its solid layers.
     */
    private static final class Saved {
        final long requested;
        final CompletableFuture<RocketTerrainCache.Snapshot> future;
        /**
         * Tick of last use; requests idle for over 100 ticks expire.
         */
        long accessed;
        ColumnSummary column;

        Saved(long requested, CompletableFuture<RocketTerrainCache.Snapshot> future) {
            this.requested = requested;
            accessed = requested;
            // The summary step is part of the stored future, so once the future is done with a
            // real snapshot the summary step has already run.
            this.future = future.thenApplyAsync(snapshot -> {
                if (snapshot != null && snapshot != MISSING_CHUNK) {
                    // Summarize the decoded sections off the server thread.
                    column = new ColumnSummary(snapshot, requested);
                }
                return snapshot;
            }, TERRAIN_DECODER).exceptionally(failure -> null);
        }
    }

    /** Captured geometry, own set and verified fraction of one unfinished target check. */
    private static final class Progress {
        final Sample geometry;
        final Set<UUID> own;
        /**
         * Portion of the cropped segment, from 0 to 1, already verified by the saved-data pass;
         * terrainClear advances it after each finished section.
         */
        double fraction;

        Progress(Vec3 origin, Target target, Set<UUID> own, long tick) {
            geometry = new Sample(origin, target.center, target.bounds, target.members, tick, false);
            // The own set is copied, so later changes to the caller's set do not affect the
            // comparison in evaluate.
            this.own = Set.copyOf(own);
        }
    }

    /** Stackless signal that the budget ran out or a read is still pending. */
    private static final class Deferred extends RuntimeException {
        /**
         * One shared instance is thrown everywhere; callers catch it only to stop work for this
         * call.
         */
        static final Deferred INSTANCE = new Deferred();

        private Deferred() {
            // With suppression and stack traces disabled, the shared instance is cheap to throw.
            super(null, null, false, false);
        }
    }
}
