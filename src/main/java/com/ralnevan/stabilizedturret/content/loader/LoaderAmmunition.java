/*
 * Keeps a bit mask that runs alongside a loader's occupied-slot mask and marks which slots hold
 * annihilation cartridges, mapping items to and from those bits through the item registry. Callers
 * insert with a single slot bit, call retain after removing rounds, and save or load next to the
 * slot mask.
 */
package com.ralnevan.stabilizedturret.content.loader;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Remembers which loader slots hold annihilation cartridges; all other occupied slots are standard. */
public final class LoaderAmmunition {
    private static final ResourceLocation STANDARD = ResourceLocation.fromNamespaceAndPath("create_fire_control", "apfsds_medium_cannon_cartridge");
    private static final ResourceLocation PIERCING = ResourceLocation.fromNamespaceAndPath("create_fire_control", "annihilation_medium_cannon_cartridge");
    private static final String TAG = "AnnihilationSlots";
    /**
     * Bit i set means slot i holds an annihilation round; flags on unoccupied slots are dropped by
     * retain and load.
     */
    private int piercingSlots;

    public static boolean isSupported(ItemStack stack) {
        if (stack.isEmpty()) return false;
        var id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return STANDARD.equals(id) || PIERCING.equals(id);
    }

    /** True for the standard APFSDS cartridge, false for annihilation rounds and anything else. */
    public static boolean isStandard(ItemStack stack) {
        return !stack.isEmpty() && STANDARD.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }

    public static ItemStack standardCartridge() {
        return BuiltInRegistries.ITEM.get(STANDARD).getDefaultInstance();
    }

    public void insert(int bit, ItemStack stack) {
        // Clearing first makes a reused slot that once held an annihilation round revert to
        // standard.
        piercingSlots &= ~bit;
        if (PIERCING.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()))) piercingSlots |= bit;
    }

    public ItemStack cartridge(int bit) {
        // A zero bit, as lowestOneBit gives for an empty wheel, yields EMPTY rather than a
        // standard cartridge.
        if (bit == 0) return ItemStack.EMPTY;
        Item item = BuiltInRegistries.ITEM.get((piercingSlots & bit) != 0 ? PIERCING : STANDARD);
        return item.getDefaultInstance();
    }

    /** Occupied slots without the annihilation flag hold standard cartridges. */
    public int standardCount(int slots) { return Integer.bitCount(slots & ~piercingSlots); }

    public void retain(int slots) { piercingSlots &= slots; }

    public void save(CompoundTag tag) { tag.putInt(TAG, piercingSlots); }

    /**
     * Masking drops flags for empty slots; a saved 0b110 with slots 0b010 loads as 0b010.
     */
    public void load(CompoundTag tag, int slots) { piercingSlots = tag.getInt(TAG) & slots; }
}
