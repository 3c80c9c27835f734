// Stand-in for Minecraft's Packet (not served by any registry): only the members this mod calls.
package net.minecraft.network.protocol;

public interface Packet<T> {
    /** Applies the packet on the receiving side; a packet that the stand-in carries nothing for does nothing. */
    default void handle(T handler) {
    }
}
