/*
 * Checks plate repair of bored poly armour in a launched game. Five poly blocks in a row along x
 * each get one bore through the centre, and then a stack of three composite plates is used on
 * them. A plain use patches only the clicked block and spends one plate. With the FTB Ultimine key
 * pressed, the use repairs joined bored blocks at one plate each until the stack runs out. In
 * creative, a direct ArmorRepair.repair call is capped by its limit argument and spends nothing.
 * finally resets the key, the creative flag, the hand and all cells.
 */
package com.ralnevan.stabilizedturret.content.armor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnevan.stabilizedturret.copypoly.Copypoly;
import com.ralnevan.stabilizedturret.copypoly.PolyBlockEntity;
import com.ralnevan.stabilizedturret.registry.ModItems;

import dev.ftb.mods.ftbultimine.FTBUltimine;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.launch.Launcher;

import org.junit.jupiter.api.Test;

class ArmorRepairTest {
    @Test
    void aPlatePatchesTheClickedBlockAndAreaRepairSpendsOnePlatePerBoredBlock() {
        Launcher.Instance game = Launcher.start();
        ServerLevel level = game.server.overworld;
        ServerPlayer player = game.server.player;
        // Five adjacent cells along x, so every block is joined to the next for area repair.
        List<BlockPos> cells = List.of(new BlockPos(6300, 64, 0), new BlockPos(6301, 64, 0),
                new BlockPos(6302, 64, 0), new BlockPos(6303, 64, 0), new BlockPos(6304, 64, 0));
        try {
            for (BlockPos pos : cells) {
                level.setBlockAndUpdate(pos, Copypoly.POLY.get().defaultBlockState());
                PolyBlockEntity block = (PolyBlockEntity) level.getBlockEntity(pos);
                // Each block is bored along +z through its centre (0.5, 0.5, 0.5); perforate
                // returning true confirms each one starts with a hole.
                assertTrue(damage(block).perforate(block.poly(), ArmorHole.along(new Vec3(0.5, 0.5, 0.5), new Vec3(0, 0, 1))));
            }
            // Three plates: one for the single repair and two for the area repair, which then runs
            // out with cells 3 and 4 still bored.
            ItemStack plates = new ItemStack(ModItems.COMPOSITE_ARMOR_PLATE.get(), 3);
            player.setItemInHand(InteractionHand.MAIN_HAND, plates);

            // Right-clicking a bored block with a plate patches that block only.
            player.gameMode.useItemOn(player, level, plates, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(cells.get(0)), Direction.NORTH, cells.get(0), false));
            assertTrue(holes(level, cells.get(0)).isEmpty());
            assertFalse(holes(level, cells.get(1)).isEmpty());
            // The use shrinks the very stack it was handed, so the count read on plates drops from
            // 3 to 2.
            assertEquals(2, plates.getCount());

            // With the Ultimine key held, the right-click goes through Ultimine to area repair over the
            // joined armour, one plate a block, so the two plates left cover the clicked block and one more.
            FTBUltimine.get(player).setPressed(true);
            player.gameMode.useItemOn(player, level, plates, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(cells.get(1)), Direction.NORTH, cells.get(1), false));
            assertTrue(holes(level, cells.get(1)).isEmpty());
            assertTrue(holes(level, cells.get(2)).isEmpty());
            // Cell 3 stays bored because the two remaining plates were spent on cells 1 and 2.
            assertFalse(holes(level, cells.get(3)).isEmpty());
            assertTrue(player.getMainHandItem().isEmpty());

            // In creative no plate is spent and the limit alone caps the area.
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.COMPOSITE_ARMOR_PLATE.get()));
            player.getAbilities().instabuild = true;
            // Cells 0 to 2 are already patched, so the only bored blocks are 3 and 4. A limit of 2
            // lets repair patch both and return 2, and in creative the single plate in hand is
            // kept.
            assertEquals(2, ArmorRepair.repair(player, InteractionHand.MAIN_HAND, cells.get(3), Direction.NORTH,
                    cells, 2));
            assertEquals(1, player.getMainHandItem().getCount());
        } finally {
            FTBUltimine.get(player).setPressed(false);
            player.getAbilities().instabuild = false;
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            for (BlockPos pos : cells) level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        }
    }

    private static ArmorDamage damage(PolyBlockEntity block) {
        return ((PolyArmorAccess) block).fireControl$armorDamage();
    }

    private static List<ArmorHole> holes(ServerLevel level, BlockPos pos) {
        return damage((PolyBlockEntity) level.getBlockEntity(pos)).holes();
    }
}
