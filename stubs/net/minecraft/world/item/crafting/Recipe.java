// Stand-in for Minecraft's Recipe (not served by any registry): matching, assembling and the serializer of a recipe.
package net.minecraft.world.item.crafting;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public interface Recipe<T extends RecipeInput> {
    boolean matches(T input, Level level);

    ItemStack assemble(T input, HolderLookup.Provider registries);

    default boolean canCraftInDimensions(int width, int height) {
        return true;
    }

    ItemStack getResultItem(HolderLookup.Provider registries);

    RecipeSerializer<?> getSerializer();

    default RecipeType<?> getType() {
        return null;
    }

    default boolean isIncomplete() {
        return false;
    }

    default boolean isSpecial() {
        return false;
    }
}
