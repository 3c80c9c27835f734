/*
 * Runs three aircraft guidance scenarios, each in a WeaponRig that removes its blocks, structures
 * and entities on close, with controller actions pressed as redstone-link signals. For the
 * infrared seeker, the server takes a client frame only if it carries the current selection epoch
 * and then locks the structure at the screen centre. Launching a guided missile hands that track
 * over and raises the epoch. The anti-radiation search, armed by the lock key, ignores frames
 * until SEARCH_DELAY_TICKS have passed and then targets a ground controller's radar bearing.
 * Television guidance sends the operator's mouse turns to a launched missile, which applies them
 * only after a delay.
 */
package com.ralnevan.stabilizedturret.content.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnevan.stabilizedturret.client.ClientTelevisionGuidanceState;
import com.ralnevan.stabilizedturret.network.AntiRadiationFramePayload;
import com.ralnevan.stabilizedturret.network.InfraredFramePayload;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

class SeekerTest {
    @Test
    void infraredSeekerLocksTheStructureUnderTheOperatorsSeekerMark() {
        try (WeaponRig rig = new WeaponRig()) {
            StabilizerControllerBlockEntity controller = rig.aircraft(3020, "close_missile_1rack", BindingSlot.AIRCRAFT_MISSILE_RACK);
            rig.press(controller, FireControlWeaponInputs.action(MianbaoAircraftCompat.WeaponType.CLOSE));
            Vec3 origin = controller.getRadarOrigin();
            // The target sits 300 blocks along +z from the radar origin, the frame's forward
            // direction below, so it lies at the screen centre where the seeker mark is.
            ServerSubLevel target = rig.structure(origin.add(0, 0, 300));
            rig.game.tick(1);
            assertTrue(controller.isInfraredWeaponArmed());

            // The camera looks south along the flight; the seeker mark sits at the screen centre.
            InfraredTargeting.Frame frame = new InfraredTargeting.Frame(origin, new Vec3(0, 0, 1), new Vec3(-1, 0, 0),
                    new Vec3(0, 1, 0), Math.tan(Math.toRadians(35)), 16 / 9.0, 1280, 720, origin, new Vec3(0, 0, 1));
            // Epoch minus one stands for a frame made under the previous weapon selection.
            PacketDistributor.sendToServer(new InfraredFramePayload(frame, controller.getInfraredSelectionEpoch() - 1));
            rig.game.tick(1);
            assertNull(InfraredTargeting.target(controller), "a frame of an older weapon selection is refused");

            PacketDistributor.sendToServer(new InfraredFramePayload(frame, controller.getInfraredSelectionEpoch()));
            rig.game.tick(1);
            InfraredSeeker.Track track = InfraredTargeting.target(controller);
            assertNotNull(track);
            assertEquals(target.getUniqueId(), track.id());
            assertTrue(controller.isAircraftWeaponGuidanceReady(MianbaoAircraftCompat.WeaponType.CLOSE));

            // The launched missile takes the track; the next shot needs a fresh lock.
            int epoch = controller.getInfraredSelectionEpoch();
            WeaponRig.MissileModEntity missile = rig.launch("closemissile_1tanshe",
                    controller.getAircraftMissileRacks().getFirst().worldCenter(rig.level), new Vec3(0, 0, 1));
            // The missile's persistent data carries a flag that marks it as taking the
            // controller's guidance.
            assertTrue(missile.getPersistentData().getBoolean("CreateFireControlAircraftGuided"));
            assertNull(InfraredTargeting.target(controller));
            // With the epoch raised, frames still tagged with the old epoch are refused, just like
            // the stale frame above.
            assertEquals(epoch + 1, controller.getInfraredSelectionEpoch());
        }
    }

    @Test
    void antiRadiationSeekerArmedByTheLockKeyLocksTheGroundRadarInItsFrameAfterTheSearchDelay() {
        try (WeaponRig rig = new WeaponRig()) {
            StabilizerControllerBlockEntity controller = rig.aircraft(3030, "antiradiationmissilerack", BindingSlot.AIRCRAFT_MISSILE_RACK);
            // The ground controller and its radar bearing lie near z = -700, north of the aircraft
            // at z = 300, so a seeker facing -z sees them.
            StabilizerControllerBlockEntity ground = rig.controller(new BlockPos(3030, 64, -702));
            rig.bind(ground, BindingSlot.RADAR_BEARING, rig.runningBearing(new BlockPos(3030, 64, -700)));
            rig.press(controller, FireControlWeaponInputs.action(MianbaoAircraftCompat.WeaponType.ANTI_RADIATION));
            rig.press(controller, 10); // air-to-ground lock: arms the anti-radiation search
            assertTrue(AntiRadiationTargeting.searching(controller));

            // The rack's seeker looks north, where the ground radar turns.
            AntiRadiationTargeting.Frame frame = new AntiRadiationTargeting.Frame(controller.getRadarOrigin(),
                    new Vec3(0, 0, -1), new Vec3(1, 0, 0), new Vec3(0, 1, 0), Math.tan(Math.toRadians(35)), 16 / 9.0);
            PacketDistributor.sendToServer(new AntiRadiationFramePayload(frame, false));
            rig.game.tick(1);
            assertNull(AntiRadiationTargeting.target(controller), "no lock before the search delay");

            // Ticks through the search delay, then sends the same frame again; the earlier frame
            // did not count toward a lock.
            rig.game.tick(AntiRadiationTargeting.SEARCH_DELAY_TICKS);
            PacketDistributor.sendToServer(new AntiRadiationFramePayload(frame, false));
            rig.game.tick(1);
            // The target is compared with the ground controller's radar-bearing binding itself,
            // not with a position.
            assertEquals(ground.getBinding(BindingSlot.RADAR_BEARING), AntiRadiationTargeting.target(controller));
            assertTrue(controller.isAircraftWeaponGuidanceReady(MianbaoAircraftCompat.WeaponType.ANTI_RADIATION));
        }
    }

    @Test
    void televisionGuidedMissileFollowsTheViewingOperatorsSteeringAfterItsManeuverDelay() {
        try (WeaponRig rig = new WeaponRig()) {
            StabilizerControllerBlockEntity controller = rig.aircraft(3040, "opticalguidedmissilerack", BindingSlot.AIRCRAFT_MISSILE_RACK);
            rig.press(controller, FireControlWeaponInputs.action(MianbaoAircraftCompat.WeaponType.OPTICAL_GUIDED));
            BindingRef rack = controller.getAircraftMissileRacks().getFirst();
            // The missile starts with level flight northward at three blocks per tick, so any
            // vertical speed afterward comes from steering.
            WeaponRig.MissileModEntity missile = rig.launch("opticalguidedmissiletanshe", rack.worldCenter(rig.level), new Vec3(0, 0, -3));
            assertTrue(missile.getPersistentData().getBoolean("CreateFireControlOpticalGuided"));

            rig.press(controller, 13); // television guidance: the seated operator takes the missile's view
            assertTrue(ClientTelevisionGuidanceState.isActive());
            rig.game.tick(1);
            // The operator pushes the mouse forward: the mouse turns the client's player, the guidance view takes
            // that turn instead (30 degrees down) and the client sends it; the player's own view stays.
            LocalPlayer operator = Minecraft.getInstance().player;
            float pitch = operator.getXRot();
            operator.turn(0, 200);
            // The pitch must be unchanged: the turn went to the missile's guidance view, not the
            // player.
            assertEquals(pitch, operator.getXRot());
            rig.game.tick(1);
            // One tick after the turn, the vertical speed is still exactly zero.
            assertEquals(0, missile.getDeltaMovement().y, 1e-9, "no turn within the maneuver delay");

            rig.game.tick(10);
            Vec3 heading = missile.getDeltaMovement().normalize();
            // A 30-degree dive to the north gives the unit heading (0, -sin 30, -cos 30) = (0,
            // -0.5, -0.866).
            assertEquals(-0.5, heading.y, 1e-4);
            assertEquals(-Math.sqrt(0.75), heading.z, 1e-4);
        }
    }
}
