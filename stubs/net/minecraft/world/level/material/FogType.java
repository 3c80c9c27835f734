// Stand-in for Minecraft's FogType (not served by any registry): only the members this mod calls.
package net.minecraft.world.level.material;

public enum FogType {
    LAVA,
    WATER,
    POWDER_SNOW,
    NONE
}
