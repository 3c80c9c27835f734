/*
 * Tests the cannon lead and fire-control path. The first test checks CannonLeadSolver against fly,
 * a local tick-by-tick replay of the shell's flight. Rig-based tests follow: a radar-locked big
 * cannon mount shows a READY lead, fires its shot and its mounted gun, and falls to NO_AMMUNITION
 * once spent. A medium cannon fires its APFSDS round at the profile's muzzle speed. A
 * pod-controlled mount turns its barrel onto the ballistic launch direction, and a standard pod's
 * head follows the operator's aim. The last test sets the recoil magnitude through the controller
 * screen. PodBlock registers a pod block that carries the pod block entity under the missile mod's
 * id.
 */
package com.ralnevan.stabilizedturret.content.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnevan.stabilizedturret.client.ClientCannonLockLead;
import com.ralnevan.stabilizedturret.client.StabilizerControllerScreen;
import com.ralnevan.stabilizedturret.content.cannon.CannonBreechTest;
import com.ralnevan.stabilizedturret.content.cannon.munition.StabilizedApfsdsProjectile;
import com.ralnevan.stabilizedturret.compat.mianbao.MountedHeavyMachineGunCarrier;
import com.ralnevan.stabilizedturret.network.AimDirectionPayload;
import com.ralnevan.stabilizedturret.network.CannonLockLeadPayload;
import com.ralnevan.stabilizedturret.network.RadarLockPayload;
import com.ralnevan.stabilizedturret.network.SetCannonMountModePayload;
import com.ralnevan.stabilizedturret.registry.ModBlocks;
import com.ralnevan.stabilizedturret.registry.ModCbcContent;
import com.simibubi.create.content.contraptions.AssemblyException;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;
import java.util.Set;
import net.mcreator.myfirstmod.block.entity.ElectroopticalpodBlockEntity;
import net.mcreator.myfirstmod.entity.AutocannontansheEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.launch.Launcher;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

import riftyboi.cbcmodernwarfare.cannon_control.contraption.MountedMediumcannonContraption;
import riftyboi.cbcmodernwarfare.cannons.medium_cannon.breech.MediumcannonBreechBlockEntity;

class CannonLeadTest {
    /** The missile mod's standard pod block, as that mod registers it, carrying its pod block entity. */
    static final class PodBlock extends Block implements EntityBlock {
        /**
         * No valid blocks and no data fixer are given; the factory lambda reads TYPE only when a
         * block entity is built, by which point the field is assigned.
         */
        static final BlockEntityType<ElectroopticalpodBlockEntity> TYPE = new BlockEntityType<>(
                (pos, state) -> new ElectroopticalpodBlockEntity(PodBlock.TYPE, pos, state), Set.of(), null);
        /**
         * Registration happens on first use of PodBlock, which is when the standard pod test
         * places its block.
         */
        static final Block BLOCK = BuiltInRegistries.BLOCK.register(
                ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare", "electroopticalpod"), new PodBlock());

        PodBlock() {
            super(BlockBehaviour.Properties.of());
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            // Builds the entity through TYPE, so each placed pod block gets an
            // ElectroopticalpodBlockEntity at its position.
            return TYPE.create(pos, state);
        }
    }

    /**
     * A fixed profile from (0, 64, 0) facing +x; only the carrier velocity and the flight tick
     * limit vary between callers.
     */
    static CannonBallisticsCompat.ShotProfile shot(Vec3 carrierVelocity, int maxFlightTicks) {
        return new CannonBallisticsCompat.ShotProfile(new Vec3(0, 64, 0), new Vec3(1, 0, 0), carrierVelocity,
                4.0, -0.05, 0.01, false, "shell", "big_cannon", 6, 2, maxFlightTicks, 2.0, 1.0, 0.0);
    }

    /** Flies the shell tick by tick with the mod's flight step, the last tick taken in part. */
    static Vec3 fly(CannonBallisticsCompat.ShotProfile shot, Vec3 direction, double ticks) {
        // The carrier's velocity adds to the launch velocity: direction (1, 0, 0) at speed s from
        // carrier (0.5, 0, -0.3) starts at (s + 0.5, 0, -0.3).
        Vec3 position = shot.muzzle(), velocity = direction.scale(shot.muzzleSpeed()).add(shot.carrierVelocity());
        for (int tick = 0; tick < (int) ticks; tick++) {
            var step = CannonProjectileFlight.step(position, velocity, shot.gravity(), shot.drag(), false);
            position = step.position();
            velocity = step.velocity();
        }
        // One extra step, then linear interpolation by the fractional part: for 12.4 ticks, 12
        // whole steps run and the result lies 40% of the way to the 13th position.
        var next = CannonProjectileFlight.step(position, velocity, shot.gravity(), shot.drag(), false);
        return position.lerp(next.position(), ticks - (int) ticks);
    }

    @Test
    void firingSolutionLeadsAMovingTargetFromAMovingCarrier() {
        // The target is 150 blocks east and 20 south at y 70, moving 0.6 blocks per tick
        // southward.
        Vec3 target = new Vec3(150, 70, 20), velocity = new Vec3(0, 0, 0.6);
        // Runs once from a still carrier and once from a moving one, so the carrier velocity must
        // enter the solution.
        for (Vec3 carrier : new Vec3[]{Vec3.ZERO, new Vec3(0.5, 0, -0.3)}) {
            var shot = shot(carrier, 400);
            CannonLeadSolver.Solution solution = CannonLeadSolver.solve(shot, target, velocity);
            assertNotNull(solution);
            // Where the target will be after the solution's flight time; the intercept must match
            // it to 1e-9.
            Vec3 meeting = target.add(velocity.scale(solution.flightTicks()));
            assertTrue(solution.intercept().distanceTo(meeting) < 1.0e-9);
            // The shell, flown along the launch direction for the flight time, is where the target then is.
            assertTrue(fly(shot, solution.launchDirection(), solution.flightTicks()).distanceTo(meeting) < 0.05);
            // It aims ahead of where the target is now.
            assertTrue(solution.launchDirection().z / solution.launchDirection().x > target.z / target.x);
        }
        // A target the shell cannot reach within its flight gives no solution.
        assertNull(CannonLeadSolver.solve(shot(Vec3.ZERO, 20), target, velocity));
    }

    @Test
    void aBoundMountWithALoadedCannonLeadsTheRadarTargetAndFiresOnTheFireKey() throws AssemblyException {
        try (WeaponRig rig = new WeaponRig()) {
            StabilizerControllerBlockEntity controller = rig.controller(new BlockPos(2620, 64, 0));
            rig.bind(controller, BindingSlot.RADAR_BEARING, rig.runningBearing(new BlockPos(2620, 64, 2)));
            rig.seatPlayer(controller, new BlockPos(2620, 64, -2));
            BlockPos mount = new BlockPos(2622, 64, 0);
            // The mounted gun attachment is set on the cannon's contraption before binding, so the
            // fire key also fires that gun.
            var cannon = rig.loadedBigCannon(mount);
            ((MountedHeavyMachineGunCarrier) cannon.getContraption()).createFireControl$setMountedHeavyMachineGun(
                    MountedHeavyMachineGunCarrier.Side.LEFT, new MountedHeavyMachineGunCarrier.Attachment(BlockPos.ZERO, 0));
            rig.bind(controller, BindingSlot.CANNON_MOUNT, mount);
            // The target sits 150.5 blocks east of the controller and 46.5 blocks higher.
            ServerSubLevel target = rig.structure(new Vec3(2770.5, 110.5, 0.5));
            rig.game.tick(3);
            // The lock is sent as the client would send it; the lead status is read only after two
            // more ticks.
            PacketDistributor.sendToServer(new RadarLockPayload(target.getUniqueId()));
            rig.game.tick(2);

            // The loaded shot's ballistics give the operator a lead point, above the target to make up the drop.
            assertEquals(CannonLockLeadPayload.LeadStatus.READY, ClientCannonLockLead.radarStatus());
            var track = ClientCannonLockLead.radar();
            // The aim point is higher than the target because the shell drops over its flight.
            assertTrue(track.aimPoint().y > track.target().y, () -> "aim " + track.aimPoint() + " target " + track.target());

            // The fire key: the mount fires the shot from the muzzle along the barrel at the charges' speed,
            // and the controller fires the gun mounted on the cannon.
            rig.press(controller, FireControlWeaponInputs.GROUND_FIRE);
            // Exactly one round from the mounted gun and one shell from the cannon are expected;
            // all of them are removed when the rig closes.
            var rounds = rig.level.getEntitiesOfClass(AutocannontansheEntity.class, new AABB(mount).inflate(8));
            rounds.forEach(rig::discardOnClose);
            assertEquals(1, rounds.size());
            List<BigCannons.Shell> shots = rig.level.getEntitiesOfClass(BigCannons.Shell.class, new AABB(mount).inflate(8));
            shots.forEach(rig::discardOnClose);
            assertEquals(1, shots.size());
            // The shell appears 4.5 blocks east and 1.5 above the mount block's corner, moving
            // along +x at 3 × 2.0 = 6 blocks per tick.
            assertEquals(new Vec3(2626.5, 65.5, 0.5), shots.getFirst().position());
            assertEquals(new Vec3(3 * BigCannons.CHARGE, 0, 0), shots.getFirst().getDeltaMovement());
            // The cannon is spent: no lead once its last shot profile is stale.
            rig.game.tick(6);
            assertEquals(CannonLockLeadPayload.LeadStatus.NO_AMMUNITION, ClientCannonLockLead.radarStatus());
        }
    }

    @Test
    void aMountedMediumCannonLeadsWithItsMaterialsMuzzleSpeedAndFiresItsRoundAtThatSpeed() throws AssemblyException {
        try (WeaponRig rig = new WeaponRig()) {
            StabilizerControllerBlockEntity controller = rig.controller(new BlockPos(2640, 64, 0));
            rig.bind(controller, BindingSlot.RADAR_BEARING, rig.runningBearing(new BlockPos(2640, 64, 2)));
            rig.seatPlayer(controller, new BlockPos(2640, 64, -2));
            BlockPos mount = new BlockPos(2642, 64, 0);
            // The final argument is 3, the three barrels ahead of the breech named below.
            var cannon = CannonBreechTest.mountedMediumCannon(rig.level, mount, ModCbcContent.MEDIUM_CANNON_BREECH.get(), 3);
            rig.discardOnClose(cannon);
            rig.place(mount, rig.level.getBlockState(mount)); // the mount leaves with the rig
            var breech = (MediumcannonBreechBlockEntity) cannon.getContraption().presentBlockEntities
                    .get(((MountedMediumcannonContraption) cannon.getContraption()).getStartPos());
            // The cartridge goes into the input buffer while the breech is toggled open, then the
            // breech is toggled closed again.
            breech.toggleOpening();
            breech.setInputBuffer(ModCbcContent.APFSDS_MEDIUM_CANNON_CARTRIDGE.get().getDefaultInstance());
            breech.toggleOpening();
            rig.bind(controller, BindingSlot.CANNON_MOUNT, mount);
            ServerSubLevel target = rig.structure(new Vec3(2790.5, 110.5, 0.5));
            rig.game.tick(3);
            PacketDistributor.sendToServer(new RadarLockPayload(target.getUniqueId()));
            rig.game.tick(2);

            assertEquals(CannonLockLeadPayload.LeadStatus.READY, ClientCannonLockLead.radarStatus());
            var track = ClientCannonLockLead.radar();
            assertTrue(track.aimPoint().y > track.target().y, () -> "aim " + track.aimPoint() + " target " + track.target());
            // The profile is captured before the fire key is pressed, while the round is still in
            // the breech.
            var profile = CannonBallisticsCompat.analyze(rig.level, BindingRef.capture(rig.level, mount));

            // Nethersteel with three barrels ahead of the breech, doubled by the stabilized round.
            rig.press(controller, FireControlWeaponInputs.GROUND_FIRE);
            var shots = rig.level.getEntitiesOfClass(StabilizedApfsdsProjectile.class, new AABB(mount).inflate(8));
            shots.forEach(rig::discardOnClose);
            assertEquals(1, shots.size());
            // The round's speed must equal the profile's muzzle speed; here that is 9 blocks per
            // tick along +x.
            assertEquals(profile.muzzleSpeed(), shots.getFirst().getDeltaMovement().length(), 1e-6);
            assertEquals(new Vec3(9, 0, 0), shots.getFirst().getDeltaMovement());
        }
    }

    @Test
    void aPodControlledMountTurnsItsCannonOntoTheFiringSolutionForThePodsSpot() throws AssemblyException {
        try (WeaponRig rig = new WeaponRig()) {
            StabilizerControllerBlockEntity controller = rig.controller(new BlockPos(2660, 64, 0));
            BlockPos pod = new BlockPos(2660, 64, 2), mount = new BlockPos(2662, 64, 0);
            // The pod uses the missile mod's "electroopticalpod_2" block, not the PodBlock defined
            // in this class.
            rig.place(pod, WeaponRig.missileModBlock("electroopticalpod_2"));
            rig.bind(controller, BindingSlot.POD, pod);
            rig.seatPlayer(controller, new BlockPos(2660, 64, -2));
            var cannon = rig.loadedBigCannon(mount);
            rig.level.addFreshEntity(cannon);
            rig.discardOnClose(cannon);
            rig.bind(controller, BindingSlot.CANNON_MOUNT, mount);
            PacketDistributor.sendToServer(new SetCannonMountModePayload(controller.getBlockPos(), mount, true));
            rig.press(controller, 9); // the pod view key

            // The operator puts the pod's spot on a point north-east of the cannon, level with its bore.
            Vec3 camera = controller.getPodCameraPosition(), spot = new Vec3(2762.5, 65.5, -59.5);
            Vec3 ray = spot.subtract(camera).normalize();
            // Six aim updates, each followed by one tick, give the mount time to turn the barrel.
            for (int tick = 0; tick < 6; tick++) {
                PacketDistributor.sendToServer(new AimDirectionPayload(camera.x, camera.y, camera.z, ray.x, ray.y, ray.z,
                        spot.x, spot.y, spot.z, false, null, 0, 0, 0, 0.5, 0.5, false, 0, 0, 0));
                rig.game.tick(1);
            }

            // The mount has turned the barrel from east onto the ballistic launch direction: toward the spot, raised for the drop.
            BindingRef ref = BindingRef.capture(rig.level, mount);
            Vec3 barrel = CannonMountCompat.getAssembledCannonDirection(rig.level, ref);
            Vec3 launch = controller.getCannonBallisticLaunchDirection(ref, CannonBallisticsCompat.analyze(rig.level, ref), spot);
            // A dot product above 0.99999 keeps the barrel within about 0.26 degrees of the launch
            // direction.
            assertTrue(barrel.dot(launch) > 0.99999, () -> "barrel " + barrel + " launch " + launch);
            // A negative z above 0.4 in size points the barrel north; a positive y means it is
            // raised for the drop.
            assertTrue(barrel.z < -0.4 && barrel.y > 0.0, () -> "barrel " + barrel);
        }
    }

    @Test
    void theStandardPodsHeadTurnsOntoTheOperatorsAimInPodView() {
        try (WeaponRig rig = new WeaponRig()) {
            StabilizerControllerBlockEntity controller = rig.controller(new BlockPos(2680, 64, 0));
            BlockPos pod = new BlockPos(2680, 64, 2);
            // Uses this class's PodBlock, so the pod has the pod block entity whose head direction
            // is read below.
            rig.place(pod, PodBlock.BLOCK.defaultBlockState());
            rig.bind(controller, BindingSlot.POD, pod);
            rig.seatPlayer(controller, new BlockPos(2680, 64, -2));
            rig.press(controller, 9); // the pod view key

            // The operator looks from the pod's camera at a point east of it and above; the head follows.
            Vec3 camera = controller.getPodCameraPosition(), spot = new Vec3(2740.5, 90.5, 32.5);
            Vec3 ray = spot.subtract(camera).normalize();
            for (int tick = 0; tick < 3; tick++) {
                PacketDistributor.sendToServer(new AimDirectionPayload(camera.x, camera.y, camera.z, ray.x, ray.y, ray.z,
                        spot.x, spot.y, spot.z, false, null, 0, 0, 0, 0.5, 0.5, false, 0, 0, 0));
                rig.game.tick(1);
            }
            Vec3 head = ElectroOpticalPodCompat.modelWorldDirection(rig.level, BindingRef.capture(rig.level, pod));
            // The head must match the aim ray to within about 0.26 degrees.
            assertTrue(head.dot(ray) > 0.99999, () -> "head " + head + " aim " + ray);
        }
    }

    @Test
    void recoilMagnitudeIsSetOnTheControllerScreen() {
        // Runs on the launcher directly rather than through WeaponRig, so the finally block has to
        // undo the placed block and the open screen.
        Launcher.Instance game = Launcher.start();
        var level = game.server.overworld;
        var player = game.server.player;
        BlockPos pos = new BlockPos(2600, 64, 0);
        level.setBlockAndUpdate(pos, ModBlocks.STABILIZER_CONTROLLER.get().defaultBlockState());
        // One server tick after placement, before the block entity is read.
        game.server.tickServer();
        // The player stands 3.5 blocks south of the block, facing the south face that is clicked
        // next.
        player.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 3.5);
        var controller = (StabilizerControllerBlockEntity) level.getBlockEntity(pos);
        try {
            assertEquals(CannonRecoilSettings.DEFAULT, controller.getCannonRecoilMagnitude());
            // An empty-hand use on the controller's south face opens its screen, and the flush
            // delivers the packets that set it.
            player.gameMode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                    new BlockHitResult(pos.getCenter(), Direction.SOUTH, pos, false));
            NetworkRegistry.flush();
            var screen = (StabilizerControllerScreen) Minecraft.getInstance().screen;
            ControllerScreenTest.press(screen, "screen.create_fire_control.fire_control_settings");
            // The recoil box is found by the translation key of its message, not by its position
            // among the children.
            EditBox recoil = screen.children().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast)
                    .filter(box -> box.getMessage().getContents() instanceof TranslatableContents t
                            && t.getKey().equals("screen.create_fire_control.cannon_recoil_magnitude"))
                    .findFirst().orElseThrow();
            // More than 100 is refused as typed; 75.5 is taken and saved on Done.
            recoil.setValue("150");
            // The refused value leaves the box showing 40.
            assertEquals("40", recoil.getValue());
            recoil.setValue("75.5");
            // Back then Done; the value reaches the block entity only after the packets are
            // flushed.
            ControllerScreenTest.press(screen, "gui.back");
            ControllerScreenTest.press(screen, "gui.done");
            NetworkRegistry.flush();
            assertEquals(75.5, controller.getCannonRecoilMagnitude());
            // The value is also written under CannonRecoilSettings.TAG when the block entity is
            // saved.
            assertEquals(75.5, controller.saveWithoutMetadata(level.registryAccess()).getDouble(CannonRecoilSettings.TAG));
        } finally {
            // Closes the screen and removes the controller, so later tests start without them.
            Minecraft.getInstance().setScreen(null);
            level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        }
    }
}
