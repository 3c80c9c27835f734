// Stand-in for net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.network.protocol.common;

public class ClientboundCustomPayloadPacket {
}
