// Stand-in for Minecraft's PathComputationType (not served by any registry): only the members this mod calls.
package net.minecraft.world.level.pathfinder;

public enum PathComputationType {
    LAND,
    WATER,
    AIR
}
