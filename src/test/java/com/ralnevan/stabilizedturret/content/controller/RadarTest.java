/*
 * Drives whole-game radar scenarios through WeaponRig, which places a controller, binds a radar
 * bearing or an aircraft radar, adds structures as sub-levels and ticks the game. Lock requests go
 * from the client to the server as payloads, and ClientRadarState holds what the server syncs
 * back. The tests cover lock toggling, the aircraft radar key with its warning receiver, lock
 * requests with no target, and the minimum target speed filter.
 */
package com.ralnevan.stabilizedturret.content.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnevan.stabilizedturret.client.ClientRadarState;
import com.ralnevan.stabilizedturret.network.AircraftRadarControlPayload;
import com.ralnevan.stabilizedturret.network.RadarLockPayload;
import com.ralnevan.stabilizedturret.network.RadarSessionPayload;
import com.ralnevan.stabilizedturret.registry.ModItems;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class RadarTest {
    @Test
    void groundRadarSeesAStructureAndTheSeatedOperatorLocksIt() {
        try (WeaponRig rig = new WeaponRig()) {
            StabilizerControllerBlockEntity controller = rig.controller(new BlockPos(3000, 64, 0));
            rig.bind(controller, BindingSlot.RADAR_BEARING, rig.runningBearing(new BlockPos(3000, 64, 2)));
            rig.seatPlayer(controller, new BlockPos(3000, 64, -2));
            // The structure sits 300 blocks north of the controller and about 86 blocks above it,
            // within the running bearing's sweep.
            ServerSubLevel aircraft = rig.structure(new Vec3(3000.5, 150.5, -300.5));
            UUID id = aircraft.getUniqueId();
            // The radar needs a few ticks to scan before the controller lists the structure as a
            // contact.
            rig.game.tick(3);

            StabilizerControllerBlockEntity.RadarContact contact = controller.getRadarContact(id);
            assertTrue(contact != null, () -> "contacts: " + controller.getRadarContacts());
            // Range is measured from the radar origin, not from the controller block, within one
            // block.
            assertEquals(new Vec3(3000.5, 150.5, -300.5).distanceTo(controller.getRadarOrigin()), contact.distance(), 1.0);

            PacketDistributor.sendToServer(new RadarLockPayload(id));
            // Two ticks let the payload reach the server and the new lock sync back to the
            // client's state.
            rig.game.tick(2);
            assertEquals(id, controller.getRadarLockedSubLevelId());
            assertEquals(id, ClientRadarState.getLockedTarget());

            // Locking the locked contact again releases it.
            PacketDistributor.sendToServer(new RadarLockPayload(id));
            rig.game.tick(2);
            assertEquals(null, controller.getRadarLockedSubLevelId());
        }
    }

    @Test
    void aircraftRadarKeyLocksTheTargetAndItsWarningReceiverShowsTheGroundRadar() {
        try (WeaponRig rig = new WeaponRig()) {
            StabilizerControllerBlockEntity ground = rig.controller(new BlockPos(3010, 64, 0));
            rig.bind(ground, BindingSlot.RADAR_BEARING, rig.runningBearing(new BlockPos(3010, 64, 2)));

            // Builds an aircraft carrying its own controller, bound in the aircraft radar slot,
            // with no bearing needed.
            StabilizerControllerBlockEntity aircraft = rig.aircraft(3010, "jetradar", BindingSlot.AIRCRAFT_RADAR);
            // The target is placed 400 blocks straight along the aircraft radar's forward axis, so
            // it starts inside the radar's view.
            Vec3 ahead = aircraft.getRadarOrigin().add(aircraft.getAircraftRadarForward().scale(400));
            ServerSubLevel target = rig.structure(ahead);
            rig.game.tick(3);
            assertTrue(aircraft.getRadarContact(target.getUniqueId()) != null, () -> "contacts: " + aircraft.getRadarContacts());

            // The radar keys act through a wireless controller session. The client's player holds the
            // controller and sits in its copy of the seat, synced from the server; its R locks the target.
            ServerPlayer player = rig.game.server.player;
            Minecraft mc = Minecraft.getInstance();
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.WIRELESS_CONTROLLER.get()));
            // Using the controller item opens the wireless session that the key presses act
            // through; onClose empties the hand again when the rig closes.
            player.gameMode.useItem(player, rig.level, player.getMainHandItem(), InteractionHand.MAIN_HAND);
            rig.onClose(() -> player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY));
            rig.game.tick(1);
            // The key press goes through the client keyboard handler with the real window handle,
            // as a player's R press would.
            mc.keyboardHandler.keyPress(mc.getWindow().getWindow(), GLFW.GLFW_KEY_R, 0, GLFW.GLFW_PRESS, 0);
            rig.game.tick(2);

            // R switches the radar from its starting mode to TRACK and captures the contact ahead.
            assertEquals(AircraftRadarMode.TRACK, aircraft.getAircraftRadarMode());
            assertEquals(target.getUniqueId(), aircraft.getRadarLockedSubLevelId());
            // The ground radar bound earlier shows up on the aircraft's warning receiver as
            // exactly one AAA threat.
            assertEquals(List.of(RadarSessionPayload.ThreatType.AAA), ClientRadarState.getThreats().stream()
                    .map(ClientRadarState.Threat::type).toList());
            // The threat is placed at the ground radar's origin.
            assertEquals(ground.getRadarOrigin(), ClientRadarState.getThreats().getFirst().position());

            // Cycling the mode releases the lock; dogfight then captures the contact ahead again.
            Vec3 sight = ahead.subtract(aircraft.getRadarOrigin()).normalize();
            Runnable cycleMode = () -> {
                // Each cycle request carries the pilot's sight and the radar origin, which
                // dogfight mode uses to pick the contact ahead again.
                PacketDistributor.sendToServer(new AircraftRadarControlPayload(AircraftRadarControlPayload.Action.CYCLE_MODE, sight, aircraft.getRadarOrigin()));
                rig.game.tick(3);
            };
            cycleMode.run();
            assertEquals(AircraftRadarMode.SEARCH, aircraft.getAircraftRadarMode());
            assertEquals(null, aircraft.getRadarLockedSubLevelId());
            cycleMode.run();
            assertEquals(AircraftRadarMode.TRACK, aircraft.getAircraftRadarMode());
            assertEquals(target.getUniqueId(), aircraft.getRadarLockedSubLevelId());
        }
    }

    @Test
    void lockRequestWithoutATargetReleasesTheHeldLockOtherwiseLocksTheContactNearestTheSight() {
        try (WeaponRig rig = new WeaponRig()) {
            StabilizerControllerBlockEntity controller = rig.controller(new BlockPos(3005, 64, 0));
            rig.bind(controller, BindingSlot.RADAR_BEARING, rig.runningBearing(new BlockPos(3005, 64, 2)));
            rig.seatPlayer(controller, new BlockPos(3005, 64, -2));
            // Two candidates 300 blocks away, one due north and one due east, so the sight alone
            // decides which one is nearest.
            UUID north = rig.structure(new Vec3(3005.5, 150.5, -300.5)).getUniqueId();
            Vec3 eastCenter = new Vec3(3305.5, 150.5, 0.5);
            UUID east = rig.structure(eastCenter).getUniqueId();
            rig.game.tick(2);
            // An explicit id locks north whatever the operator faces.
            PacketDistributor.sendToServer(new RadarLockPayload(north));
            rig.game.tick(2);
            assertEquals(north, controller.getRadarLockedSubLevelId());

            // With a lock held the client sends no target to release it, wherever the operator looks.
            rig.game.server.player.lookAt(EntityAnchorArgument.Anchor.EYES, eastCenter);
            PacketDistributor.sendToServer(new RadarLockPayload(null));
            rig.game.tick(2);
            assertEquals(null, controller.getRadarLockedSubLevelId());

            // Now no lock is held, so the same empty request locks the contact nearest the sight,
            // and the operator faces east.
            PacketDistributor.sendToServer(new RadarLockPayload(null));
            rig.game.tick(2);
            assertEquals(east, controller.getRadarLockedSubLevelId());
        }
    }

    @Test
    void aircraftRadarWithAMinimumTargetSpeedShowsATargetFasterThanIt() {
        try (WeaponRig rig = new WeaponRig()) {
            StabilizerControllerBlockEntity aircraft = rig.aircraft(3020, "jetradar", BindingSlot.AIRCRAFT_RADAR);
            // Contacts slower than 10 metres a second are hidden from this aircraft radar.
            aircraft.setAircraftRadarMinimumTargetSpeed(10.0);
            Vec3 forward = aircraft.getAircraftRadarForward();
            ServerSubLevel target = rig.structure(aircraft.getRadarOrigin().add(forward.scale(400)));
            // The target flies away at one block a tick, 20 metres a second.
            for (int i = 0; i < 3; i++) {
                // The pose's position is moved in place by one forward step before each tick, so
                // each tick sees the target one block further away.
                target.logicalPose().position().add(forward.x, forward.y, forward.z);
                rig.game.tick(1);
            }
            // At 20 metres a second the target beats the 10 metre minimum, so it is listed.
            assertTrue(aircraft.getRadarContact(target.getUniqueId()) != null, () -> "contacts: " + aircraft.getRadarContacts());
        }
    }
}
