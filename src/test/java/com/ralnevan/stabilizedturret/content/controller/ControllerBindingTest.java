/*
 * Exercises how a stabilizer controller binds devices. Wrench clicks start a binding session, and
 * each clicked device is sorted into a slot by its block. Bindings survive a save and load round
 * trip, a block that is no device is refused, and an empty-handed sneak-click toggles an
 * inspection view. Breaking a bound block drops its binding. A second test loads saved data with
 * its dimension entries stripped and checks that bearing settings outlive the cleanup. Both tests
 * drive the running server through click, which flushes queued payloads so client-side state can
 * be checked at once.
 */
package com.ralnevan.stabilizedturret.content.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnevan.stabilizedturret.client.ClientBindingInspectionState;
import com.ralnevan.stabilizedturret.client.ClientBindingState;
import com.ralnevan.stabilizedturret.content.bearing.YawLimits;
import com.ralnevan.stabilizedturret.network.BindingSessionPayload;
import com.ralnevan.stabilizedturret.registry.ModBlocks;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllItems;

import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlock;
import dev.simulated_team.simulated.index.SimBlocks;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.launch.Launcher;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

class ControllerBindingTest {
    /**
     * Every device sits two blocks from the controller on a different side, and the stone stands
     * in the west spot as a block that is no device.
     */
    static final BlockPos CONTROLLER = new BlockPos(2100, 64, 0), BEARING = new BlockPos(2102, 64, 0),
            IFF = new BlockPos(2100, 64, 2), RADAR = new BlockPos(2100, 64, -2), STONE = new BlockPos(2098, 64, 0);

    @Test
    void wrenchBindsDevicesToTheControllerAndSneakClickShowsThem() {
        Launcher.Instance game = Launcher.start();
        var level = game.server.overworld;
        var player = game.server.player;
        // The player stands three and a half blocks south of the controller, centred on its x.
        player.setPos(CONTROLLER.getX() + 0.5, CONTROLLER.getY(), CONTROLLER.getZ() + 3.5);
        level.setBlockAndUpdate(CONTROLLER, ModBlocks.STABILIZER_CONTROLLER.get().defaultBlockState());
        level.setBlockAndUpdate(BEARING, SimBlocks.SWIVEL_BEARING.get().defaultBlockState()
                .setValue(SwivelBearingBlock.FACING, Direction.UP));
        level.setBlockAndUpdate(IFF, ModBlocks.IFF_TRANSPONDER.get().defaultBlockState());
        level.setBlockAndUpdate(RADAR, AllBlocks.MECHANICAL_BEARING.getDefaultState());
        level.setBlockAndUpdate(STONE, Blocks.STONE.defaultBlockState());
        game.server.tickServer();
        var controller = (StabilizerControllerBlockEntity) level.getBlockEntity(CONTROLLER);
        try {
            player.setItemInHand(InteractionHand.MAIN_HAND, AllItems.WRENCH.asStack());
            click(game, CONTROLLER);
            assertTrue(ClientBindingState.isActive());
            // Candidates are sorted by BlockPos order: y, then z, then x. With y equal, RADAR (z
            // -2) comes before BEARING (z 0), which comes before IFF (z 2). The controller and the
            // stone are not among them.
            assertEquals(List.of(RADAR, BEARING, IFF), ClientBindingState.getCandidates().stream()
                    .map(BindingSessionPayload.Candidate::pos).sorted().toList());
            assertKey("message.create_fire_control.binding.select_module", player.lastMessage());

            // A vertical swivel bearing binds as the yaw bearing, a mechanical bearing as the radar
            // bearing, the transponder by its block entity.
            click(game, BEARING);
            click(game, RADAR);
            click(game, IFF);
            assertEquals(List.of(BindingRef.capture(level, BEARING)), controller.getYawBearingBindings());
            assertEquals(List.of(BindingRef.capture(level, IFF)), controller.getIffTransponderBindings());
            assertEquals(BindingRef.capture(level, RADAR), controller.getBinding(BindingSlot.RADAR_BEARING));
            // Once all three devices are clicked, each candidate the client holds is flagged as
            // bound.
            assertTrue(ClientBindingState.getCandidates().stream().allMatch(BindingSessionPayload.Candidate::bound));
            // The bindings are kept when the controller is saved and loaded.
            var copy = (StabilizerControllerBlockEntity) BlockEntity.loadStatic(CONTROLLER, controller.getBlockState(),
                    controller.saveWithFullMetadata(level.registryAccess()), level.registryAccess());
            assertEquals(controller.getBoundDevices(), copy.getBoundDevices());

            // A block that is no device is refused; clicking the controller again ends the session.
            click(game, STONE);
            assertKey("message.create_fire_control.binding.invalid_auto", player.lastMessage());
            click(game, CONTROLLER);
            assertFalse(ClientBindingState.isActive());
            assertKey("message.create_fire_control.binding.cancelled", player.lastMessage());

            // Sneak-right-click with an empty hand shows the bound devices; again hides them.
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            player.setShiftKeyDown(true);
            click(game, CONTROLLER);
            assertTrue(ClientBindingInspectionState.isActive());
            // This list is compared unsorted, so it must arrive in exactly this order, the order
            // in which the devices were bound.
            assertEquals(List.of(BEARING, RADAR, IFF), ClientBindingInspectionState.getBindings().stream()
                    .map(BindingSessionPayload.Candidate::pos).toList());
            click(game, CONTROLLER);
            assertFalse(ClientBindingInspectionState.isActive());

            // Breaking a bound block drops its binding.
            player.setShiftKeyDown(false);
            // The block is broken through the player's game mode, as a player would break it,
            // rather than replaced directly.
            player.gameMode.destroyBlock(IFF);
            assertEquals(List.of(), controller.getIffTransponderBindings());
        } finally {
            // Player state and all five blocks are reset in finally, so a failed assertion leaves
            // no sneak, tool or blocks behind.
            player.setShiftKeyDown(false);
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            for (BlockPos pos : List.of(CONTROLLER, BEARING, IFF, RADAR, STONE)) level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        }
    }

    /**
     * Uses whatever is in the main hand on the block, aiming at its centre from above. The flush
     * then delivers pending payloads so client state reflects the click straight away.
     */
    static void click(Launcher.Instance game, BlockPos pos) {
        var player = game.server.player;
        player.gameMode.useItemOn(player, game.server.overworld, player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(pos.getCenter(), Direction.UP, pos, false));
        NetworkRegistry.flush();
    }

    static void assertKey(String key, net.minecraft.network.chat.Component message) {
        // The cast expects a translatable message; any other kind of message fails with a
        // ClassCastException instead of an assertion error.
        assertEquals(key, ((TranslatableContents) message.getContents()).getKey());
    }

    @Test
    void bearingSettingsSavedBeforeBindingsKeptTheirDimensionStayOnceTheBearingIsFound() {
        Launcher.Instance game = Launcher.start();
        var level = game.server.overworld;
        // This controller sits twenty blocks south of the first test's, and its bearing faces
        // east. The bearing is bound straight into the pitch slot instead of through a wrench
        // session.
        BlockPos pos = CONTROLLER.south(20), bearing = pos.east(2);
        level.setBlockAndUpdate(pos, ModBlocks.STABILIZER_CONTROLLER.get().defaultBlockState());
        level.setBlockAndUpdate(bearing, SimBlocks.SWIVEL_BEARING.get().defaultBlockState()
                .setValue(SwivelBearingBlock.FACING, Direction.EAST));
        game.server.tickServer();
        var controller = (StabilizerControllerBlockEntity) level.getBlockEntity(pos);
        try {
            controller.bind(BindingSlot.PITCH, BindingRef.capture(level, bearing));
            // The depression of 30.0 is the value that must survive the reload below.
            controller.setBearingSettings(BindingSlot.PITCH, bearing, 30.0, 45.0, 90.0, false, false, Vec3.ZERO,
                    YawLimits.UNLIMITED, 0b111);
            // The controller loads data written before its bindings recorded their dimension.
            CompoundTag saved = controller.saveWithoutMetadata(level.registryAccess());
            // Dimension is dropped from the first pitch binding and from the first bearing
            // setting's reference. Both lists hold a single entry here.
            saved.getList("PitchBearingBindings", Tag.TAG_COMPOUND).getCompound(0).remove("Dimension");
            saved.getList("BearingSettings", Tag.TAG_COMPOUND).getCompound(0).getCompound("Ref").remove("Dimension");
            // The stripped tag is loaded back into the same controller, replacing its bindings and
            // settings.
            controller.loadWithComponents(saved, level.registryAccess());
            // The scope finds the bearing, which learns its dimension; the binding cleanup runs.
            controller.getScopePosition();
            // Twenty ticks give the binding cleanup time to run before the check.
            game.tick(20);
            BindingRef pitch = controller.getPitchBearingBindings().getFirst();
            // Reads the setting through the binding as it stands after cleanup. The 30.0
            // depression is still keyed to it.
            assertEquals(30.0, controller.getBearingSettings(BindingSlot.PITCH, pitch).depression());
        } finally {
            for (BlockPos p : List.of(pos, bearing)) level.setBlockAndUpdate(p, Blocks.AIR.defaultBlockState());
        }
    }
}
