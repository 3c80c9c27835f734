/*
 * Answers water, ground-height and segment-collision queries for rockets. Loaded chunks are read
 * directly; unloaded ones use block states decoded from the chunk's saved data. Each query on an
 * unloaded chunk goes through available, which starts at most MAX_READS_PER_TICK disk reads per
 * game tick, keeps at most MAX_IN_FLIGHT_READS pending and MAX_CACHE_CHUNKS cached, and decodes on
 * the background executor. Until a snapshot is ready, queries answer with false, NaN or a
 * not-ready Contact, so callers must ask again on later ticks. The cache map and budget fields are
 * plain unsynchronized state; only decoding runs off the calling thread.
 */
package com.ralnevan.stabilizedturret.content.controller;

import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Server-local terrain snapshots read from saved chunks, used for bounded rocket collision work. */
final class RocketTerrainCache {
    static final int MAX_CACHE_CHUNKS = 256;
    static final int MAX_READS_PER_TICK = 2;
    static final int MAX_IN_FLIGHT_READS = 4;

    /** Codec for the saved "block_states" section data. */
    private static final Codec<PalettedContainer<BlockState>> STATES = PalettedContainer.codecRW(
            Block.BLOCK_STATE_REGISTRY, BlockState.CODEC,
            PalettedContainer.Strategy.SECTION_STATES, Blocks.AIR.defaultBlockState());
    /**
     * Shared empty snapshot for chunks with no saved data. Because it is non-null, available
     * treats such chunks as ready, and every block in it reads as air; groundHeight tells it apart
     * by identity.
     */
    private static final Snapshot UNGENERATED = new Snapshot(Map.of());
    private final ServerLevel level;
    /**
     * Access-ordered map (the third argument is true), so each get moves an entry to the end and
     * trim evicts from the least recently used side.
     */
    private final LinkedHashMap<Long, Entry> chunks = new LinkedHashMap<>(32, .75f, true);
    /**
     * Per-tick read budget: reads counts the disk reads started during game tick budgetTick and is
     * reset when available sees a new tick.
     */
    private long budgetTick = Long.MIN_VALUE;
    private int reads;

    RocketTerrainCache(ServerLevel level) { this.level = level; }

    /**
     * ready is false when a chunk the answer depends on had no snapshot yet; hit is the first
     * collision point, or null when there is none.
     */
    record Contact(boolean ready, @Nullable Vec3 hit) {
        public @Nullable Vec3 hit() { return hit; }
    }

    /** Fluid lookup only; no block ray cast is done here. */
    boolean inWater(Vec3 point) {
        if (point.y < level.getMinBuildHeight() || point.y >= level.getMaxBuildHeight()) return false;
        BlockPos pos = BlockPos.containing(point);
        LevelChunk loaded = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        if (loaded != null) return loaded.getFluidState(pos).is(net.minecraft.tags.FluidTags.WATER);
        // For an unloaded chunk this also queues the disk read, and it returns false until the
        // snapshot is decoded.
        if (!available(pos.getX() >> 4, pos.getZ() >> 4)) return false;
        Entry entry = chunks.get(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4));
        Snapshot snapshot = entry == null ? null : entry.future.getNow(null);
        return snapshot != null && snapshot.getBlockState(pos).getFluidState().is(net.minecraft.tags.FluidTags.WATER);
    }

    /** Top of the motion-blocking (no leaves) height column, or NaN when the chunk is not available. */
    double groundHeight(double x, double z) {
        int ix = (int) Math.floor(x), iz = (int) Math.floor(z);
        LevelChunk loaded = level.getChunkSource().getChunkNow(ix >> 4, iz >> 4);
        // The +1.0 matches the scan below, which returns one above the highest motion-blocking
        // block.
        if (loaded != null) return loaded.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, ix & 15, iz & 15) + 1.0;
        if (!available(ix >> 4, iz >> 4)) return Double.NaN;
        Entry entry = chunks.get(ChunkPos.asLong(ix >> 4, iz >> 4));
        Snapshot snapshot = entry == null ? null : entry.future.getNow(null);
        if (snapshot == null || snapshot == UNGENERATED) return Double.NaN;
        java.util.function.Predicate<BlockState> opaque = Heightmap.Types.MOTION_BLOCKING_NO_LEAVES.isOpaque();
        // Slow path: scans the whole column of the saved snapshot from the top down; a column with
        // no opaque block gives the minimum build height.
        for (int y = level.getMaxBuildHeight() - 1; y >= level.getMinBuildHeight(); y--)
            if (opaque.test(snapshot.getBlockState(new BlockPos(ix, y, iz)))) return y + 1.0;
        return level.getMinBuildHeight();
    }

    Contact sweep(Vec3 from, Vec3 to) {
        // A segment wholly above or below the build range cannot hit blocks, so it is answered at
        // once as ready with no hit.
        if (Math.min(from.y, to.y) >= level.getMaxBuildHeight() || Math.max(from.y, to.y) < level.getMinBuildHeight()) return new Contact(true, null);
        int minX = (int) Math.floor(Math.min(from.x, to.x)) >> 4, maxX = (int) Math.floor(Math.max(from.x, to.x)) >> 4;
        int minZ = (int) Math.floor(Math.min(from.z, to.z)) >> 4, maxZ = (int) Math.floor(Math.max(from.z, to.z)) >> 4;
        // Refuses boxes over 32 chunks without casting. For example, x 0..100 covers chunks 0..6
        // and z 0..64 covers chunks 0..4, so 7 × 5 = 35 is refused as not ready.
        if ((long) (maxX - minX + 1) * (maxZ - minZ + 1) > 32) return new Contact(false, null);
        boolean ready = true;
        // &= does not short-circuit, so every chunk in the box is checked and reads are queued for
        // all of them, as far as the budget allows.
        for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) ready &= available(x, z);
        // Chunks without a snapshot read as air, so the cast can pass through terrain that is not
        // known yet.
        BlockGetter view = new BlockGetter() {
            @Override public BlockState getBlockState(BlockPos pos) {
                LevelChunk loaded = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
                if (loaded != null) return loaded.getBlockState(pos);
                Entry entry = chunks.get(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4));
                Snapshot snapshot = entry == null ? null : entry.future.getNow(null);
                return snapshot == null ? Blocks.AIR.defaultBlockState() : snapshot.getBlockState(pos);
            }
            @Override public @Nullable BlockEntity getBlockEntity(BlockPos pos) { return null; }
            @Override public net.minecraft.world.level.material.FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }
            @Override public int getHeight() { return level.getHeight(); }
            @Override public int getMinBuildHeight() { return level.getMinBuildHeight(); }
        };
        BlockHitResult hit = view.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, net.minecraft.world.phys.shapes.CollisionContext.empty()));
        Vec3 point = hit.getType() == HitResult.Type.MISS ? null : hit.getLocation();
        // A hit can still be trusted once every chunk between the start and the hit point is
        // available, because only unknown chunks before the hit could hide an earlier contact.
        if (!ready && point != null) {
            ready = true;
            minX = (int) Math.floor(Math.min(from.x, point.x)) >> 4; maxX = (int) Math.floor(Math.max(from.x, point.x)) >> 4;
            minZ = (int) Math.floor(Math.min(from.z, point.z)) >> 4; maxZ = (int) Math.floor(Math.max(from.z, point.z)) >> 4;
            for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) ready &= available(x, z);
        }
        return new Contact(ready, point);
    }

    private boolean available(int x, int z) {
        if (level.getChunkSource().getChunkNow(x, z) != null) return true;
        long now = level.getGameTime(), key = ChunkPos.asLong(x, z); if (budgetTick != now) { budgetTick = now; reads = 0; }
        Entry entry = chunks.get(key);
        // A completed entry more than 100 ticks past its request is dropped and read again, which
        // also retries failed or undecodable reads.
        if (entry != null && entry.future.isDone() && now - entry.requested > 100) { chunks.remove(key); entry = null; }
        if (entry == null) {
            long pending = chunks.values().stream().filter(value -> !value.future.isDone()).count();
            if (reads >= MAX_READS_PER_TICK || pending >= MAX_IN_FLIGHT_READS) return false;
            // trim can leave the cache full when the remaining entries are still pending, and then
            // no read is started.
            trim(); if (chunks.size() >= MAX_CACHE_CHUNKS) return false;
            reads++;
            var future = level.getChunkSource().chunkMap.read(new ChunkPos(x, z))
                    .thenApplyAsync(RocketTerrainCache::decodeSaved, net.minecraft.Util.backgroundExecutor())
                    .exceptionally(error -> null);
            entry = new Entry(now, future); chunks.put(key, entry);
        }
        // True only for a finished, non-null snapshot, UNGENERATED included.
        return entry.future.isDone() && entry.future.getNow(null) != null;
    }

    /**
     * Drops the cached entries, pending or not, for the 3×3 chunks around a position, so later
     * queries read them again or use the loaded chunk.
     */
    void invalidate(Vec3 position) {
        int x = (int) Math.floor(position.x) >> 4, z = (int) Math.floor(position.z) >> 4;
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) chunks.remove(ChunkPos.asLong(x + dx, z + dz));
    }

    private void trim() {
        var iterator = chunks.values().iterator();
        while (chunks.size() >= MAX_CACHE_CHUNKS && iterator.hasNext()) if (iterator.next().future.isDone()) iterator.remove();
    }

    /**
     * An empty Optional means the chunk has no saved data and maps to UNGENERATED.
     */
    static Snapshot decodeSaved(Optional<CompoundTag> saved) { return saved.isEmpty() ? UNGENERATED : decode(saved.get()); }

    static Snapshot decode(CompoundTag tag) {
        String status = tag.getString("Status");
        // A chunk saved before reaching full status gives null and so counts as unavailable.
        return status.equals("minecraft:full") || status.equals("full") ? decodeSections(tag) : null;
    }

    static Snapshot decodeSections(CompoundTag tag) {
        if (!tag.contains("sections", Tag.TAG_LIST)) return null;
        Map<Integer, PalettedContainer<BlockState>> sections = new HashMap<>();
        ListTag list = tag.getList("sections", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag section = list.getCompound(i);
            if (!section.contains("block_states", Tag.TAG_COMPOUND)) continue;
            // A block_states compound with an empty palette, or one that fails to parse, makes the
            // whole chunk undecodable.
            if (section.getCompound("block_states").getList("palette", Tag.TAG_COMPOUND).isEmpty()) return null;
            var states = STATES.parse(NbtOps.INSTANCE, section.getCompound("block_states")).result();
            if (states.isEmpty()) return null;
            // The section Y is a signed byte masked to 0..255, and getBlockState masks y >> 4 the
            // same way. So y = -64 falls in section -4, stored as 252 on both sides.
            sections.put((int) section.getByte("Y") & 0xff, states.get());
        }
        return new Snapshot(Map.copyOf(sections));
    }

    record Snapshot(Map<Integer, PalettedContainer<BlockState>> sections) {
        BlockState getBlockState(BlockPos pos) {
            PalettedContainer<BlockState> section = sections.get((pos.getY() >> 4) & 0xff);
            return section == null ? Blocks.AIR.defaultBlockState()
                    : section.get(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
        }
    }

    /**
     * requested is the game time when the read started, used for the 100-tick expiry.
     */
    private record Entry(long requested, CompletableFuture<Snapshot> future) {}
}
