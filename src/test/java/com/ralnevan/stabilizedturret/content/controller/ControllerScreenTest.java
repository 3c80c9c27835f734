/*
 * Drives the stabilizer controller's settings screen end to end inside a started game. Each test
 * places a controller, and sometimes bearings or a transponder, at its own spot and right-clicks
 * it as the server player. It then flushes the network so the client screen opens, and clicks
 * through pages with press, which finds buttons by translation key. After Done, one server tick
 * lets the sent settings land before the block entity is checked. The finally blocks close the
 * screen and turn every placed block back to air, so later tests in the same game start from an
 * empty spot.
 */
package com.ralnevan.stabilizedturret.content.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnevan.stabilizedturret.client.StabilizerControllerScreen;
import com.ralnevan.stabilizedturret.content.bearing.YawLimits;
import com.ralnevan.stabilizedturret.network.ControllerBearingSettingsPayload;
import com.ralnevan.stabilizedturret.network.SetCannonMountModePayload;
import com.ralnevan.stabilizedturret.network.SetPodCannonLimitsPayload;
import com.ralnevan.stabilizedturret.registry.ModBlocks;

import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlock;
import dev.simulated_team.simulated.index.SimBlocks;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.launch.Launcher;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

class ControllerScreenTest {
    /**
     * Controller spot for the first test; the other tests keep x 2000 but use z 10 and z 20, so
     * their blocks never overlap this one.
     */
    static final BlockPos POS = new BlockPos(2000, 64, 0);

    @Test
    void rightClickOpensTheScreenAndDoneSavesItsSettings() {
        // Every test starts from Launcher.start and reaches the level and the player through the
        // server of the returned instance.
        Launcher.Instance game = Launcher.start();
        var level = game.server.overworld;
        var player = game.server.player;
        level.setBlockAndUpdate(POS, ModBlocks.STABILIZER_CONTROLLER.get().defaultBlockState());
        // One server tick after placing the block and before the block entity is read and the
        // player is moved.
        game.server.tickServer();
        // Puts the player 3 blocks south of the block's centre (z + 3.5 against a centre at z +
        // 0.5), within reach and on the side of the SOUTH face that the hit below names.
        player.setPos(POS.getX() + 0.5, POS.getY(), POS.getZ() + 3.5);
        StabilizerControllerBlockEntity controller = (StabilizerControllerBlockEntity) level.getBlockEntity(POS);
        try {
            // An empty main-hand use on the south face, which is the right-click that opens the
            // screen.
            player.gameMode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                    new BlockHitResult(POS.getCenter(), Direction.SOUTH, POS, false));
            // Delivers the queued network traffic, so the client screen is already set when it is
            // read on the next line.
            NetworkRegistry.flush();
            StabilizerControllerScreen screen = assertInstanceOf(StabilizerControllerScreen.class,
                    Minecraft.getInstance().screen);

            // Opens the fire control page, presses the stabilizer and head aim buttons once each,
            // then goes back and presses Done.
            press(screen, "screen.create_fire_control.fire_control_settings");
            press(screen, "screen.create_fire_control.stabilizer");
            press(screen, "screen.create_fire_control.head_aim");
            press(screen, "gui.back");
            press(screen, "gui.done");
            // Done only sends the settings, so the server has to tick before the block entity
            // shows them.
            game.server.tickServer();

            // Both pressed options end up off, while mobile shot compensation, which was never
            // pressed, stays on.
            assertFalse(controller.isStabilizerEnabled());
            assertFalse(controller.isHeadAimEnabled());
            assertTrue(controller.isMobileShotCompensationEnabled());
            // The settings are kept when the controller is saved and loaded.
            var copy = (StabilizerControllerBlockEntity) BlockEntity.loadStatic(POS, controller.getBlockState(),
                    controller.saveWithFullMetadata(level.registryAccess()), level.registryAccess());
            assertFalse(copy.isStabilizerEnabled());
            assertFalse(copy.isHeadAimEnabled());
        } finally {
            // Runs even when an assertion fails, so no open screen or leftover controller leaks
            // into the next test.
            Minecraft.getInstance().setScreen(null);
            level.setBlockAndUpdate(POS, Blocks.AIR.defaultBlockState());
        }
    }

    @Test
    void devicePagesAssignRolesUnbindAndSaveBearingAndPodSettings() {
        Launcher.Instance game = Launcher.start();
        var level = game.server.overworld;
        var player = game.server.player;
        // Controller at z 10, with a bearing two blocks east and an IFF transponder two blocks
        // west.
        BlockPos pos = new BlockPos(2000, 64, 10), bearing = pos.east(2), iff = pos.west(2);
        level.setBlockAndUpdate(pos, ModBlocks.STABILIZER_CONTROLLER.get().defaultBlockState());
        level.setBlockAndUpdate(bearing, SimBlocks.SWIVEL_BEARING.get().defaultBlockState()
                .setValue(SwivelBearingBlock.FACING, Direction.UP));
        level.setBlockAndUpdate(iff, ModBlocks.IFF_TRANSPONDER.get().defaultBlockState());
        game.server.tickServer();
        player.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 3.5);
        var controller = (StabilizerControllerBlockEntity) level.getBlockEntity(pos);
        // Captured once and reused, so the lists read back later can be compared with this exact
        // ref.
        BindingRef bearingRef = BindingRef.capture(level, bearing);
        // Bound straight on the block entity before the screen opens, so the devices page already
        // lists the yaw bearing and the transponder.
        controller.bind(BindingSlot.YAW, bearingRef);
        controller.bind(BindingSlot.IFF_TRANSPONDER, BindingRef.capture(level, iff));
        try {
            player.gameMode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                    new BlockHitResult(pos.getCenter(), Direction.SOUTH, pos, false));
            NetworkRegistry.flush();
            var screen = (StabilizerControllerScreen) Minecraft.getInstance().screen;

            // Devices page: the yaw bearing becomes the pitch bearing, the transponder is unbound.
            press(screen, "screen.create_fire_control.devices");
            // Assign role followed by the pitch type moves the bound bearing from the yaw list to
            // the pitch list; unbind then drops the transponder.
            press(screen, "screen.create_fire_control.assign_role");
            press(screen, "screen.create_fire_control.device_type.pitch");
            press(screen, "screen.create_fire_control.unbind");
            // One tick lets the server apply the role and unbind requests before the three binding
            // lists are checked.
            game.server.tickServer();
            assertEquals(List.of(bearingRef), controller.getPitchBearingBindings());
            assertEquals(List.of(), controller.getYawBearingBindings());
            assertEquals(List.of(), controller.getIffTransponderBindings());

            // Pitch page of the one bearing: the typed depression is staged on leaving and saved for that bearing on Done.
            press(screen, "gui.back");
            press(screen, "screen.create_fire_control.pitch_settings");
            // Types 30 into the first edit box on the pitch page. The value is only staged here,
            // and the gui.back press keeps it until Done sends it.
            screen.children().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast)
                    .findFirst().orElseThrow().setValue("30");
            press(screen, "gui.back");
            press(screen, "gui.done");
            game.server.tickServer();
            // The controller-wide depression limit and the single bearing's stored depression both
            // read 30 after Done.
            assertEquals(30.0, controller.getDepressionLimitDegrees());
            // The saved NBT holds one BearingSettings compound, one entry for the single bound
            // bearing.
            var saved = controller.saveWithoutMetadata(level.registryAccess()).getList("BearingSettings", Tag.TAG_COMPOUND);
            assertEquals(1, saved.size());
            assertEquals(30.0, controller.getBearingSettings(BindingSlot.PITCH, bearingRef).depression());
            // Offsets of a bearing that is not a custom one stay within ±20, as the screen offers them.
            PacketDistributor.sendToServer(new ControllerBearingSettingsPayload(pos, null, "PITCH", bearing, 30.0, 45.0, 90.0,
                    false, false, 30.0, -25.0, 5.0, YawLimits.UNLIMITED));
            NetworkRegistry.flush();
            assertEquals(new Vec3(20.0, -20.0, 5.0), controller.getBearingSettings(BindingSlot.PITCH, bearingRef).offset());

            // Pod limits are clamped; a non-finite request or one from out of reach changes nothing.
            PacketDistributor.sendToServer(new SetPodCannonLimitsPayload(pos, 95.0, 30.0));
            // The NaN depression makes this whole request count for nothing, so elevation stays 30
            // rather than 5.
            PacketDistributor.sendToServer(new SetPodCannonLimitsPayload(pos, Double.NaN, 5.0));
            NetworkRegistry.flush();
            assertEquals(90.0, controller.getPodCannonDepressionLimitDegrees());
            assertEquals(30.0, controller.getPodCannonElevationLimitDegrees());
            // Pod control needs a bound mount with an assembled cannon.
            PacketDistributor.sendToServer(new SetCannonMountModePayload(pos, bearing, true));
            NetworkRegistry.flush();
            // The bearing carries no assembled cannon, so the server answers with this message key
            // instead of switching pod control on.
            assertEquals("message.create_fire_control.cannon_mount_requires_assembly",
                    ((TranslatableContents) player.lastMessage().getContents()).getKey());
            // Moves the player 20 blocks east of the controller's centre, out of reach, so the
            // next request is ignored and depression stays 90.
            player.setPos(pos.getX() + 20.5, pos.getY(), pos.getZ());
            PacketDistributor.sendToServer(new SetPodCannonLimitsPayload(pos, 1.0, 1.0));
            NetworkRegistry.flush();
            assertEquals(90.0, controller.getPodCannonDepressionLimitDegrees());
        } finally {
            Minecraft.getInstance().setScreen(null);
            // Clears the controller, the bearing and the transponder.
            for (BlockPos p : List.of(pos, bearing, iff)) level.setBlockAndUpdate(p, Blocks.AIR.defaultBlockState());
        }
    }

    @Test
    void globalBearingPageSavesTheDepressionOfEveryPitchBearing() {
        Launcher.Instance game = Launcher.start();
        var level = game.server.overworld;
        var player = game.server.player;
        // Controller at z 20, with two east-facing bearings two and four blocks east of it.
        BlockPos pos = new BlockPos(2000, 64, 20), first = pos.east(2), second = pos.east(4);
        level.setBlockAndUpdate(pos, ModBlocks.STABILIZER_CONTROLLER.get().defaultBlockState());
        for (BlockPos bearing : List.of(first, second))
            level.setBlockAndUpdate(bearing, SimBlocks.SWIVEL_BEARING.get().defaultBlockState()
                    .setValue(SwivelBearingBlock.FACING, Direction.EAST));
        game.server.tickServer();
        player.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 3.5);
        var controller = (StabilizerControllerBlockEntity) level.getBlockEntity(pos);
        BindingRef firstRef = BindingRef.capture(level, first), secondRef = BindingRef.capture(level, second);
        // Both bearings are bound as pitch bearings, so the global page has to reach each of them.
        controller.bind(BindingSlot.PITCH, firstRef);
        controller.bind(BindingSlot.PITCH, secondRef);
        try {
            player.gameMode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                    new BlockHitResult(pos.getCenter(), Direction.SOUTH, pos, false));
            NetworkRegistry.flush();
            var screen = (StabilizerControllerScreen) Minecraft.getInstance().screen;
            // Opens the global bearing settings and then its pitch page, where the typed
            // depression applies to every pitch binding.
            press(screen, "screen.create_fire_control.global_bearing_settings");
            press(screen, "screen.create_fire_control.pitch_settings");
            screen.children().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast)
                    .findFirst().orElseThrow().setValue("30");
            // Done is pressed straight from the pitch page, with no gui.back first, and the typed
            // value still reaches both bearings.
            press(screen, "gui.done");
            game.server.tickServer();
            assertEquals(30.0, controller.getBearingSettings(BindingSlot.PITCH, firstRef).depression());
            assertEquals(30.0, controller.getBearingSettings(BindingSlot.PITCH, secondRef).depression());
        } finally {
            Minecraft.getInstance().setScreen(null);
            for (BlockPos p : List.of(pos, first, second)) level.setBlockAndUpdate(p, Blocks.AIR.defaultBlockState());
        }
    }

    static void press(net.minecraft.client.gui.screens.Screen screen, String key) {
        // Searches only the screen's current children, so the button has to be on the page that is
        // showing. It matches the first AbstractButton whose message is translatable with exactly
        // this key.
        AbstractButton button = screen.children().stream()
                .filter(child -> child instanceof AbstractButton b
                        && b.getMessage().getContents() instanceof TranslatableContents t && t.getKey().equals(key))
                .map(AbstractButton.class::cast).findFirst()
                .orElseThrow(() -> new AssertionError("no button " + key));
        // Calls onPress directly, skipping mouse position and click handling.
        button.onPress();
    }
}
