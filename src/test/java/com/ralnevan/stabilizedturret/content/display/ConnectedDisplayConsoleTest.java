/*
 * Checks that a console bound with the wrench takes over a display and drives it. Using the wrench
 * on the display and then on the console links the two, and a bare-handed use of the console opens
 * its screen, whose panel clicks change the display's weapon and attack mode. A map-point payload
 * sets the display's manual aim point and ends automatic attack. Once the screen is closed, a
 * toggle payload no longer changes anything. clickPanel turns panel design coordinates into screen
 * pixels.
 */
package com.ralnevan.stabilizedturret.content.display;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnevan.stabilizedturret.client.ConnectedDisplayConsoleScreen;
import com.ralnevan.stabilizedturret.network.ConnectedDisplayConsoleActionPayload;
import com.ralnevan.stabilizedturret.registry.ModBlocks;
import com.simibubi.create.AllItems;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.launch.Launcher;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

class ConnectedDisplayConsoleTest {
    /**
     * The console stands three blocks south of the display.
     */
    static final BlockPos DISPLAY = new BlockPos(4600, 64, 0), CONSOLE = DISPLAY.south(3);

    @Test
    void consoleBoundWithTheWrenchTakesControlOfTheDisplayAndDrivesIt() {
        Launcher.Instance game = Launcher.start();
        var level = game.server.overworld;
        var player = game.server.player;
        level.setBlockAndUpdate(DISPLAY, ModBlocks.CONNECTED_DISPLAY.get().defaultBlockState()
                .setValue(ConnectedDisplayBlock.FACING, Direction.SOUTH));
        level.setBlockAndUpdate(CONSOLE, ModBlocks.CONNECTED_DISPLAY_CONSOLE.get().defaultBlockState());
        // The player stands on the block just south of the console.
        player.setPos(CONSOLE.getX() + 0.5, CONSOLE.getY(), CONSOLE.getZ() + 1.5);
        var display = (ConnectedDisplayBlockEntity) level.getBlockEntity(DISPLAY);
        var console = (ConnectedDisplayConsoleBlockEntity) level.getBlockEntity(CONSOLE);
        try {
            // The wrench links the console to the display.
            player.setItemInHand(InteractionHand.MAIN_HAND, AllItems.WRENCH.asStack());
            // The display is wrenched first and the console second.
            use(game, DISPLAY);
            use(game, CONSOLE);
            assertEquals("message.create_fire_control.display_console.bound",
                    ((TranslatableContents) player.lastMessage().getContents()).getKey());
            assertEquals(display, console.resolveDisplay());

            // Using the console takes control and opens its screen; the panel's buttons drive the display.
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            use(game, CONSOLE);
            var screen = assertInstanceOf(ConnectedDisplayConsoleScreen.class, Minecraft.getInstance().screen);
            clickPanel(screen, 250, 70);
            clickPanel(screen, 100, 300);
            // One server tick runs before the display's state changes from the panel clicks are
            // checked.
            game.tick(1);
            assertEquals(ConnectedDisplayBlockEntity.WeaponCategory.CRUISE, display.getSelectedWeapon());
            assertTrue(display.isAutomaticAttack());
            // A map point picked on the console becomes the display's aim point and ends automatic attack.
            PacketDistributor.sendToServer(new ConnectedDisplayConsoleActionPayload(CONSOLE, null,
                    ConnectedDisplayConsoleActionPayload.Action.MAP_POINT, 4620.0, -30.0, null, false));
            game.tick(1);
            // Only x and z travel in the map-point payload; the aim point takes its y from the
            // display's radar origin.
            assertEquals(new Vec3(4620.0, display.getRadarWorldOrigin().y, -30.0), display.getManualAimPoint());
            assertFalse(display.isAutomaticAttack());

            // Closing the screen hands control back; actions without control are ignored.
            Minecraft.getInstance().setScreen(null);
            PacketDistributor.sendToServer(ConnectedDisplayConsoleActionPayload.simple(CONSOLE, null,
                    ConnectedDisplayConsoleActionPayload.Action.TOGGLE_AUTOMATIC_ATTACK));
            game.tick(1);
            // Had the console kept control, this toggle would have switched automatic attack back
            // on.
            assertFalse(display.isAutomaticAttack());
        } finally {
            Minecraft.getInstance().setScreen(null);
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            for (BlockPos pos : List.of(DISPLAY, CONSOLE)) level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        }
    }

    static void use(Launcher.Instance game, BlockPos pos) {
        var player = game.server.player;
        // The hit is on the top face at the block's centre, using whatever the player holds in the
        // main hand.
        player.gameMode.useItemOn(player, game.server.overworld, player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        // Flushing lets replies such as the bound message or the opened screen reach the client
        // before the caller checks them.
        NetworkRegistry.flush();
    }

    /** A left click at a point of the console panel, given in the panel's design units (420 x 600). */
    static void clickPanel(ConnectedDisplayConsoleScreen screen, double x, double y) {
        // The scale is the smaller of the height and width ratios, but never below 0.25; on a 1220
        // by 600 screen it is 1, so panel point (250, 70) becomes pixel (1050, 70), with the
        // 420-wide panel flush to the right edge.
        float scale = Math.max(0.25F, Math.min(screen.height / 600.0F, screen.width / 610.0F));
        screen.mouseClicked(screen.width - 420.0F * scale + x * scale, y * scale, 0);
    }
}
