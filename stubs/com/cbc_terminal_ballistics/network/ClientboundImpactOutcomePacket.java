// Stand-in for com.cbc_terminal_ballistics.network.ClientboundImpactOutcomePacket (host/library code not served by any registry): only the members this mod calls.
package com.cbc_terminal_ballistics.network;

public class ClientboundImpactOutcomePacket {
}
