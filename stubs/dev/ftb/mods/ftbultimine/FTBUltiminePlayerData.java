// Stand-in for dev.ftb.mods.ftbultimine.FTBUltiminePlayerData (host/library code not served by any registry): a player's Ultimine key and block selection.
package dev.ftb.mods.ftbultimine;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Queue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public class FTBUltiminePlayerData {
    private final List<BlockPos> cachedPositions = new ArrayList<>();
    private boolean pressed;

    public Collection<BlockPos> cachedPositions() {
        return this.cachedPositions;
    }

    public boolean isPressed() {
        return this.pressed;
    }

    /** The client reports the Ultimine key going down or up; letting go drops the selection. */
    public void setPressed(boolean pressed) {
        this.pressed = pressed;
        if (!pressed) this.cachedPositions.clear();
    }

    /**
     * Selects the block at origin and the blocks of the same kind joined to it face to face,
     * nearest first, up to maxBlocks.
     */
    public void updateBlocks(Level level, BlockPos origin, int maxBlocks) {
        this.cachedPositions.clear();
        Block block = level.getBlockState(origin).getBlock();
        Queue<BlockPos> frontier = new ArrayDeque<>(List.of(origin.immutable()));
        while (!frontier.isEmpty() && this.cachedPositions.size() < maxBlocks) {
            BlockPos pos = frontier.poll();
            if (this.cachedPositions.contains(pos) || !level.getBlockState(pos).is(block)) continue;
            this.cachedPositions.add(pos);
            for (Direction face : Direction.values()) frontier.add(pos.relative(face));
        }
    }
}
