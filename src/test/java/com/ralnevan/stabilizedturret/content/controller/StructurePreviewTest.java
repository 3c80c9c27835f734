/*
 * Runs the structure preview from start to finish in the launched game. It places a controller and
 * an east-facing swivel bearing, binds the bearing as pitch and opens the controller screen with
 * an empty-hand right-click. It then opens the preview on top of that screen, sets the bearing's
 * depression to 33 and presses Apply. NetworkRegistry.flush is called after each client or server
 * step so queued packets arrive before the next check. The test asserts that the server holds the
 * new depression and that the save callback ran once for that bearing. The finally block clears
 * the screen and both blocks even when an assertion fails.
 */
package com.ralnevan.stabilizedturret.content.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.ralnevan.stabilizedturret.client.StabilizerControllerScreen;
import com.ralnevan.stabilizedturret.client.StructurePreviewScreen;
import com.ralnevan.stabilizedturret.network.StructurePreviewStatePayload;
import com.ralnevan.stabilizedturret.registry.ModBlocks;

import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlock;
import dev.simulated_team.simulated.index.SimBlocks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.fml.launch.Launcher;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

class StructurePreviewTest {
    /**
     * The bearing stands two blocks east of the controller, on the same row.
     */
    static final BlockPos POS = new BlockPos(2500, 64, 0), PITCH = new BlockPos(2502, 64, 0);

    @Test
    void previewFromTheControllerEditsABearingsSettings() {
        Launcher.Instance game = Launcher.start();
        var level = game.server.overworld;
        var player = game.server.player;
        // Puts the player on the controller's south side, the face the click below targets.
        player.setPos(POS.getX() + 0.5, POS.getY(), POS.getZ() + 3.5);
        level.setBlockAndUpdate(POS, ModBlocks.STABILIZER_CONTROLLER.get().defaultBlockState());
        level.setBlockAndUpdate(PITCH, SimBlocks.SWIVEL_BEARING.get().defaultBlockState()
                .setValue(SwivelBearingBlock.FACING, Direction.EAST));
        // One server tick runs before the block entity is read, as WeaponRig.controller also does
        // after placing.
        game.server.tickServer();
        var controller = (StabilizerControllerBlockEntity) level.getBlockEntity(POS);
        BindingRef pitch = BindingRef.capture(level, PITCH);
        controller.bind(BindingSlot.PITCH, pitch);
        // Collects each device the preview passes to its save callback, so the test can see what
        // Apply reported.
        List<StructurePreviewStatePayload.Device> saved = new ArrayList<>();
        try {
            player.gameMode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                    new BlockHitResult(POS.getCenter(), Direction.SOUTH, POS, false));
            // Delivers the server's reply, which should open the controller screen checked next.
            NetworkRegistry.flush();
            var parent = assertInstanceOf(StabilizerControllerScreen.class, Minecraft.getInstance().screen);
            // As the controller screen's preview entry does: the preview asks the server for the structure.
            Minecraft.getInstance().setScreen(new StructurePreviewScreen(parent, POS, null, false, saved::add));
            var preview = (StructurePreviewScreen) Minecraft.getInstance().screen;
            // Delivers the preview's request for the structure and the reply, so its sidebar is
            // filled before its widgets are searched.
            NetworkRegistry.flush();

            // The one bound bearing is listed (its row is the last button of the sidebar); its editor
            // takes a new depression and Apply saves it.
            preview.children().stream().filter(AbstractButton.class::isInstance).map(AbstractButton.class::cast)
                    .reduce((first, second) -> second).orElseThrow().onPress();
            // Widgets are found by translation key; a label that is not translatable maps to ""
            // and never matches.
            preview.children().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast)
                    .filter(box -> key(box.getMessage()).equals("screen.create_fire_control.preview.depression"))
                    .findFirst().orElseThrow().setValue("33");
            preview.children().stream().filter(AbstractButton.class::isInstance).map(AbstractButton.class::cast)
                    .filter(b -> key(b.getMessage()).equals("screen.create_fire_control.preview.apply"))
                    .findFirst().orElseThrow().onPress();
            // Sends the applied settings to the server before the controller's stored settings are
            // read.
            NetworkRegistry.flush();

            assertEquals(33.0, controller.getBearingSettings(BindingSlot.PITCH, pitch).depression());
            assertEquals(1, saved.size());
            assertEquals(PITCH, saved.getFirst().pos());
            assertEquals(33.0, saved.getFirst().settings().depression());
        } finally {
            Minecraft.getInstance().setScreen(null);
            // Resets both blocks to air so later tests in the same world start clean.
            for (BlockPos pos : List.of(POS, PITCH)) level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        }
    }

    /**
     * Returns the translation key of a translatable message, or an empty string for any other
     * content, so the filters above never throw.
     */
    static String key(net.minecraft.network.chat.Component message) {
        return message.getContents() instanceof TranslatableContents t ? t.getKey() : "";
    }
}
