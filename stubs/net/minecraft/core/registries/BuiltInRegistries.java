// Stand-in for Minecraft's BuiltInRegistries (not served by any registry): only the members this mod calls, plus
// byKey(), through which the host stand-ins find the registry of a key. The registries start empty and hold what
// is registered into them.
package net.minecraft.core.registries;

import java.util.List;

import com.simibubi.create.api.registry.CreateBuiltInRegistries;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = new Registry<>(Registries.BLOCK, ResourceLocation.withDefaultNamespace("air"));
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = new Registry<>(Registries.BLOCK_ENTITY_TYPE);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = new Registry<>(Registries.CREATIVE_MODE_TAB);
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = new Registry<>(Registries.DATA_COMPONENT_TYPE);
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>(Registries.ENTITY_TYPE);
    public static final Registry<Item> ITEM = new Registry<>(Registries.ITEM, ResourceLocation.withDefaultNamespace("air"));
    public static final Registry<MenuType<?>> MENU = new Registry<>(Registries.MENU);
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = new Registry<>(Registries.PARTICLE_TYPE);
    public static final Registry<RecipeSerializer<?>> RECIPE_SERIALIZER = new Registry<>(Registries.RECIPE_SERIALIZER);
    public static final Registry<SoundEvent> SOUND_EVENT = new Registry<>(Registries.SOUND_EVENT);

    /** With the registries that loaded mods add to the root registry (Create's contraption types). */
    private static final List<Registry<?>> ALL = List.of(BLOCK, BLOCK_ENTITY_TYPE, CREATIVE_MODE_TAB,
            DATA_COMPONENT_TYPE, ENTITY_TYPE, ITEM, MENU, PARTICLE_TYPE, RECIPE_SERIALIZER, SOUND_EVENT,
            CreateBuiltInRegistries.CONTRAPTION_TYPE);

    private BuiltInRegistries() {
    }

    /** The built-in registry with this key, or null for a key that has none (such as data-driven ones). */
    public static Registry<?> byKey(ResourceKey<?> key) {
        for (Registry<?> registry : ALL) if (registry.key() == key) return registry;
        return null;
    }
}
