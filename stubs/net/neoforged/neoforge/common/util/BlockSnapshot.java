// Stand-in for NeoForge's net.neoforged.neoforge.common.util.BlockSnapshot (not served by any registry): the block a level
// had at a position before a change, which can be put back.
package net.neoforged.neoforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BlockSnapshot {
    private final Level level;
    private final BlockPos pos;
    private final BlockState state;
    private final int flags;

    private BlockSnapshot(Level level, BlockPos pos, BlockState state, int flags) {
        this.level = level;
        this.pos = pos.immutable();
        this.state = state;
        this.flags = flags;
    }

    /** Records the state now at the position, with the flags of the change about to be made. */
    public static BlockSnapshot create(Level level, BlockPos pos, int flags) {
        return new BlockSnapshot(level, pos, level.getBlockState(pos), flags);
    }

    public BlockPos getPos() {
        return pos;
    }

    public BlockState getState() {
        return state;
    }

    public int getFlags() {
        return flags;
    }

    public Level getLevel() {
        return level;
    }

    /** Puts the recorded state back with the given setBlock flags. */
    public boolean restore(int flags) {
        return level.setBlock(pos, state, flags);
    }
}
