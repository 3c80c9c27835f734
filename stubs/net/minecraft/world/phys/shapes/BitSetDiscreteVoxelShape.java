// Stand-in for net.minecraft.world.phys.shapes.BitSetDiscreteVoxelShape (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.world.phys.shapes;

public class BitSetDiscreteVoxelShape {
}
