// Stand-in for Minecraft's StringRepresentable (not served by any registry): only the members this mod calls.
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
