// Stand-in for Minecraft's ClientGamePacketListener (not served by any registry): only the members this mod calls.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
