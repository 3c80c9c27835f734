// Stand-in for Minecraft's ChunkSource (not served by any registry): hands out the chunks a level holds.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.lighting.LevelLightEngine;

public abstract class ChunkSource implements AutoCloseable {
    private final LevelLightEngine lightEngine = new LevelLightEngine();

    public abstract Level getLevel();

    /** Every chunk of a stand-in level counts as loaded; it is made empty on first use. */
    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return getLevel().getChunk(chunkX, chunkZ);
    }

    public LevelChunk getChunk(int chunkX, int chunkZ, boolean load) {
        return getLevel().getChunk(chunkX, chunkZ);
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        return true;
    }

    public LevelLightEngine getLightEngine() {
        return lightEngine;
    }

    public int getLoadedChunksCount() {
        return getLevel().loadedChunks().size();
    }

    @Override
    public void close() {
    }
}
