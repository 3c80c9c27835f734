/*
 * Tells the level's sublevel physics system that the block at pos changed, so that system
 * reprocesses that block; when the level has no such system, nothing happens.
 */
package com.ralnevan.stabilizedturret.copypoly.compat;

import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

final class SablePhysicsCompat {
    static void shapeChanged(ServerLevel level, BlockPos pos) {
        SubLevelPhysicsSystem system = SubLevelPhysicsSystem.get(level);
        if (system == null) return;
        LevelChunk chunk = level.getChunkAt(pos);
        BlockState state = level.getBlockState(pos);
        // The same state is passed as both old and new because only the shape behind it changed;
        // the local coordinates come from the low 4 bits, e.g. x = -1 gives 15.
        system.handleBlockChange(
                SectionPos.of(pos),
                chunk.getSection(chunk.getSectionIndex(pos.getY())),
                pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15,
                state, state);
    }
}
