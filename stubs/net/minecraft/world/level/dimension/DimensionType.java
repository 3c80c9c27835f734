// Stand-in for net.minecraft.world.level.dimension.DimensionType (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.world.level.dimension;

public class DimensionType {
}
