// Stand-in for NeoForge's net.neoforged.neoforge.items.ItemHandlerHelper (not served by any registry): only the members this mod calls.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

public class ItemHandlerHelper {
    private ItemHandlerHelper() {
    }

    /** Tops up occupied slots first, then fills empty ones; returns what did not fit. */
    public static ItemStack insertItemStacked(IItemHandler inventory, ItemStack stack, boolean simulate) {
        if (inventory == null || stack.isEmpty()) return stack;
        ItemStack remainder = stack;
        for (int pass = 0; pass < 2 && !remainder.isEmpty(); pass++) {
            for (int slot = 0; slot < inventory.getSlots() && !remainder.isEmpty(); slot++) {
                boolean occupied = !inventory.getStackInSlot(slot).isEmpty();
                if (occupied == (pass == 0)) remainder = inventory.insertItem(slot, remainder, simulate);
            }
        }
        return remainder;
    }
}
