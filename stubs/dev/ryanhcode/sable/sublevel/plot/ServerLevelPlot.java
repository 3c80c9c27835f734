// Stand-in for Sable's ServerLevelPlot (not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import org.jetbrains.annotations.Nullable;

/** Server side of a plot. */
public class ServerLevelPlot extends LevelPlot {
    public ServerLevelPlot(ServerLevel level, ChunkPos plotPos) {
        super(level, plotPos);
    }

    @Override
    public @Nullable ServerSubLevel getSubLevel() {
        return (ServerSubLevel) super.getSubLevel();
    }

    /** Adds the level chunk at {@code global} to this plot. */
    public PlotChunkHolder newEmptyChunk(ChunkPos global) {
        return loadChunk(global);
    }
}
