// Stand-in for com.yuushya.modelling.registries.BlockRegistry (host/library code not served by any registry): only the members this mod calls.
package com.yuushya.modelling.registries;

import java.util.function.Supplier;

import com.google.common.base.Suppliers;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class BlockRegistry {
    public static final Supplier<Block> ITEM_BLOCK = Suppliers.memoize(() -> new Block(BlockBehaviour.Properties.of()));
    public static final Supplier<Block> SHOW_BLOCK = Suppliers.memoize(() -> new Block(BlockBehaviour.Properties.of()));

    private BlockRegistry() {
    }
}
