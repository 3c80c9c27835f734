// Stand-in for dev.ryanhcode.sable.network.packets.ClientboundSableSnapshotDualPacket (host/library code not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.network.packets;

public class ClientboundSableSnapshotDualPacket {
}
