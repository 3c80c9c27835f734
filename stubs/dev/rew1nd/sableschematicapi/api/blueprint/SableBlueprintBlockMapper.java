// Stand-in for Sable Schematic API's SableBlueprintBlockMapper (not served by any registry): only the members this mod calls.
package dev.rew1nd.sableschematicapi.api.blueprint;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Rewrites a block entity's data as it goes into and comes out of a blueprint. */
public interface SableBlueprintBlockMapper {
    /** The data to store for the block entity; by default the original. */
    default CompoundTag save(BlueprintBlockSaveContext context, CompoundTag original) {
        return original;
    }

    /** May change {@code tag} before the placed block entity loads it. */
    default void beforeLoadBlockEntity(BlueprintBlockPlaceContext context, CompoundTag tag) {
    }

    default void afterLoadBlockEntity(BlueprintBlockPlaceContext context, BlockEntity target, CompoundTag tag) {
    }
}
