// Stand-in for Minecraft's ServerPlayerConnection (not served by any registry): the server end of a player's connection.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public interface ServerPlayerConnection {
    ServerPlayer getPlayer();

    void send(Packet<?> packet);
}
