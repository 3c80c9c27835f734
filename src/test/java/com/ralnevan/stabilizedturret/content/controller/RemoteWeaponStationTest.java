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

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

/**
 * The station's aim and fire run inside the missile mod (its station API and fire service, reached by
 * reflection and mixins) which is absent here, so this checks the joins and calls the hooks the mixins call.
 */
class RemoteWeaponStationTest {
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
}
