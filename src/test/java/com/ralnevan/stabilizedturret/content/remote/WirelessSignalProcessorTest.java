/*
 * Checks the wireless signal processor as a Drive By Wire source whose channels are the
 * controller's inputs. The first test wires one channel to a stone block, binds a held controller
 * to the processor and presses W through RemoteControllerApi. It then follows that wire's signal
 * as the target disappears and as the session stops. The second test loads wire entries in the
 * processor's portable format and checks that it connects the ones it can, drops a malformed one
 * and retries a target that does not exist yet. Each test removes its wires and blocks in a
 * finally block.
 */
package com.ralnevan.stabilizedturret.content.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnevan.stabilizedturret.api.remote.RemoteControllerApi;
import com.ralnevan.stabilizedturret.content.controller.BindingRef;
import com.ralnevan.stabilizedturret.registry.ModBlocks;

import edn.stratodonut.drivebywire.wire.MultiChannelWireSource;
import edn.stratodonut.drivebywire.wire.WireNetworkManager;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.launch.Launcher;

import org.junit.jupiter.api.Test;

class WirelessSignalProcessorTest {
    @Test
    void processorOffersControllerChannelsAndDrivesItsWires() {
        Launcher.Instance game = Launcher.start();
        ServerLevel level = game.server.overworld;
        ServerPlayer player = game.server.player;
        BlockPos processorPos = new BlockPos(6020, 64, 0);
        // The sink is two blocks east: a plain stone block for the wire to end on.
        BlockPos sink = new BlockPos(6022, 64, 0);
        level.setBlockAndUpdate(processorPos, ModBlocks.WIRELESS_SIGNAL_PROCESSOR.get().defaultBlockState());
        level.setBlockAndUpdate(sink, Blocks.STONE.defaultBlockState());
        // Drive By Wire sees the processor as a source with one channel per controller input.
        var source = assertInstanceOf(MultiChannelWireSource.class, ModBlocks.WIRELESS_SIGNAL_PROCESSOR.get());
        assertEquals(ControllerInput.CHANNELS, source.wire$getChannels());
        // Asking for the channel after the last one wraps round to the first.
        assertEquals(ControllerInput.CHANNELS.getFirst(), source.wire$nextChannel(ControllerInput.CHANNELS.getLast(), true));

        var controller = RemoteControllerApi.createController();
        player.setItemInHand(InteractionHand.MAIN_HAND, controller);
        try {
            // A wire on W from the processor to a block makes W an input of a controller paired with it;
            // pressing W sends the unbound default level down that wire.
            assertTrue(ControllerWireBridge.connect(level, processorPos, sink, Direction.UP, "key_87"));
            assertEquals(Set.of("key_87"), ControllerWireBridge.connected(level, processorPos));
            // The bind must succeed before startControl, whose handle is then needed for press and
            // stopControl.
            assertTrue(RemoteControllerApi.bindHeldTerminal(player, InteractionHand.MAIN_HAND, processorPos));
            var handle = RemoteControllerApi.startControl(player, InteractionHand.MAIN_HAND).orElseThrow();
            assertTrue(RemoteControllerApi.press(player, handle, RemoteControllerApi.Key.keyboard(87)));
            WireNetworkManager wires = WireNetworkManager.get(level);
            assertEquals(16, wires.getSignal(processorPos, "key_87"));

            // Once the wired block is gone the channel is no longer wired and its pressed level drops to 0.
            level.setBlockAndUpdate(sink, Blocks.AIR.defaultBlockState());
            // After the sink is gone, mappingsChanged has the sessions on this processor recompute
            // their mappings, and the checks below read that result.
            ControllerSessions.mappingsChanged(level, processorPos);
            assertEquals(0, wires.getSignal(processorPos, "key_87"));
            // With no wired channel left, the controller's effective inputs are empty.
            assertTrue(RemoteControllerApi.controlState(player).orElseThrow().effectiveInputs().isEmpty());
            assertTrue(RemoteControllerApi.stopControl(player, handle));
            // Once the session stops, the channel has no entry at all: getSignal returns null,
            // where during the session it returned 0.
            assertNull(wires.getSignal(processorPos, "key_87"));
        } finally {
            // disconnect is called in any case, so a failed run leaves no wire behind.
            ControllerWireBridge.disconnect(level, processorPos, sink, Direction.UP, "key_87");
            player.setItemInHand(InteractionHand.MAIN_HAND, net.minecraft.world.item.ItemStack.EMPTY);
            level.setBlockAndUpdate(processorPos, Blocks.AIR.defaultBlockState());
        }
    }

    @Test
    void aPlacedProcessorRestoresItsStoredWiresOnceTheirTargetsExist() {
        Launcher.Instance game = Launcher.start();
        ServerLevel level = game.server.overworld;
        BlockPos processorPos = new BlockPos(6030, 64, 0);
        BlockPos sink = new BlockPos(6032, 64, 0);
        BlockPos later = new BlockPos(6034, 64, 0);
        level.setBlockAndUpdate(sink, Blocks.STONE.defaultBlockState());
        // Both targets are stone while the entries are written, since each entry captures its
        // target from the level.
        level.setBlockAndUpdate(later, Blocks.STONE.defaultBlockState());
        // Wires as a blueprint stores them: a live target, a target not built yet, and a malformed side.
        CompoundTag saved = new CompoundTag();
        ListTag wires = new ListTag();
        // Side is a Direction index: 1 is UP and 2 is NORTH, which the connection checks use; 9
        // lies past the six directions and so is malformed.
        wires.add(wire(level, sink, "key_65", 1));
        wires.add(wire(level, later, "key_66", 2));
        wires.add(wire(level, sink, "key_67", 9));
        saved.put(WirelessSignalProcessorBlockEntity.PORTABLE_WIRES, wires);
        // later is removed after its entry was captured, so the stored wire points at a target
        // that is absent when the processor loads.
        level.setBlockAndUpdate(later, Blocks.AIR.defaultBlockState());
        level.setBlockAndUpdate(processorPos, ModBlocks.WIRELESS_SIGNAL_PROCESSOR.get().defaultBlockState());
        var processor = (WirelessSignalProcessorBlockEntity) level.getBlockEntity(processorPos);
        try {
            processor.loadWithComponents(saved, level.registryAccess());
            // One server tick lets the processor try its stored wires: the live UP wire connects
            // and the side-9 wire does not.
            game.server.tickServer();
            assertTrue(WireNetworkManager.hasConnection(level, processorPos, sink, Direction.UP, "key_65"));
            assertFalse(WireNetworkManager.hasConnection(level, processorPos, sink, Direction.UP, "key_67"));
            // The unbuilt target stays pending and is connected on a later try once it exists.
            assertEquals(1, processor.saveWithoutMetadata(level.registryAccess())
                    .getList(WirelessSignalProcessorBlockEntity.PORTABLE_WIRES, 10).size());
            level.setBlockAndUpdate(later, Blocks.STONE.defaultBlockState());
            // After later is rebuilt, 21 ticks give the processor a later try that makes the NORTH
            // connection.
            game.tick(21);
            assertTrue(WireNetworkManager.hasConnection(level, processorPos, later, Direction.NORTH, "key_66"));
        } finally {
            WireNetworkManager.removeConnection(level, processorPos, sink, Direction.UP, "key_65");
            WireNetworkManager.removeConnection(level, processorPos, later, Direction.NORTH, "key_66");
            // Cleanup removes both connections and all three blocks whether or not the assertions
            // passed.
            for (BlockPos pos : new BlockPos[] {processorPos, sink, later}) level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        }
    }

    /**
     * Builds one entry with the Sink, Channel and Side keys that the processor reads from
     * PORTABLE_WIRES.
     */
    private static CompoundTag wire(ServerLevel level, BlockPos target, String channel, int side) {
        CompoundTag entry = new CompoundTag();
        entry.put("Sink", BindingRef.capture(level, target).save());
        entry.putString("Channel", channel);
        entry.putInt("Side", side);
        return entry;
    }
}
