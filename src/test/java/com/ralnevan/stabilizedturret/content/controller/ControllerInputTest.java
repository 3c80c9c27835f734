/*
 * Checks how a stabilizer controller maps input sources to fire-control actions and ground weapon
 * selection. The first test binds a wireless signal processor and records keys on the controller
 * screen's input page. It sets and transmits on a redstone link frequency pair, then records a
 * Shift chord for a bound anti-tank launcher. Keys pressed on a remote controller bound to the
 * processor then select weapons, and the test reads the result codes sent back when a normal
 * remote key is refused or saved. The second test binds a Drive By Wire hub with the wrench and
 * drives it from the client keyboard through Create's linked controller. Each helper that sends a
 * payload or key event flushes the network queue afterwards.
 */
package com.ralnevan.stabilizedturret.content.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ralnevan.stabilizedturret.api.remote.RemoteControllerApi;
import com.ralnevan.stabilizedturret.client.StabilizerControllerScreen;
import com.ralnevan.stabilizedturret.network.RemoteKeyBindingResultPayload;
import com.ralnevan.stabilizedturret.network.SetFireControlInputPayload;
import com.ralnevan.stabilizedturret.network.SetRemoteKeyBindingPayload;
import com.ralnevan.stabilizedturret.registry.ModBlocks;
import com.simibubi.create.AllItems;
import com.simibubi.create.Create;
import com.simibubi.create.content.redstone.link.IRedstoneLinkable;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler.Frequency;

import java.util.List;

import net.createmod.catnip.data.Couple;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.fml.launch.Launcher;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class ControllerInputTest {
    /**
     * The processor is two blocks east of the controller, the hub two west and the launcher two
     * north.
     */
    static final BlockPos POS = new BlockPos(2200, 64, 0), PROCESSOR = new BlockPos(2202, 64, 0), HUB = new BlockPos(2198, 64, 0),
            LAUNCHER = new BlockPos(2200, 64, -2);

    @Test
    void frequenciesAndWirelessKeysSelectWeapons() {
        Launcher.Instance game = Launcher.start();
        var level = game.server.overworld;
        var player = game.server.player;
        player.setPos(POS.getX() + 0.5, POS.getY(), POS.getZ() + 3.5);
        level.setBlockAndUpdate(POS, ModBlocks.STABILIZER_CONTROLLER.get().defaultBlockState());
        level.setBlockAndUpdate(PROCESSOR, ModBlocks.WIRELESS_SIGNAL_PROCESSOR.get().defaultBlockState());
        game.server.tickServer();
        var controller = (StabilizerControllerBlockEntity) level.getBlockEntity(POS);
        // The processor goes straight into the wireless hub slot, with no wrench session.
        controller.bind(BindingSlot.WIRELESS_CONTROLLER_HUB, BindingRef.capture(level, PROCESSOR));
        // Action numbers index both the remote-key lists and the payloads' action field.
        int airDefense = FireControlWeaponInputs.action(FireControlWeaponInputs.GroundWeapon.AIR_DEFENSE);
        int highSpeed = FireControlWeaponInputs.action(FireControlWeaponInputs.GroundWeapon.HIGH_SPEED_AIR_DEFENSE);
        // The transmitter is created here but joins Create's link network only once the frequency
        // pair is set.
        Transmitter link = new Transmitter();
        try {
            // On the controller screen's input page, the bound processor's key button of the first
            // action (aircraft fire) takes G.
            player.gameMode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                    new BlockHitResult(POS.getCenter(), Direction.SOUTH, POS, false));
            NetworkRegistry.flush();
            var screen = (StabilizerControllerScreen) Minecraft.getInstance().screen;
            ControllerScreenTest.press(screen, "screen.create_fire_control.input_bindings");
            ControllerScreenTest.press(screen, "screen.create_fire_control.input.terminal_wireless");
            // Keys are stored by GLFW code: G is 71, so the wireless list holds "key_71" at index
            // 6.
            screen.keyPressed(GLFW.GLFW_KEY_G, 0, 0);
            screen.keyReleased(GLFW.GLFW_KEY_G, 0, 0);
            NetworkRegistry.flush();
            Minecraft.getInstance().setScreen(null);
            assertEquals("key_71", controller.getRemoteKeys(RemoteControllerCompat.Type.WIRELESS).get(6));

            // A redstone link on the action's frequency pair selects the air-defense weapon.
            PacketDistributor.sendToServer(new SetFireControlInputPayload(POS, airDefense, -1, "",
                    new ItemStack(Items.IRON_NUGGET, 5), new ItemStack(Items.LAVA_BUCKET)));
            NetworkRegistry.flush();
            assertEquals(new ItemStack(Items.IRON_NUGGET).getHoverName().getString(), controller.getFrequencyName(airDefense, true).getString());
            // The transmitter sends strength 15 on the nugget and lava-bucket pair. One server
            // tick lets the link network carry it to the controller.
            Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(level, link);
            game.server.tickServer();
            assertEquals(FireControlWeaponInputs.GroundWeapon.AIR_DEFENSE, controller.getSelectedGroundWeapon());

            // A key of the bound wireless processor, pressed on a paired controller, selects another.
            PacketDistributor.sendToServer(new SetFireControlInputPayload(POS, highSpeed,
                    RemoteControllerCompat.Type.WIRELESS.ordinal(), "key_70", ItemStack.EMPTY, ItemStack.EMPTY));
            NetworkRegistry.flush();
            assertEquals("key_70", controller.getRemoteKeys(RemoteControllerCompat.Type.WIRELESS).get(highSpeed));
            // The mappings are kept when the controller is saved and loaded.
            StabilizerControllerBlockEntity copy = (StabilizerControllerBlockEntity) BlockEntity.loadStatic(POS, controller.getBlockState(),
                    controller.saveWithFullMetadata(level.registryAccess()), level.registryAccess());
            assertEquals("key_70", copy.getRemoteKeys(RemoteControllerCompat.Type.WIRELESS).get(highSpeed));
            assertEquals(controller.getFrequencyName(airDefense, false).getString(), copy.getFrequencyName(airDefense, false).getString());
            // With an anti-tank launcher bound, the ground weapon selection page maps Shift+F, a chord holding F, to it.
            level.setBlockAndUpdate(LAUNCHER, WeaponRig.missileModBlock("antitankemissilelauncher"));
            controller.bind(BindingSlot.MISSILE_LAUNCHER, BindingRef.capture(level, LAUNCHER));
            player.gameMode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                    new BlockHitResult(POS.getCenter(), Direction.SOUTH, POS, false));
            NetworkRegistry.flush();
            screen = (StabilizerControllerScreen) Minecraft.getInstance().screen;
            ControllerScreenTest.press(screen, "screen.create_fire_control.input_bindings");
            // skip(1) takes the second button labelled with weapon switch options. orElseThrow
            // fails the test if fewer than two such buttons exist.
            screen.children().stream().filter(child -> child instanceof Button b && b.getMessage().getContents() instanceof TranslatableContents t
                    && t.getKey().equals("screen.create_fire_control.weapon_switch_options")).skip(1).map(Button.class::cast).findFirst().orElseThrow().onPress();
            ControllerScreenTest.press(screen, "screen.create_fire_control.input.terminal_wireless");
            // Shift (340) is held while F (70) goes down and up. The chord is saved as
            // "key_340+key_70", with the held key first.
            screen.keyPressed(GLFW.GLFW_KEY_LEFT_SHIFT, 0, 0);
            screen.keyPressed(GLFW.GLFW_KEY_F, 0, 0);
            screen.keyReleased(GLFW.GLFW_KEY_F, 0, 0);
            screen.keyReleased(GLFW.GLFW_KEY_LEFT_SHIFT, 0, 0);
            NetworkRegistry.flush();
            Minecraft.getInstance().setScreen(null);
            assertEquals("key_340+key_70", controller.getRemoteKeys(RemoteControllerCompat.Type.WIRELESS)
                    .get(FireControlWeaponInputs.action(FireControlWeaponInputs.GroundWeapon.ANTI_TANK)));
            // The remote controller item is bound to the processor and used in the air, so its key
            // events reach the processor from now on.
            ItemStack remote = RemoteControllerApi.createController();
            RemoteControllerApi.bindTerminal(level, remote, PROCESSOR);
            player.setItemInHand(InteractionHand.MAIN_HAND, remote);
            player.gameMode.useItem(player, level, remote, InteractionHand.MAIN_HAND);
            NetworkRegistry.flush();
            // F alone matches the "key_70" mapping made earlier, so high-speed air defense is
            // selected.
            key(GLFW.GLFW_KEY_F, GLFW.GLFW_PRESS);
            game.server.tickServer();
            assertEquals(FireControlWeaponInputs.GroundWeapon.HIGH_SPEED_AIR_DEFENSE, controller.getSelectedGroundWeapon());
            key(GLFW.GLFW_KEY_F, GLFW.GLFW_RELEASE);
            game.server.tickServer();
            // F pressed while Shift is held completes the chord, which takes F from its own binding.
            key(GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_PRESS);
            game.server.tickServer();
            key(GLFW.GLFW_KEY_F, GLFW.GLFW_PRESS);
            game.server.tickServer();
            assertEquals(FireControlWeaponInputs.GroundWeapon.ANTI_TANK, controller.getSelectedGroundWeapon());
            key(GLFW.GLFW_KEY_F, GLFW.GLFW_RELEASE);
            key(GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_RELEASE);
            key(GLFW.GLFW_KEY_TAB, GLFW.GLFW_PRESS);

            // A key for a remote terminal type that is not bound is refused and reported.
            assertEquals(RemoteKeyBindingResultPayload.Result.TERMINAL_MISSING, bindNormalKey("key_70"));
            assertEquals("", controller.getRemoteKeys(RemoteControllerCompat.Type.NORMAL).get(FireControlWeaponInputs.GROUND_FIRE));

            // With Drive By Wire's hub bound, the signal names that remote sends are saved and kept
            // on load; a keyboard channel is not one of them.
            level.setBlockAndUpdate(HUB, hub());
            controller.bind(BindingSlot.REMOTE_CONTROLLER_HUB, BindingRef.capture(level, HUB));
            // Once the hub is bound, the same "key_70" that the wireless type accepted is refused
            // for the normal type, while the hub's "keyUp" signal is saved.
            assertEquals(RemoteKeyBindingResultPayload.Result.INVALID_KEY, bindNormalKey("key_70"));
            assertEquals(RemoteKeyBindingResultPayload.Result.SAVED, bindNormalKey("keyUp"));
            copy = (StabilizerControllerBlockEntity) BlockEntity.loadStatic(POS, controller.getBlockState(),
                    controller.saveWithFullMetadata(level.registryAccess()), level.registryAccess());
            assertEquals("keyUp", copy.getRemoteKeys(RemoteControllerCompat.Type.NORMAL).get(FireControlWeaponInputs.GROUND_FIRE));
        } finally {
            // The transmitter is removed from Create's network handler, which otherwise keeps it
            // after the test ends.
            Minecraft.getInstance().setScreen(null);
            Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(level, link);
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            for (BlockPos pos : List.of(POS, PROCESSOR, HUB, LAUNCHER)) level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        }
    }

    @Test
    void linkedControllerKeysOnADriveByWireHubSelectWeapons() {
        Launcher.Instance game = Launcher.start();
        var level = game.server.overworld;
        var player = game.server.player;
        Minecraft mc = Minecraft.getInstance();
        player.setPos(POS.getX() + 0.5, POS.getY(), POS.getZ() + 3.5);
        level.setBlockAndUpdate(POS, ModBlocks.STABILIZER_CONTROLLER.get().defaultBlockState());
        level.setBlockAndUpdate(HUB, hub());
        game.server.tickServer();
        var controller = (StabilizerControllerBlockEntity) level.getBlockEntity(POS);
        try {
            // The wrench binds the hub to the controller as its remote terminal; the screen maps Up to air defense.
            player.setItemInHand(InteractionHand.MAIN_HAND, AllItems.WRENCH.asStack());
            // The three wrench clicks open a session on the controller, bind the hub and then
            // close the session.
            for (BlockPos pos : List.of(POS, HUB, POS)) ControllerBindingTest.click(game, pos);
            PacketDistributor.sendToServer(new SetRemoteKeyBindingPayload(POS,
                    FireControlWeaponInputs.action(FireControlWeaponInputs.GroundWeapon.AIR_DEFENSE), false, "keyUp"));
            // Create's linked controller, used on the hub, is bound to it; used in the air on the client, it is active.
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BuiltInRegistries.ITEM.get(
                    ResourceLocation.fromNamespaceAndPath("create", "linked_controller"))));
            // Clicking the hub while holding the linked controller binds the item to the hub.
            ControllerBindingTest.click(game, HUB);
            game.server.tick();
            // Using the item on the client side turns the linked controller on, so the keyboard
            // drives it.
            game.server.clientPlayer.getMainHandItem().use(mc.level, game.server.clientPlayer, InteractionHand.MAIN_HAND);
            // W held on the client reaches the server as the hub's Up signal and selects the weapon.
            key(GLFW.GLFW_KEY_W, GLFW.GLFW_PRESS);
            // Two server ticks pass so the held W can reach the hub as its Up signal and select
            // the weapon.
            game.server.tick();
            game.server.tick();
            assertEquals(FireControlWeaponInputs.GroundWeapon.AIR_DEFENSE, controller.getSelectedGroundWeapon());
        } finally {
            key(GLFW.GLFW_KEY_W, GLFW.GLFW_RELEASE);
            // Used again in the air, the controller turns off.
            game.server.clientPlayer.getMainHandItem().use(mc.level, game.server.clientPlayer, InteractionHand.MAIN_HAND);
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            game.server.tick();
            for (BlockPos pos : List.of(POS, HUB)) level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        }
    }

    /** Drive By Wire's controller hub, as that mod registers it. */
    private static BlockState hub() {
        // If no block has this id, the block registry's default, air, is returned instead.
        return BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("drivebywire", "controller_hub")).defaultBlockState();
    }

    /** Asks the controller, as the screen does, to map the ground fire action to a normal remote key. */
    private static RemoteKeyBindingResultPayload.Result bindNormalKey(String key) {
        // Clearing the delivered list first means only this request's reply is found. orElseThrow
        // fails the test if no result payload arrives.
        NetworkRegistry.clearDelivered();
        PacketDistributor.sendToServer(new SetRemoteKeyBindingPayload(POS, FireControlWeaponInputs.GROUND_FIRE, false, key));
        NetworkRegistry.flush();
        return NetworkRegistry.getDelivered().stream().map(NetworkRegistry.Delivery::payload)
                .filter(RemoteKeyBindingResultPayload.class::isInstance).map(RemoteKeyBindingResultPayload.class::cast)
                .findFirst().orElseThrow().result();
    }

    private static void key(int key, int action) {
        Minecraft mc = Minecraft.getInstance();
        // Feeds a raw GLFW event to the client's keyboard handler with scancode 0 and no modifier
        // bits. The flush then sends whatever payload it produced.
        mc.keyboardHandler.keyPress(mc.getWindow().getWindow(), key, 0, action, 0);
        NetworkRegistry.flush();
    }

    /** A Create redstone link transmitting full strength on the iron-nugget/lava-bucket frequency pair. */
    static final class Transmitter implements IRedstoneLinkable {
        /**
         * 15 is full redstone strength. The transmitter never listens and always reports itself
         * alive, so it keeps transmitting while it is in the network.
         */
        @Override public int getTransmittedStrength() { return 15; }
        @Override public void setReceivedStrength(int power) { }
        @Override public boolean isListening() { return false; }
        @Override public boolean isAlive() { return true; }
        @Override public Couple<Frequency> getNetworkKey() {
            return Couple.create(Frequency.of(new ItemStack(Items.IRON_NUGGET)), Frequency.of(new ItemStack(Items.LAVA_BUCKET)));
        }
        /**
         * The link reports a location four blocks south of the controller.
         */
        @Override public BlockPos getLocation() { return POS.south(4); }
    }
}
