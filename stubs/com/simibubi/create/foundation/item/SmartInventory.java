// Stand-in for Create's SmartInventory (not served by any registry): only the members this mod calls.
package com.simibubi.create.foundation.item;

import java.util.Arrays;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

/** A fixed number of item slots belonging to a smart block entity. */
public class SmartInventory implements IItemHandler {
    protected final SmartBlockEntity blockEntity;
    /**
     * The stub offers no way to save or load these stacks, so its contents are held only in
     * memory; Create's SmartInventory can write its stacks to NBT and read them back.
     */
    private final ItemStack[] stacks;
    private final int stackSize;

    public SmartInventory(int slots, SmartBlockEntity be) {
        this(slots, be, 64);
    }

    public SmartInventory(int slots, SmartBlockEntity be, int stackSize) {
        this.blockEntity = be;
        this.stacks = new ItemStack[slots];
        Arrays.fill(stacks, ItemStack.EMPTY);
        this.stackSize = stackSize;
    }

    @Override
    public int getSlots() {
        return stacks.length;
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return stacks[slot];
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.isEmpty()) return ItemStack.EMPTY;
        ItemStack existing = stacks[slot];
        if (!existing.isEmpty() && !ItemStack.isSameItemSameComponents(existing, stack)) return stack;
        int limit = Math.min(getSlotLimit(slot), stack.getMaxStackSize()) - existing.getCount();
        if (limit <= 0) return stack;
        int moved = Math.min(limit, stack.getCount());
        if (!simulate) {
            ItemStack placed = stack.copyWithCount(existing.getCount() + moved);
            stacks[slot] = placed;
            onContentsChanged();
        }
        ItemStack rest = stack.copy();
        rest.shrink(moved);
        return rest;
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        ItemStack existing = stacks[slot];
        if (amount <= 0 || existing.isEmpty()) return ItemStack.EMPTY;
        int moved = Math.min(amount, existing.getCount());
        ItemStack taken = existing.copyWithCount(moved);
        if (!simulate) {
            ItemStack left = existing.copy();
            left.shrink(moved);
            stacks[slot] = left.isEmpty() ? ItemStack.EMPTY : left;
            onContentsChanged();
        }
        return taken;
    }

    @Override
    public int getSlotLimit(int slot) {
        return stackSize;
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return true;
    }

    protected void onContentsChanged() {
        blockEntity.notifyUpdate();
    }
}
