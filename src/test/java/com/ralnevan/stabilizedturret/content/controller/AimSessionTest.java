/*
 * Tests the operator's aim session at a stabilizer controller inside a launched game. It covers a
 * seated operator, scope input with APFSDS ammunition pushed to the client, the virtual scope and
 * laser rangefinder, and remote control through a wireless controller. Aim rays reach the server
 * as AimDirectionPayload packets sent by aim, which ticks the server after each one. The tests
 * read the yaw swivel bearing's target angle on the server and ClientAimState on the client. Two
 * tests build their world by hand and clear it in finally; two use WeaponRig, whose close runs the
 * cleanup queued through onClose and discardOnClose.
 */
package com.ralnevan.stabilizedturret.content.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.serialization.MapCodec;
import com.ralnevan.stabilizedturret.api.remote.RemoteControllerApi;
import com.ralnevan.stabilizedturret.client.ClientAimState;
import com.ralnevan.stabilizedturret.content.cannon.CannonBreechTest;
import com.ralnevan.stabilizedturret.network.AimDirectionPayload;
import com.ralnevan.stabilizedturret.network.ScopeAmmoPayload;
import com.ralnevan.stabilizedturret.network.ScopeOrientationPayload;
import com.ralnevan.stabilizedturret.registry.ModBlocks;
import com.ralnevan.stabilizedturret.registry.ModCbcContent;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllItems;
import com.simibubi.create.content.contraptions.AssemblyException;

import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlock;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity;
import dev.simulated_team.simulated.index.SimBlocks;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.launch.Launcher;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

class AimSessionTest {
    /**
     * Seat three blocks south of the controller, yaw bearing three east, pitch bearing six east
     * and forward indicator three north, all at y 64.
     */
    static final BlockPos CONTROLLER = new BlockPos(2400, 64, 0), SEAT = new BlockPos(2400, 64, 3),
            YAW = new BlockPos(2403, 64, 0), PITCH = new BlockPos(2406, 64, 0), INDICATOR = new BlockPos(2400, 64, -3);

    /** The flight-control mod's forward indicator, as that mod registers it: a block facing opposite its forward. */
    static final class ForwardIndicator extends HorizontalDirectionalBlock {
        /**
         * Registered once at class load under the flight-control mod's id; BLOCK is what the tests
         * place.
         */
        static final Block BLOCK = BuiltInRegistries.BLOCK.register(
                ResourceLocation.fromNamespaceAndPath("create_flight_control", "forward_indicator"),
                new ForwardIndicator());

        ForwardIndicator() {
            super(BlockBehaviour.Properties.of());
        }

        @Override
        protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
            return null;
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            // FACING must be in the state definition, or the setValue on FACING that the tests
            // call would be refused for a property the block lacks.
            builder.add(FACING);
        }
    }

    /** Sends the operator's east-pointing aim ray with its target point for a few ticks; Sable's physics step, where the servos turn, ends each. */
    static void aim(Launcher.Instance game, Vec3 eye, Vec3 target) {
        // Five sends, each followed by a server tick, give the servos several physics steps to
        // turn.
        for (int tick = 0; tick < 5; tick++) {
            // The direction is fixed at (1, 0, 0), east, whatever target is given, so a target to
            // the west lies behind the ray.
            PacketDistributor.sendToServer(new AimDirectionPayload(eye.x, eye.y, eye.z, 1, 0, 0,
                    target.x, target.y, target.z, true, null, 0, 0, 0, 0.5, 0.5, false, 0, 0, 0));
            game.server.tickServer();
        }
    }

    @Test
    void seatedOperatorsAimRayDrivesTheBearingsAndTheSessionIsPushed() {
        Launcher.Instance game = Launcher.start();
        var level = game.server.overworld;
        var player = game.server.player;
        level.setBlockAndUpdate(CONTROLLER, ModBlocks.STABILIZER_CONTROLLER.get().defaultBlockState());
        level.setBlockAndUpdate(SEAT, AllBlocks.SEATS.get(DyeColor.WHITE).getDefaultState());
        level.setBlockAndUpdate(YAW, SimBlocks.SWIVEL_BEARING.get().defaultBlockState().setValue(SwivelBearingBlock.FACING, Direction.UP));
        level.setBlockAndUpdate(INDICATOR, ForwardIndicator.BLOCK.defaultBlockState()
                .setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH));
        level.setBlockAndUpdate(PITCH, SimBlocks.SWIVEL_BEARING.get().defaultBlockState().setValue(SwivelBearingBlock.FACING, Direction.EAST));
        // One tick after placing, the block entities are read.
        game.server.tickServer();
        var controller = (StabilizerControllerBlockEntity) level.getBlockEntity(CONTROLLER);
        var yaw = (SwivelBearingBlockEntity) level.getBlockEntity(YAW);
        try {
            // Only the yaw bearing is assembled; the pitch bearing is bound but left unassembled.
            yaw.assemble();
            // Each bind returns true when the controller accepts the block for that slot.
            assertTrue(controller.bind(BindingSlot.SEAT, BindingRef.capture(level, SEAT)));
            assertTrue(controller.bind(BindingSlot.YAW, BindingRef.capture(level, YAW)));
            assertTrue(controller.bind(BindingSlot.PITCH, BindingRef.capture(level, PITCH)));
            assertTrue(controller.bind(BindingSlot.FORWARD_INDICATOR, BindingRef.capture(level, INDICATOR)));
            // The operator right-clicks the seat and sits down.
            player.gameMode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(SEAT), Direction.UP, SEAT, false));
            game.server.tickServer();
            assertTrue(ClientAimState.isActive());
            assertTrue(ClientAimState.isSeatedAtBoundController());
            assertTrue(ClientAimState.isHeadAimEnabled());
            // The ready message, read from the last chat message's translation key, confirms head
            // aim is on.
            assertEquals("message.create_fire_control.head_aim.ready",
                    ((TranslatableContents) player.lastMessage().getContents()).getKey());

            // A ray whose target lies behind the camera is refused and steers nothing; the operator then
            // looks east at a point 100 blocks away and the yaw bearing turns from south toward it.
            Vec3 eye = player.getEyePosition();
            // Target 100 blocks west while the ray points east: the target is behind it, so the
            // yaw target stays exactly 0.
            aim(game, eye, eye.add(-100, 0, 0));
            assertEquals(0.0, yaw.getTargetAngleDegrees());
            aim(game, eye, eye.add(100, 0, 0));
            // With the target 100 blocks east, the yaw target passes 10 degrees within the five
            // ticks.
            assertTrue(yaw.getTargetAngleDegrees() > 10.0, () -> "yaw target " + yaw.getTargetAngleDegrees());

            // Leaving the seat ends the session on the client.
            player.stopRiding();
            // The tick after stopRiding pushes the session's end.
            game.server.tickServer();
            assertFalse(ClientAimState.isActive());
        } finally {
            // stopRiding runs again in case an assertion failed while seated; the yaw bearing is
            // disassembled before its block is removed.
            player.stopRiding();
            yaw.disassemble();
            for (BlockPos pos : List.of(CONTROLLER, SEAT, YAW, INDICATOR, PITCH))
                level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        }
    }

    @Test
    void scopeInputPushesTheApfsdsRoundsLeftAndTheHullAndTurretHeadings() throws AssemblyException {
        // The rig closes at the end of the try, running the cleanup queued by onClose and
        // discardOnClose.
        try (WeaponRig rig = new WeaponRig()) {
            // Controller in the middle, yaw bearing three east, cannon mount three west and the MZ
            // loader five west.
            BlockPos pos = new BlockPos(2400, 64, 20), yawPos = pos.east(3), mount = pos.west(3), loaderPos = pos.west(5);
            var controller = rig.controller(pos);
            rig.place(yawPos, SimBlocks.SWIVEL_BEARING.get().defaultBlockState().setValue(SwivelBearingBlock.FACING, Direction.UP));
            rig.place(loaderPos, ModBlocks.MZ_LOADER.get().defaultBlockState());
            // The shared mounted medium cannon with an MZ breech and one barrel; its entity and
            // mount block are queued for cleanup.
            rig.discardOnClose(CannonBreechTest.mountedMediumCannon(rig.level, mount, ModCbcContent.MZ_CANNON_BREECH.get(), 1));
            rig.onClose(() -> rig.level.setBlockAndUpdate(mount, Blocks.AIR.defaultBlockState()));
            var yaw = (SwivelBearingBlockEntity) rig.level.getBlockEntity(yawPos);
            yaw.assemble();
            rig.onClose(yaw::disassemble);
            // The MZ loader, wrenched to the mount, holds two APFSDS cartridges.
            var player = rig.game.server.player;
            // The player stands near the loader and the mount so the wrench clicks reach them.
            player.setPos(pos.getX() - 3.5, pos.getY(), pos.getZ() + 2.5);
            player.setItemInHand(InteractionHand.MAIN_HAND, AllItems.WRENCH.asStack());
            // The wrench clicks the loader, the mount and the loader again.
            for (BlockPos clicked : List.of(loaderPos, mount, loaderPos)) ControllerBindingTest.click(rig.game, clicked);
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModCbcContent.APFSDS_MEDIUM_CANNON_CARTRIDGE.get(), 2));
            // Two clicks with a stack of two cartridges load both, which is the 2 the ammo payload
            // reports below.
            ControllerBindingTest.click(rig.game, loaderPos);
            ControllerBindingTest.click(rig.game, loaderPos);
            rig.bind(controller, BindingSlot.YAW, yawPos);
            rig.bind(controller, BindingSlot.CANNON_MOUNT, mount);
            rig.seatPlayer(controller, pos.south(3));

            // The seated operator's scope input turns the scope on; the next tick pushes its ammunition and headings.
            rig.press(controller, 0);
            // Deliveries are cleared after the press so only payloads from the next tick are
            // checked.
            NetworkRegistry.clearDelivered();
            rig.game.tick(1);
            assertTrue(ClientAimState.isScoped());
            var delivered = NetworkRegistry.getDelivered().stream().map(NetworkRegistry.Delivery::payload).toList();
            assertTrue(delivered.contains(new ScopeAmmoPayload(2)), delivered::toString);
            // Hull and turret headings both point east with a null first field, matching the
            // east-facing cannon and the unturned yaw bearing.
            var east = new ScopeOrientationPayload.Heading(null, new Vec3(1, 0, 0), new Vec3(1, 0, 0));
            assertTrue(delivered.contains(new ScopeOrientationPayload(east, east)), delivered::toString);
        }
    }

    @Test
    void virtualScopeSitsOnTheElevationAxisAtTheCannonAndTheLaserRangesFromThere() throws AssemblyException {
        try (WeaponRig rig = new WeaponRig()) {
            // The pitch bearing sits two blocks north of the breech (mount.above()) facing south,
            // so its axis passes through the breech.
            BlockPos pos = new BlockPos(2400, 64, 40), mount = pos.west(3), pitchPos = mount.above().north(2);
            var controller = rig.controller(pos);
            // The elevation bearing's axis runs south through the breech of the east-facing cannon.
            rig.place(pitchPos, SimBlocks.SWIVEL_BEARING.get().defaultBlockState().setValue(SwivelBearingBlock.FACING, Direction.SOUTH));
            rig.discardOnClose(CannonBreechTest.mountedMediumCannon(rig.level, mount, ModCbcContent.MZ_CANNON_BREECH.get(), 1));
            rig.onClose(() -> rig.level.setBlockAndUpdate(mount, Blocks.AIR.defaultBlockState()));
            // The yaw bearing is placed and bound but not assembled in this test.
            rig.place(pos.east(3), SimBlocks.SWIVEL_BEARING.get().defaultBlockState().setValue(SwivelBearingBlock.FACING, Direction.UP));
            rig.bind(controller, BindingSlot.YAW, pos.east(3));
            rig.bind(controller, BindingSlot.PITCH, pitchPos);
            rig.bind(controller, BindingSlot.CANNON_MOUNT, mount);
            rig.seatPlayer(controller, pos.south(3));
            // The operator turns the virtual scope on in the controller screen and presses Done.
            rig.game.server.player.gameMode.useItemOn(rig.game.server.player, rig.level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                    new BlockHitResult(pos.getCenter(), Direction.SOUTH, pos, false));
            NetworkRegistry.flush();
            var screen = Minecraft.getInstance().screen;
            // Opens fire-control settings, toggles the virtual scope, goes back and presses Done.
            ControllerScreenTest.press(screen, "screen.create_fire_control.fire_control_settings");
            ControllerScreenTest.press(screen, "screen.create_fire_control.virtual_scope");
            ControllerScreenTest.press(screen, "gui.back");
            ControllerScreenTest.press(screen, "gui.done");
            // Closing the screen and ticking lets the setting reach the controller before it is
            // checked.
            Minecraft.getInstance().setScreen(null);
            rig.game.tick(1);
            assertTrue(controller.isVirtualScopeEnabled());

            // With the scope on, the camera sits on the elevation axis where the cannon pivots: its breech.
            rig.press(controller, 0);
            rig.game.tick(1);
            assertTrue(ClientAimState.isScoped());
            // The scope position is the center of the breech block, directly above the mount.
            assertEquals(Vec3.atCenterOf(mount.above()), ClientAimState.getScopePosition(1.0F));

            // The laser rangefinder key ranges the wall in the sight and reports it where the scope shows range messages.
            var player = rig.game.server.player;
            // The stone goes in the block containing the point 40 blocks east of the breech
            // center, on the sight line.
            rig.place(BlockPos.containing(Vec3.atCenterOf(mount.above()).add(40, 0, 0)), Blocks.STONE.defaultBlockState());
            aim(rig.game, player.getEyePosition(), player.getEyePosition().add(100, 0, 0));
            rig.press(controller, 15);
            var range = (TranslatableContents) player.lastMessage().getContents();
            assertTrue(range.getKey().startsWith("message.create_fire_control.laser_range."), range::getKey);
            // The breech center is half a block into its block, so the stone's west face is 39.5
            // blocks east of it; the check allows 1 block either way.
            assertEquals(39.5, ((Number) range.getArgs()[0]).doubleValue(), 1.0);
        }
    }

    @Test
    void remoteControllingPlayersAimRayDrivesTheBearingsWhenRemoteHeadAimIsOn() {
        Launcher.Instance game = Launcher.start();
        var level = game.server.overworld;
        var player = game.server.player;
        // Controller, processor two east, yaw bearing five east, pitch bearing eight east and
        // indicator three north.
        BlockPos controllerPos = new BlockPos(2450, 64, 0), processor = controllerPos.east(2), yawPos = controllerPos.east(5),
                pitchPos = controllerPos.east(8), indicator = controllerPos.north(3);
        // The player stands three blocks south of the controller, at its x center.
        player.setPos(controllerPos.getX() + 0.5, controllerPos.getY(), controllerPos.getZ() + 3.5);
        level.setBlockAndUpdate(controllerPos, ModBlocks.STABILIZER_CONTROLLER.get().defaultBlockState());
        level.setBlockAndUpdate(processor, ModBlocks.WIRELESS_SIGNAL_PROCESSOR.get().defaultBlockState());
        level.setBlockAndUpdate(yawPos, SimBlocks.SWIVEL_BEARING.get().defaultBlockState().setValue(SwivelBearingBlock.FACING, Direction.UP));
        level.setBlockAndUpdate(pitchPos, SimBlocks.SWIVEL_BEARING.get().defaultBlockState().setValue(SwivelBearingBlock.FACING, Direction.EAST));
        level.setBlockAndUpdate(indicator, ForwardIndicator.BLOCK.defaultBlockState()
                .setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH));
        game.server.tickServer();
        var controller = (StabilizerControllerBlockEntity) level.getBlockEntity(controllerPos);
        var yaw = (SwivelBearingBlockEntity) level.getBlockEntity(yawPos);
        // Created before the try so finally can take it out of the player's hand.
        ItemStack remote = RemoteControllerApi.createController();
        try {
            yaw.assemble();
            // The wireless signal processor is bound as the controller's hub; the remote is then
            // bound to the same processor as its terminal.
            controller.bind(BindingSlot.WIRELESS_CONTROLLER_HUB, BindingRef.capture(level, processor));
            controller.bind(BindingSlot.YAW, BindingRef.capture(level, yawPos));
            controller.bind(BindingSlot.PITCH, BindingRef.capture(level, pitchPos));
            controller.bind(BindingSlot.FORWARD_INDICATOR, BindingRef.capture(level, indicator));
            RemoteControllerApi.bindTerminal(level, remote, processor);
            player.setItemInHand(InteractionHand.MAIN_HAND, remote);
            // startControl returns a handle for the session; orElseThrow fails the test if control
            // could not start.
            var handle = RemoteControllerApi.startControl(player, InteractionHand.MAIN_HAND).orElseThrow();

            // Without remote head aim the remote operator's ray steers nothing.
            Vec3 eye = player.getEyePosition();
            // Remote head aim is still off, so the same east target that turns the yaw bearing
            // below leaves it at 0.
            aim(game, eye, eye.add(100, 0, 0));
            assertEquals(0.0, yaw.getTargetAngleDegrees());

            controller.setRemoteHeadAimEnabled(true);
            // keepAlive refreshes the remote session after the setting changes; the tick pushes
            // the new state to the client.
            RemoteControllerApi.keepAlive(player, handle);
            game.server.tickServer();
            assertTrue(ClientAimState.isRemoteControl());
            assertTrue(ClientAimState.isHeadAimEnabled());
            aim(game, eye, eye.add(100, 0, 0));
            assertTrue(yaw.getTargetAngleDegrees() > 10.0, () -> "yaw target " + yaw.getTargetAngleDegrees());
            // Ending the remote session ends the aim session on the client.
            RemoteControllerApi.stopControl(player, handle);
            // The tick after stopControl pushes the end of the aim session.
            game.server.tickServer();
            assertFalse(ClientAimState.isActive());
        } finally {
            // Empties the hand, disassembles the yaw bearing and clears all five positions.
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            yaw.disassemble();
            for (BlockPos pos : List.of(controllerPos, processor, yawPos, pitchPos, indicator))
                level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        }
    }
}
