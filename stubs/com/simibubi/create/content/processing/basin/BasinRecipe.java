// Stand-in for Create's BasinRecipe (not served by any registry): only the members this mod calls.
package com.simibubi.create.content.processing.basin;

import com.simibubi.create.content.processing.recipe.HeatCondition;
import com.simibubi.create.content.processing.recipe.ProcessingRecipeParams;
import com.simibubi.create.content.processing.recipe.StandardProcessingRecipe;

import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;

/** A recipe processed in a basin, with the heat it needs. */
public abstract class BasinRecipe extends StandardProcessingRecipe<RecipeInput> {
    protected BasinRecipe(ProcessingRecipeParams params) {
        super(params);
    }

    public HeatCondition getRequiredHeat() {
        return params.getRequiredHeat();
    }

    /** Whether the basin's contents satisfy the recipe; the stand-in's recipes have no ingredients to match. */
    public static boolean match(BasinBlockEntity basin, Recipe<?> recipe) {
        return false;
    }

    /** Runs the recipe on the basin's contents; the stand-in does nothing. */
    public static boolean apply(BasinBlockEntity basin, Recipe<?> recipe) {
        return false;
    }
}
