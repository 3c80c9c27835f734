// Stand-in for net.minecraft.world.item.crafting.SmithingRecipeInput (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.world.item.crafting;

public class SmithingRecipeInput {
}
