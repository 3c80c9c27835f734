/*
 * Exercises the poly block, whose shape is a PolyShape document, through real player uses. The
 * first test places it from an item carrying a wedge, opens the editor with a sneak-use and drives
 * its paste, apply and copy buttons through the clipboard. The second gives two neighbours a
 * lectern as material, checks the connected textures between them and the toggle that turns them
 * off, then strips the material and picks the block up with the wrench. The third turns an open
 * plate the way a contraption does and checks that its faces keep their vertex order.
 */
package com.ralnevan.stabilizedturret.copypoly;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnevan.stabilizedturret.copypoly.api.PolyShape;
import com.ralnevan.stabilizedturret.copypoly.api.PolyShapeCodec;
import com.ralnevan.stabilizedturret.copypoly.client.PolyScreen;
import com.ralnevan.stabilizedturret.copypoly.geometry.Polyhedron;
import com.ralnevan.stabilizedturret.copypoly.geometry.Polyhedron.Point;
import com.ralnevan.stabilizedturret.copypoly.geometry.Polyhedron.Triangle;
import com.simibubi.create.AllItems;
import com.simibubi.create.content.contraptions.StructureTransform;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.launch.Launcher;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

class PolyBlockTest {
    /**
     * Coordinates run 0 to 16 across the block: four corners on the floor and two on the top edge
     * at x 0 give a wedge sloping down toward x 16.
     */
    private static final PolyShape WEDGE = PolyShape.fromGeometry(Polyhedron.of(List.of(
            new Point(0, 0, 0), new Point(16, 0, 0), new Point(0, 0, 16), new Point(16, 0, 16),
            new Point(0, 16, 0), new Point(0, 16, 16))));

    @Test
    void placedItemKeepsItsShapeAndTheEditorAppliesAPastedShape() {
        Launcher.Instance game = Launcher.start();
        ServerLevel level = game.server.overworld;
        ServerPlayer player = game.server.player;
        Minecraft mc = Minecraft.getInstance();
        // The block goes in pos, on top of the stone at ground.
        BlockPos ground = new BlockPos(6100, 63, 0), pos = ground.above();
        Vec3 home = player.position();
        level.setBlockAndUpdate(ground, Blocks.STONE.defaultBlockState());
        player.moveTo(6100.5, 64, 2.5);
        ItemStack item = new ItemStack(Copypoly.ITEM.get());
        // The shape is stored on the item before it is placed.
        PolyItem.saveDocument(item, WEDGE);
        player.setItemInHand(InteractionHand.MAIN_HAND, item);
        try {
            // The item carries its shape into the placed block.
            use(player, ground);
            var block = assertInstanceOf(PolyBlockEntity.class, level.getBlockEntity(pos));
            assertEquals(WEDGE, block.document());
            // The revision is kept so the apply can be shown to raise it.
            int revision = block.revision();

            // Sneak-use opens the editor on the client; it pastes a cube from the clipboard and applies it.
            player.setShiftKeyDown(true);
            use(player, pos);
            player.setShiftKeyDown(false);
            // Flushing delivers the packet that opens the editor on the client.
            NetworkRegistry.flush();
            PolyScreen screen = assertInstanceOf(PolyScreen.class, mc.screen);
            assertEquals(WEDGE, screen.getMenu().document);
            PolyShape cube = PolyShape.fromGeometry(Polyhedron.CUBE);
            mc.keyboardHandler.setClipboard(PolyShapeCodec.toText(cube));
            // paste reads the clipboard text set just before it.
            click(screen, "paste");
            // Edits are throttled to one per 4 game ticks; placing was the last one.
            for (int i = 0; i < 4; i++) game.server.tickServer();
            click(screen, "apply");
            // Flushing sends the apply to the server before the block's document is read.
            NetworkRegistry.flush();
            assertEquals(cube, block.document());
            assertTrue(block.revision() > revision);
            // Copy puts the editor's shape back on the clipboard as text.
            mc.keyboardHandler.setClipboard("");
            click(screen, "copy");
            assertEquals(cube, PolyShapeCodec.fromText(mc.keyboardHandler.getClipboard()));
        } finally {
            // Closing the menu and then flushing lets the client's editor close as well.
            player.closeContainer();
            NetworkRegistry.flush();
            player.setShiftKeyDown(false);
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            player.moveTo(home);
            level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
            level.setBlockAndUpdate(ground, Blocks.AIR.defaultBlockState());
        }
    }

    @Test
    void materialTogglesConnectedTexturesAndTheWrenchStripsOrPicksUpTheBlock() {
        Launcher.Instance game = Launcher.start();
        ServerLevel level = game.server.overworld;
        ServerPlayer player = game.server.player;
        // b is east of a, so the two share a side.
        BlockPos a = new BlockPos(6110, 64, 0), b = a.east();
        Vec3 home = player.position();
        player.moveTo(6110.5, 64, 2.5);
        try {
            for (BlockPos pos : List.of(a, b)) {
                // Both cells become poly blocks, and each is given a lectern as material.
                level.setBlockAndUpdate(pos, Copypoly.POLY.get().defaultBlockState());
                // A lectern used on the block becomes its material, as on Create's copycats.
                player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.LECTERN));
                use(player, pos);
            }
            var blockA = (PolyBlockEntity) level.getBlockEntity(a);
            // Only a gets the wedge; b keeps the default shape.
            blockA.setDocument(WEDGE);
            PolyBlock poly = Copypoly.POLY.get();
            // Neighbouring armour faces in one plane join their textures.
            assertTrue(poly.canConnectTexturesToward(level, b, a, level.getBlockState(b)));

            // Using the material's own item on the block turns its connected textures off.
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.LECTERN));
            // A second lectern on the same block toggles its connected textures, and the join is
            // then gone from both the block's own flag and the neighbour check.
            use(player, a);
            assertFalse(blockA.connectedTextures());
            assertFalse(poly.canConnectTexturesToward(level, b, a, level.getBlockState(b)));

            // The wrench strips the material; sneak-wrenching picks the block up as the item its loot
            // table drops, which keeps its shape and texture setting.
            player.setItemInHand(InteractionHand.MAIN_HAND, AllItems.WRENCH.asStack());
            // A plain wrench use strips the material and leaves the block in place.
            use(player, a);
            assertFalse(blockA.hasCustomMaterial());
            // Clearing the inventory leaves the picked-up poly item as the only one the search
            // below can find.
            player.getInventory().clearContent();
            // The wrench went with the clear, so it is put back for the sneak-use.
            player.setItemInHand(InteractionHand.MAIN_HAND, AllItems.WRENCH.asStack());
            player.setShiftKeyDown(true);
            use(player, a);
            assertTrue(level.getBlockState(a).isAir());
            ItemStack picked = player.getInventory().items.stream().filter(stack -> stack.is(Copypoly.ITEM.get()))
                    .findFirst().orElseThrow();
            assertEquals(WEDGE, PolyItem.readDocument(picked));
            // The flag read from the item's custom data is the texture setting that was turned off
            // earlier.
            assertTrue(picked.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag()
                    .getBoolean("DisableConnectedTextures"));
        } finally {
            // Cleanup clears sneak and the inventory, sends the player home and removes both
            // cells.
            player.setShiftKeyDown(false);
            player.getInventory().clearContent();
            player.moveTo(home);
            level.setBlockAndUpdate(a, Blocks.AIR.defaultBlockState());
            level.setBlockAndUpdate(b, Blocks.AIR.defaultBlockState());
        }
    }

    private static void use(ServerPlayer player, BlockPos pos) {
        // Right-clicks the top face at the block's centre with the main-hand item; the shift flag
        // decides whether it is a sneak-use.
        player.gameMode.useItemOn(player, player.serverLevel(), player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    private static void click(PolyScreen screen, String key) {
        // The editor's button keys share one prefix, so callers pass only the last part.
        String full = "screen.create_fire_control.polyhedron." + key;
        Button button = screen.children().stream().filter(Button.class::isInstance).map(Button.class::cast)
                .filter(b -> b.getMessage().getContents() instanceof TranslatableContents t && t.getKey().equals(full))
                .findFirst().orElseThrow(() -> new AssertionError("no button " + key));
        // The test fails on an inactive button rather than pressing it.
        assertTrue(button.active, key + " is inactive");
        button.onPress();
    }

    @Test
    void anOpenPlateTurnedOnAContraptionKeepsTheSideItFaces() {
        Launcher.Instance game = Launcher.start();
        ServerLevel level = game.server.overworld;
        BlockPos pos = new BlockPos(6120, 64, 0);
        // A bent open plate on the block's south face, facing into the block.
        PolyShape.Builder builder = PolyShape.builder();
        // a, b and c lie on the z 16 face, and d is pulled in to z 12, so the plate is bent.
        int a = builder.addNormalVertex(0, 0, 16), b = builder.addNormalVertex(16, 0, 16),
                c = builder.addNormalVertex(0, 16, 16), d = builder.addNormalVertex(16, 16, 12);
        // The two triangles share the b–c edge.
        List<Triangle> faces = List.of(new Triangle(a, c, b), new Triangle(b, c, d));
        PolyShape plate = builder.meshFaces(faces).build();
        try {
            level.setBlockAndUpdate(pos, Copypoly.POLY.get().defaultBlockState());
            var block = (PolyBlockEntity) level.getBlockEntity(pos);
            block.setDocument(plate, true);
            // A quarter turn about y, as a contraption puts the block back, does not mirror it.
            block.transform(block, new StructureTransform(BlockPos.ZERO, 0, 90, 0));
            // The base faces keep the same vertex triples in the same order, so the turn did not
            // reverse their winding.
            assertEquals(faces, block.document().baseFaces());
        } finally {
            // The block is removed whether or not the assertion passed.
            level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        }
    }
}
