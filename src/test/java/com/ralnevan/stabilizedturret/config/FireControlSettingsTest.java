/*
 * Checks how operator edits to the fire-control settings are handled: a change sent from the
 * client is validated, applied as one batch, written to the server config file and answered with a
 * snapshot of the state. The test records three current values, then sends a valid batch, one with
 * an out-of-range number, one with an unknown key, and one from a player without operator rights.
 * Each send is followed by a server tick and by reading back the last snapshot delivered to the
 * client. The finally block restores operator level 4 before sending the recorded values back,
 * because a non-operator's change would be ignored.
 */
package com.ralnevan.stabilizedturret.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnevan.stabilizedturret.network.FireControlConfigStatePayload;
import com.ralnevan.stabilizedturret.network.SetFireControlConfigPayload;

import java.nio.file.Files;
import java.util.Map;

import net.mcreator.myfirstmod.api.WeaponBlockDamageApi;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.PacketFlow;
import net.neoforged.fml.launch.Launcher;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

class FireControlSettingsTest {
    @Test
    void operatorChangesAreCheckedAppliedAllOrNothingSavedAndSentToClients() throws Exception {
        Launcher.Instance game = Launcher.start();
        // Keys are the setting paths encode uses, so the same map can be sent back to restore the
        // values.
        Map<String, Object> before = Map.of("radar.raycast", FireControlSettings.RADAR_RAYCAST.get(),
                "polyhedralArmor.maxEditBlocks", FireControlSettings.ARMOR_MAX_EDIT_BLOCKS.get(),
                "weapons.blockDamage", FireControlSettings.weaponBlockDamageEnabled());
        try {
            FireControlConfigStatePayload state = send(game, Map.of("radar.raycast", true, "polyhedralArmor.maxEditBlocks", 100,
                    "weapons.blockDamage", false));
            assertTrue(FireControlSettings.radarRaycastEnabled());
            assertEquals(100, FireControlSettings.armorMaxEditBlocks());
            // The missile mod's weapons follow the block damage setting.
            assertFalse(WeaponBlockDamageApi.isEnabled(game.server.overworld));
            // Reads the whole server config file, found by name among the mod container's configs,
            // to confirm the change was written to disk.
            String saved = Files.readString(game.container.getConfigs().stream()
                    .filter(config -> config.getFileName().equals(FireControlSettings.SERVER_FILE))
                    .findFirst().orElseThrow().getFullPath());
            assertTrue(saved.contains("raycast = true") && saved.contains("maxEditBlocks = 100"), saved);
            assertTrue(state.editable());
            assertTrue(state.values().getBoolean("radar.raycast"));
            // Numeric values come back in the snapshot as doubles.
            assertEquals(100.0, state.values().getDouble("polyhedralArmor.maxEditBlocks"));

            // One out-of-range entry rejects the whole batch; the sender still gets the snapshot back.
            state = send(game, Map.of("radar.raycast", false, "polyhedralArmor.maxEditBlocks", 5000));
            assertTrue(FireControlSettings.radarRaycastEnabled());
            assertTrue(state.values().getBoolean("radar.raycast"));
            // An unknown path added to an otherwise valid encoding also rejects the batch.
            CompoundTag unknownPath = FireControlSettings.encode(Map.of("radar.raycast", false));
            unknownPath.putBoolean("radar.noSuchSetting", true);
            send(game, unknownPath);
            assertTrue(FireControlSettings.radarRaycastEnabled());

            // A player without operator rights changes nothing and is told the values are read-only.
            game.server.player.setPermissionLevel(0);
            state = send(game, Map.of("radar.raycast", false));
            assertTrue(FireControlSettings.radarRaycastEnabled());
            assertFalse(state.editable());
        } finally {
            game.server.player.setPermissionLevel(4);
            send(game, before);
        }
    }

    private static FireControlConfigStatePayload send(Launcher.Instance game, Map<String, Object> changes) {
        return send(game, FireControlSettings.encode(changes));
    }

    /** Sends the change as the config screen does and returns the snapshot the client received. */
    private static FireControlConfigStatePayload send(Launcher.Instance game, CompoundTag changes) {
        // Cleared first, so only the replies to this send are searched.
        NetworkRegistry.clearDelivered();
        PacketDistributor.sendToServer(new SetFireControlConfigPayload(changes));
        game.server.tickServer();
        // Keeps the clientbound snapshots carried in the WithAirToAirHitEffect wrapper and returns
        // the last one, failing if the server sent none.
        return NetworkRegistry.getDelivered().stream()
                .filter(delivery -> delivery.flow() == PacketFlow.CLIENTBOUND)
                .map(delivery -> delivery.payload())
                .filter(FireControlConfigStatePayload.WithAirToAirHitEffect.class::isInstance)
                .map(payload -> ((FireControlConfigStatePayload.WithAirToAirHitEffect) payload).state())
                .reduce((first, last) -> last).orElseThrow();
    }
}
