/*
 * Maps create_fire_control ids to the same path under the legacy stabilized_turret namespace and
 * adds them as registry aliases, so lookups by the old ids resolve to current entries.
 */
package com.ralnevan.stabilizedturret.registry;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class RegistryMigration {
    public static final String LEGACY_MOD_ID = "stabilized_turret";

    /**
     * Only entries already added to the register get aliases, so call this after all
     * registrations. For example, create_fire_control:gas_turbine gains the alias
     * stabilized_turret:gas_turbine.
     */
    public static <T> void addLegacyAliases(DeferredRegister<T> register) {
        if (!"create_fire_control".equals(register.getNamespace())) {
            throw new IllegalArgumentException(
                    "Cannot migrate foreign registry namespace: " + register.getNamespace());
        }
        register.getEntries().forEach(entry ->
                register.addAlias(legacyId(entry.getId()), entry.getId()));
    }

    /**
     * The path is kept unchanged, and any namespace other than create_fire_control throws.
     */
    public static ResourceLocation legacyId(ResourceLocation currentId) {
        if (!"create_fire_control".equals(currentId.getNamespace())) {
            throw new IllegalArgumentException("Not a current Fire Control id: " + currentId);
        }
        return ResourceLocation.fromNamespaceAndPath(LEGACY_MOD_ID, currentId.getPath());
    }

    private RegistryMigration() {
    }
}
