// Stand-in for com.cbc_terminal_ballistics.data.MaterialManager (host/library code not served by any registry): only the members this mod calls.
package com.cbc_terminal_ballistics.data;

import net.minecraft.world.level.block.state.BlockState;

public final class MaterialManager {
    public static final MaterialManager INSTANCE = new MaterialManager();

    private MaterialManager() {
    }

    public MaterialStats get(BlockState state, double toughness) {
        return new MaterialStats("default", 1.0, 0.0, 1.0, 1.0, 1.0);
    }
}
