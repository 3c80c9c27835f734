// Stand-in for NeoForge's net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent (not served by any registry): posted on the mod bus to collect client extensions.
package net.neoforged.neoforge.client.extensions.common;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.fluids.FluidType;

public class RegisterClientExtensionsEvent extends Event implements IModBusEvent {
    /**
     * In NeoForge, registration fills a shared client store that later lookups read; here the
     * extensions stay in these maps on this one event.
     */
    private final Map<Block, IClientBlockExtensions> blocks = new IdentityHashMap<>();
    private final Map<Item, IClientItemExtensions> items = new IdentityHashMap<>();
    private final Map<MobEffect, IClientMobEffectExtensions> mobEffects = new IdentityHashMap<>();
    private final Map<FluidType, IClientFluidTypeExtensions> fluidTypes = new IdentityHashMap<>();

    public void registerBlock(IClientBlockExtensions extensions, Block... blocks) {
        for (Block block : blocks) register(this.blocks, block, extensions);
    }

    public void registerItem(IClientItemExtensions extensions, Item... items) {
        for (Item item : items) register(this.items, item, extensions);
    }

    public void registerMobEffect(IClientMobEffectExtensions extensions, MobEffect... mobEffects) {
        for (MobEffect effect : mobEffects) register(this.mobEffects, effect, extensions);
    }

    public void registerFluidType(IClientFluidTypeExtensions extensions, FluidType... fluidTypes) {
        for (FluidType type : fluidTypes) register(this.fluidTypes, type, extensions);
    }

    /** One extension per target: a second one for the same target is refused. */
    private static <K, V> void register(Map<K, V> map, K target, V extensions) {
        if (map.putIfAbsent(target, extensions) != null) {
            throw new IllegalStateException("Duplicate client extensions registration for " + target);
        }
    }

    public Map<Item, IClientItemExtensions> getItemExtensions() {
        return Collections.unmodifiableMap(items);
    }

    public Map<Block, IClientBlockExtensions> getBlockExtensions() {
        return Collections.unmodifiableMap(blocks);
    }
}
