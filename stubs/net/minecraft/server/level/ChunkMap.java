// Stand-in for Minecraft's ChunkMap (not served by any registry): which players see a chunk; no chunks are stored on disk.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

public class ChunkMap {
    private final ServerLevel level;
    private int viewDistance = 10;

    public ChunkMap(ServerLevel level) {
        this.level = level;
    }

    /** Players of this level whose chunk is within view distance of the given chunk. */
    public List<ServerPlayer> getPlayers(ChunkPos pos, boolean boundaryOnly) {
        List<ServerPlayer> players = new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            int distance = player.chunkPosition().getChessboardDistance(pos);
            if (boundaryOnly ? distance == viewDistance : distance <= viewDistance) players.add(player);
        }
        return players;
    }

    /** Saved chunk data; the stand-in keeps none on disk. */
    public CompletableFuture<Optional<CompoundTag>> read(ChunkPos pos) {
        return CompletableFuture.completedFuture(Optional.empty());
    }
}
