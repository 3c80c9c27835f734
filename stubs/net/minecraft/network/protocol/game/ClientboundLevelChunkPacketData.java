// Stand-in for net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundLevelChunkPacketData {
}
