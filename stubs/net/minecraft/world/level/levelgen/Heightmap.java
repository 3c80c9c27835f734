// Stand-in for net.minecraft.world.level.levelgen.Heightmap (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.world.level.levelgen;

public class Heightmap {
}
