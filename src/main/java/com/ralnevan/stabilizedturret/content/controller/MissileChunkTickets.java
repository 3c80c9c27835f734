/*
 * Holds chunk region tickets for one missile at a time. update computes the chunks along the
 * missile's horizontal forecast path, then adds tickets only for newly wanted chunks and removes
 * them for dropped ones, rather than reissuing them all. When tickEntities is set, a second set on
 * the path without minimum lookahead gets radius-2 tickets. The level, owner UUID and both chunk
 * sets are instance state that release clears. Switching to another missile or level releases the
 * old tickets first. movementPathLoaded only reads chunk state and holds no tickets.
 */
package com.ralnevan.stabilizedturret.content.controller;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Keeps the chunks along a missile's forecast path loaded with region tickets,
 * optionally holding the nearby corridor entity-ticking.
 */
public final class MissileChunkTickets {
    /** Ticket distance used for the entity-ticking corridor. */
    static final int ENTITY_TICKING_RADIUS = 2;
    /**
     * The missile UUID is used as the ticket value, so each remove matches the earlier add under
     * the same owner.
     */
    private final TicketType<UUID> type;
    private final boolean tickEntities;
    private ServerLevel level;
    private UUID owner;
    /**
     * Chunks holding radius-0 tickets; tickingChunks separately tracks the radius-2 ones.
     */
    private Set<ChunkPos> chunks = Set.of();
    private Set<ChunkPos> tickingChunks = Set.of();

    public MissileChunkTickets(TicketType<UUID> type) {
        this(type, false);
    }

    public MissileChunkTickets(TicketType<UUID> type, boolean tickEntities) {
        this.type = type;
        this.tickEntities = tickEntities;
    }

    public void update(Entity missile, @Nullable Vec3 velocity) {
        update(missile, velocity, 0.0);
    }

    public void update(Entity missile, @Nullable Vec3 velocity, double minimumLookAheadBlocks) {
        // Missiles in mathematical guidance mode hold no tickets.
        if (missile != null && GuidedMissileMode.mathematical(missile)) {
            release();
            return;
        }
        if (missile == null || missile.isRemoved()) {
            release();
            return;
        }
        ServerLevel nextLevel = MianbaoMissileCompat.getRootServerLevel(missile);
        Vec3 position = MianbaoMissileCompat.getWorldPosition(missile);
        // Only x and z are checked because the path chunks are computed horizontally.
        if (nextLevel == null || position == null || !Double.isFinite(position.x) || !Double.isFinite(position.z)) {
            release();
            return;
        }
        UUID nextOwner = missile.getUUID();
        velocity = velocity == null ? MianbaoMissileCompat.getWorldVelocity(missile) : velocity;
        Set<ChunkPos> wanted = pathChunks(position, velocity, minimumLookAheadBlocks);

        // Releasing before level and owner are reassigned removes the old tickets from the old
        // level under the old owner.
        if (level != nextLevel || !nextOwner.equals(owner)) release();
        level = nextLevel;
        owner = nextOwner;

        // The entity-ticking corridor ignores the minimum lookahead and covers only one tick's
        // horizontal movement.
        Set<ChunkPos> nextTicking = tickEntities ? pathChunks(position, velocity, 0.0) : Set.of();
        for (ChunkPos chunk : nextTicking) {
            if (!tickingChunks.contains(chunk))
                level.getChunkSource().addRegionTicket(type, chunk, ENTITY_TICKING_RADIUS, owner, true);
        }
        for (ChunkPos chunk : tickingChunks) {
            if (!nextTicking.contains(chunk))
                level.getChunkSource().removeRegionTicket(type, chunk, ENTITY_TICKING_RADIUS, owner, true);
        }
        // Stored as an immutable copy, which later diffs compare against.
        tickingChunks = Set.copyOf(nextTicking);

        // Stale radius-0 tickets are removed first, then new ones are added; chunks present in
        // both sets are left untouched.
        for (ChunkPos chunk : chunks) if (!wanted.contains(chunk))
            level.getChunkSource().removeRegionTicket(type, chunk, 0, owner, true);
        for (ChunkPos chunk : wanted) if (!chunks.contains(chunk))
            level.getChunkSource().addRegionTicket(type, chunk, 0, owner, true);
        chunks = Set.copyOf(wanted);
    }

    /** True once every chunk on the forecast path is loaded server-side. */
    public boolean movementPathLoaded(Entity missile, @Nullable Vec3 movement) {
        if (missile == null || missile.isRemoved()) return false;
        ServerLevel level = MianbaoMissileCompat.getRootServerLevel(missile);
        Vec3 position = MianbaoMissileCompat.getWorldPosition(missile);
        if (level == null || position == null) return false;
        for (ChunkPos chunk : pathChunks(position, movement, 0.0)) {
            if (level.getChunkSource().getChunkNow(chunk.x, chunk.z) == null) return false;
        }
        return true;
    }

    // Upper bound for the requested minimum lookahead.
    private static final double MAX_LOOKAHEAD_BLOCKS = 384.0;
    // Below this horizontal speed the minimum lookahead is not applied.
    private static final double MIN_LOOKAHEAD_DIRECTION_SPEED = 0.25;
    // Paths reaching farther than this many chunks only keep the current chunk.
    private static final int MAX_PATH_CHUNK_SPAN = 32;

    /**
     * For example, position (0, 64, 0), velocity (3, 0, 4) and a minimum of 40 give speed 5 and
     * lookahead 40. That yields dx 24, dz 32 and 4 steps. The samples at (6,8), (12,16), (18,24)
     * and (24,32) give chunks (0,0), (0,1), (1,1) and (1,2).
     */
    private static Set<ChunkPos> pathChunks(Vec3 position, @Nullable Vec3 velocity, double minimumLookAheadBlocks) {
        Set<ChunkPos> result = new HashSet<>();
        ChunkPos origin = new ChunkPos(
                (int) Math.floor(position.x) >> 4,
                (int) Math.floor(position.z) >> 4);
        result.add(origin);
        // With a null or non-finite velocity, only the current chunk is returned.
        if (velocity == null || !Double.isFinite(velocity.x) || !Double.isFinite(velocity.z)) return result;

        // The lookahead corridor uses horizontal movement only, for both direction and length.
        double speed = Math.hypot(velocity.x, velocity.z);
        double lookaheadBlocks = speed;
        // The minimum is clamped to the range 0 to 384 and can only lengthen the lookahead, never
        // shorten it.
        if (speed >= MIN_LOOKAHEAD_DIRECTION_SPEED && Double.isFinite(minimumLookAheadBlocks)) {
            lookaheadBlocks = Math.max(
                    speed, Math.max(0.0, Math.min(MAX_LOOKAHEAD_BLOCKS, minimumLookAheadBlocks)));
        }
        // Near-zero speed gives no offset, so the single sample falls in the origin chunk.
        double dx = speed < 1.0e-8 ? 0.0 : velocity.x * lookaheadBlocks / speed;
        double dz = speed < 1.0e-8 ? 0.0 : velocity.z * lookaheadBlocks / speed;
        Vec3 future = position.add(dx, 0.0, dz);
        ChunkPos futureChunk = new ChunkPos(
                (int) Math.floor(future.x) >> 4,
                (int) Math.floor(future.z) >> 4);
        int chunkDistance = Math.max(Math.abs(futureChunk.x - origin.x), Math.abs(futureChunk.z - origin.z));
        // A forecast more than 32 chunks away on either axis keeps only the origin chunk.
        if (chunkDistance > MAX_PATH_CHUNK_SPAN) return result;

        // Sample the path every 8 blocks.
        int steps = Math.max(1, (int) Math.ceil(Math.max(Math.abs(dx), Math.abs(dz)) / 8.0));
        for (int i = 1; i <= steps; i++) {
            double fraction = (double) i / steps;
            int x = (int) Math.floor(position.x + dx * fraction);
            int z = (int) Math.floor(position.z + dz * fraction);
            result.add(new ChunkPos(x >> 4, z >> 4));
        }
        return result;
    }

    /**
     * Safe to call repeatedly: once level and owner are null, it only resets the empty sets.
     */
    public void release() {
        if (level != null && owner != null) {
            for (ChunkPos chunk : tickingChunks)
                level.getChunkSource().removeRegionTicket(type, chunk, ENTITY_TICKING_RADIUS, owner, true);
            for (ChunkPos chunk : chunks)
                level.getChunkSource().removeRegionTicket(type, chunk, 0, owner, true);
        }
        level = null;
        owner = null;
        chunks = Set.of();
        tickingChunks = Set.of();
    }
}
