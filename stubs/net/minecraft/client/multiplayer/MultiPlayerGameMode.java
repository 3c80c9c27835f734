// Stand-in for net.minecraft.client.multiplayer.MultiPlayerGameMode (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** Client-side interaction requests; menu button clicks reach the server, other interactions report PASS. */
public class MultiPlayerGameMode {
    public void stopDestroyBlock() {
    }

    public InteractionResult interact(Player player, Entity target, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** Sends the click to the server, as the host's button-click packet does. */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        ServerPlayer player = NetworkRegistry.connectedPlayer();
        NetworkRegistry.sendHostPacket(player, PacketFlow.SERVERBOUND,
                () -> player.connection.handleContainerButtonClick(containerId, buttonId));
    }
}
