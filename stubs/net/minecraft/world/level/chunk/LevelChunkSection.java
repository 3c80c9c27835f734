// Stand-in for Minecraft's LevelChunkSection (not served by any registry): the block states of a 16x16x16 cube.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final PalettedContainer<BlockState> states;
    private int nonEmptyBlockCount;

    /**
     * Unlike Minecraft's, this section keeps no biomes or ticking block and fluid counts;
     * setBlockState updates only the non-air count.
     */
    public LevelChunkSection() {
        this.states = new PalettedContainer<>(Block.BLOCK_STATE_REGISTRY, Blocks.AIR.defaultBlockState(),
                PalettedContainer.Strategy.SECTION_STATES);
    }

    public BlockState getBlockState(int x, int y, int z) {
        return states.get(x, y, z);
    }

    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        BlockState old = states.getAndSet(x, y, z, state);
        if (!old.isAir()) nonEmptyBlockCount--;
        if (!state.isAir()) nonEmptyBlockCount++;
        return old;
    }

    public boolean hasOnlyAir() {
        return nonEmptyBlockCount == 0;
    }

    public boolean maybeHas(Predicate<BlockState> predicate) {
        return states.maybeHas(predicate);
    }

    public PalettedContainer<BlockState> getStates() {
        return states;
    }
}
