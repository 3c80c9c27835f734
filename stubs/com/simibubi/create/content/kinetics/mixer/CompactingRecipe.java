// Stand-in for Create's CompactingRecipe (not served by any registry): only the members this mod calls.
package com.simibubi.create.content.kinetics.mixer;

import com.simibubi.create.content.processing.basin.BasinRecipe;
import com.simibubi.create.content.processing.recipe.ProcessingRecipeParams;

import net.minecraft.world.item.crafting.RecipeSerializer;

/** A basin recipe run by the mechanical press. */
public class CompactingRecipe extends BasinRecipe {
    public CompactingRecipe(ProcessingRecipeParams params) {
        super(params);
    }

    /** The stand-in registers no serializer of Create's own. */
    @Override
    public RecipeSerializer<?> getSerializer() {
        return null;
    }
}
