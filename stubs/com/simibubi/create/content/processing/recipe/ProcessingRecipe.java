// Stand-in for Create's ProcessingRecipe (not served by any registry): only the members this mod calls.
package com.simibubi.create.content.processing.recipe;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

/**
 * A Create machine recipe built from its params. The stand-in holds no ingredients or results, so
 * it matches nothing and yields nothing.
 */
public abstract class ProcessingRecipe<I extends RecipeInput, P extends ProcessingRecipeParams> implements Recipe<I> {
    protected final P params;

    protected ProcessingRecipe(P params) {
        this.params = params;
    }

    public boolean matches(I input, Level level) {
        return false;
    }

    public ItemStack assemble(I input, HolderLookup.Provider registries) {
        return ItemStack.EMPTY;
    }

    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return ItemStack.EMPTY;
    }

    public abstract RecipeSerializer<?> getSerializer();
}
