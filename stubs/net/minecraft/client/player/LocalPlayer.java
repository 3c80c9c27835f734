// Stand-in for net.minecraft.client.player.LocalPlayer (host/library code not served by any registry): only the members this mod calls; riding, it sends the server its view and sneak key each tick.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** The client's own player; its behaviour comes from Player. */
public class LocalPlayer extends Player {
    public final ClientPacketListener connection = Minecraft.getInstance().getConnection();
    public Input input = new Input();

    public LocalPlayer(ClientLevel level, UUID id, String name) {
        super(level, BlockPos.ZERO, 0.0F, id, name);
    }

    /**
     * Each tick the sneak key is read into the input (mods may change it), and a riding client sends the server its
     * rotation and that input.
     */
    @Override
    public void tick() {
        super.tick();
        input.shiftKeyDown = Minecraft.getInstance().options.keyShift.isDown();
        NeoForge.EVENT_BUS.post(new MovementInputUpdateEvent(this, input));
        if (!isPassenger()) return;
        ServerPlayer server = NetworkRegistry.connectedPlayer();
        float yRot = getYRot(), xRot = getXRot();
        boolean shiftKeyDown = input.shiftKeyDown;
        NetworkRegistry.sendHostPacket(server, PacketFlow.SERVERBOUND, () -> {
            server.connection.handleMovePlayer(yRot, xRot);
            server.connection.handlePlayerInput(shiftKeyDown);
        });
    }

    @Override
    public void removeVehicle() {
        super.removeVehicle();
    }

    /** Closing a menu on the client also closes its screen and, as the host's close packet does, the server's menu. */
    @Override
    public void closeContainer() {
        ServerPlayer server = NetworkRegistry.connectedPlayer();
        int containerId = containerMenu.containerId;
        NetworkRegistry.sendHostPacket(server, PacketFlow.SERVERBOUND, () -> server.connection.handleContainerClose(containerId));
        clientSideCloseContainer();
    }

    /** Closes the client's menu and screen, as the server's close packet does. */
    public void clientSideCloseContainer() {
        super.closeContainer();
        Minecraft.getInstance().setScreen(null);
    }
}
