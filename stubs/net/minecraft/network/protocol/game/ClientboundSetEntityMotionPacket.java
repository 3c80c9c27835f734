// Stand-in for Minecraft's ClientboundSetEntityMotionPacket (not served by any registry): only the members this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundSetEntityMotionPacket implements Packet<ClientGamePacketListener> {
}
