/*
 * Runs the wireless controller end to end with client and server in one process. It pairs a
 * controller with a signal processor, edits its settings in the configuration screen, and drives a
 * Create redstone link from key presses. Settings are written onto the item through
 * ControllerSettings, and sneak-use opens the screen. NetworkRegistry.flush is called after each
 * step that sends packets, so client and server state can be checked. A Receiver joined to the
 * link network records each strength it is given. The second test checks that clear-all asks for
 * confirmation again after an input was opened and left.
 */
package com.ralnevan.stabilizedturret.content.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnevan.stabilizedturret.client.remote.WirelessControllerClient;
import com.ralnevan.stabilizedturret.client.remote.WirelessControllerScreen;
import com.ralnevan.stabilizedturret.registry.ModBlocks;
import com.ralnevan.stabilizedturret.registry.ModItems;
import com.simibubi.create.Create;
import com.simibubi.create.content.redstone.link.IRedstoneLinkable;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler.Frequency;

import java.util.ArrayList;
import java.util.List;

import net.createmod.catnip.data.Couple;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.launch.Launcher;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class WirelessControllerTest {
    @Test
    void pairsConfiguresAndTransmitsThroughARedstoneLink() {
        Launcher.Instance game = Launcher.start();
        ServerLevel level = game.server.overworld;
        ServerPlayer player = game.server.player;
        Minecraft mc = Minecraft.getInstance();
        // The processor sits at x 6000, away from the other tests' sites.
        BlockPos processorPos = new BlockPos(6000, 64, 0);
        level.setBlockAndUpdate(processorPos, ModBlocks.WIRELESS_SIGNAL_PROCESSOR.get().defaultBlockState());
        var processor = (WirelessSignalProcessorBlockEntity) level.getBlockEntity(processorPos);

        // A controller whose W key sends on the iron-nugget frequency.
        ItemStack controller = new ItemStack(ModItems.WIRELESS_CONTROLLER.get());
        CompoundTag data = new CompoundTag();
        // The binding's first item is an iron nugget and its second is empty. That is the same
        // frequency pair the Receiver listens on.
        ControllerSettings.putBindings(data, List.of(new ControllerSettings.Binding("key_87", "W",
                new ItemStack(Items.IRON_NUGGET), ItemStack.EMPTY, true)), level.registryAccess());
        ControllerSettings.write(controller, data);
        player.setItemInHand(InteractionHand.MAIN_HAND, controller);
        Receiver receiver = new Receiver(processorPos);
        // The receiver joins the link network before pairing, and finally removes it again.
        Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(level, receiver);
        try {
            // Right-click on the processor pairs the controller with it.
            player.gameMode.useItemOn(player, level, controller, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(processorPos), Direction.UP, processorPos, false));
            // Pairing stores the processor's identity UUID in the item's data under "Processor".
            assertEquals(processor.identity(), ControllerSettings.data(controller).getUUID("Processor"));

            // Sneak-use opens the configuration screen; switching colour and saving stores it on the item.
            player.setShiftKeyDown(true);
            player.gameMode.useItem(player, level, controller, InteractionHand.MAIN_HAND);
            player.setShiftKeyDown(false);
            // The flush delivers the open-screen message, so mc.screen can be read afterwards.
            NetworkRegistry.flush();
            WirelessControllerScreen screen = assertInstanceOf(WirelessControllerScreen.class, mc.screen);
            click(screen, "remote.create_fire_control.switch_color");
            click(screen, "remote.create_fire_control.save");
            // After save, the flush carries the settings to the server, and the screen is expected
            // to be closed.
            NetworkRegistry.flush();
            assertNull(mc.screen);
            // One switch_color press followed by save leaves the colour stored as red.
            assertEquals("red", ControllerSettings.color(ControllerSettings.data(controller)));
            assertEquals(1, ControllerSettings.bindings(ControllerSettings.data(controller), level.registryAccess()).size());

            // A plain use starts the session on both sides; W pressed and released on the client drives
            // the link at full strength and lets it go, and the exit key ends the session.
            player.gameMode.useItem(player, level, controller, InteractionHand.MAIN_HAND);
            NetworkRegistry.flush();
            assertTrue(WirelessControllerClient.active());
            key(GLFW.GLFW_KEY_W, GLFW.GLFW_PRESS);
            key(GLFW.GLFW_KEY_W, GLFW.GLFW_RELEASE);
            // The list records 0 at joining, the maximum on the W press, and 0 again on release.
            // Because the Receiver ignores repeated values, steady updates add no entries.
            assertEquals(List.of(0, ControllerSettings.MAX_SIGNAL_STRENGTH, 0), receiver.received);
            assertTrue(ControllerSessions.hasNativeSession(player));
            // A Tab press is the exit key; it ends both the client session and the server's native
            // session.
            key(GLFW.GLFW_KEY_TAB, GLFW.GLFW_PRESS);
            assertFalse(WirelessControllerClient.active());
            assertFalse(ControllerSessions.hasNativeSession(player));
        } finally {
            Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(level, receiver);
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            // The client player holds its own copy of the item, so its hand is cleared as well.
            game.server.clientPlayer.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            level.setBlockAndUpdate(processorPos, Blocks.AIR.defaultBlockState());
        }
    }

    /** The key goes down or up as the window reports it; what that sends is delivered. */
    static void key(int key, int action) {
        Minecraft mc = Minecraft.getInstance();
        mc.keyboardHandler.keyPress(mc.getWindow().getWindow(), key, 0, action, 0);
        NetworkRegistry.flush();
    }

    /**
     * Finds the first button whose message is a translatable text with the given key and presses
     * it directly, with no mouse event. An AssertionError names the key when no button has it.
     */
    private static void click(WirelessControllerScreen screen, String key) {
        Button button = screen.children().stream().filter(Button.class::isInstance).map(Button.class::cast)
                .filter(b -> b.getMessage().getContents() instanceof TranslatableContents t && t.getKey().equals(key))
                .findFirst().orElseThrow(() -> new AssertionError("no button " + key));
        button.onPress();
    }

    /** A listening redstone link on the iron-nugget frequency; records each change of strength. */
    static final class Receiver implements IRedstoneLinkable {
        final BlockPos pos;
        final List<Integer> received = new ArrayList<>();

        Receiver(BlockPos pos) {
            this.pos = pos;
        }

        @Override public int getTransmittedStrength() { return 0; }
        @Override public void setReceivedStrength(int power) {
            // A value is appended only when the list is empty or the value differs from the last
            // entry, so the list holds changes and not repeats.
            if (received.isEmpty() || received.getLast() != power) received.add(power);
        }
        @Override public boolean isListening() { return true; }
        @Override public boolean isAlive() { return true; }
        @Override public Couple<Frequency> getNetworkKey() {
            // The frequency pair is an iron nugget and EMPTY, matching the binding written in the
            // first test.
            return Couple.create(Frequency.of(new ItemStack(Items.IRON_NUGGET)), Frequency.EMPTY);
        }
        @Override public BlockPos getLocation() { return pos; }
    }

    @Test
    void clearAllAsksAgainAfterAnInputWasOpenedAndLeft() {
        Launcher.Instance game = Launcher.start();
        ServerLevel level = game.server.overworld;
        ServerPlayer player = game.server.player;
        Minecraft mc = Minecraft.getInstance();
        ItemStack controller = new ItemStack(ModItems.WIRELESS_CONTROLLER.get());
        CompoundTag data = new CompoundTag();
        ControllerSettings.putBindings(data, List.of(new ControllerSettings.Binding("key_87", "W",
                new ItemStack(Items.IRON_NUGGET), ItemStack.EMPTY, true)), level.registryAccess());
        ControllerSettings.write(controller, data);
        player.setItemInHand(InteractionHand.MAIN_HAND, controller);
        try {
            player.setShiftKeyDown(true);
            player.gameMode.useItem(player, level, controller, InteractionHand.MAIN_HAND);
            player.setShiftKeyDown(false);
            NetworkRegistry.flush();
            WirelessControllerScreen screen = assertInstanceOf(WirelessControllerScreen.class, mc.screen);
            // Clear all is clicked once; then the first input of the full list, just below the
            // search box, is opened and left again.
            click(screen, "remote.create_fire_control.clear_all");
            click(screen, "remote.create_fire_control.all_inputs");
            EditBox search = screen.children().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast)
                    .findFirst().orElseThrow();
            // A click 5 pixels right of the search box's left edge and 27 below its top hits the
            // first entry of the full list. That opens the input; the back button then leaves it.
            screen.mouseClicked(search.getX() + 5, search.getY() + 27, 0);
            click(screen, "remote.create_fire_control.back");
            // The button asks again, so one more click does not wipe the bindings.
            click(screen, "remote.create_fire_control.clear_all");
            // Because the clear-all click asks again, save writes the bindings unchanged.
            click(screen, "remote.create_fire_control.save");
            NetworkRegistry.flush();
            // The one binding written at the start is still there.
            assertEquals(1, ControllerSettings.bindings(ControllerSettings.data(controller), level.registryAccess()).size());
        } finally {
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            // The client player's copy of the item is cleared too.
            game.server.clientPlayer.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
    }
}
