// Stand-in for Minecraft's Position (not served by any registry): only the members this mod calls.
package net.minecraft.core;

public interface Position {
    double x();

    double y();

    double z();
}
