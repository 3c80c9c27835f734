// Stand-in for Sable Schematic API's SableBlueprintEvent (not served by any registry): only the members this mod calls.
package dev.rew1nd.sableschematicapi.api.blueprint;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/** Hooks into blueprint saving and placing; {@code data} is this event's own part of the blueprint. */
public interface SableBlueprintEvent {
    ResourceLocation id();

    default void onSaveBeforeBlocks(BlueprintSaveSession session, CompoundTag data) {
    }

    default void onSaveAfterBlocks(BlueprintSaveSession session, CompoundTag data) {
    }

    default void onSaveAfterEntities(BlueprintSaveSession session, CompoundTag data) {
    }

    default void onPlaceBeforeBlocks(BlueprintPlaceSession session, CompoundTag data) {
    }

    default void onPlaceAfterBlocks(BlueprintPlaceSession session, CompoundTag data) {
    }

    default void onPlaceAfterEntities(BlueprintPlaceSession session, CompoundTag data) {
    }
}
