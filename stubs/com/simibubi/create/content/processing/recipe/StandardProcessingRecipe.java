// Stand-in for Create's StandardProcessingRecipe (not served by any registry): only the members this mod calls.
package com.simibubi.create.content.processing.recipe;

import com.mojang.serialization.MapCodec;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeSerializer;

/** A processing recipe built from the standard params. */
public abstract class StandardProcessingRecipe<I extends RecipeInput> extends ProcessingRecipe<I, ProcessingRecipeParams> {
    protected StandardProcessingRecipe(ProcessingRecipeParams params) {
        super(params);
    }

    /**
     * Serializer of a standard processing recipe made by the factory. The stand-in's params carry
     * no data, so both codecs give a recipe built from default params.
     */
    public static class Serializer<R extends StandardProcessingRecipe<?>> implements RecipeSerializer<R> {
        private final Factory<R> factory;

        public Serializer(Factory<R> factory) {
            this.factory = factory;
        }

        public MapCodec<R> codec() {
            return MapCodec.unit(factory.create(new ProcessingRecipeParams()));
        }

        public StreamCodec<RegistryFriendlyByteBuf, R> streamCodec() {
            return StreamCodec.unit(factory.create(new ProcessingRecipeParams()));
        }
    }

    @FunctionalInterface
    public interface Factory<R extends StandardProcessingRecipe<?>> {
        R create(ProcessingRecipeParams params);
    }
}
