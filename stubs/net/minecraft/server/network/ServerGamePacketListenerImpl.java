// Stand-in for Minecraft's ServerGamePacketListenerImpl (not served by any registry): a player's connection; the client is in the same process, so nothing goes over a wire.
package net.minecraft.server.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class ServerGamePacketListenerImpl implements ServerPlayerConnection {
    private final MinecraftServer server;
    public ServerPlayer player;
    private int sentCount;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
        player.connection = this;
    }

    @Override
    public ServerPlayer getPlayer() {
        return player;
    }

    /** Packets are counted instead of being written to a wire; the client's connection handles each in order with the payloads. */
    @Override
    @SuppressWarnings("unchecked")
    public void send(Packet<?> packet) {
        sentCount++;
        // A mod's payload wrapped as a packet goes as the payloads do, through its registered codec and handler.
        if (packet instanceof ClientboundCustomPayloadPacket custom) {
            NetworkRegistry.sendToPlayer(player, custom.payload());
            return;
        }
        NetworkRegistry.sendHostPacket(player, PacketFlow.CLIENTBOUND,
                () -> ((Packet<ClientGamePacketListener>) packet).handle(Minecraft.getInstance().getConnection()));
    }

    public int sentCount() {
        return sentCount;
    }

    /** NeoForge: whether the other side listens on a payload channel; the in-process client has every channel of this mod. */
    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return true;
    }

    public boolean hasChannel(CustomPacketPayload payload) {
        return true;
    }

    public boolean hasChannel(ResourceLocation channel) {
        return true;
    }

    /** A click on a button of the open menu: handled when it is that menu and the player may still use it. */
    public void handleContainerButtonClick(int containerId, int buttonId) {
        if (player.containerMenu.containerId != containerId || player.isSpectator() || !player.containerMenu.stillValid(player)) return;
        if (player.containerMenu.clickMenuButton(player, buttonId)) player.containerMenu.broadcastChanges();
    }

    /** The client closed its menu. */
    public void handleContainerClose(int containerId) {
        player.doCloseContainer();
    }

    /** The client's rotation of its player: the player looks where the client looks. */
    public void handleMovePlayer(float yRot, float xRot) {
        player.setYRot(yRot);
        player.setXRot(xRot);
    }

    /** A riding client's movement input: its sneak key becomes the player's. */
    public void handlePlayerInput(boolean shiftKeyDown) {
        if (player.isPassenger()) player.setShiftKeyDown(shiftKeyDown);
    }

    public void disconnect(net.minecraft.network.chat.Component reason) {
        player.disconnect();
    }
}
