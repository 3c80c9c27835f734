// Stand-in for net.minecraft.client.multiplayer.ClientChunkCache (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client.multiplayer;

import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/** The client level's chunk source. */
public class ClientChunkCache extends ChunkSource {
    private final ClientLevel level;

    public ClientChunkCache(ClientLevel level) {
        this.level = level;
    }

    @Override
    public ClientLevel getLevel() {
        return level;
    }

    public LevelChunk getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean load) {
        return level.getChunk(chunkX, chunkZ);
    }

    /** Fills a chunk from a chunk packet; the stand-in's packets carry no chunk data, so the level's chunk stays as it is. */
    public LevelChunk replaceWithPacketData(int chunkX, int chunkZ, FriendlyByteBuf data, CompoundTag heightmaps,
            Consumer<ClientboundLevelChunkPacketData.BlockEntityTagOutput> blockEntities) {
        return level.getChunk(chunkX, chunkZ);
    }

    /** Applies the biomes of a packet; the stand-in level has no biomes. */
    public void replaceBiomes(int chunkX, int chunkZ, FriendlyByteBuf data) {
    }

    /** Forgets a chunk the server stopped sending; the stand-in client level keeps every chunk it made. */
    public void drop(ChunkPos pos) {
    }

    @Override
    public int getLoadedChunksCount() {
        return super.getLoadedChunksCount();
    }
}
