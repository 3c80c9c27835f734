// Stand-in for Sable Schematic API's SableBlueprintEntityMapper (not served by any registry): only the members this mod calls.
package dev.rew1nd.sableschematicapi.api.blueprint;

import net.minecraft.nbt.CompoundTag;
import org.jetbrains.annotations.Nullable;

/** Rewrites an entity's data as it goes into and comes out of a blueprint; null leaves the entity out. */
public interface SableBlueprintEntityMapper {
    default @Nullable CompoundTag save(BlueprintEntitySaveContext context, CompoundTag entityTag) {
        return entityTag;
    }

    default @Nullable CompoundTag beforeCreateEntity(BlueprintEntityPlaceContext context, CompoundTag entityTag) {
        return entityTag;
    }
}
