// Stand-in for Minecraft's ContainerHelper (not served by any registry): saving, loading and taking container stacks.
package net.minecraft.world;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

public class ContainerHelper {
    public static ItemStack removeItem(List<ItemStack> stacks, int slot, int amount) {
        return slot >= 0 && slot < stacks.size() && !stacks.get(slot).isEmpty() && amount > 0
                ? stacks.get(slot).split(amount) : ItemStack.EMPTY;
    }

    public static CompoundTag saveAllItems(CompoundTag tag, NonNullList<ItemStack> items, HolderLookup.Provider registries) {
        return saveAllItems(tag, items, true, registries);
    }

    public static CompoundTag saveAllItems(CompoundTag tag, NonNullList<ItemStack> items, boolean alwaysPutTag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (int i = 0; i < items.size(); i++) {
            ItemStack stack = items.get(i);
            if (stack.isEmpty()) continue;
            CompoundTag entry = new CompoundTag();
            entry.putByte("Slot", (byte) i);
            list.add(stack.save(registries, entry));
        }
        if (!list.isEmpty() || alwaysPutTag) tag.put("Items", list);
        return tag;
    }

    /** Removes up to max matching items (all when max is negative), or only counts them when simulating. */
    public static int clearOrCountMatchingItems(Container container, Predicate<ItemStack> predicate, int max, boolean simulate) {
        int total = 0;
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.getItem(i);
            int taken = clearOrCountMatchingItems(stack, predicate, max - total, simulate);
            if (taken > 0 && !simulate && stack.isEmpty()) container.setItem(i, ItemStack.EMPTY);
            total += taken;
        }
        return total;
    }

    public static int clearOrCountMatchingItems(ItemStack stack, Predicate<ItemStack> predicate, int max, boolean simulate) {
        if (stack.isEmpty() || !predicate.test(stack)) return 0;
        if (simulate) return stack.getCount();
        int taken = max < 0 ? stack.getCount() : Math.min(max, stack.getCount());
        stack.shrink(taken);
        return taken;
    }
}
