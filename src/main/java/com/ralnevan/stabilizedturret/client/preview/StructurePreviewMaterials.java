/*
 * Decides which blocks of which bodies count as opaque hull in a preview. from merges the
 * payload's own body and position with every listed device into per-body position sets, then makes
 * the sets immutable and the map unmodifiable. opaque treats a listed body as entirely opaque, and
 * otherwise only its recorded positions.
 */
package com.ralnevan.stabilizedturret.client.preview;

import com.ralnevan.stabilizedturret.network.StructurePreviewStatePayload;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

public record StructurePreviewMaterials(Set<UUID> opaqueBodies, Map<UUID, Set<BlockPos>> devices) {
    public static StructurePreviewMaterials from(StructurePreviewStatePayload state) { Map<UUID, Set<BlockPos>> devices = new HashMap<>(); devices.computeIfAbsent(state.body(), ignored -> new HashSet<>()).add(state.pos()); for (StructurePreviewStatePayload.Device device : state.devices()) devices.computeIfAbsent(device.body(), ignored -> new HashSet<>()).add(device.pos()); devices.replaceAll((body, values) -> Set.copyOf(values)); return new StructurePreviewMaterials(Set.copyOf(state.opaqueBodies()), Collections.unmodifiableMap(devices)); }
    /**
     * A body with no recorded devices gets an empty set, so only opaqueBodies can mark it.
     */
    public boolean opaque(UUID body, BlockPos pos) { return opaqueBodies.contains(body) || devices.getOrDefault(body, Set.of()).contains(pos); }
    /** Create Fire Control blocks other than the listed engines are rendered as part of the hull. */
    public static boolean fireControlBlock(ResourceLocation id) { return id.getNamespace().equals("create_fire_control") && switch (id.getPath()) { case "gas_turbine", "ztz99a_diesel_engine", "tiger_i_engine" -> false; default -> true; }; }
}
