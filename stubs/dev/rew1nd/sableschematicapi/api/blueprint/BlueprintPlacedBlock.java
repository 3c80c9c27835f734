// Stand-in for dev.rew1nd.sableschematicapi.api.blueprint.BlueprintPlacedBlock (host/library code not served by any registry): only the members this mod calls.
package dev.rew1nd.sableschematicapi.api.blueprint;

public class BlueprintPlacedBlock {
}
