// Stand-in for net.minecraft.world.item.crafting.RecipeSerializer (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.world.item.crafting;

public class RecipeSerializer<T> {
}
