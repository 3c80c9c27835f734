/*
 * End-to-end tests of fire-controlled missiles, each built in a WeaponRig that undoes its changes
 * on close. The aircraft tests set the trajectory mode, mount a radar on a jet with a medium rack,
 * lock a target structure through RadarLockPayload after a few ticks, fire, and then tick up to
 * 200 times until the missile is removed. They then read the explosion and hit payloads collected
 * after NetworkRegistry.clearDelivered. Other tests cover a ground air-defense launcher guided on
 * the mathematical route, the client's carrier collision set for a rack missile, and an anti-tank
 * launcher whose missile rides the controller's measured aim. Where config is changed, the earlier
 * values are saved first and restored through rig.onClose.
 */
package com.ralnevan.stabilizedturret.content.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnevan.stabilizedturret.client.MathematicalMissileVisuals;
import com.ralnevan.stabilizedturret.config.FireControlSettings;
import com.ralnevan.stabilizedturret.network.AircraftHitEffectPayload;
import com.ralnevan.stabilizedturret.network.MissileExplosionPayload;
import com.ralnevan.stabilizedturret.network.RadarLockPayload;
import com.ralnevan.stabilizedturret.network.SetFireControlConfigPayload;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.StreamSupport;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class GuidedMissileTest {
    /** The controller's aircraft fire action. */
    private static final int AIRCRAFT_FIRE = 6;

    @Test
    void radarGuidedMissileFromTheRackFliesMathematicallyToTheLockedStructureAndDetonatesOnIt() {
        try (WeaponRig rig = new WeaponRig()) {
            FireControlSettings.TrajectoryMode route = FireControlSettings.MISSILE_TRAJECTORY_MODE.get();
            rig.onClose(() -> FireControlSettings.saveServerChanges(Map.of("flight.trajectoryMode", route)));
            // On the mathematical route the rack's missile is handed to MathematicalMissileManager
            // instead of flying as a normal entity.
            FireControlSettings.saveServerChanges(Map.of("flight.trajectoryMode", FireControlSettings.TrajectoryMode.MATHEMATICAL));
            StabilizerControllerBlockEntity controller = rig.aircraft(3050, "medium_missile_rack", BindingSlot.AIRCRAFT_MISSILE_RACK);
            // Nose north, along the rack's launch axis.
            rig.level.setBlockAndUpdate(controller.getBlockPos(), controller.getBlockState().setValue(StabilizerControllerBlock.FACING, Direction.SOUTH));
            ServerSubLevel jet = (ServerSubLevel) Sable.HELPER.getContaining(controller);
            rig.placeIn(jet, WeaponRig.cell(jet, 3, 0, 0), WeaponRig.missileModBlock("jetradar"));
            rig.bind(controller, BindingSlot.AIRCRAFT_RADAR, WeaponRig.cell(jet, 3, 0, 0));
            rig.press(controller, FireControlWeaponInputs.action(MianbaoAircraftCompat.WeaponType.MEDIUM));
            // Target 4 blocks east, 6 up and 240 blocks north of the radar origin.
            Vec3 targetCenter = controller.getRadarOrigin().add(4, 6, -240);
            ServerSubLevel target = rig.structure(targetCenter);
            // The target is an aircraft too: with its controller's radar on, a hit sets it burning.
            StabilizerControllerBlockEntity enemy = rig.controller(WeaponRig.cell(target, 1, 0, 0));
            // Grows the target's plot so it covers the enemy controller, and binds the enemy's own
            // radar so a hit can set it burning.
            target.getPlot().expandTo(enemy.getBlockPos());
            rig.placeIn(target, WeaponRig.cell(target, 2, 0, 0), WeaponRig.missileModBlock("jetradar"));
            rig.bind(enemy, BindingSlot.AIRCRAFT_RADAR, WeaponRig.cell(target, 2, 0, 0));
            rig.game.tick(2);
            PacketDistributor.sendToServer(new RadarLockPayload(target.getUniqueId()));
            rig.game.tick(2);
            // The lock sent from the client shows up as the controller's guidance target.
            assertEquals(target.getUniqueId(), controller.getAircraftGuidanceTargetId());

            // The rack's own fire procedure spawns the missile and leaves the empty rack.
            WeaponRig.missileModEntity("missile_2tanshe");
            WeaponRig.missileModBlock("rack");
            rig.press(controller, AIRCRAFT_FIRE);
            BindingRef rack = controller.getAircraftMissileRacks().getFirst();
            assertEquals(WeaponRig.missileModBlock("rack"), rig.level.getBlockState(rack.pos()));
            // The join is taken over by the mathematical route.
            Entity missile = MathematicalMissileManager.missiles(rig.level).stream()
                    .filter(shot -> shot.position().distanceTo(rack.worldCenter(rig.level)) < 8).findFirst().orElseThrow();
            assertTrue(missile.getPersistentData().getBoolean("CreateFireControlAircraftGuided"));
            rig.game.tick(1);
            // One tick lets the client receive the virtual missile before it is looked up.
            assertNotNull(MathematicalMissileVisuals.find(missile.getUUID()), "the client shows the virtual missile");

            // Clears earlier deliveries, so the first explosion payload found belongs to this
            // flight.
            NetworkRegistry.clearDelivered();
            // Ticks until the missile is removed, stopping after 200 ticks so a miss fails instead
            // of hanging.
            for (int tick = 0; tick < 200 && !missile.isRemoved(); tick++) rig.game.tick(1);
            assertTrue(missile.getPersistentData().getBoolean("CreateFireControlDetonated"));
            MissileExplosionPayload blast = NetworkRegistry.getDelivered().stream()
                    .map(NetworkRegistry.Delivery::payload).filter(MissileExplosionPayload.class::isInstance)
                    .map(MissileExplosionPayload.class::cast).findFirst().orElseThrow();
            // The blast has to land within 2 blocks of the target centre.
            assertTrue(new Vec3(blast.x(), blast.y(), blast.z()).distanceTo(targetCenter) < 2.0, blast.toString());
            assertTrue(NetworkRegistry.getDelivered().stream().anyMatch(delivery -> delivery.payload()
                    instanceof AircraftHitEffectPayload hit && hit.body().equals(target.getUniqueId())), "the struck aircraft burns");
        }
    }

    /** Weapon block damage set on or off as the config screen sends it: the blast breaks the ground under the target only when on. */
    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void onTheEntityRouteARackMissileFliesItselfToTheLockedStructureAndDetonatesOnIt(boolean blockDamage) {
        try (WeaponRig rig = new WeaponRig()) {
            FireControlSettings.TrajectoryMode route = FireControlSettings.MISSILE_TRAJECTORY_MODE.get();
            // Both the route and block damage are captured and restored together when the rig
            // closes.
            boolean damage = FireControlSettings.weaponBlockDamageEnabled();
            rig.onClose(() -> FireControlSettings.saveServerChanges(Map.of("flight.trajectoryMode", route, "weapons.blockDamage", damage)));
            FireControlSettings.saveServerChanges(Map.of("flight.trajectoryMode", FireControlSettings.TrajectoryMode.ENTITY));
            // Block damage is set through the same encoded payload the config screen sends, not
            // written into the config directly.
            PacketDistributor.sendToServer(new SetFireControlConfigPayload(FireControlSettings.encode(Map.of("weapons.blockDamage", blockDamage))));
            StabilizerControllerBlockEntity controller = rig.aircraft(3090, "medium_missile_rack", BindingSlot.AIRCRAFT_MISSILE_RACK);
            rig.level.setBlockAndUpdate(controller.getBlockPos(), controller.getBlockState().setValue(StabilizerControllerBlock.FACING, Direction.SOUTH));
            ServerSubLevel jet = (ServerSubLevel) Sable.HELPER.getContaining(controller);
            rig.placeIn(jet, WeaponRig.cell(jet, 3, 0, 0), WeaponRig.missileModBlock("jetradar"));
            rig.bind(controller, BindingSlot.AIRCRAFT_RADAR, WeaponRig.cell(jet, 3, 0, 0));
            rig.press(controller, FireControlWeaponInputs.action(MianbaoAircraftCompat.WeaponType.MEDIUM));
            // Off the launch axis, so the missile has to turn towards it.
            Vec3 targetCenter = controller.getRadarOrigin().add(20, 6, -240);
            ServerSubLevel target = rig.structure(targetCenter);
            // Ground under the target, inside the blast.
            BlockPos ground = BlockPos.containing(targetCenter.add(0, -3, 0));
            rig.place(ground, Blocks.STONE.defaultBlockState());
            rig.game.tick(2);
            PacketDistributor.sendToServer(new RadarLockPayload(target.getUniqueId()));
            rig.game.tick(2);

            // The rack's own fire procedure spawns the missile at the rack, inside the aircraft's plot.
            WeaponRig.missileModEntity("missile_2tanshe");
            rig.press(controller, AIRCRAFT_FIRE);
            // Takes the first missile-mod entity in the level, the one the rack just spawned.
            Entity missile = StreamSupport.stream(rig.level.getAllEntities().spliterator(), false)
                    .filter(WeaponRig.MissileModEntity.class::isInstance).findFirst().orElseThrow();
            // On the entity route the missile stays a real entity and is not handed to the
            // mathematical manager.
            assertFalse(MathematicalMissileManager.contains(missile));
            NetworkRegistry.clearDelivered();
            for (int tick = 0; tick < 200 && !missile.isRemoved(); tick++) rig.game.tick(1);
            assertTrue(missile.getPersistentData().getBoolean("CreateFireControlDetonated"), missile.toString());
            MissileExplosionPayload blast = NetworkRegistry.getDelivered().stream()
                    .map(NetworkRegistry.Delivery::payload).filter(MissileExplosionPayload.class::isInstance)
                    .map(MissileExplosionPayload.class::cast).findFirst().orElseThrow();
            assertTrue(new Vec3(blast.x(), blast.y(), blast.z()).distanceTo(targetCenter) < 2.0, blast.toString());
            // The stone 3 blocks under the target is air after the blast exactly when block damage
            // was on.
            assertEquals(blockDamage, rig.level.getBlockState(ground).isAir(), "the blast breaks the ground only with weapon block damage on");
        }
    }

    @Test
    void theFireKeyLaunchesTheBoundAirDefenseLaunchersMissileWhichTheRadarLockGuidesToTheTarget() {
        try (WeaponRig rig = new WeaponRig()) {
            EntityType<?> missileType = WeaponRig.missileModEntity("antiairmissiletanshe");
            // Ground controller with a running radar bearing two blocks south and the player
            // seated two blocks north.
            StabilizerControllerBlockEntity controller = rig.controller(new BlockPos(3120, 64, 0));
            rig.bind(controller, BindingSlot.RADAR_BEARING, rig.runningBearing(new BlockPos(3120, 64, 2)));
            rig.seatPlayer(controller, new BlockPos(3120, 64, -2));
            // A launcher the missile mod has loaded with two rounds, facing north (its default).
            BlockPos launcher = new BlockPos(3124, 64, 0);
            rig.place(launcher, WeaponRig.missileModBlock("antiairmissilelauncherblock"));
            // Two rounds, so one shot leaves the launcher with 1 and shows that firing takes
            // exactly one.
            rig.level.getBlockEntity(launcher).getPersistentData().putDouble("missileammo", 2);
            rig.bind(controller, BindingSlot.AA_MISSILE_LAUNCHER, launcher);
            BindingRef ref = controller.getAaMissileLaunchers().getFirst();
            // Target about 40 blocks east, 56 up and 200 north of the controller.
            Vec3 targetCenter = new Vec3(3160.5, 120.5, -200.5);
            ServerSubLevel target = rig.structure(targetCenter);
            rig.game.tick(3);
            PacketDistributor.sendToServer(new RadarLockPayload(target.getUniqueId()));
            rig.game.tick(2);

            // Selects high-speed air defense and then presses the ground fire key.
            rig.press(controller, FireControlWeaponInputs.action(FireControlWeaponInputs.GroundWeapon.HIGH_SPEED_AIR_DEFENSE));
            rig.press(controller, FireControlWeaponInputs.GROUND_FIRE);
            // The launcher's own fire procedure spawns the missile; fire control's guidance takes it (the mathematical route).
            List<Entity> missiles = MathematicalMissileManager.missiles(rig.level);
            assertEquals(1, missiles.size());
            assertEquals(1, MianbaoAirDefenseCompat.getAmmoCount(rig.level, ref));
            Entity missile = missiles.getFirst();
            // Registered for removal when the rig closes, so the managed missile does not outlive
            // the test.
            rig.discardOnClose(missile);
            assertEquals(missileType, missile.getType());
            assertTrue(missile.getPersistentData().getBoolean("CreateFireControlAaGuided"), "fire control guides it");
            // After 30 ticks, one tick's movement has to point within about 18 degrees of the
            // target (cosine above 0.95). The missile also has to be at least 30 blocks closer
            // than at launch.
            double start = missile.position().distanceTo(targetCenter);
            rig.game.tick(30);
            Vec3 before = missile.position();
            rig.game.tick(1);
            Vec3 heading = missile.position().subtract(before).normalize();
            assertTrue(heading.dot(targetCenter.subtract(before).normalize()) > 0.95, "heading " + heading);
            assertTrue(missile.position().distanceTo(targetCenter) < start - 30, missile.toString());
        }
    }

    @Test
    void theClientsCopyOfAMissileFromTheRackKnowsItsCarrierAircraft() {
        try (WeaponRig rig = new WeaponRig()) {
            FireControlSettings.TrajectoryMode route = FireControlSettings.MISSILE_TRAJECTORY_MODE.get();
            rig.onClose(() -> FireControlSettings.saveServerChanges(Map.of("flight.trajectoryMode", route)));
            FireControlSettings.saveServerChanges(Map.of("flight.trajectoryMode", FireControlSettings.TrajectoryMode.ENTITY));
            StabilizerControllerBlockEntity controller = rig.aircraft(3060, "medium_missile_rack", BindingSlot.AIRCRAFT_MISSILE_RACK);
            rig.level.setBlockAndUpdate(controller.getBlockPos(), controller.getBlockState().setValue(StabilizerControllerBlock.FACING, Direction.SOUTH));
            ServerSubLevel jet = (ServerSubLevel) Sable.HELPER.getContaining(controller);
            rig.placeIn(jet, WeaponRig.cell(jet, 3, 0, 0), WeaponRig.missileModBlock("jetradar"));
            rig.bind(controller, BindingSlot.AIRCRAFT_RADAR, WeaponRig.cell(jet, 3, 0, 0));
            rig.press(controller, FireControlWeaponInputs.action(MianbaoAircraftCompat.WeaponType.MEDIUM));
            ServerSubLevel target = rig.structure(controller.getRadarOrigin().add(0, 0, -400));
            rig.game.tick(2);
            PacketDistributor.sendToServer(new RadarLockPayload(target.getUniqueId()));
            rig.game.tick(2);
            Vec3 rack = controller.getAircraftMissileRacks().getFirst().worldCenter(rig.level);
            Entity missile = rig.launch("missile_2tanshe", rack, Vec3.ZERO);
            // A wingman beside the aircraft sees the missile; his copy does not collide with the aircraft it left.
            rig.game.server.player.stopRiding();
            rig.game.server.player.moveTo(rack.add(0, 10, 0));
            rig.game.tick(1);
            // The client copy's carrier set holds only the jet it was launched from.
            assertEquals(Set.of(jet.getUniqueId()), AircraftCarrierCollision.bodies(Minecraft.getInstance().level.getEntity(missile.getId())));
        }
    }

    @Test
    void fireKeyLaunchesTheBoundLaunchersMissileFromItsMuzzleAndFireControlHoldsItOnTheLaunchersBeam() {
        try (WeaponRig rig = new WeaponRig()) {
            // Anti-tank launcher facing east at x 11404, with its controller 4 blocks west and the
            // player seated 3 blocks south of the controller.
            EntityType<?> missileType = WeaponRig.missileModEntity("antitankmissile_1tanshe");
            BlockPos launcherPos = new BlockPos(11404, 64, 0);
            rig.place(launcherPos, WeaponRig.missileModBlock("antitankemissilelauncher").setValue(HorizontalDirectionalBlock.FACING, Direction.EAST));
            // The launcher as the missile mod saves it with one missile in its legacy counter.
            rig.level.getBlockEntity(launcherPos).getPersistentData().putDouble("missile1ammo", 1);
            StabilizerControllerBlockEntity controller = rig.controller(new BlockPos(11400, 64, 0));
            rig.bind(controller, BindingSlot.MISSILE_LAUNCHER, launcherPos);
            rig.seatPlayer(controller, new BlockPos(11400, 64, 3));
            rig.game.tick(1);
            BindingRef launcher = controller.getMissileLaunchers().getFirst();
            // The muzzle is 3.6 blocks east of the launcher's centre; the operator looks down its axis.
            Vec3 muzzle = Vec3.atCenterOf(launcherPos).add(3.6, 0, 0);
            // Looks at a point 99.5 blocks past the muzzle, straight down the launcher's east
            // axis.
            RemoteWeaponStationTest.lookAt(muzzle.add(99.5, 0, 0));
            rig.game.tick(5);
            // A 256-block search box around the launcher, used both to find the missile and to
            // discard it on close.
            AABB around = new AABB(launcherPos).inflate(256);
            rig.onClose(() -> rig.level.getEntitiesOfClass(Entity.class, around, e -> e.getType() == missileType).forEach(Entity::discard));

            // The fire key (anti-tank is the default ground weapon) fires the launcher's own procedure: one missile
            // leaves the muzzle eastwards, the launcher is empty and fire control's beam guidance takes the missile.
            rig.press(controller, FireControlWeaponInputs.GROUND_FIRE);
            List<Entity> missiles = rig.level.getEntitiesOfClass(Entity.class, around, e -> e.getType() == missileType);
            assertEquals(1, missiles.size());
            Entity missile = missiles.getFirst();
            // The position at partial tick 0 is the spawn point, which has to equal the muzzle to
            // within 1e-6.
            assertEquals(0.0, missile.getPosition(0.0F).distanceTo(muzzle), 1.0E-6);
            // The x part of the unit vector from the muzzle to the missile is 1, so it moved due
            // east.
            assertEquals(1.0, missile.position().subtract(muzzle).normalize().x, 1.0E-6);
            assertEquals(0, MianbaoMissileCompat.getAmmoCount(rig.level, launcher));
            assertTrue(missile.getPersistentData().getBoolean("CreateFireControlGuided"));

            // Guided, it rides the beam of the fixed launcher's measured aim instead of falling off it.
            rig.game.tick(30);
            // Offset is the missile's position relative to the measured aim origin; its dot with
            // the beam is the distance downrange.
            Vec3 origin = controller.getMeasuredAimOrigin(), beam = controller.getMeasuredAimDirection();
            Vec3 offset = missile.position().subtract(origin);
            assertTrue(offset.dot(beam) > 30, () -> "not downrange: " + missile.position());
            // Taking away the along-beam part leaves the sideways distance, which has to stay
            // within 3 blocks.
            assertEquals(0.0, offset.subtract(beam.scale(offset.dot(beam))).length(), 3.0, "off the beam");
        }
    }
}
