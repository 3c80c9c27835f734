// Stand-in for Create's MixingRecipe (not served by any registry): only the members this mod calls.
package com.simibubi.create.content.kinetics.mixer;

import com.simibubi.create.AllRecipeTypes;
import com.simibubi.create.content.processing.basin.BasinRecipe;
import com.simibubi.create.content.processing.recipe.ProcessingRecipeParams;

import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;

/** A basin recipe run by the mechanical mixer. */
public class MixingRecipe extends BasinRecipe {
    public MixingRecipe(ProcessingRecipeParams params) {
        super(params);
    }

    @Override
    public RecipeType<?> getType() {
        return AllRecipeTypes.MIXING.getType();
    }

    /** The stand-in registers no serializer of Create's own. */
    @Override
    public RecipeSerializer<?> getSerializer() {
        return null;
    }
}
