// Stand-in for com.yuushya.modelling.registries.DataComponentRegistry (host/library code not served by any registry): only the members this mod calls.
package com.yuushya.modelling.registries;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.level.block.state.BlockState;

public final class DataComponentRegistry {
    public static final DataComponentType<BlockState> BLOCKSTATE = DataComponentType.<BlockState>builder().build();

    private DataComponentRegistry() {
    }
}
