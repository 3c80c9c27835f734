// Stand-in for Minecraft's Packet (not served by any registry): only the members this mod calls.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
