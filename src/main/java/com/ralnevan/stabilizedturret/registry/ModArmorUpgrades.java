/*
 * Registers the armor-level data component and three composite-armor recipe serializers under the
 * create_fire_control namespace. Both deferred registers are private and are attached to the mod
 * event bus only through register, which must run during mod construction. Until the registry
 * events fire, the public holders have no value.
 */
package com.ralnevan.stabilizedturret.registry;

import com.ralnevan.stabilizedturret.content.armor.CompositeArmorCompactingRecipe;
import com.ralnevan.stabilizedturret.content.armor.CompositeArmorMixingRecipe;
import com.ralnevan.stabilizedturret.content.armor.CompositeArmorSmithingRecipe;
import com.mojang.serialization.Codec;
import com.simibubi.create.content.processing.recipe.StandardProcessingRecipe;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModArmorUpgrades {
    private static final DeferredRegister.DataComponents COMPONENTS = DeferredRegister.createDataComponents(
            Registries.DATA_COMPONENT_TYPE, "create_fire_control"
    );
    private static final DeferredRegister<RecipeSerializer<?>> RECIPES = DeferredRegister.create(
            Registries.RECIPE_SERIALIZER, "create_fire_control"
    );

    /**
     * The persistent codec accepts only 1 to 100 when the component is saved or loaded, so for
     * example 150 fails to parse. The network side uses a plain VarInt with no range check.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> ARMOR_LEVEL =
            COMPONENTS.registerComponentType(
                    "armor_level",
                    builder -> builder
                            .persistent(Codec.intRange(1, 100))
                            .networkSynchronized(ByteBufCodecs.VAR_INT)
            );

    /**
     * The smithing recipe supplies its own static serializer, while mixing and compacting below
     * reuse Create's StandardProcessingRecipe.Serializer. Those take the recipe constructor as the
     * factory for parsed recipes.
     */
    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<CompositeArmorSmithingRecipe>> SMITHING =
            RECIPES.register("composite_armor_smithing", () -> CompositeArmorSmithingRecipe.SERIALIZER);
    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<CompositeArmorMixingRecipe>> MIXING =
            RECIPES.register("composite_armor_mixing",
                    () -> new StandardProcessingRecipe.Serializer<>(CompositeArmorMixingRecipe::new));
    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<CompositeArmorCompactingRecipe>> COMPACTING =
            RECIPES.register("composite_armor_compacting",
                    () -> new StandardProcessingRecipe.Serializer<>(CompositeArmorCompactingRecipe::new));

    private ModArmorUpgrades() {
    }

    /**
     * Attaches both registers to the given bus; without this call none of the holders above ever
     * resolve.
     */
    public static void register(IEventBus bus) {
        COMPONENTS.register(bus);
        RECIPES.register(bus);
    }
}
