// Stand-in for com.yuushya.modelling.registries.BlockEntityRegistry (host/library code not served by any registry): only the members this mod calls.
package com.yuushya.modelling.registries;

import java.util.Set;
import java.util.function.Supplier;

import com.google.common.base.Suppliers;
import com.yuushya.modelling.blockentity.itemblock.ItemBlockEntity;
import com.yuushya.modelling.blockentity.showblock.ShowBlockEntity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BlockEntityRegistry {
    public static final Supplier<BlockEntityType<ItemBlockEntity>> ITEM_BLOCK_ENTITY = Suppliers.memoize(
            () -> new BlockEntityType<>(ItemBlockEntity::new, Set.of(BlockRegistry.ITEM_BLOCK.get()), null));
    public static final Supplier<BlockEntityType<ShowBlockEntity>> SHOW_BLOCK_ENTITY = Suppliers.memoize(
            () -> new BlockEntityType<>(ShowBlockEntity::new, Set.of(BlockRegistry.SHOW_BLOCK.get()), null));

    /** Registers the types above under their ids, as Yuushya fills the registries. */
    public static void register() {
        BuiltInRegistries.BLOCK_ENTITY_TYPE.register(ResourceLocation.fromNamespaceAndPath("yuushya_modelling", "item_block"), ITEM_BLOCK_ENTITY.get());
        BuiltInRegistries.BLOCK_ENTITY_TYPE.register(ResourceLocation.fromNamespaceAndPath("yuushya_modelling", "show_block"), SHOW_BLOCK_ENTITY.get());
    }

    private BlockEntityRegistry() {
    }
}
