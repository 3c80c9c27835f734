package com.ralnevan.stabilizedturret.content.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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

import net.mcreator.myfirstmod.block.entity.RemoteWeaponStationBlockEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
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
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

/**
 * The station's aim and fire run inside the missile mod (its station API and fire service, reached by
 * reflection and mixins). The first test checks the joins and calls the hooks the mixins call; the second
 * aims and fires a station through the stand-in of that API and fire service (stubs/net/mcreator/myfirstmod).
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
            rig.place(stationPos, WeaponRig.missileModBlock("heavycannonweaponstation"));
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
            EntityType<?> round = WeaponRig.missileModEntity("autocannontanshe");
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
            LocalPlayer operator = Minecraft.getInstance().player;
            Vec3 look = target.subtract(operator.getEyePosition()).normalize();
            float yaw = (float) Math.toDegrees(Math.atan2(-look.x, look.z)), pitch = (float) Math.toDegrees(-Math.asin(look.y));
            operator.turn(Mth.wrapDegrees(yaw - operator.getYRot()) / 0.15, (pitch - operator.getXRot()) / 0.15);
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
}
