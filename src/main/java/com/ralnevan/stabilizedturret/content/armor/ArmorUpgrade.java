/*
 * Stores and raises an armor item's level, clamped to 1..100, as a data component. upgraded turns
 * a stack plus a plate count into a single upgraded copy.
 */
package com.ralnevan.stabilizedturret.content.armor;

import com.ralnevan.stabilizedturret.copypoly.Copypoly;
import com.ralnevan.stabilizedturret.registry.ModArmorUpgrades;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;

/// Armor provider levels. Level 1 is the ordinary block.
public final class ArmorUpgrade {

    public static final int DEFAULT_LEVEL = 1;
    public static final int MAX_LEVEL = 100;
    /// Placed providers expose their level through [PolyArmorAccess].
    public static final String LEVEL_TAG = "FireControlArmorLevel";

    private ArmorUpgrade() {}

    public static int clamp(int level) {
        return Mth.clamp(level, DEFAULT_LEVEL, MAX_LEVEL);
    }

    public static int level(ItemStack armor) {
        return clamp(armor.getOrDefault(ModArmorUpgrades.ARMOR_LEVEL.get(), DEFAULT_LEVEL));
    }

    public static int level(BlockGetter world, BlockPos pos) {
        // A null world, or a block entity without armor access, reads as level 1; the stored value
        // is returned unclamped.
        return world != null && world.getBlockEntity(pos) instanceof PolyArmorAccess armor
            ? armor.fireControl$armorLevel()
            : DEFAULT_LEVEL;
    }

    /// Writing the ordinary level omits the custom component.
    public static void writeLevel(ItemStack armor, int level) {
        // Values below 1 are also treated as the default, and values above 100 are stored as 100.
        if (level <= DEFAULT_LEVEL) armor.remove(ModArmorUpgrades.ARMOR_LEVEL.get());
        else armor.set(ModArmorUpgrades.ARMOR_LEVEL.get(), clamp(level));
    }

    public static boolean canUpgrade(ItemStack armor) {
        return armor.is(Copypoly.ITEM.get()) && level(armor) < MAX_LEVEL;
    }

    public static int platesUsed(ItemStack armor, int available) {
        // Caps plates at the levels left, e.g. level 98 with 5 plates uses 2; negative counts use
        // none.
        return canUpgrade(armor) ? Mth.clamp(available, 0, MAX_LEVEL - level(armor)) : 0;
    }

    public static ItemStack upgraded(ItemStack armor, int plates) {
        int used = platesUsed(armor, plates);
        // An empty stack signals that nothing could be applied.
        if (used == 0) return ItemStack.EMPTY;
        ItemStack result = armor.copyWithCount(1);
        writeLevel(result, level(armor) + used);
        return result;
    }
}
