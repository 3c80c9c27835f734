// Stand-in for rbasamoyai.createbigcannons.cannon_control.contraption.ItemCannon (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.createbigcannons.cannon_control.contraption;

import net.minecraft.world.item.ItemStack;

public interface ItemCannon {
    ItemStack insertItemIntoCannon(ItemStack stack, boolean simulate);

    ItemStack extractItemFromCannon(boolean simulate);
}
