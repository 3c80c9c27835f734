/*
 * Tests the two ways composite armour plates raise an armour item's upgrade level, each using the
 * recipes the launched server loaded. A smithing menu subclass lets the test fill the input slots
 * directly, read the preview and take the result as a player would. A basin subclass exposes its
 * output slots so a processed result can be inspected. The smithing case checks the cap at
 * ArmorUpgrade.MAX_LEVEL and that only the plates needed are used. The basin case checks one plate
 * per armour item and the heat requirement of the mixing recipe.
 */
package com.ralnevan.stabilizedturret.content.armor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnevan.stabilizedturret.copypoly.Copypoly;
import com.ralnevan.stabilizedturret.registry.ModItems;
import com.simibubi.create.AllRecipeTypes;
import com.simibubi.create.content.processing.basin.BasinBlockEntity;
import com.simibubi.create.content.processing.burner.BlazeBurnerBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SmithingMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.fml.launch.Launcher;

import org.junit.jupiter.api.Test;

class CompositeArmorUpgradeTest {
    @Test
    void smithingTakesTheWholePlateStackUpToTheMaximumLevel() {
        Launcher.Instance game = Launcher.start();
        // The smithing table selects the mod's recipe from those the server loaded.
        Table table = new Table(game.server.player.getInventory());
        ItemStack armor = new ItemStack(Copypoly.ITEM.get());
        // From level 97, three plates reach the cap of 100, so seven of the ten offered must
        // remain after the result is taken.
        ArmorUpgrade.writeLevel(armor, 97);
        table.put(armor, new ItemStack(ModItems.COMPOSITE_ARMOR_PLATE.get(), 10));
        // The preview counts the whole stack of plates, capped at level 100, and taking it uses only 3.
        ItemStack result = table.result();
        assertEquals(ArmorUpgrade.MAX_LEVEL, ArmorUpgrade.level(result));
        table.take(result);
        assertEquals(7, table.plates().getCount());
        // A level-100 block takes no more plates.
        table.put(result, new ItemStack(ModItems.COMPOSITE_ARMOR_PLATE.get(), 1));
        // At the cap, even a single plate yields an empty result, so the recipe offers nothing.
        assertTrue(table.result().isEmpty());
    }

    @Test
    void basinUpgradesOneArmorWithOnePlateWhenHeatedEnough() {
        Launcher.Instance game = Launcher.start();
        ServerLevel level = game.server.overworld;
        BlockPos pos = new BlockPos(6200, 64, 0);
        // The basin is built with a null block entity type, given the level by hand and never
        // placed at pos; only the burner below it is set in the world.
        Basin basin = new Basin(pos);
        basin.setLevel(level);
        // Slot 0 holds two armour items and slot 1 five plates, so a single run can be seen to use
        // exactly one of each.
        basin.getInputInventory().insertItem(0, new ItemStack(Copypoly.ITEM.get(), 2), false);
        basin.getInputInventory().insertItem(1, new ItemStack(ModItems.COMPOSITE_ARMOR_PLATE.get(), 5), false);
        try {
            // The mixer's recipe as the server loaded it needs a heated burner.
            assertFalse(basin.process(AllRecipeTypes.MIXING.getType()));
            BlazeBurnerBlock burner = new BlazeBurnerBlock(BlockBehaviour.Properties.of());
            // A KINDLED burner right below the basin supplies the heat the mixing recipe needs.
            level.setBlockAndUpdate(pos.below(), burner.defaultBlockState().setValue(BlazeBurnerBlock.HEAT_LEVEL,
                    BlazeBurnerBlock.HeatLevel.KINDLED));
            assertTrue(basin.process(AllRecipeTypes.MIXING.getType()));
            assertEquals(1, basin.getInputInventory().getStackInSlot(0).getCount());
            assertEquals(4, basin.getInputInventory().getStackInSlot(1).getCount());
            // The result is taken as the first non-empty output slot, since the test does not fix
            // which slot receives it.
            ItemStack out = basin.outputs().stream().filter(stack -> !stack.isEmpty()).findFirst().orElseThrow();
            assertEquals(2, ArmorUpgrade.level(out));
            // The press's recipe upgrades the other one.
            assertTrue(basin.process(AllRecipeTypes.COMPACTING.getType()));
            assertTrue(basin.getInputInventory().getStackInSlot(0).isEmpty());
        } finally {
            // Only the burner was set in the world, so it is the one block to clear.
            level.setBlockAndUpdate(pos.below(), Blocks.AIR.defaultBlockState());
        }
    }

    /** A basin whose output slots the test can read. */
    private static final class Basin extends BasinBlockEntity {
        Basin(BlockPos pos) {
            super(null, pos, Blocks.STONE.defaultBlockState());
        }

        java.util.List<ItemStack> outputs() {
            java.util.List<ItemStack> stacks = new java.util.ArrayList<>();
            // Collects every output slot in order, including empty ones; callers filter them.
            for (int slot = 0; slot < outputInventory.getSlots(); slot++) stacks.add(outputInventory.getStackInSlot(slot));
            return stacks;
        }
    }

    /** The host's smithing table, with its slots reachable as a player's clicks would reach them. */
    private static final class Table extends SmithingMenu {
        Table(Inventory inventory) {
            // Window id 0 and ContainerLevelAccess.NULL leave the menu tied to no block in the
            // world.
            super(0, inventory, ContainerLevelAccess.NULL);
        }

        void put(ItemStack base, ItemStack addition) {
            // Slot 0, the template slot, stays empty; the base goes in slot 1 and the addition in
            // slot 2, and the test then reads the preview in result slot 0.
            inputSlots.setItem(1, base);
            inputSlots.setItem(2, addition);
        }

        ItemStack result() {
            return resultSlots.getItem(0);
        }

        ItemStack plates() {
            return inputSlots.getItem(2);
        }

        void take(ItemStack result) {
            // onTake consumes the inputs the way a player's pickup does; player is the menu's own
            // field, taken from the inventory passed in.
            onTake(player, result);
        }
    }
}
