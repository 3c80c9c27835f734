// Stand-in for net.minecraft.world.ContainerHelper (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.world;

public class ContainerHelper {
}
