// Stand-in for Minecraft's ServerEntity (not served by any registry): sends an entity's movement to the players that
// track it through the broadcast it is given; the packets are plain stand-ins that carry nothing between machines.
package net.minecraft.server.level;

import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.bundle.PacketAndPayloadAcceptor;

public class ServerEntity {
    private final ServerLevel level;
    private final Entity entity;
    private final Consumer<Packet<?>> broadcast;
    private Vec3 lastSentPosition;

    public ServerEntity(ServerLevel level, Entity entity) {
        this(level, entity, packet -> {
        });
    }

    public ServerEntity(ServerLevel level, Entity entity, Consumer<Packet<?>> broadcast) {
        this.level = level;
        this.entity = entity;
        this.broadcast = broadcast;
        this.lastSentPosition = entity.position();
    }

    public void addPairing(ServerPlayer player) {
        sendPairingData(player, new PacketAndPayloadAcceptor<>(player.connection::send));
    }

    public void removePairing(ServerPlayer player) {
    }

    /** What a player that starts tracking the entity is sent: its motion, when it moves. */
    public void sendPairingData(ServerPlayer player, PacketAndPayloadAcceptor<ClientGamePacketListener> sink) {
        if (!entity.getDeltaMovement().equals(Vec3.ZERO)) sink.accept(new ClientboundSetEntityMotionPacket());
    }

    /** Sends the entity's changes since the last call: its new position, and its motion when it was pushed. */
    public void sendChanges() {
        Vec3 position = entity.position();
        if (!position.equals(lastSentPosition)) {
            broadcast.accept(new ClientboundTeleportEntityPacket());
            lastSentPosition = position;
        }
        if (entity.hasImpulse) {
            broadcastAndSend(new ClientboundSetEntityMotionPacket());
            entity.hasImpulse = false;
        }
    }

    /** Sends to the tracking players and, for a player, to the player itself. */
    private void broadcastAndSend(Packet<?> packet) {
        broadcast.accept(packet);
        if (entity instanceof ServerPlayer player) player.connection.send(packet);
    }
}
