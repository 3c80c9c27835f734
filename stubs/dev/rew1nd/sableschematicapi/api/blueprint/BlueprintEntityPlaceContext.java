// Stand-in for Sable Schematic API's BlueprintEntityPlaceContext (not served by any registry): only the members this mod calls.
package dev.rew1nd.sableschematicapi.api.blueprint;

/** What an entity mapper sees while an entity is created from a blueprint. */
public record BlueprintEntityPlaceContext(BlueprintPlaceSession session) {
}
