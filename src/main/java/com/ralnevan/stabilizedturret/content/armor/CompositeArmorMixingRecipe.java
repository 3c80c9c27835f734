/*
 * Behaves like a Create mixing recipe but reports its own registered serializer from
 * ModArmorUpgrades, marking these recipes apart.
 */
package com.ralnevan.stabilizedturret.content.armor;

import com.ralnevan.stabilizedturret.registry.ModArmorUpgrades;
import com.simibubi.create.content.kinetics.mixer.MixingRecipe;
import com.simibubi.create.content.processing.recipe.ProcessingRecipeParams;

import net.minecraft.world.item.crafting.RecipeSerializer;

public final class CompositeArmorMixingRecipe extends MixingRecipe {

    public CompositeArmorMixingRecipe(ProcessingRecipeParams params) {
        super(params);
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return ModArmorUpgrades.MIXING.get();
    }
}
