// Stand-in for Flywheel's PartialModel (not served by any registry): only the members this mod calls.
package dev.engine_room.flywheel.lib.model.baked;

import net.minecraft.resources.ResourceLocation;

/** A model loaded by location that is not bound to a block state. */
public final class PartialModel {
    private final ResourceLocation modelLocation;

    private PartialModel(ResourceLocation modelLocation) {
        this.modelLocation = modelLocation;
    }

    public static PartialModel of(ResourceLocation modelLocation) {
        return new PartialModel(modelLocation);
    }

    public ResourceLocation modelLocation() {
        return modelLocation;
    }
}
