/*
 * Checks two client key bindings against a running game harness. It verifies that the registration
 * event carries the radar lock and controller channel mappings with their default keys, and how
 * each key reacts to session or held-item state. Key presses go through the keyboard handler as
 * GLFW window events, and the client is ticked so bindings are consumed. Radar sessions and wire
 * selections pass through the network registry and are delivered by flush. clearDelivered and
 * getDelivered let a test see only the payloads sent after a press.
 */
package com.ralnevan.stabilizedturret.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;
import com.ralnevan.stabilizedturret.client.remote.ControllerChannelScreen;
import com.ralnevan.stabilizedturret.client.remote.ControllerWireClient;
import com.ralnevan.stabilizedturret.client.remote.WirelessControllerClient;
import com.ralnevan.stabilizedturret.content.remote.ControllerInput;
import com.ralnevan.stabilizedturret.network.RadarLockPayload;
import com.ralnevan.stabilizedturret.network.RadarSessionPayload;
import com.ralnevan.stabilizedturret.registry.ModBlocks;

import java.lang.reflect.RecordComponent;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.launch.Launcher;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class KeyBindingsTest {
    @Test
    void radarLockKeyIsRegisteredAndReleasesTheLockOnlyWhileTheRadarRuns() throws Exception {
        Launcher.Instance game = Launcher.start();
        // The harness keeps the loading events it fired, so the key mapping registration can be
        // inspected after startup.
        List<KeyMapping> mappings = ((RegisterKeyMappingsEvent) game.loadingEvents.get(RegisterKeyMappingsEvent.class)).getMappings();
        assertTrue(mappings.contains(RadarKeyHandler.RADAR_LOCK) && mappings.contains(WirelessControllerClient.SELECT_CHANNEL));
        // Default keys are R for the radar lock and H for the channel picker.
        assertEquals(InputConstants.Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_R), RadarKeyHandler.RADAR_LOCK.getKey());
        assertEquals(InputConstants.Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_H), WirelessControllerClient.SELECT_CHANNEL.getKey());

        try {
            // A press while no radar runs is used up: it does not fire once the radar starts.
            press(game, GLFW.GLFW_KEY_R);
            // The session carries a random locked target; the client tick afterwards would fire
            // any press still queued, which the empty list below rules out.
            radar(game, true, UUID.randomUUID());
            game.server.tickClient();
            assertTrue(lockRequests().isEmpty());

            // With a target locked the key asks the server to release it.
            press(game, GLFW.GLFW_KEY_R);
            // Exactly one request goes out, and its null target means release rather than a lock
            // on a new contact.
            assertEquals(1, lockRequests().size());
            assertNull(lockRequests().getFirst().target());
        } finally {
            // The radar goes back to inactive with no target so later tests see no session.
            radar(game, false, null);
        }
    }

    @Test
    void controllerChannelKeyOpensThePickerForTheSelectedProcessorWhichSetsTheWireChannel() throws Exception {
        Launcher.start();
        Minecraft minecraft = Minecraft.getInstance();
        BlockPos processor = new BlockPos(1000, 70, 1000);
        Item wire = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("drivebywire", "wire"));
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(processor), Direction.UP, processor, false);
        // Flag 3 is the usual pair of Level update flags: notify neighbours and send the change to
        // clients.
        minecraft.level.setBlock(processor, ModBlocks.WIRELESS_SIGNAL_PROCESSOR.get().defaultBlockState(), 3);
        try {
            // The player clicks the processor with Drive By Wire's wire, which selects it as the wire's source.
            minecraft.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(wire));
            minecraft.gameMode.useItemOn(minecraft.player, InteractionHand.MAIN_HAND, hit);
            // The flush delivers whatever the click sent, so the processor selection is in place
            // before any key is pressed.
            NetworkRegistry.flush();

            // Without the wire in hand the key is left to the game.
            minecraft.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            keyEvent(GLFW.GLFW_KEY_H, GLFW.GLFW_PRESS);
            keyEvent(GLFW.GLFW_KEY_H, GLFW.GLFW_RELEASE);
            // With an empty hand, H opens no screen; the press and release leave the key up again.
            assertNull(minecraft.screen);

            minecraft.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(wire));
            keyEvent(GLFW.GLFW_KEY_H, GLFW.GLFW_PRESS);
            // Only the press is sent here and the picker opens on it; the matching release is sent
            // in the finally block.
            ControllerChannelScreen picker = assertInstanceOf(ControllerChannelScreen.class, minecraft.screen);
            // Record, then a G key press, then confirm must set the wire channel to the channel
            // built for G and close the picker.
            clickButton(picker, "record");
            picker.keyPressed(GLFW.GLFW_KEY_G, 0, 0);
            clickButton(picker, "confirm");
            assertEquals(ControllerInput.channel(false, GLFW.GLFW_KEY_G), ControllerWireClient.current());
            assertNull(minecraft.screen);
        } finally {
            // H is still down from the press above, so it is released before the rest of the
            // cleanup.
            keyEvent(GLFW.GLFW_KEY_H, GLFW.GLFW_RELEASE);
            // A sneaking click with the wire drops the selection and its channel.
            minecraft.player.setShiftKeyDown(true);
            minecraft.gameMode.useItemOn(minecraft.player, InteractionHand.MAIN_HAND, hit);
            NetworkRegistry.flush();
            minecraft.player.setShiftKeyDown(false);
            minecraft.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            // Removing the block and closing any screen return the world and client to their state
            // before the test.
            minecraft.level.setBlock(processor, Blocks.AIR.defaultBlockState(), 3);
            minecraft.setScreen(null);
        }
    }

    private static void clickButton(Screen screen, String key) {
        // Buttons are matched by their resolved label text; orElseThrow fails the test when no
        // button carries the label.
        String label = Component.translatable("remote.create_fire_control." + key).getString();
        screen.children().stream().filter(Button.class::isInstance).map(Button.class::cast)
                .filter(button -> button.getMessage().getString().equals(label)).findFirst().orElseThrow().onPress();
    }

    /** The key goes down and up as the window reports it, then the client ticks. */
    private static void press(Launcher.Instance game, int key) {
        // Clearing first makes lockRequests report only what this press sends.
        NetworkRegistry.clearDelivered();
        keyEvent(key, GLFW.GLFW_PRESS);
        keyEvent(key, GLFW.GLFW_RELEASE);
        // The tick lets the key mapping's queued click be handled.
        game.server.tickClient();
    }

    private static void keyEvent(int key, int action) {
        Minecraft minecraft = Minecraft.getInstance();
        // The window handle is passed with scancode 0 and modifiers 0, in the form the GLFW
        // keyboard callback receives.
        minecraft.keyboardHandler.keyPress(minecraft.getWindow().getWindow(), key, 0, action, 0);
    }

    private static List<RadarLockPayload> lockRequests() {
        // Narrows the delivered payloads to radar lock requests, kept in delivery order.
        return NetworkRegistry.getDelivered().stream().map(delivery -> delivery.payload())
                .filter(RadarLockPayload.class::isInstance).map(RadarLockPayload.class::cast).toList();
    }

    /** The server's radar session as its seat would report it: the inactive session with the given state. */
    private static void radar(Launcher.Instance game, boolean active, UUID lockedTarget) throws Exception {
        RadarSessionPayload inactive = RadarSessionPayload.inactive();
        RecordComponent[] components = RadarSessionPayload.class.getRecordComponents();
        Object[] values = new Object[components.length];
        Class<?>[] types = new Class<?>[components.length];
        for (int i = 0; i < components.length; i++) {
            types[i] = components[i].getType();
            // Only active and lockedTarget differ from the inactive session; every other component
            // is copied through its accessor.
            values[i] = switch (components[i].getName()) {
                case "active" -> active;
                case "lockedTarget" -> lockedTarget;
                default -> components[i].getAccessor().invoke(inactive);
            };
        }
        // getConstructor finds only a public constructor; a record's canonical constructor is
        // public when the record is.
        PacketDistributor.sendToPlayer(game.server.player, RadarSessionPayload.class.getConstructor(types).newInstance(values));
        NetworkRegistry.flush();
    }
}
