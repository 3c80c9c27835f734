// Stand-in for rbasamoyai.createbigcannons.network.ClientboundAnimateCannonContraptionPacket (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.createbigcannons.network;

public class ClientboundAnimateCannonContraptionPacket {
}
