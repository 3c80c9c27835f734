package com.ralnevan.stabilizedturret.compat.sable;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * Guards block-entity update packets for positions inside Sable's sub-level area.
 *
 * An update is allowed outside the sub-level bounds, and inside them only while the
 * chunk holder for that position still exists.
 */
public final class SableBlockEntitySyncCompat {
    /**
     * Allows the update when the level is not a server level, the position is null, or the level
     * has no sub-level container. It refuses only positions inside the sub-level bounds whose
     * chunk holder is gone.
     */
    public static boolean canSendBlockEntityUpdate(Level level, BlockPos absolutePos) {
        if (!(level instanceof ServerLevel serverLevel) || absolutePos == null) {
            return true;
        }

        SubLevelContainer container = SubLevelContainer.getContainer(serverLevel);
        if (container == null) {
            return true;
        }

        ChunkPos chunkPos = new ChunkPos(absolutePos);
        return !container.inBounds(chunkPos) || container.getChunkHolder(chunkPos) != null;
    }

    private SableBlockEntitySyncCompat() {
    }
}
