// Stand-in for net.neoforged.neoforge.network.PacketDistributor (host/library code not served by any registry): only the members this mod calls.
package net.neoforged.neoforge.network;

public class PacketDistributor {
}
