// Stand-in for net.minecraft.world.level.storage.loot.parameters.LootContextParams (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.world.level.storage.loot.parameters;

public class LootContextParams {
}
