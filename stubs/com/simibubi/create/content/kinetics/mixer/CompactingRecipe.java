// Stand-in for Create's CompactingRecipe (not served by any registry): only the members this mod calls.
package com.simibubi.create.content.kinetics.mixer;

import com.simibubi.create.AllRecipeTypes;
import com.simibubi.create.content.processing.basin.BasinRecipe;
import com.simibubi.create.content.processing.recipe.ProcessingRecipeParams;

import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;

/** A basin recipe run by the mechanical press. */
public class CompactingRecipe extends BasinRecipe {
    public CompactingRecipe(ProcessingRecipeParams params) {
        super(params);
    }

    @Override
    public RecipeType<?> getType() {
        return AllRecipeTypes.COMPACTING.getType();
    }

    /** The stand-in registers no serializer of Create's own. */
    @Override
    public RecipeSerializer<?> getSerializer() {
        return null;
    }
}
