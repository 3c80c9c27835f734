// Stand-in for net.minecraft.world.inventory.ContainerLevelAccess (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.world.inventory;

public class ContainerLevelAccess {
}
