// Stand-in for Minecraft's ServerEntity (not served by any registry): what the clients of the players that track an
// entity are sent of it: the pairing (type, ids, place, motion, synced data, riders; then the StartTracking event), its
// changes each tick through the broadcast it is given, and its removal.
package net.minecraft.server.level;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.bundle.PacketAndPayloadAcceptor;

public class ServerEntity {
    private final ServerLevel level;
    private final Entity entity;
    private final Consumer<Packet<?>> broadcast;
    private Vec3 lastSentPosition;
    private float lastSentYRot;
    private float lastSentXRot;
    private Vec3 lastSentMotion;
    private List<Entity> lastPassengers;

    public ServerEntity(ServerLevel level, Entity entity) {
        this(level, entity, packet -> {
        });
    }

    public ServerEntity(ServerLevel level, Entity entity, Consumer<Packet<?>> broadcast) {
        this.level = level;
        this.entity = entity;
        this.broadcast = broadcast;
        this.lastSentPosition = entity.position();
        this.lastSentYRot = entity.getYRot();
        this.lastSentXRot = entity.getXRot();
        this.lastSentMotion = entity.getDeltaMovement();
        this.lastPassengers = entity.getPassengers();
    }

    /** The player starts tracking the entity: its client makes its copy, then NeoForge posts StartTracking. */
    public void addPairing(ServerPlayer player) {
        sendPairingData(player, new PacketAndPayloadAcceptor<>(player.connection::send));
        NeoForge.EVENT_BUS.post(new PlayerEvent.StartTracking(player, entity));
    }

    /** The player stops tracking the entity: its client drops its copy. */
    public void removePairing(ServerPlayer player) {
        player.connection.send(new ClientboundRemoveEntitiesPacket(entity.getId()));
    }

    /** What a player that starts tracking the entity is sent: the entity as it is, its synced data, motion and riders. */
    public void sendPairingData(ServerPlayer player, PacketAndPayloadAcceptor<ClientGamePacketListener> sink) {
        sink.accept(new ClientboundAddEntityPacket(entity));
        List<SynchedEntityData.DataValue<?>> data = entity.getEntityData().getNonDefaultValues();
        if (!data.isEmpty()) sink.accept(new ClientboundSetEntityDataPacket(entity.getId(), data));
        if (!entity.getDeltaMovement().equals(Vec3.ZERO)) sink.accept(new ClientboundSetEntityMotionPacket(entity));
        if (!entity.getPassengers().isEmpty()) sink.accept(new ClientboundSetPassengersPacket(entity));
        if (entity.isPassenger()) sink.accept(new ClientboundSetPassengersPacket(entity.getVehicle()));
    }

    /** Sends the entity's changes since the last call: its place and rotation, motion, synced data and riders. */
    public void sendChanges() {
        Vec3 position = entity.position();
        if (!position.equals(lastSentPosition) || entity.getYRot() != lastSentYRot || entity.getXRot() != lastSentXRot) {
            broadcast.accept(new ClientboundTeleportEntityPacket(entity));
            lastSentPosition = position;
            lastSentYRot = entity.getYRot();
            lastSentXRot = entity.getXRot();
        }
        if (entity.hasImpulse || !entity.getDeltaMovement().equals(lastSentMotion)) {
            broadcastAndSend(new ClientboundSetEntityMotionPacket(entity));
            lastSentMotion = entity.getDeltaMovement();
            entity.hasImpulse = false;
        }
        List<SynchedEntityData.DataValue<?>> data = entity.getEntityData().packDirty();
        if (data != null) broadcastAndSend(new ClientboundSetEntityDataPacket(entity.getId(), data));
        if (!entity.getPassengers().equals(lastPassengers)) {
            broadcast.accept(new ClientboundSetPassengersPacket(entity));
            lastPassengers = entity.getPassengers();
        }
    }

    /** Sends to the tracking players and, for a player, to the player itself. */
    private void broadcastAndSend(Packet<?> packet) {
        broadcast.accept(packet);
        if (entity instanceof ServerPlayer player) player.connection.send(packet);
    }
}
