/*
 * Performs the composite plate upgrade in a Create basin. process first checks that the level
 * exists, the basin can keep processing and the burner below meets the heat condition. It then
 * finds a plate slot and takes the first slot whose single item upgrades by one plate into an
 * output that passes the basin filter and fits the output. Only after the output is committed does
 * it remove one armor item and one plate, then it notifies the basin and syncs it.
 */
package com.ralnevan.stabilizedturret.content.armor;

import com.ralnevan.stabilizedturret.registry.ModItems;
import com.simibubi.create.content.processing.basin.BasinBlockEntity;
import com.simibubi.create.content.processing.burner.BlazeBurnerBlock;
import com.simibubi.create.content.processing.recipe.HeatCondition;
import com.simibubi.create.foundation.item.SmartInventory;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.items.IItemHandler;

/** Basin processing for the composite plate upgrade: consumes one upgradable item and one plate. */
public final class CompositeArmorBasin {

    private CompositeArmorBasin() {
    }

    public static boolean process(BasinBlockEntity basin, HeatCondition heat, boolean simulate) {
        Level level = basin.getLevel();
        if (level == null || !basin.canContinueProcessing())
            return false;

        BlazeBurnerBlock.HeatLevel burner = BasinBlockEntity.getHeatLevelOf(level.getBlockState(basin.getBlockPos().below()));
        if (!heat.testBlazeBurner(burner))
            return false;

        SmartInventory input = basin.getInputInventory();
        // The plate slot is found once; a basin with no plate returns false before any slot is
        // tried.
        int plateSlot = findPlateSlot(input);
        if (plateSlot < 0)
            return false;

        for (int slot = 0; slot < input.getSlots(); slot++) {
            ItemStack armor = input.extractItem(slot, 1, true);
            // Every slot is tried, including empty ones; an empty or non-upgradable stack yields
            // an empty result and is skipped.
            ItemStack upgraded = ArmorUpgrade.upgraded(armor, 1);
            if (upgraded.isEmpty() || !basin.getFilter().test(upgraded))
                continue;

            List<ItemStack> output = List.of(upgraded);
            // A dry run first, so a full output moves on to the next slot instead of failing, and
            // a simulated call can answer true without changing anything.
            if (!basin.acceptOutputs(output, List.of(), true))
                continue;
            if (simulate)
                return true;
            // The output is committed before the inputs are removed; if the commit fails, nothing
            // is consumed.
            if (!basin.acceptOutputs(output, List.of(), false))
                return false;

            input.extractItem(slot, 1, false);
            input.extractItem(plateSlot, 1, false);
            basin.notifyChangeOfContents();
            basin.setChanged();
            basin.sendData();
            return true;
        }
        return false;
    }

    /**
     * Uses simulated extraction only, so the inventory is untouched; returns the first slot
     * holding a plate, or -1 when there is none.
     */
    private static int findPlateSlot(IItemHandler inventory) {
        for (int slot = 0; slot < inventory.getSlots(); slot++)
            if (inventory.extractItem(slot, 1, true).is(ModItems.COMPOSITE_ARMOR_PLATE.get()))
                return slot;
        return -1;
    }
}
