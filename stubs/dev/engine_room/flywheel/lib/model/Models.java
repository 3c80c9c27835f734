// Stand-in for Flywheel's Models (not served by any registry): only the members this mod calls.
package dev.engine_room.flywheel.lib.model;

import dev.engine_room.flywheel.api.model.Model;

import net.minecraft.world.level.block.state.BlockState;

public final class Models {
    private Models() {
    }

    public static Model block(BlockState state) {
        return new Model() {
        };
    }
}
