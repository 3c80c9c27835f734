// Stand-in for Minecraft's ServerChunkCache (not served by any registry): the server's chunk source with its tickets; every chunk counts as loaded.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkSource;

public class ServerChunkCache extends ChunkSource {
    private final ServerLevel level;
    public final ChunkMap chunkMap;
    private final Map<Long, Integer> tickets = new HashMap<>();

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
        this.chunkMap = new ChunkMap(level);
    }

    @Override
    public ServerLevel getLevel() {
        return level;
    }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        addRegionTicket(type, pos, distance, value, false);
    }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value, boolean forceTicks) {
        tickets.merge(pos.toLong(), 1, Integer::sum);
    }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        removeRegionTicket(type, pos, distance, value, false);
    }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value, boolean forceTicks) {
        tickets.computeIfPresent(pos.toLong(), (key, count) -> count > 1 ? count - 1 : null);
    }

    /** Number of tickets held on the chunk. */
    public int ticketCount(ChunkPos pos) {
        return tickets.getOrDefault(pos.toLong(), 0);
    }
}
