// Stand-in for net.neoforged.neoforge.network.bundle.PacketAndPayloadAcceptor (host/library code not served by any registry): only the members this mod calls.
package net.neoforged.neoforge.network.bundle;

public class PacketAndPayloadAcceptor<T> {
}
