/*
 * Acts exactly like a Create compacting recipe, but reports its own registered serializer, which
 * sets these recipes apart from ordinary compacting ones.
 */
package com.ralnevan.stabilizedturret.content.armor;

import com.ralnevan.stabilizedturret.registry.ModArmorUpgrades;
import com.simibubi.create.content.kinetics.mixer.CompactingRecipe;
import com.simibubi.create.content.processing.recipe.ProcessingRecipeParams;

import net.minecraft.world.item.crafting.RecipeSerializer;

/** A plain Create compacting recipe distinguished only by its serializer. */
public final class CompositeArmorCompactingRecipe extends CompactingRecipe {

    public CompositeArmorCompactingRecipe(ProcessingRecipeParams params) {
        super(params);
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        // Returns the COMPACTING entry from ModArmorUpgrades rather than Create's own compacting
        // serializer.
        return ModArmorUpgrades.COMPACTING.get();
    }
}
