package com.ralnevan.stabilizedturret.content.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.ralnevan.stabilizedturret.compat.mianbao.MianbaoNativeGunfire;
import com.ralnevan.stabilizedturret.network.RemoteWeaponStationAimPayload;
import com.ralnevan.stabilizedturret.network.RemoteWeaponStationControlStatePayload;
import com.ralnevan.stabilizedturret.network.RemoteWeaponStationInputPayload;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import net.mcreator.myfirstmod.block.entity.HeavyCannonWeaponStationBlockEntity;
import net.mcreator.myfirstmod.block.entity.RemoteWeaponStationBlockEntity;
import net.mcreator.myfirstmod.entity.AutocannontansheEntity;
import net.mcreator.myfirstmod.remote.HeavyCannonAntiTankGuidanceService;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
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
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/**
 * The station's aim and fire run inside the missile mod (its station API and fire service, reached by
 * reflection and mixins). The first test checks the joins and calls the hooks the mixins call; the second
 * aims and fires a station through the stand-in of that API and fire service (stubs/net/mcreator/myfirstmod);
 * the third launches the heavy cannon station's anti-tank missile through that mod's guidance service, and fire
 * control guides it along the operator's sight; in the fourth the player takes the station's own control seat by right-clicking it,
 * and in the fifth that seat keeps a station bound to fire control from the controller's held aim and fire.
 */
class RemoteWeaponStationTest {
    /** The missile mod's first remote weapon station block, as that mod registers it, carrying its station block entity. */
    static final class StationBlock extends Block implements EntityBlock {
        static final BlockEntityType<RemoteWeaponStationBlockEntity> TYPE = new BlockEntityType<>(
                (pos, state) -> new RemoteWeaponStationBlockEntity(StationBlock.TYPE, pos, state), Set.of(), null);
        static final Block BLOCK = BuiltInRegistries.BLOCK.register(
                ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare", "weaponcontrolsystem_1"), new StationBlock());

        StationBlock() {
            super(BlockBehaviour.Properties.of());
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return TYPE.create(pos, state);
        }
    }

    /** The missile mod's heavy cannon station block, carrying its station block entity. */
    static final class HeavyStationBlock extends Block implements EntityBlock {
        static final BlockEntityType<HeavyCannonWeaponStationBlockEntity> TYPE = new BlockEntityType<>(
                (pos, state) -> new HeavyCannonWeaponStationBlockEntity(HeavyStationBlock.TYPE, pos, state), Set.of(), null);
        static final Block BLOCK = BuiltInRegistries.BLOCK.register(
                ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare", "heavycannonweaponstation"), new HeavyStationBlock());

        HeavyStationBlock() {
            super(BlockBehaviour.Properties.of());
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return TYPE.create(pos, state);
        }
    }

    /** The seated operator turns the mouse to look at the target; the client sends its aim. */
    static void lookAt(Vec3 target) {
        LocalPlayer operator = Minecraft.getInstance().player;
        Vec3 look = target.subtract(operator.getEyePosition()).normalize();
        float yaw = (float) Math.toDegrees(Math.atan2(-look.x, look.z)), pitch = (float) Math.toDegrees(-Math.asin(look.y));
        operator.turn(Mth.wrapDegrees(yaw - operator.getYRot()) / 0.15, (pitch - operator.getXRot()) / 0.15);
    }

    @Test
    void stationIsJoinedAndFireControlHoldsItsNativeTickWhileBound() throws Exception {
        try (WeaponRig rig = new WeaponRig();
             var config = RemoteWeaponStationTest.class.getResourceAsStream("/create_fire_control.mixins.json")) {
            String mixins = JsonParser.parseReader(new InputStreamReader(config, StandardCharsets.UTF_8)).getAsJsonObject().get("mixins").toString();
            for (String mixin : new String[] {"MianbaoNativeStationGunfireMixin", "MianbaoRemoteWeaponStationPitchLimitMixin", "MianbaoRemoteWeaponStationSessionAimMixin"}) {
                assertTrue(mixins.contains('"' + mixin + '"'), mixin);
            }
            assertTrue(NetworkRegistry.getPayloads(PacketFlow.SERVERBOUND).containsKey(RemoteWeaponStationAimPayload.TYPE.id()));
            assertTrue(NetworkRegistry.getPayloads(PacketFlow.SERVERBOUND).containsKey(RemoteWeaponStationInputPayload.TYPE.id()));
            assertTrue(NetworkRegistry.getPayloads(PacketFlow.CLIENTBOUND).containsKey(RemoteWeaponStationControlStatePayload.TYPE.id()));

            BlockPos stationPos = new BlockPos(3090, 64, 0);
            rig.place(stationPos, WeaponRig.missileModBlock("heavymachinegunstandlow"));
            assertEquals(BindingSlot.REMOTE_WEAPON_STATION, StabilizerBindingHandler.detectBindingSlot(rig.level, stationPos));
            StabilizerControllerBlockEntity controller = rig.controller(new BlockPos(3090, 64, 3));
            rig.bind(controller, BindingSlot.REMOTE_WEAPON_STATION, stationPos);
            assertTrue(controller.hasRemoteWeaponStations());

            // The native fire service's tick asks first; a tick fire control did not command is held back.
            var station = rig.level.getBlockEntity(stationPos);
            assertFalse(MianbaoNativeGunfire.beginStationTick(station));
            controller.unbindDevice(BindingSlot.REMOTE_WEAPON_STATION, 0, stationPos);
            assertTrue(MianbaoNativeGunfire.beginStationTick(station), "unbound, the station ticks natively");
            assertFalse(MianbaoNativeGunfire.beginStationTick(station), "once a game tick");

            // Right-clicking the station is taken by the control handler; without the missile mod's
            // station API no control seat can be placed.
            NetworkRegistry.clearDelivered();
            InteractionResult use = rig.game.server.player.gameMode.useItemOn(rig.game.server.player, rig.level, ItemStack.EMPTY,
                    InteractionHand.MAIN_HAND, new BlockHitResult(stationPos.getCenter(), Direction.UP, stationPos, false));
            assertEquals(InteractionResult.SUCCESS, use);
            assertNull(rig.game.server.player.getVehicle());
            assertTrue(NetworkRegistry.getDelivered().stream().noneMatch(d -> d.payload() instanceof RemoteWeaponStationControlStatePayload));
        }
    }

    @Test
    void controllersAimTurnsTheBoundStationAndItsMachineGunKeyFiresOneRoundThroughTheStationsFireService() {
        try (WeaponRig rig = new WeaponRig()) {
            EntityType<?> round = AutocannontansheEntity.type();
            BlockPos stationPos = new BlockPos(11004, 64, 0);
            rig.place(stationPos, StationBlock.BLOCK.defaultBlockState());
            var station = (RemoteWeaponStationBlockEntity) rig.level.getBlockEntity(stationPos);
            StabilizerControllerBlockEntity controller = rig.controller(new BlockPos(11000, 64, 0));
            rig.bind(controller, BindingSlot.REMOTE_WEAPON_STATION, stationPos);
            rig.seatPlayer(controller, new BlockPos(11000, 64, 3));
            rig.game.tick(1);

            // The seated operator turns the mouse to look at a point on a block face 99.5 blocks east of the station's
            // muzzle and 10.5 up; the client sends its aim and the station turns toward it at fire control's rates
            // (3 degrees of yaw a tick) and holds it.
            Vec3 target = station.getMuzzlePosition().add(99.5, 10.5, 0);
            rig.place(BlockPos.containing(target), Blocks.STONE.defaultBlockState());
            lookAt(target);
            rig.game.tick(40);
            assertEquals(90.0, station.getYawDegrees(), 1.0E-3);
            assertEquals(Math.toDegrees(Math.atan2(10.5, 99.5)), station.getPitchDegrees(), 1.0E-3);
            AABB around = new AABB(stationPos).inflate(256);
            assertTrue(rig.level.getEntitiesOfClass(Entity.class, around, e -> e.getType() == round).isEmpty(), "no round without the key");
            rig.onClose(() -> rig.level.getEntitiesOfClass(Entity.class, around, e -> e.getType() == round).forEach(Entity::discard));

            // One press of the machine-gun key (action 14) lets exactly one commanded fire tick through the
            // station's fire service: one round, marked as fire control's, leaving along the aim.
            rig.press(controller, 14);
            rig.game.tick(3);
            List<Entity> rounds = rig.level.getEntitiesOfClass(Entity.class, around, e -> e.getType() == round);
            assertEquals(1, rounds.size());
            assertTrue(rounds.getFirst().getPersistentData().getBoolean(MianbaoNativeGunfire.CONTROLLED_STATION_ROUND));
            assertEquals(1.0, rounds.getFirst().getDeltaMovement().normalize().dot(target.subtract(station.getMuzzlePosition()).normalize()), 1.0E-6);
        }
    }

    @Test
    void fireKeyLaunchesTheHeavyStationsLoadedMissileAlongItsAimIntoFireControlsHands() {
        try (WeaponRig rig = new WeaponRig()) {
            EntityType<?> missileType = WeaponRig.missileModEntity("antitankmissile_1tanshe");
            BlockPos stationPos = new BlockPos(11204, 64, 0);
            rig.place(stationPos, HeavyStationBlock.BLOCK.defaultBlockState());
            var station = (HeavyCannonWeaponStationBlockEntity) rig.level.getBlockEntity(stationPos);
            // The station as saved with a missile in its tube and its cannon selected.
            CompoundTag saved = station.saveWithoutMetadata(rig.level.registryAccess());
            saved.putBoolean("AntiTankMissileLoaded", true);
            station.loadWithComponents(saved, rig.level.registryAccess());
            StabilizerControllerBlockEntity controller = rig.controller(new BlockPos(11200, 64, 0));
            rig.bind(controller, BindingSlot.REMOTE_WEAPON_STATION, stationPos);
            rig.seatPlayer(controller, new BlockPos(11200, 64, 3));
            rig.game.tick(1);
            Vec3 target = station.getMuzzlePosition().add(99.5, 10.5, 0);
            rig.place(BlockPos.containing(target), Blocks.STONE.defaultBlockState());
            lookAt(target);
            rig.game.tick(40);
            Vec3 aim = station.getMuzzleDirection(), launch = station.getAntiTankMissileLaunchPosition();
            assertEquals(1.0, aim.dot(target.subtract(station.getMuzzlePosition()).normalize()), 1.0E-6);
            AABB around = new AABB(stationPos).inflate(256);
            rig.onClose(() -> rig.level.getEntitiesOfClass(Entity.class, around, e -> e.getType() == missileType).forEach(Entity::discard));

            // The fire key (the anti-tank weapon is fire control's default) launches the station's missile.
            rig.press(controller, FireControlWeaponInputs.GROUND_FIRE);
            List<Entity> missiles = rig.level.getEntitiesOfClass(Entity.class, around, e -> e.getType() == missileType);
            assertEquals(1, missiles.size());
            Entity missile = missiles.getFirst();
            // It set off from the launch position along the aim on the press's tick.
            assertEquals(0.0, missile.getPosition(0.0F).distanceTo(launch), 1.0E-6);
            assertEquals(1.0, missile.position().subtract(launch).normalize().dot(aim), 1.0E-6);
            assertFalse(HeavyCannonAntiTankGuidanceService.GUIDED.containsKey(missile));
            assertFalse(station.isAntiTankMissileLoaded());

            // Fire control guides it: it follows the operator's sight turned about 30 degrees aside.
            lookAt(station.getMuzzlePosition().add(86, 50, 0));
            rig.game.tick(30);
            Vec3 origin = controller.getMeasuredAimOrigin(), sight = controller.getMeasuredAimDirection();
            Vec3 offset = missile.position().subtract(origin);
            assertEquals(0.0, offset.subtract(sight.scale(offset.dot(sight))).length(), 3.0, "off the new aim line");
            assertTrue(missile.getPersistentData().getBoolean("CreateFireControlGuided"));
            // The controller's own radar does not list its own missile.
            rig.bind(controller, BindingSlot.RADAR_BEARING, rig.runningBearing(new BlockPos(11200, 64, -3)));
            rig.game.tick(3);
            assertTrue(controller.isRadarActive() && controller.getRadarContact(missile.getUUID()) == null, () -> "contacts: " + controller.getRadarContacts());

            // Nothing left to launch.
            rig.press(controller, FireControlWeaponInputs.GROUND_FIRE);
            assertEquals(1, rig.level.getEntitiesOfClass(Entity.class, around, e -> e.getType() == missileType).size());
        }
    }

    @Test
    void rightClickSeatsThePlayerAtTheStationWhichFollowsTheViewAndFiresWhileTheTriggerIsHeldUntilTheOperatorSneaks() {
        try (WeaponRig rig = new WeaponRig()) {
            EntityType<?> round = AutocannontansheEntity.type();
            BlockPos stationPos = new BlockPos(11104, 64, 0);
            rig.place(stationPos, StationBlock.BLOCK.defaultBlockState());
            var station = (RemoteWeaponStationBlockEntity) rig.level.getBlockEntity(stationPos);
            var player = rig.game.server.player;
            Minecraft client = Minecraft.getInstance();
            AABB around = new AABB(stationPos).inflate(256);
            rig.onClose(() -> rig.level.getEntitiesOfClass(Entity.class, around, e -> e.getType() == round).forEach(Entity::discard));

            // The right-click seats the player at the station, on the server and its client.
            NetworkRegistry.clearDelivered();
            player.gameMode.useItemOn(player, rig.level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                    new BlockHitResult(stationPos.getCenter(), Direction.UP, stationPos, false));
            rig.game.tick(1);
            assertTrue(NetworkRegistry.getDelivered().stream().anyMatch(d -> d.payload().equals(new RemoteWeaponStationControlStatePayload(true))));
            assertNotNull(player.getVehicle());
            assertEquals(player.getVehicle().getId(), client.player.getVehicle().getId());

            // The station turns to the operator's view; the mouse buttons read released, so nothing fires.
            lookAt(station.getMuzzlePosition().add(99.5, 10.5, 0));
            rig.game.tick(40);
            assertEquals(1.0, station.getMuzzleDirection().dot(client.player.getLookAngle()), 1.0E-6);
            assertTrue(NetworkRegistry.getDelivered().stream().anyMatch(d -> d.payload().equals(new RemoteWeaponStationInputPayload(false))));
            assertTrue(rig.level.getEntitiesOfClass(Entity.class, around, e -> e.getType() == round).isEmpty());

            // While the left button is held a round leaves the muzzle each tick, none after release. GLFW has no window
            // here to hold a button in, so the test sends the states the client sends on press and release.
            PacketDistributor.sendToServer(new RemoteWeaponStationInputPayload(true));
            for (int i = 0; i < 3; i++) rig.game.server.tickServer();
            PacketDistributor.sendToServer(new RemoteWeaponStationInputPayload(false));
            for (int i = 0; i < 3; i++) rig.game.server.tickServer();
            List<Entity> rounds = rig.level.getEntitiesOfClass(Entity.class, around, e -> e.getType() == round);
            assertEquals(3, rounds.size());
            assertEquals(1.0, rounds.getFirst().getDeltaMovement().normalize().dot(station.getMuzzleDirection()), 1.0E-6);

            // Sneaking gets the operator off the seat and ends the session.
            NetworkRegistry.clearDelivered();
            client.keyboardHandler.keyPress(client.getWindow().getWindow(), GLFW.GLFW_KEY_LEFT_SHIFT, 0, GLFW.GLFW_PRESS, 0);
            rig.game.tick(3);
            client.keyboardHandler.keyPress(client.getWindow().getWindow(), GLFW.GLFW_KEY_LEFT_SHIFT, 0, GLFW.GLFW_RELEASE, 0);
            assertNull(player.getVehicle());
            assertNull(client.player.getVehicle());
            assertTrue(NetworkRegistry.getDelivered().stream().anyMatch(d -> d.payload().equals(new RemoteWeaponStationControlStatePayload(false))));
        }
    }

    @Test
    void aStationBoundToFireControlFollowsItsOwnControlSeatsViewAndTrigger() {
        try (WeaponRig rig = new WeaponRig()) {
            EntityType<?> round = AutocannontansheEntity.type();
            BlockPos stationPos = new BlockPos(11304, 64, 0);
            rig.place(stationPos, StationBlock.BLOCK.defaultBlockState());
            var station = (RemoteWeaponStationBlockEntity) rig.level.getBlockEntity(stationPos);
            var player = rig.game.server.player;
            AABB around = new AABB(stationPos).inflate(256);
            rig.onClose(() -> rig.level.getEntitiesOfClass(Entity.class, around, e -> e.getType() == round).forEach(Entity::discard));
            // The station is bound to a controller whose operator aimed it east and left the seat; the controller holds that aim.
            StabilizerControllerBlockEntity controller = rig.controller(new BlockPos(11300, 64, 0));
            rig.bind(controller, BindingSlot.REMOTE_WEAPON_STATION, stationPos);
            rig.seatPlayer(controller, new BlockPos(11300, 64, 3));
            rig.game.tick(1);
            lookAt(station.getMuzzlePosition().add(99.5, 10.5, 0));
            rig.game.tick(40);
            player.stopRiding();
            rig.game.tick(1);

            // The player takes the station's own control seat and looks north: the station follows the view, not the held aim.
            player.gameMode.useItemOn(player, rig.level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                    new BlockHitResult(stationPos.getCenter(), Direction.UP, stationPos, false));
            rig.game.tick(1);
            assertNotNull(player.getVehicle());
            lookAt(station.getMuzzlePosition().add(0, 10.5, -99.5));
            rig.game.tick(40);
            assertEquals(1.0, station.getMuzzleDirection().dot(Minecraft.getInstance().player.getLookAngle()), 1.0E-6);
            // Its trigger fires a round each tick while held.
            PacketDistributor.sendToServer(new RemoteWeaponStationInputPayload(true));
            for (int i = 0; i < 3; i++) rig.game.server.tickServer();
            PacketDistributor.sendToServer(new RemoteWeaponStationInputPayload(false));
            rig.game.server.tickServer();
            assertEquals(3, rig.level.getEntitiesOfClass(Entity.class, around, e -> e.getType() == round).size());
            player.stopRiding();
            rig.game.tick(1);
        }
    }
}
