// Stand-in for Sable Schematic API's BlueprintEntitySaveContext (not served by any registry): only the members this mod calls.
package dev.rew1nd.sableschematicapi.api.blueprint;

import net.minecraft.world.entity.Entity;

/** What an entity mapper sees while an entity is saved. */
public record BlueprintEntitySaveContext(BlueprintSaveSession session, Entity entity) {
}
