// Stand-in for Sable's SubLevelContainer (not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.api.sublevel;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector2i;

/**
 * The sub-levels of one level. Their plots sit in a square grid of {@code 2^logSideLength} plots a side
 * whose first plot is {@link #getOrigin()} (in plot units, see {@link LevelPlot}).
 */
public class SubLevelContainer {
    private static final Map<Level, SubLevelContainer> CONTAINERS = Collections.synchronizedMap(new WeakHashMap<>());
    public static final int DEFAULT_LOG_SIDE_LENGTH = 8;
    public static final int DEFAULT_ORIGIN = 4096;

    private final Level level;
    private final Vector2i origin = new Vector2i(DEFAULT_ORIGIN, DEFAULT_ORIGIN);
    private final int logSideLength = DEFAULT_LOG_SIDE_LENGTH;
    private final BitSet occupancy = new BitSet();
    private final Map<Integer, LevelPlot> plots = new HashMap<>();
    private final Map<UUID, SubLevel> subLevels = new LinkedHashMap<>();
    private final List<SubLevelObserver> observers = new CopyOnWriteArrayList<>();

    protected SubLevelContainer(Level level) {
        this.level = level;
    }

    /** The container of {@code level}, made on first use; null for a null level. */
    public static @Nullable SubLevelContainer getContainer(@Nullable Level level) {
        if (level == null) return null;
        synchronized (CONTAINERS) {
            return CONTAINERS.computeIfAbsent(level, SubLevelContainer::create);
        }
    }

    public static @Nullable ServerSubLevelContainer getContainer(@Nullable ServerLevel level) {
        return (ServerSubLevelContainer) getContainer((Level) level);
    }

    public static @Nullable ClientSubLevelContainer getContainer(@Nullable ClientLevel level) {
        return (ClientSubLevelContainer) getContainer((Level) level);
    }

    private static SubLevelContainer create(Level level) {
        if (level instanceof ServerLevel server) return new ServerSubLevelContainer(server);
        if (level instanceof ClientLevel client) return new ClientSubLevelContainer(client);
        return new SubLevelContainer(level);
    }

    public Level getLevel() {
        return level;
    }

    public Vector2i getOrigin() {
        return origin;
    }

    public int getLogSideLength() {
        return logSideLength;
    }

    /** Bit {@link #getIndex(int, int)} is set while that plot is taken. */
    public BitSet getOccupancy() {
        return occupancy;
    }

    /** Index of the plot at grid cell (x, z), counted from the origin. */
    public int getIndex(int x, int z) {
        return x + (z << logSideLength);
    }

    /** The sub-level in grid cell (x, z), counted from the origin. */
    public @Nullable SubLevel getSubLevel(int x, int z) {
        int side = 1 << logSideLength;
        if (x < 0 || z < 0 || x >= side || z >= side) return null;
        LevelPlot plot = plots.get(getIndex(x, z));
        return plot == null ? null : plot.getSubLevel();
    }

    public @Nullable SubLevel getSubLevel(UUID id) {
        return subLevels.get(id);
    }

    public List<? extends SubLevel> getAllSubLevels() {
        return new ArrayList<>(subLevels.values());
    }

    /** Whether the level chunk lies in the plot grid. */
    public boolean inBounds(ChunkPos chunk) {
        int side = 1 << logSideLength;
        int x = Math.floorDiv(chunk.x, LevelPlot.SIZE_CHUNKS) - origin.x;
        int z = Math.floorDiv(chunk.z, LevelPlot.SIZE_CHUNKS) - origin.y;
        return x >= 0 && z >= 0 && x < side && z < side;
    }

    /** The plot holding level chunk (chunkX, chunkZ), if one is allocated there. */
    public @Nullable LevelPlot getPlot(int chunkX, int chunkZ) {
        if (!inBounds(new ChunkPos(chunkX, chunkZ))) return null;
        int x = Math.floorDiv(chunkX, LevelPlot.SIZE_CHUNKS) - origin.x;
        int z = Math.floorDiv(chunkZ, LevelPlot.SIZE_CHUNKS) - origin.y;
        return plots.get(getIndex(x, z));
    }

    public @Nullable PlotChunkHolder getChunkHolder(ChunkPos chunk) {
        LevelPlot plot = getPlot(chunk.x, chunk.z);
        return plot == null ? null : plot.getChunkHolder(plot.toLocal(chunk));
    }

    /** Sub-levels whose world bounding box touches {@code box}. */
    public List<SubLevel> queryIntersecting(BoundingBox3dc box) {
        List<SubLevel> result = new ArrayList<>();
        for (SubLevel subLevel : subLevels.values()) {
            if (!subLevel.isRemoved() && subLevel.boundingBox().intersects(box)) result.add(subLevel);
        }
        return result;
    }

    public void addObserver(SubLevelObserver observer) {
        observers.add(observer);
    }

    public void removeObserver(SubLevelObserver observer) {
        observers.remove(observer);
    }

    /** Takes the first free plot of the grid. */
    protected LevelPlot allocatePlot() {
        int index = occupancy.nextClearBit(0);
        int side = 1 << logSideLength;
        if (index >= side * side) throw new IllegalStateException("No free plot left");
        int x = index & (side - 1);
        int z = index >> logSideLength;
        LevelPlot plot = newPlot(new ChunkPos(origin.x + x, origin.y + z));
        occupancy.set(index);
        plots.put(index, plot);
        return plot;
    }

    protected LevelPlot newPlot(ChunkPos plotPos) {
        return new LevelPlot(level, plotPos);
    }

    /** Registers a new sub-level and tells the observers. */
    protected void addSubLevel(SubLevel subLevel) {
        subLevel.getPlot().setSubLevel(subLevel);
        subLevels.put(subLevel.getUniqueId(), subLevel);
        for (SubLevelObserver observer : observers) observer.onSubLevelAdded(subLevel);
    }

    /** Takes the sub-level out, frees its plot and tells the observers. */
    public void removeSubLevel(SubLevel subLevel, SubLevelRemovalReason reason) {
        if (subLevels.get(subLevel.getUniqueId()) != subLevel) return;
        subLevels.remove(subLevel.getUniqueId());
        int index = getIndex(subLevel.getPlot().plotPos.x - origin.x, subLevel.getPlot().plotPos.z - origin.y);
        plots.remove(index);
        occupancy.clear(index);
        subLevel.markRemoved();
        onRemoved(subLevel, reason);
        for (SubLevelObserver observer : observers) observer.onSubLevelRemoved(subLevel, reason);
    }

    protected void onRemoved(SubLevel subLevel, SubLevelRemovalReason reason) {
    }
}
