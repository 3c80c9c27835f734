// Stand-in for net.minecraft.client.multiplayer.ClientPacketListener (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.network.protocol.Packet;

/** The client's connection to its server; present whenever the client runs. */
public class ClientPacketListener {
    public void send(Packet<?> packet) {
    }
}
