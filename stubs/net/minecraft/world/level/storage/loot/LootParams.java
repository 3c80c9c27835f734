// Stand-in for net.minecraft.world.level.storage.loot.LootParams (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.world.level.storage.loot;

public class LootParams {
    public static class Builder {
    }
}
