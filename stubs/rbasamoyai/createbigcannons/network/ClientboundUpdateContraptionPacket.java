// Stand-in for rbasamoyai.createbigcannons.network.ClientboundUpdateContraptionPacket (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.createbigcannons.network;

public class ClientboundUpdateContraptionPacket {
}
