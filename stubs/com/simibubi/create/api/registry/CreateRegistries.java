// Stand-in for Create's CreateRegistries (not served by any registry): only the members this mod calls.
package com.simibubi.create.api.registry;

import com.simibubi.create.api.contraption.ContraptionType;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class CreateRegistries {
    public static final ResourceKey<Registry<ContraptionType>> CONTRAPTION_TYPE =
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("create", "contraption_type"));

    private CreateRegistries() {
    }
}
