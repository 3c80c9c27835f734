/*
 * Starts the launcher once and checks what the mod registers at start-up. Every entry of its
 * block, item and block-entity deferred registers must be registered, and the id
 * stabilized_turret:gas_turbine must alias the gas turbine block's id. The open-controller payload
 * must be registered clientbound and the settings payload serverbound, and the schematic API must
 * hold a mapper for the stabilizer controller block entity. No loading issues may be recorded.
 */
package com.ralnevan.stabilizedturret;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnevan.stabilizedturret.network.ControllerSettingsPayload;
import com.ralnevan.stabilizedturret.network.OpenControllerPayload;
import com.ralnevan.stabilizedturret.registry.ModBlockEntities;
import com.ralnevan.stabilizedturret.registry.ModBlocks;
import com.ralnevan.stabilizedturret.registry.ModItems;

import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintMapperRegistry;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.launch.Launcher;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.junit.jupiter.api.Test;

class StabilizedTurretStartTest {
    @Test
    void startRegistersTheModsContentPayloadsAliasesAndCompatWork() {
        Launcher.Instance game = Launcher.start();

        assertRegistered(game, Registries.BLOCK, ModBlocks.REGISTER);
        assertRegistered(game, Registries.ITEM, ModItems.REGISTER);
        assertRegistered(game, Registries.BLOCK_ENTITY_TYPE, ModBlockEntities.REGISTER);
        // The alias lookup maps the plain id to whatever id the GAS_TURBINE entry was registered
        // under.
        assertEquals(ModBlocks.GAS_TURBINE.getId(),
                game.aliases.get(ResourceLocation.fromNamespaceAndPath("stabilized_turret", "gas_turbine")));

        assertTrue(NetworkRegistry.getPayloads(PacketFlow.CLIENTBOUND).containsKey(OpenControllerPayload.TYPE.id()));
        assertTrue(NetworkRegistry.getPayloads(PacketFlow.SERVERBOUND).containsKey(ControllerSettingsPayload.TYPE.id()));
        // Common setup ran the queued compat work of the loaded schematic API.
        assertNotNull(SableBlueprintMapperRegistry.get(ModBlockEntities.STABILIZER_CONTROLLER.get()));
        // The message supplier runs only on failure and lists the recorded issues one per line.
        assertTrue(game.loadingIssues.isEmpty(), () -> String.join("\n", game.loadingIssues));
    }

    private static void assertRegistered(Launcher.Instance game, Object key, DeferredRegister<?> register) {
        // Registered ids are grouped by registry key; a null group means nothing at all was
        // registered into that registry.
        var registered = game.registered.get(key);
        assertNotNull(registered, key + " was not registered");
        // Each deferred entry is checked by id, so a single missing registration names itself in
        // the failure.
        register.getEntries().forEach(entry -> assertTrue(registered.containsKey(entry.getId()), entry.getId() + " missing"));
    }
}
