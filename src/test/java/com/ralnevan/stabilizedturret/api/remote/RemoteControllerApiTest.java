/*
 * Drives the public remote controller API from the point of view of another mod. An action
 * provider, registered under that mod's id, offers the key F at one processor block position and
 * records each press and release as "channel=pressed". A controller item is configured, bound to
 * the processor and driven in hand, then mounted in a lectern and driven there, and finally
 * retrieved and put through save and load. The second test checks that bad keys, conflicting
 * bindings, duplicate provider ids, an empty hand and a foreign handle are all refused. The
 * finally block undoes each change made to the player, the world and the provider registry.
 */
package com.ralnevan.stabilizedturret.api.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnevan.stabilizedturret.api.remote.RemoteControllerApi.Binding;
import com.ralnevan.stabilizedturret.api.remote.RemoteControllerApi.Chord;
import com.ralnevan.stabilizedturret.api.remote.RemoteControllerApi.Color;
import com.ralnevan.stabilizedturret.api.remote.RemoteControllerApi.Configuration;
import com.ralnevan.stabilizedturret.api.remote.RemoteControllerApi.Key;
import com.ralnevan.stabilizedturret.registry.ModBlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.launch.Launcher;

import org.junit.jupiter.api.Test;

class RemoteControllerApiTest {
    /**
     * F is GLFW key code 70 and left shift is 340; their channel strings take the form
     * "key_<code>", e.g. "key_70".
     */
    private static final Key F = Key.keyboard(70), SHIFT = Key.keyboard(340);

    @Test
    void anotherModConfiguresBindsAndDrivesAControllerIntoItsOwnActions() {
        Launcher.Instance game = Launcher.start();
        ServerLevel level = game.server.overworld;
        ServerPlayer player = game.server.player;
        // Processor and lectern are placed two blocks apart on the same row.
        BlockPos processor = new BlockPos(6040, 64, 0);
        BlockPos lectern = new BlockPos(6042, 64, 0);
        Vec3 home = player.position();
        level.setBlockAndUpdate(processor, ModBlocks.WIRELESS_SIGNAL_PROCESSOR.get().defaultBlockState());
        level.setBlockAndUpdate(lectern, Blocks.LECTERN.defaultBlockState());
        // The other mod's device at the processor offers F as an action and records its edges.
        List<String> edges = new ArrayList<>();
        var registration = RemoteControllerApi.registerActions(ResourceLocation.fromNamespaceAndPath("othermod", "device"),
                new RemoteControllerApi.ActionProvider() {
                    // The provider offers F only for the processor's position and nothing for any
                    // other owner.
                    @Override public Set<Key> inputs(ServerLevel l, BlockPos owner) { return owner.equals(processor) ? Set.of(F) : Set.of(); }
                    @Override public void input(ServerLevel l, BlockPos owner, Key key, boolean pressed) { edges.add(key.channel() + "=" + pressed); }
                });
        ItemStack controller = RemoteControllerApi.createController();
        // Identity is taken before any change so it can be compared after the save and load round
        // trip.
        var id = RemoteControllerApi.identity(controller);
        player.setItemInHand(InteractionHand.MAIN_HAND, controller);
        try {
            // F fires only as the chord F+Shift.
            var config = new Configuration(Key.keyboard(256), Color.RED_YELLOW,
                    List.of(new Binding(Chord.of(F, SHIFT), "fire", ItemStack.EMPTY, ItemStack.EMPTY, true, 15)));
            assertTrue(RemoteControllerApi.configureHeld(player, InteractionHand.MAIN_HAND, config));
            assertEquals(config, RemoteControllerApi.configuration(controller, level.registryAccess()));
            assertTrue(RemoteControllerApi.bindHeldTerminal(player, InteractionHand.MAIN_HAND, processor));
            // Binding makes the controller's bound terminal equal to the terminal found at the
            // processor.
            assertEquals(RemoteControllerApi.terminal(level, processor), RemoteControllerApi.boundTerminal(level, controller));
            assertEquals(Set.of(F), RemoteControllerApi.actionInputs(level, processor));

            // Starting a session returns a handle; later press and release calls must pass this
            // handle.
            var handle = RemoteControllerApi.startControl(player, InteractionHand.MAIN_HAND).orElseThrow();
            // Effective inputs are the keys the bindings listen for, so both keys of the F+Shift
            // chord appear.
            assertEquals(Set.of(F, SHIFT), RemoteControllerApi.controlState(player).orElseThrow().effectiveInputs());
            assertTrue(RemoteControllerApi.press(player, handle, F));
            // F alone does not complete the chord, so the provider has seen no edge yet.
            assertEquals(List.of(), edges);
            assertTrue(RemoteControllerApi.press(player, handle, SHIFT));
            // With both keys held the chord completes and F becomes an active output.
            assertEquals(Set.of(F), RemoteControllerApi.controlState(player).orElseThrow().activeOutputs());
            assertTrue(RemoteControllerApi.release(player, handle, F));
            // Releasing F breaks the chord, so the provider receives its press and then its
            // release, in that order.
            assertEquals(List.of("key_70=true", "key_70=false"), edges);
            // Pressing the exit key ends the session; the handle is then dead.
            assertFalse(RemoteControllerApi.press(player, handle, Key.keyboard(256)));
            assertFalse(RemoteControllerApi.keepAlive(player, handle));

            // Mounted in a lectern, the same controller keeps its pairing and runs a lectern session.
            player.moveTo(6042.5, 64, 1.5);
            // Mounting takes the held controller and replaces the plain lectern with the wireless
            // lectern controller block.
            assertTrue(RemoteControllerApi.mount(player, InteractionHand.MAIN_HAND, lectern));
            assertTrue(level.getBlockState(lectern).is(ModBlocks.WIRELESS_LECTERN_CONTROLLER.get()));
            var mounted = RemoteControllerApi.startLecternControl(player, lectern).orElseThrow();
            assertEquals(Optional.of(lectern), RemoteControllerApi.controlState(player).orElseThrow().lectern());
            // setInputs sends the whole held set at once, which completes the chord in a single
            // call and fires F's press.
            assertTrue(RemoteControllerApi.setInputs(player, mounted, Set.of(F, SHIFT)));
            assertEquals("key_70=true", edges.getLast());
            // Retrieving the controller ends that session, releases F and leaves a plain lectern; saved
            // and loaded, the controller keeps its identity and configuration.
            ItemStack back = RemoteControllerApi.loadController(RemoteControllerApi.saveController(
                    RemoteControllerApi.retrieve(player, lectern).orElseThrow(), level.registryAccess()), level.registryAccess());
            assertEquals(id, RemoteControllerApi.identity(back));
            assertEquals(config, RemoteControllerApi.configuration(back, level.registryAccess()));
            assertEquals("key_70=false", edges.getLast());
            assertTrue(level.getBlockState(lectern).is(Blocks.LECTERN));
            assertTrue(RemoteControllerApi.controlState(player).isEmpty());
        } finally {
            // Closing the registration removes the provider, so the id can be registered again.
            registration.close();
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            player.moveTo(home);
            level.setBlockAndUpdate(processor, Blocks.AIR.defaultBlockState());
            level.setBlockAndUpdate(lectern, Blocks.AIR.defaultBlockState());
        }
    }

    @Test
    void malformedRequestsAreRefused() {
        Launcher.Instance game = Launcher.start();
        ServerPlayer player = game.server.player;
        // Key code 999 is rejected by parse.
        assertThrows(IllegalArgumentException.class, () -> Key.parse("key_999"));
        // A configuration holding the chords F and F+Shift side by side is rejected at
        // construction.
        assertThrows(IllegalArgumentException.class, () -> new Configuration(Key.keyboard(256), Color.ORIGINAL,
                List.of(new Binding(Chord.of(F), "", ItemStack.EMPTY, ItemStack.EMPTY, true),
                        new Binding(Chord.of(F, SHIFT), "", ItemStack.EMPTY, ItemStack.EMPTY, true))));
        var id = ResourceLocation.fromNamespaceAndPath("othermod", "twice");
        RemoteControllerApi.ActionProvider none = new RemoteControllerApi.ActionProvider() {
            @Override public Set<Key> inputs(ServerLevel l, BlockPos owner) { return Set.of(); }
            @Override public void input(ServerLevel l, BlockPos owner, Key key, boolean pressed) { }
        };
        // A second registration under the same id throws while the first is open;
        // try-with-resources closes the first afterwards.
        try (var registration = RemoteControllerApi.registerActions(id, none)) {
            assertThrows(IllegalArgumentException.class, () -> RemoteControllerApi.registerActions(id, none));
        }
        // Without a controller in hand no session starts; a handle of another player is refused.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        assertTrue(RemoteControllerApi.startControl(player, InteractionHand.MAIN_HAND).isEmpty());
        // Both UUIDs are random, so the handle belongs to no session of this player.
        var foreign = new RemoteControllerApi.ControlHandle(java.util.UUID.randomUUID(), java.util.UUID.randomUUID());
        // setInputs reports the foreign handle by returning false, while scroll with the same
        // handle and 17 throws instead.
        assertFalse(RemoteControllerApi.setInputs(player, foreign, Set.of(F)));
        assertThrows(IllegalArgumentException.class, () -> RemoteControllerApi.scroll(player, foreign, true, 17));
    }
}
