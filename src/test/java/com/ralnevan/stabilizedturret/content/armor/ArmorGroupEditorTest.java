/*
 * Drives the block-shape editor end to end in a launched game. Two touching poly blocks are
 * placed, and a sneaking empty-hand use opens the shape editor. Its multi-edit button switches to
 * the group screen, where one wedge pasted from the clipboard is applied across both blocks.
 * Server and client exchange packets only when NetworkRegistry.flush() runs, so each step that
 * sends something is flushed before the next screen or block state is read. The finally block
 * closes the menu, restores the player's position and clears both cells to air.
 */
package com.ralnevan.stabilizedturret.content.armor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnevan.stabilizedturret.client.armor.ArmorGroupScreen;
import com.ralnevan.stabilizedturret.copypoly.Copypoly;
import com.ralnevan.stabilizedturret.copypoly.PolyBlockEntity;
import com.ralnevan.stabilizedturret.copypoly.api.PolyShape;
import com.ralnevan.stabilizedturret.copypoly.api.PolyShapeCodec;
import com.ralnevan.stabilizedturret.copypoly.client.PolyScreen;
import com.ralnevan.stabilizedturret.copypoly.geometry.Polyhedron;
import com.ralnevan.stabilizedturret.copypoly.geometry.ShapeBounds;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.launch.Launcher;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

class ArmorGroupEditorTest {
    @Test
    void theGroupEditorCutsOneShapeAcrossTheConnectedBlocks() {
        Launcher.Instance game = Launcher.start();
        ServerLevel level = game.server.overworld;
        ServerPlayer player = game.server.player;
        // b is one block east of a, so the two cells share a face and the group lists them west to
        // east as a then b.
        BlockPos a = new BlockPos(6520, 64, 0), b = a.east();
        Minecraft mc = Minecraft.getInstance();
        Vec3 home = player.position();
        // The player's position is saved in home before this move and restored in finally.
        player.moveTo(6521.0, 64, 2.5);
        try {
            for (BlockPos pos : List.of(a, b)) level.setBlockAndUpdate(pos, Copypoly.POLY.get().defaultBlockState());
            // Sneak-use opens the shape editor; its multi-edit button opens the group of connected blocks.
            player.setShiftKeyDown(true);
            player.gameMode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(a), Direction.UP, a, false));
            player.setShiftKeyDown(false);
            // Only after this flush has the client received the open-screen packet, so mc.screen
            // holds the PolyScreen from here on.
            NetworkRegistry.flush();
            click(assertInstanceOf(PolyScreen.class, mc.screen), "multi_edit");
            NetworkRegistry.flush();
            ArmorGroupScreen screen = assertInstanceOf(ArmorGroupScreen.class, mc.screen);
            ArmorGroupMenu group = (ArmorGroupMenu) screen.getMenu();
            // The order is part of the check: the members must come back as a, then b.
            assertEquals(List.of(a, b), group.members().stream().map(ArmorGroupMenu.Member::pos).toList());
            // Two 16-unit cells side by side give a document 32 wide on x and 16 on y and z, so
            // the document spans the whole group rather than one block.
            assertEquals(new ShapeBounds(32, 16, 16), group.document.bounds());

            // One wedge over both blocks, pasted and applied: the west block keeps the tall part, the east block the tip.
            ShapeBounds bounds = group.document.bounds();
            // The six points make a wedge over the whole 32 by 16 by 16 box, full height at x 0
            // and sloping to nothing at x 32; cut at x 16, block a keeps heights 16 down to 8 (3/4
            // of a cell) and block b keeps 8 down to 0 (1/4), the volumes asserted below.
            PolyShape wedge = PolyShape.fromGeometry(Polyhedron.of(List.of(
                    bounds.point(0, 0, 0), bounds.point(32, 0, 0), bounds.point(0, 0, 16), bounds.point(32, 0, 16),
                    bounds.point(0, 16, 0), bounds.point(0, 16, 16)), bounds));
            for (int i = 0; i < 4; i++) game.server.tickServer();
            // The paste button reads the shape from the system clipboard as text written by
            // PolyShapeCodec, so the wedge enters the same way a copied shape would.
            mc.keyboardHandler.setClipboard(PolyShapeCodec.toText(wedge));
            click(screen, "paste");
            click(screen, "apply");
            NetworkRegistry.flush();
            // Volumes are in block units and are read from each server-side block entity's stored
            // poly, so they match only once apply has reached the server.
            assertEquals(0.75, ArmorMesh.of(((PolyBlockEntity) level.getBlockEntity(a)).poly()).volume(), 1e-9);
            assertEquals(0.25, ArmorMesh.of(((PolyBlockEntity) level.getBlockEntity(b)).poly()).volume(), 1e-9);
        } finally {
            // closeContainer followed by a flush closes both the server menu and the client screen
            // before the blocks are removed.
            player.closeContainer();
            NetworkRegistry.flush();
            player.moveTo(home);
            level.setBlockAndUpdate(a, Blocks.AIR.defaultBlockState());
            level.setBlockAndUpdate(b, Blocks.AIR.defaultBlockState());
        }
    }

    /**
     * Finds a button by the translation key of its label, not by its shown text, with the editor's
     * prefix added to the short name. A missing button fails with an AssertionError that names it,
     * and an inactive one fails the assertion instead of being pressed.
     */
    private static void click(PolyScreen screen, String key) {
        String full = "screen.create_fire_control.polyhedron." + key;
        Button button = screen.children().stream().filter(Button.class::isInstance).map(Button.class::cast)
                .filter(b -> b.getMessage().getContents() instanceof TranslatableContents t && t.getKey().equals(full))
                .findFirst().orElseThrow(() -> new AssertionError("no button " + key));
        assertTrue(button.active, key + " is inactive");
        button.onPress();
    }
}
