// Stand-in for catnip's CachedBuffers (not served by any registry): only the members this mod calls.
package net.createmod.catnip.render;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public final class CachedBuffers {
    private CachedBuffers() {
    }

    public static SuperByteBuffer block(BlockState state) {
        return new SuperByteBuffer();
    }

    public static SuperByteBuffer partial(PartialModel model, BlockState state) {
        return new SuperByteBuffer();
    }

    public static SuperByteBuffer partialFacing(PartialModel model, BlockState state, Direction facing) {
        return new SuperByteBuffer();
    }
}
