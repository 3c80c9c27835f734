/*
 * Names a redstone channel by a pair of item stacks. Stored stacks are normalised to a count of 1
 * (0 when empty), the accessors return copies so callers cannot change the stored stacks, and
 * equality compares item and components while ignoring count.
 */
package com.ralnevan.stabilizedturret.content.turbine;

import net.minecraft.world.item.ItemStack;

public record EngineRedstoneChannel(ItemStack first, ItemStack second) {
   public static final EngineRedstoneChannel EMPTY =
         new EngineRedstoneChannel(ItemStack.EMPTY, ItemStack.EMPTY);

   public EngineRedstoneChannel {
      first = first.copyWithCount(first.isEmpty() ? 0 : 1);
      second = second.copyWithCount(second.isEmpty() ? 0 : 1);
   }

   public ItemStack first() { return first.copy(); }

   public ItemStack second() { return second.copy(); }

   public boolean configured() {
      return !first.isEmpty() || !second.isEmpty();
   }

   /**
    * equals and hashCode both use item and components, so channels that differ only in count
    * compare equal and hash the same.
    */
   public boolean equals(Object other) {
      return other instanceof EngineRedstoneChannel channel
            && ItemStack.isSameItemSameComponents(first, channel.first)
            && ItemStack.isSameItemSameComponents(second, channel.second);
   }

   public int hashCode() {
      return 31 * ItemStack.hashItemAndComponents(first)
            + ItemStack.hashItemAndComponents(second);
   }
}
