// Stand-in for Sable's LevelPlot (not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.sublevel.plot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.sublevel.KinematicContraption;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.SubLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3dc;

/**
 * A square of chunks, far from the playable world, that holds the blocks of one sub-level.
 * {@link #plotPos} is the plot's cell in the container's grid; the plot covers chunks
 * {@code plotPos * SIZE_CHUNKS} up to, not including, {@code (plotPos + 1) * SIZE_CHUNKS}.
 */
public class LevelPlot {
    public static final int LOG_SIZE_CHUNKS = 3;
    public static final int SIZE_CHUNKS = 1 << LOG_SIZE_CHUNKS;
    public static final int SIZE_BLOCKS = SIZE_CHUNKS * 16;
    public static final int CENTER_Y = 64;

    public final ChunkPos plotPos;
    protected final Level level;
    private @Nullable SubLevel subLevel;
    private final Map<ChunkPos, PlotChunkHolder> chunks = new LinkedHashMap<>();
    private final List<KinematicContraption> contraptions = new ArrayList<>();
    private final List<LiftProviderContext> liftProviders = new ArrayList<>();
    private BoundingBox3i boundingBox = new BoundingBox3i();

    public LevelPlot(Level level, ChunkPos plotPos) {
        this.level = level;
        this.plotPos = plotPos;
    }

    public @Nullable SubLevel getSubLevel() {
        return subLevel;
    }

    public void setSubLevel(SubLevel subLevel) {
        this.subLevel = subLevel;
    }

    public int minBlockX() {
        return plotPos.x * SIZE_BLOCKS;
    }

    public int minBlockZ() {
        return plotPos.z * SIZE_BLOCKS;
    }

    public BlockPos getCenterBlock() {
        return new BlockPos(minBlockX() + SIZE_BLOCKS / 2, CENTER_Y, minBlockZ() + SIZE_BLOCKS / 2);
    }

    public boolean contains(double x, double y, double z) {
        return x >= minBlockX() && x < minBlockX() + SIZE_BLOCKS && z >= minBlockZ() && z < minBlockZ() + SIZE_BLOCKS;
    }

    public boolean contains(Vec3 pos) {
        return contains(pos.x, pos.y, pos.z);
    }

    public boolean contains(Vector3dc pos) {
        return contains(pos.x(), pos.y(), pos.z());
    }

    public boolean contains(BlockPos pos) {
        return contains(pos.getX(), pos.getY(), pos.getZ());
    }

    /** Whether the given level chunk belongs to this plot. */
    public boolean contains(ChunkPos chunk) {
        return Math.floorDiv(chunk.x, SIZE_CHUNKS) == plotPos.x && Math.floorDiv(chunk.z, SIZE_CHUNKS) == plotPos.z;
    }

    /** Level chunk position to the chunk's position inside this plot. */
    public ChunkPos toLocal(ChunkPos global) {
        return new ChunkPos(global.x - plotPos.x * SIZE_CHUNKS, global.z - plotPos.z * SIZE_CHUNKS);
    }

    /** Chunk position inside this plot to the level chunk position. */
    public ChunkPos toGlobal(ChunkPos local) {
        return new ChunkPos(local.x + plotPos.x * SIZE_CHUNKS, local.z + plotPos.z * SIZE_CHUNKS);
    }

    public @Nullable PlotChunkHolder getChunkHolder(ChunkPos local) {
        return chunks.get(local);
    }

    public @Nullable LevelChunk getChunk(ChunkPos local) {
        PlotChunkHolder holder = chunks.get(local);
        return holder == null ? null : holder.getChunk();
    }

    public Collection<PlotChunkHolder> getLoadedChunks() {
        return List.copyOf(chunks.values());
    }

    /** Makes the level chunk at {@code global} part of this plot, if it is not yet. */
    public PlotChunkHolder loadChunk(ChunkPos global) {
        return chunks.computeIfAbsent(toLocal(global), local -> new PlotChunkHolder(level.getChunk(global.x, global.z)));
    }

    /** Box of the block cells placed in this plot, in level block coordinates. */
    public BoundingBox3ic getBoundingBox() {
        return boundingBox;
    }

    public void setBoundingBox(BoundingBox3ic box) {
        this.boundingBox = new BoundingBox3i(box);
    }

    /** Grows the bounding box to hold {@code pos} and loads its chunk. */
    public void expandTo(BlockPos pos) {
        loadChunk(new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4));
        BoundingBox3i box = boundingBox;
        if (box.volume() <= 0) {
            boundingBox = new BoundingBox3i(pos.getX(), pos.getY(), pos.getZ(), pos.getX(), pos.getY(), pos.getZ());
        } else {
            boundingBox = new BoundingBox3i(Math.min(box.minX(), pos.getX()), Math.min(box.minY(), pos.getY()),
                    Math.min(box.minZ(), pos.getZ()), Math.max(box.maxX(), pos.getX()),
                    Math.max(box.maxY(), pos.getY()), Math.max(box.maxZ(), pos.getZ()));
        }
    }

    /** Block entities in the plot's loaded chunks that act as sub-level actors. */
    public List<BlockEntitySubLevelActor> getBlockEntityActors() {
        List<BlockEntitySubLevelActor> actors = new ArrayList<>();
        for (PlotChunkHolder holder : chunks.values()) {
            for (BlockEntity blockEntity : holder.getChunk().getBlockEntities().values()) {
                if (blockEntity instanceof BlockEntitySubLevelActor actor) actors.add(actor);
            }
        }
        return actors;
    }

    public List<KinematicContraption> getContraptions() {
        return contraptions;
    }

    public List<LiftProviderContext> getLiftProviders() {
        return liftProviders;
    }

    /** A lift-providing block in the plot and the direction its surface faces. */
    public record LiftProviderContext(BlockPos pos, BlockState state, Vec3 dir) {
    }
}
