/*
 * Reads and replaces the shape document stored in a PolyBlockEntity at a block position, throwing
 * when the position holds no such entity. Writes are only accepted on the server thread and for
 * loaded chunks, and the new shape is compiled before it is stored.
 */
package com.ralnevan.stabilizedturret.copypoly.api;

import com.ralnevan.stabilizedturret.copypoly.PolyBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;

public final class CopypolyApi {

    public static PolyShape getShape(BlockGetter level, BlockPos pos) {
        if (!(level.getBlockEntity(pos) instanceof PolyBlockEntity block)) {
            throw new IllegalArgumentException("Not a CopyPoly block at " + pos);
        }
        return block.document();
    }

    public static void setShape(ServerLevel level, BlockPos pos, PolyShape shape) {
        // Both preconditions are checked before any work is done, so a rejected call leaves the
        // block untouched.
        if (!level.getServer().isSameThread()) {
            throw new IllegalStateException("Apply shapes on the server thread");
        }
        if (!level.hasChunkAt(pos)) {
            throw new IllegalArgumentException("Chunk is not loaded");
        }
        // Compiling comes before the block-entity lookup, so a shape that fails to compile is
        // rejected without ever touching the block.
        shape.compile();
        if (!(level.getBlockEntity(pos) instanceof PolyBlockEntity block)) {
            throw new IllegalArgumentException("Not a CopyPoly block at " + pos);
        }
        block.setDocument(shape);
    }

    private CopypolyApi() {}
}
