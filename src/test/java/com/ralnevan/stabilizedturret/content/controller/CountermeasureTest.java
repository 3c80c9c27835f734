package com.ralnevan.stabilizedturret.content.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnevan.stabilizedturret.config.FireControlSettings;
import com.ralnevan.stabilizedturret.network.CountermeasureSalvoPayload;
import com.ralnevan.stabilizedturret.network.RadarLockPayload;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

class CountermeasureTest {
    @Test
    void flareSalvoFromTheTargetDecoysTheChasingRadarMissileAndBurnsOut() {
        try (WeaponRig rig = new WeaponRig()) {
            FireControlSettings.TrajectoryMode route = FireControlSettings.MISSILE_TRAJECTORY_MODE.get();
            rig.onClose(() -> FireControlSettings.saveServerChanges(Map.of("flight.trajectoryMode", route)));
            FireControlSettings.saveServerChanges(Map.of("flight.trajectoryMode", FireControlSettings.TrajectoryMode.ENTITY));
            StabilizerControllerBlockEntity controller = rig.aircraft(3080, "medium_missile_rack", BindingSlot.AIRCRAFT_MISSILE_RACK);
            rig.level.setBlockAndUpdate(controller.getBlockPos(), controller.getBlockState().setValue(StabilizerControllerBlock.FACING, Direction.SOUTH));
            ServerSubLevel jet = (ServerSubLevel) Sable.HELPER.getContaining(controller);
            rig.placeIn(jet, WeaponRig.cell(jet, 3, 0, 0), WeaponRig.missileModBlock("jetradar"));
            rig.bind(controller, BindingSlot.AIRCRAFT_RADAR, WeaponRig.cell(jet, 3, 0, 0));
            rig.press(controller, FireControlWeaponInputs.action(MianbaoAircraftCompat.WeaponType.MEDIUM));
            Vec3 targetCenter = controller.getRadarOrigin().add(0, 0, -400);
            ServerSubLevel target = rig.structure(targetCenter);
            rig.game.tick(2);
            PacketDistributor.sendToServer(new RadarLockPayload(target.getUniqueId()));
            rig.game.tick(2);
            WeaponRig.MissileModEntity missile = rig.launch("missile_2tanshe",
                    controller.getAircraftMissileRacks().getFirst().worldCenter(rig.level), Vec3.ZERO);
            rig.game.tick(12);
            assertFalse(missile.isRemoved());

            // The target's launcher throws a salvo of flares; each one gets a single chance against the missile.
            NetworkRegistry.clearDelivered();
            List<Entity> flares = new ArrayList<>();
            for (int i = 0; i < 40; i++) {
                Entity flare = rig.launch("countermeasure", targetCenter.add(0, -2, 0), new Vec3(0, -0.5, 0));
                MianbaoCountermeasureManager.registerLaunched(flare, Set.of(target.getUniqueId()));
                flares.add(flare);
            }
            rig.game.tick(1);
            assertTrue(missile.getPersistentData().getBoolean("CreateFireControlCountermeasureDecoyed"));
            assertEquals(40, RocketPodTest.last(CountermeasureSalvoPayload.class).flares().size(), "the client shows the salvo");

            rig.game.tick(MianbaoCountermeasureCompat.LIFETIME_TICKS);
            assertTrue(flares.stream().allMatch(Entity::isRemoved), "flares burn out after their lifetime");
            assertTrue(flares.stream().allMatch(flare -> !MianbaoCountermeasureManager.isTrackedId(flare.getUUID())));
        }
    }
}
