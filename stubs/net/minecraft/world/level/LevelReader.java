// Stand-in for Minecraft's LevelReader (not served by any registry): read access to a level's blocks and chunks.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;

public interface LevelReader extends BlockAndTintGetter {
    boolean isClientSide();

    boolean hasChunk(int chunkX, int chunkZ);

    LevelChunk getChunk(int chunkX, int chunkZ);

    DimensionType dimensionType();

    /**
     * Sea level is fixed at 63 here for any level that doesn't override it; Minecraft's server
     * levels take it from their chunk generator.
     */
    default int getSeaLevel() {
        return 63;
    }

    default boolean isEmptyBlock(BlockPos pos) {
        return getBlockState(pos).isAir();
    }

    default boolean hasChunkAt(BlockPos pos) {
        return hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    default boolean hasChunkAt(int x, int z) {
        return hasChunk(x >> 4, z >> 4);
    }

    default LevelChunk getChunk(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }
}
