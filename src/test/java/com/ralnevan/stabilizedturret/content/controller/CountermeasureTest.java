/*
 * Checks flare countermeasures against a radar-guided missile in flight. A WeaponRig builds a jet
 * with a medium missile rack and a bound radar, locks onto a target structure 400 blocks north,
 * and launches a missile on the entity route. The target then gets its own controller with a
 * 40-round countermeasure launcher, and the test presses the countermeasure action 40 times. It
 * checks that the ammo runs dry, that the missile is marked as decoyed, that 40 distinct flares
 * reach the client in salvo payloads while their entities stay off the client, and that the flares
 * vanish after their lifetime. The rig restores the trajectory mode and is closed by
 * try-with-resources.
 */
package com.ralnevan.stabilizedturret.content.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnevan.stabilizedturret.config.FireControlSettings;
import com.ralnevan.stabilizedturret.network.CountermeasureSalvoPayload;
import com.ralnevan.stabilizedturret.network.RadarLockPayload;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

class CountermeasureTest {
    /** The controller's countermeasure action. */
    private static final int COUNTERMEASURE = 11;

    @Test
    void flareSalvoFromTheTargetDecoysTheChasingRadarMissileAndBurnsOut() {
        try (WeaponRig rig = new WeaponRig()) {
            // Keeps the current route and restores it when the rig closes, then switches to ENTITY
            // for this test.
            FireControlSettings.TrajectoryMode route = FireControlSettings.MISSILE_TRAJECTORY_MODE.get();
            rig.onClose(() -> FireControlSettings.saveServerChanges(Map.of("flight.trajectoryMode", route)));
            FireControlSettings.saveServerChanges(Map.of("flight.trajectoryMode", FireControlSettings.TrajectoryMode.ENTITY));
            StabilizerControllerBlockEntity controller = rig.aircraft(3080, "medium_missile_rack", BindingSlot.AIRCRAFT_MISSILE_RACK);
            // Turns the controller south, as the guided missile tests do, to line the nose up with
            // the rack's launch axis.
            rig.level.setBlockAndUpdate(controller.getBlockPos(), controller.getBlockState().setValue(StabilizerControllerBlock.FACING, Direction.SOUTH));
            ServerSubLevel jet = (ServerSubLevel) Sable.HELPER.getContaining(controller);
            // Puts a jet radar three cells along the jet and binds it as the aircraft radar.
            rig.placeIn(jet, WeaponRig.cell(jet, 3, 0, 0), WeaponRig.missileModBlock("jetradar"));
            rig.bind(controller, BindingSlot.AIRCRAFT_RADAR, WeaponRig.cell(jet, 3, 0, 0));
            // Selects the medium weapon, the type that matches the medium missile rack.
            rig.press(controller, FireControlWeaponInputs.action(MianbaoAircraftCompat.WeaponType.MEDIUM));
            // Target centre 400 blocks along -z from the radar origin.
            Vec3 targetCenter = controller.getRadarOrigin().add(0, 0, -400);
            ServerSubLevel target = rig.structure(targetCenter);
            // Two ticks before the lock is sent, and two more for the lock to take effect before
            // the launch.
            rig.game.tick(2);
            PacketDistributor.sendToServer(new RadarLockPayload(target.getUniqueId()));
            rig.game.tick(2);
            // Launches at the rack's world centre with zero velocity.
            WeaponRig.MissileModEntity missile = rig.launch("missile_2tanshe",
                    controller.getAircraftMissileRacks().getFirst().worldCenter(rig.level), Vec3.ZERO);
            rig.game.tick(12);
            // Twelve ticks in, the missile is still flying, so the flares below meet a live
            // missile.
            assertFalse(missile.isRemoved());

            // The target's controller fires its launcher's flares one by one; each gets a single chance against the missile.
            StabilizerControllerBlockEntity defender = rig.controller(WeaponRig.cell(target, 1, 0, 0));
            // Grows the target's plot so it covers the defender's block.
            target.getPlot().expandTo(defender.getBlockPos());
            rig.placeIn(target, WeaponRig.cell(target, 0, -2, 0), WeaponRig.missileModBlock("countermeasurelauncher"));
            rig.bind(defender, BindingSlot.COUNTERMEASURE_LAUNCHER, WeaponRig.cell(target, 0, -2, 0));
            // Loads 40 rounds into the launcher's persistent data, one for each press below.
            rig.level.getBlockEntity(WeaponRig.cell(target, 0, -2, 0)).getPersistentData().putDouble("ammo", 40);
            WeaponRig.missileModEntity("countermeasure");
            // Clears earlier deliveries, so only the salvo payloads from these presses are
            // collected.
            NetworkRegistry.clearDelivered();
            for (int i = 0; i < 40; i++) rig.press(defender, COUNTERMEASURE);
            assertEquals(0, MianbaoCountermeasureCompat.getAmmoCount(rig.level, defender.getCountermeasureLaunchers().getFirst()));
            assertTrue(missile.getPersistentData().getBoolean("CreateFireControlCountermeasureDecoyed"));
            // Gathers flare ids from every salvo payload into a set, so a repeated id counts once;
            // a size of 40 means each press made its own flare.
            Set<UUID> flares = NetworkRegistry.getDelivered().stream().map(NetworkRegistry.Delivery::payload)
                    .filter(CountermeasureSalvoPayload.class::isInstance).map(CountermeasureSalvoPayload.class::cast)
                    .flatMap(salvo -> salvo.flares().stream()).map(CountermeasureSalvoPayload.State::id).collect(Collectors.toSet());
            assertEquals(40, flares.size(), "the client shows the salvo");
            assertTrue(flares.stream().allMatch(flare -> rig.level.getEntity(flare) != null));
            // The tracker pairs the player with none of the flares it flags (the salvo draws them), yet with its seat.
            ClientLevel client = Minecraft.getInstance().level;
            // The client level is looked up by each flare's server entity id; null means no flare
            // entity was sent to the client, while the player's seat was.
            assertTrue(flares.stream().allMatch(flare -> client.getEntity(rig.level.getEntity(flare).getId()) == null));
            assertNotNull(client.getEntity(rig.game.server.player.getVehicle().getId()));

            // Runs the flares' full lifetime, after which none of them is in the level or tracked
            // by the manager.
            rig.game.tick(MianbaoCountermeasureCompat.LIFETIME_TICKS);
            assertTrue(flares.stream().allMatch(flare -> rig.level.getEntity(flare) == null), "flares burn out after their lifetime");
            assertTrue(flares.stream().noneMatch(MianbaoCountermeasureManager::isTrackedId));
        }
    }
}
