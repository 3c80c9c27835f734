// Stand-in for net.minecraft.world.item.crafting.RecipeHolder (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.world.item.crafting;

public class RecipeHolder<T> {
}
