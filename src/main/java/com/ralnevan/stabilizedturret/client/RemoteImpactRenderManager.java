/*
 * Keeps a client-side cache of chunks captured for missile impact regions that lie beyond the
 * player's own chunk storage, and turns their non-air sections into extra render sections.
 * handleRegion adds, replaces or removes one square region per missile id. replaceChunk captures
 * chunk packets inside any region's load square, and each region records the non-air section keys
 * of cached chunks in its smaller render square as candidates, reference-counted in a shared map
 * so overlapping regions share one render section. Each frame appendVisibleSections filters
 * candidates by player distance, camera position and frustum, creates a few render buffers per
 * game tick, and appends the ready ones to the renderer's list. Most public entry points first
 * call ensureLevel, which wipes all state when the client level changes.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.mixin.client.LevelRendererRemoteImpactAccessor;
import com.ralnevan.stabilizedturret.network.MissileImpactRegionPayload;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Client-only remote chunk and chunk-section cache for missile impact areas.
 *
 * <p>Only chunks inside the load radius of an active impact region are retained.</p>
 */
public final class RemoteImpactRenderManager {
    // Limits how many new render sections are created per game tick.
    private static final int MAX_NEW_SECTIONS_PER_TICK = 3;

    /**
     * One region per missile id; a new payload for the same id replaces the previous region.
     */
    private static final Map<UUID, Region> REGIONS = new HashMap<>();
    /**
     * Captured chunks keyed by ChunkPos.asLong; entries stay cached even if the player later moves
     * close enough that getChunk stops returning them.
     */
    private static final Map<Long, LevelChunk> CHUNKS = new HashMap<>();
    /**
     * Section keys from SectionPos.asLong, shared by all regions; a RemoteSection's references
     * count how many regions' candidate sets hold its key.
     */
    private static final Map<Long, RemoteSection> SECTIONS = new HashMap<>();
    /**
     * Rebuilt by refreshVisibleSections and kept sorted nearest-first, so the per-tick allocation
     * budget goes to sections closest to an impact center.
     */
    private static final ObjectArrayList<RemoteSection> VISIBLE_SECTIONS = new ObjectArrayList<>();
    /**
     * Identity set of the render sections appended to the caller's list last frame, so the next
     * call can strip exactly those objects before appending again.
     */
    private static final Set<SectionRenderDispatcher.RenderSection> LAST_APPENDED =
            Collections.newSetFromMap(new IdentityHashMap<>());

    @Nullable private static ClientLevel level;
    /**
     * Bumped on every candidate change; when it differs from visibleGeneration, the visible list
     * is rebuilt even within the same game tick.
     */
    private static int generation;
    private static int visibleGeneration = -1;
    private static long lastVisibleRefreshTick = Long.MIN_VALUE;
    /**
     * Game tick that allocationsThisTick counts for; the counter is reset when the tick changes.
     */
    private static long allocationTick = Long.MIN_VALUE;
    private static int allocationsThisTick;

    private RemoteImpactRenderManager() {}

    /**
     * An inactive payload drops that missile's region, frees its candidates, and unloads chunks no
     * longer inside any load square. An active payload builds a region unless an identical one
     * already exists, so repeated payloads do not free and rebuild render buffers.
     */
    public static void handleRegion(MissileImpactRegionPayload region) {
        var current = Minecraft.getInstance().level;
        ensureLevel(current);
        if (current == null) return;

        if (!region.active()) {
            var removed = REGIONS.remove(region.missileId());
            if (removed != null) removed.release();
            unloadUncoveredChunks();
            current.getChunkSource().getLightEngine().runLightUpdates();
            Minecraft.getInstance().levelRenderer.needsUpdate();
            return;
        }

        // Example: radius 4 gives load 4 and render 3; radius 1 or 0 gives load 1 and render 1, so
        // the render square is never empty.
        var loadRadius = Math.max(1, region.radius());
        var renderRadius = Math.max(1, loadRadius - 1);
        var existing = REGIONS.get(region.missileId());
        if (existing != null &&
                existing.matches(region.centerChunkX(), region.centerChunkZ(), loadRadius, renderRadius)) {
            return;
        }
        // Releasing before the new region adds its candidates drops the old reference counts
        // first; sections that both regions cover are freed and then recreated.
        if (existing != null) existing.release();

        var next = new Region(region.centerChunkX(), region.centerChunkZ(), loadRadius, renderRadius);
        REGIONS.put(region.missileId(), next);
        // Picks up chunks already cached, for example by another missile's region, since no new
        // packet may arrive for them.
        next.discoverLoadedChunks();
        // Removes chunks that only the replaced region's load square covered.
        unloadUncoveredChunks();
        Minecraft.getInstance().levelRenderer.needsUpdate();
    }

    /**
     * True only for chunks inside some region's load square and outside the player's vanilla
     * storage square; with no player, every load-square chunk qualifies.
     */
    public static boolean shouldCaptureChunk(int x, int z) {
        ensureLevel(Minecraft.getInstance().level);
        return level != null && isLoadChunk(x, z) && outsideVanillaStorage(x, z);
    }

    /**
     * Returns null when the chunk is not captured. Otherwise it reuses any cached LevelChunk at
     * that position, fills it from the packet, notifies the level and posts a Load event,
     * refreshes candidates of regions whose render square contains it, and marks nearby render
     * sections dirty.
     */
    @Nullable
    public static LevelChunk replaceChunk(ClientLevel current, int x, int z, FriendlyByteBuf buffer,
            CompoundTag heightmaps, Consumer<ClientboundLevelChunkPacketData.BlockEntityTagOutput> blockEntityOutput) {
        ensureLevel(current);
        if (level == null || !shouldCaptureChunk(x, z)) return null;

        var key = ChunkPos.asLong(x, z);
        var chunk = CHUNKS.get(key);
        if (chunk == null) {
            chunk = new LevelChunk(current, new ChunkPos(x, z));
            CHUNKS.put(key, chunk);
        }

        chunk.replaceWithPacketData(buffer, heightmaps, blockEntityOutput);
        current.onChunkLoaded(chunk.getPos());
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, false));
        // Candidates must be updated from the new section contents before neighbours are marked
        // dirty.
        observeChunkSections(x, z, chunk);
        markChunkDirty(x, z);
        return chunk;
    }

    /**
     * Returns null for chunks inside the vanilla storage square even when a cached copy exists.
     */
    @Nullable
    public static LevelChunk getChunk(int x, int z) {
        ensureLevel(Minecraft.getInstance().level);
        return level == null || !outsideVanillaStorage(x, z) ? null : CHUNKS.get(ChunkPos.asLong(x, z));
    }

    /**
     * Returns false when no region's load square covers the position. Otherwise it removes any
     * cached chunk and its candidates, and returns whether one was cached. The Unload event and
     * level unload happen only for chunks outside the vanilla storage square.
     */
    public static boolean dropChunk(ChunkPos pos) {
        ensureLevel(Minecraft.getInstance().level);
        if (level == null || !isLoadChunk(pos.x, pos.z)) return false;
        var chunk = CHUNKS.remove(pos.toLong());
        if (chunk != null) {
            forgetChunkSections(pos.x, pos.z);
            if (outsideVanillaStorage(pos.x, pos.z)) {
                NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(chunk));
                level.unload(chunk);
            }
        }
        return chunk != null;
    }

    /**
     * Works only on chunks getChunk would return, then marks neighbouring sections dirty.
     */
    public static boolean replaceBiomes(int x, int z, FriendlyByteBuf buffer) {
        var chunk = getChunk(x, z);
        if (chunk == null) return false;
        chunk.replaceBiomes(buffer);
        markChunkDirty(x, z);
        return true;
    }

    public static int remoteChunkCount() {
        return CHUNKS.size();
    }

    /**
     * Stale sections from the previous call are stripped from out before anything else, even when
     * no regions remain, so removed regions stop drawing at once. Sections still waiting for
     * buffer allocation are skipped until allocateVisibleSections reaches them.
     */
    public static void appendVisibleSections(ObjectArrayList<SectionRenderDispatcher.RenderSection> out, Camera camera,
            Frustum frustum) {
        var current = Minecraft.getInstance().level;
        ensureLevel(current);
        out.removeIf(LAST_APPENDED::contains);
        LAST_APPENDED.clear();
        if (current == null || REGIONS.isEmpty()) return;

        refreshVisibleSections(current, camera, frustum);
        allocateVisibleSections(current);

        for (var remote : VISIBLE_SECTIONS) {
            var section = remote.section;
            if (section == null) continue;
            out.add(section);
            LAST_APPENDED.add(section);
        }
    }

    /**
     * For each region remote from the player and near the camera, takes the horizontal distance
     * from the camera to the middle of the center chunk, adds the render radius in blocks plus a
     * 512-block margin, and keeps the largest value, capped at 25000. Example: camera at (0, 8)
     * and center chunk (100, 0) give 1608, and with render radius 3, 1608 + 48 + 512 = 2168.
     * Returns 0 when no region qualifies.
     */
    public static float requiredFarDistance() {
        var mc = Minecraft.getInstance();
        ensureLevel(mc.level);
        if (mc.level == null) return 0f;
        if (mc.gameRenderer.getMainCamera() == null) return 0f;

        var camera = mc.gameRenderer.getMainCamera().getPosition();
        var result = 0.0;
        for (var region : REGIONS.values()) {
            if (!region.isRemoteFromPlayer() || !region.isViewedByCamera()) continue;

            // Offset 8 places the point at the middle of the chunk: chunk 100 maps to block 1608.
            var centreX = SectionPos.sectionToBlockCoord(region.centerX, 8);
            var centreZ = SectionPos.sectionToBlockCoord(region.centerZ, 8);
            var horizontal = Math.hypot(centreX - camera.x, centreZ - camera.z);
            result = Math.max(result, horizontal + region.renderRadius * 16.0 + 512.0);
        }
        return (float)Math.min(25000.0, result);
    }

    public static boolean hasRemoteView() {
        return requiredFarDistance() > 0f;
    }

    /**
     * The frustum is sampled once per game tick unless candidates changed, so camera turns within
     * a tick reuse the list. The seen set keeps a section shared by overlapping regions from being
     * listed twice.
     */
    private static void refreshVisibleSections(ClientLevel current, Camera camera, Frustum frustum) {
        var tick = current.getGameTime();
        if (lastVisibleRefreshTick == tick && visibleGeneration == generation) return;

        lastVisibleRefreshTick = tick;
        visibleGeneration = generation;
        VISIBLE_SECTIONS.clear();

        var seen = new HashSet<RemoteSection>();
        for (var region : REGIONS.values()) {
            if (!region.isRemoteFromPlayer() || !region.isViewedByCamera()) continue;
            for (var key : region.candidateSections) {
                var section = SECTIONS.get(key);
                if (section == null || !seen.add(section)) continue;
                if (frustum.isVisible(section.bounds)) VISIBLE_SECTIONS.add(section);
            }
        }

        VISIBLE_SECTIONS.sort(Comparator.comparingDouble(section -> section.distanceToNearestImpactCenter));
    }

    /**
     * At most three new render sections are created per game tick across all frames, nearest
     * first; nothing is created while the renderer has no dispatcher.
     */
    private static void allocateVisibleSections(ClientLevel current) {
        if (allocationTick != current.getGameTime()) {
            allocationTick = current.getGameTime();
            allocationsThisTick = 0;
        }
        if (allocationsThisTick >= MAX_NEW_SECTIONS_PER_TICK) return;

        var renderer = Minecraft.getInstance().levelRenderer;
        var accessor = (LevelRendererRemoteImpactAccessor)renderer;
        var dispatcher = accessor.stabilizedTurret$getSectionRenderDispatcher();
        if (dispatcher == null) return;

        for (var remote : VISIBLE_SECTIONS) {
            if (allocationsThisTick >= MAX_NEW_SECTIONS_PER_TICK) break;
            if (remote.section != null) continue;
            remote.create(dispatcher);
            allocationsThisTick++;
        }
    }

    private static void observeChunkSections(int x, int z, LevelChunk chunk) {
        for (var region : REGIONS.values()) {
            if (region.containsRender(x, z)) region.observeChunk(chunk);
        }
    }

    private static void forgetChunkSections(int x, int z) {
        for (var region : REGIONS.values()) {
            region.forgetChunk(x, z);
        }
    }

    /**
     * Marks every created render section within one chunk in x and z of the changed chunk dirty,
     * at all heights, by scanning the whole section map.
     */
    private static void markChunkDirty(int x, int z) {
        for (var section : SECTIONS.values()) {
            if (Math.abs(section.chunkX - x) <= 1 && Math.abs(section.chunkZ - z) <= 1 && section.section != null) {
                section.section.setDirty(false);
            }
        }
        Minecraft.getInstance().levelRenderer.needsUpdate();
    }

    /**
     * Only the first add by a region raises the reference count. The distance is the squared chunk
     * distance to the nearest center among the regions that added it, e.g. dx 3 and dz 4 give 25;
     * it never grows back when a region goes away.
     */
    private static void addCandidate(Region region, long key) {
        if (!region.candidateSections.add(key)) return;
        var remote = SECTIONS.computeIfAbsent(key, RemoteSection::new);
        remote.references++;
        double dx = remote.chunkX - region.centerX;
        double dz = remote.chunkZ - region.centerZ;
        remote.distanceToNearestImpactCenter = Math.min(remote.distanceToNearestImpactCenter, dx * dx + dz * dz);
        generation++;
    }

    /**
     * At zero references the section's buffers are freed and it leaves both the shared map and the
     * visible list.
     */
    private static void removeCandidate(Region region, long key) {
        if (!region.candidateSections.remove(key)) return;
        var remote = SECTIONS.get(key);
        if (remote == null) return;
        remote.references--;
        if (remote.references <= 0) {
            remote.release();
            SECTIONS.remove(key);
            VISIBLE_SECTIONS.remove(remote);
        }
        generation++;
    }

    private static boolean isLoadChunk(int x, int z) {
        for (var region : REGIONS.values()) {
            if (region.containsLoad(x, z)) return true;
        }
        return false;
    }

    /**
     * The square's radius is the effective render distance (at least 2) plus 3: with render
     * distance 12, chunks more than 15 away in x or z count as outside.
     */
    private static boolean outsideVanillaStorage(int x, int z) {
        var mc = Minecraft.getInstance();
        if (mc.player == null) return true;
        var radius = Math.max(2, mc.options.getEffectiveRenderDistance()) + 3;
        var localChunk = mc.player.chunkPosition();
        return Math.abs(x - localChunk.x) > radius || Math.abs(z - localChunk.z) > radius;
    }

    /**
     * Each removed chunk gets an Unload event, but it is unloaded from the level only when outside
     * the vanilla storage square.
     */
    private static void unloadUncoveredChunks() {
        if (level == null) {
            CHUNKS.clear();
            return;
        }

        CHUNKS.entrySet().removeIf(entry -> {
            var pos = new ChunkPos(entry.getKey());
            if (isLoadChunk(pos.x, pos.z)) return false;

            var chunk = entry.getValue();
            forgetChunkSections(pos.x, pos.z);
            NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(chunk));
            if (outsideVanillaStorage(pos.x, pos.z)) level.unload(chunk);
            return true;
        });
    }

    /**
     * Regions are released first so their references drop and buffers are freed; chunks go back to
     * the old level before the maps are cleared and the counters reset.
     */
    private static void ensureLevel(@Nullable ClientLevel current) {
        if (level == current) return;
        for (var region : REGIONS.values()) region.release();
        if (level != null) {
            for (var chunk : CHUNKS.values()) level.unload(chunk);
        }
        for (var section : SECTIONS.values()) section.release();
        REGIONS.clear();
        CHUNKS.clear();
        SECTIONS.clear();
        VISIBLE_SECTIONS.clear();
        LAST_APPENDED.clear();
        level = current;
        generation = 0;
        visibleGeneration = -1;
        lastVisibleRefreshTick = Long.MIN_VALUE;
        allocationTick = Long.MIN_VALUE;
        allocationsThisTick = 0;
    }

    /**
     * Square of chunks around a center chunk, measured independently on each axis, with a smaller
     * render square inside the load square.
     */
    private static final class Region {
        final int centerX;
        final int centerZ;
        final int loadRadius;
        final int renderRadius;
        /**
         * Section keys of non-air sections in cached chunks within the render square.
         */
        final Set<Long> candidateSections = new LinkedHashSet<>();

        Region(int centerX, int centerZ, int loadRadius, int renderRadius) {
            this.centerX = centerX;
            this.centerZ = centerZ;
            this.loadRadius = loadRadius;
            this.renderRadius = renderRadius;
        }

        boolean matches(int centerX, int centerZ, int loadRadius, int renderRadius) {
            return this.centerX == centerX && this.centerZ == centerZ &&
                    this.loadRadius == loadRadius && this.renderRadius == renderRadius;
        }

        boolean containsLoad(int x, int z) {
            return Math.abs(x - centerX) <= loadRadius && Math.abs(z - centerZ) <= loadRadius;
        }

        boolean containsRender(int x, int z) {
            return Math.abs(x - centerX) <= renderRadius && Math.abs(z - centerZ) <= renderRadius;
        }

        /**
         * True when the center is more than render distance + 1 + renderRadius chunks away on
         * either axis; with render distance 12 and radius 3 that is beyond 16. With no player it
         * is always true.
         */
        boolean isRemoteFromPlayer() {
            var mc = Minecraft.getInstance();
            if (mc.player == null) return true;

            var local = mc.player.chunkPosition();
            var vanillaRadius = mc.options.getEffectiveRenderDistance() + 1;
            return Math.abs(centerX - local.x) > vanillaRadius + renderRadius ||
                    Math.abs(centerZ - local.z) > vanillaRadius + renderRadius;
        }

        /**
         * True when the camera's chunk is within renderRadius + 2 of the center on both axes, e.g.
         * within 5 chunks for radius 3.
         */
        boolean isViewedByCamera() {
            var mc = Minecraft.getInstance();
            if (mc.gameRenderer.getMainCamera() == null) return false;
            var camera = mc.gameRenderer.getMainCamera().getPosition();
            var cameraChunkX = Mth.floor(camera.x) >> 4;
            var cameraChunkZ = Mth.floor(camera.z) >> 4;
            var diagonalAllowance = renderRadius + 2;
            return Math.abs(centerX - cameraChunkX) <= diagonalAllowance &&
                    Math.abs(centerZ - cameraChunkZ) <= diagonalAllowance;
        }

        void discoverLoadedChunks() {
            for (var entry : CHUNKS.entrySet()) {
                var pos = new ChunkPos(entry.getKey());
                if (containsRender(pos.x, pos.z)) observeChunk(entry.getValue());
            }
        }

        /**
         * Collects keys of the chunk's non-air sections, drops this region's candidates in that
         * chunk that are now air, and adds the rest; addCandidate ignores keys already present.
         */
        void observeChunk(LevelChunk chunk) {
            if (level == null) return;
            var chunkX = chunk.getPos().x;
            var chunkZ = chunk.getPos().z;
            var occupied = new HashSet<Long>();

            for (var i = 0; i < chunk.getSections().length; i++) {
                if (chunk.getSections()[i].hasOnlyAir()) continue;
                var sectionY = level.getSectionYFromSectionIndex(i);
                occupied.add(SectionPos.asLong(chunkX, sectionY, chunkZ));
            }

            candidateSections.removeIf(key -> {
                if (SectionPos.x(key) != chunkX || SectionPos.z(key) != chunkZ || occupied.contains(key)) {
                    return false;
                }
                releaseCandidate(key);
                return true;
            });
            for (var key : occupied) addCandidate(this, key);
        }

        void forgetChunk(int x, int z) {
            candidateSections.removeIf(key -> {
                if (SectionPos.x(key) != x || SectionPos.z(key) != z) return false;
                releaseCandidate(key);
                return true;
            });
        }

        /**
         * Iterates a copy because removeCandidate removes keys from candidateSections.
         */
        void release() {
            for (var key : new ArrayList<>(candidateSections)) removeCandidate(this, key);
        }

        /**
         * Like removeCandidate, but for callers whose removeIf already takes the key out of
         * candidateSections.
         */
        private void releaseCandidate(long key) {
            var remote = SECTIONS.get(key);
            if (remote == null) return;
            remote.references--;
            if (remote.references <= 0) {
                remote.release();
                SECTIONS.remove(key);
                VISIBLE_SECTIONS.remove(remote);
            }
            generation++;
        }
    }

    /**
     * One 16-block cube per section key; bounds feed the frustum test, and the render section is
     * created lazily by allocateVisibleSections.
     */
    private static final class RemoteSection {
        final int chunkX;
        final int sectionY;
        final int chunkZ;
        final AABB bounds;
        int references;
        /**
         * Stays infinite until addCandidate records the first region's distance.
         */
        double distanceToNearestImpactCenter = Double.POSITIVE_INFINITY;
        @Nullable private SectionRenderDispatcher.RenderSection section;

        RemoteSection(long key) {
            chunkX = SectionPos.x(key);
            sectionY = SectionPos.y(key);
            chunkZ = SectionPos.z(key);
            var minX = SectionPos.sectionToBlockCoord(chunkX);
            var minY = SectionPos.sectionToBlockCoord(sectionY);
            var minZ = SectionPos.sectionToBlockCoord(chunkZ);
            bounds = new AABB(minX, minY, minZ, minX + 16, minY + 16, minZ + 16);
        }

        /**
         * Places the render section at the cube's minimum block corner.
         */
        void create(SectionRenderDispatcher dispatcher) {
            Objects.requireNonNull(dispatcher);
            section = new SectionRenderDispatcher.RenderSection(dispatcher, -1,
                    SectionPos.sectionToBlockCoord(chunkX), SectionPos.sectionToBlockCoord(sectionY),
                    SectionPos.sectionToBlockCoord(chunkZ));
        }

        /**
         * Clearing the field lets a later create build a fresh render section.
         */
        void release() {
            if (section != null) section.releaseBuffers();
            section = null;
        }
    }
}
