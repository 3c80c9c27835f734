// Stand-in for net.minecraft.network.protocol.Packet (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.network.protocol;

public class Packet<T> {
}
