// Stand-in for Create's CreateBuiltInRegistries (not served by any registry): the contraption type registry, which
// the mods' contraption types are registered into and saved contraptions are read back through.
package com.simibubi.create.api.registry;

import com.simibubi.create.api.contraption.ContraptionType;

import net.minecraft.core.Registry;

public final class CreateBuiltInRegistries {
    public static final Registry<ContraptionType> CONTRAPTION_TYPE = new Registry<>(CreateRegistries.CONTRAPTION_TYPE);

    private CreateBuiltInRegistries() {
    }
}
