// Stand-in for Create's AllRecipeTypes (not served by any registry): the recipe types of the basin recipes.
package com.simibubi.create;

import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;

public enum AllRecipeTypes {
    MIXING, COMPACTING;

    private final RecipeType<?> type = RecipeType.simple("create:" + name().toLowerCase(java.util.Locale.ROOT));

    @SuppressWarnings("unchecked")
    public <T extends RecipeType<? extends Recipe<?>>> T getType() {
        return (T) type;
    }
}
