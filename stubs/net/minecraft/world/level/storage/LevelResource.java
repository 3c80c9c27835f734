// Stand-in for net.minecraft.world.level.storage.LevelResource (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.world.level.storage;

public class LevelResource {
}
