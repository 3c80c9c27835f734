// Stand-in for Create's StandardProcessingRecipe (not served by any registry): only the members this mod calls.
package com.simibubi.create.content.processing.recipe;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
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
     * Serializer of a standard processing recipe made by the factory. The data codec reads the params from the
     * recipe's fields; the network codec (no recipes are sent between machines here) gives default params.
     */
    public static class Serializer<R extends StandardProcessingRecipe<?>> implements RecipeSerializer<R> {
        private final Factory<R> factory;

        public Serializer(Factory<R> factory) {
            this.factory = factory;
        }

        public MapCodec<R> codec() {
            return new MapCodec<>() {
                @Override
                public <T> DataResult<R> decode(DynamicOps<T> ops, T input) {
                    return ProcessingRecipeParams.decode(ops, input).map(factory::create);
                }

                @Override
                public <T> DataResult<T> encode(R input, DynamicOps<T> ops, T prefix) {
                    return DataResult.error(() -> "The stand-in writes no processing recipes");
                }
            };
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
