// Stand-in for Minecraft's ColorResolver (not served by any registry): biome tint lookup.
package net.minecraft.world.level;

@FunctionalInterface
public interface ColorResolver {
    int getColor(Object biome, double x, double z);
}
