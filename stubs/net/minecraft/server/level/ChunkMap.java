// Stand-in for Minecraft's ChunkMap (not served by any registry): which players see a chunk, and what their clients are
// sent of the level (changed blocks with their block entities' update packets, and the tracked entities), as the host's
// packets over the in-process connection; no chunks are stored on disk.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class ChunkMap {
    private final ServerLevel level;
    private int viewDistance = 10;
    private final Set<BlockPos> changedBlocks = new HashSet<>();
    private final Map<Entity, Tracked> entityMap = new LinkedHashMap<>();

    public ChunkMap(ServerLevel level) {
        this.level = level;
    }

    /** Players of this level whose chunk is within view distance of the given chunk. */
    public List<ServerPlayer> getPlayers(ChunkPos pos, boolean boundaryOnly) {
        List<ServerPlayer> players = new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            int distance = player.chunkPosition().getChessboardDistance(pos);
            if (boundaryOnly ? distance == viewDistance : distance <= viewDistance) players.add(player);
        }
        return players;
    }

    /** Saved chunk data; the stand-in keeps none on disk. */
    public CompletableFuture<Optional<CompoundTag>> read(ChunkPos pos) {
        return CompletableFuture.completedFuture(Optional.empty());
    }

    /**
     * A block changed: the clients get its state, then its block entity's update packet. Changes are gathered until the
     * packet goes out and it is built then, as the host builds it once a tick from the blocks changed meanwhile. Every
     * chunk of the stand-in counts as loaded, so every player of the level is sent it.
     */
    public void blockChanged(BlockPos pos) {
        BlockPos at = pos.immutable();
        if (level.players().isEmpty() || !changedBlocks.add(at)) return;
        broadcast(connection -> {
            changedBlocks.remove(at);
            BlockState state = level.getBlockState(at);
            connection.handleBlockUpdate(at, state);
            BlockEntity blockEntity = state.hasBlockEntity() ? level.getBlockEntity(at) : null;
            if (blockEntity != null && blockEntity.getUpdatePacket() instanceof ClientboundBlockEntityDataPacket packet)
                connection.handleBlockEntityData(packet);
        });
    }

    /** An entity joined the level: its players' clients make their copy of it (players have their own). */
    public void addEntity(Entity entity) {
        if (entity instanceof Player || entityMap.containsKey(entity)) return;
        Tracked tracked = new Tracked(entity);
        entityMap.put(entity, tracked);
        broadcast(tracked::sendPairingData);
    }

    /** An entity left the level: the clients remove their copy. */
    public void removeEntity(Entity entity) {
        if (entityMap.remove(entity) == null) return;
        int id = entity.getId();
        broadcast(connection -> connection.handleRemoveEntities(id));
    }

    /** After the level's tick: each tracked entity's changes since the last tick go to the clients. */
    public void tick() {
        for (Tracked tracked : List.copyOf(entityMap.values())) tracked.sendChanges();
    }

    /** Sends a packet of the host's to the clients of the level's players; what it does runs on delivery. */
    private void broadcast(Consumer<ClientPacketListener> packet) {
        for (ServerPlayer player : level.players())
            NetworkRegistry.sendHostPacket(player, PacketFlow.CLIENTBOUND, () -> packet.accept(Minecraft.getInstance().getConnection()));
    }

    /** What the clients were last sent of one entity. */
    private final class Tracked {
        private final Entity entity;
        private boolean paired;
        private Vec3 position;
        private float yRot;
        private float xRot;
        private Vec3 motion;
        private List<Integer> passengers;

        Tracked(Entity entity) {
            this.entity = entity;
        }

        /** The entity as it is when the pairing goes out: its type, ids, place and motion, synced data and passengers. */
        void sendPairingData(ClientPacketListener connection) {
            if (entity.isRemoved() || paired) return;
            paired = true;
            position = entity.position();
            yRot = entity.getYRot();
            xRot = entity.getXRot();
            motion = entity.getDeltaMovement();
            passengers = passengerIds();
            connection.handleAddEntity(entity.getType(), entity.getId(), entity.getUUID(), position, yRot, xRot, motion);
            List<SynchedEntityData.DataValue<?>> data = entity.getEntityData().getNonDefaultValues();
            if (!data.isEmpty()) connection.handleSetEntityData(entity.getId(), data);
            if (!passengers.isEmpty()) connection.handleSetEntityPassengers(entity.getId(), passengers);
        }

        void sendChanges() {
            if (!paired) return;
            int id = entity.getId();
            if (!entity.position().equals(position) || entity.getYRot() != yRot || entity.getXRot() != xRot) {
                Vec3 sentPosition = position = entity.position();
                float sentYRot = yRot = entity.getYRot(), sentXRot = xRot = entity.getXRot();
                broadcast(connection -> connection.handleTeleportEntity(id, sentPosition, sentYRot, sentXRot));
            }
            if (!entity.getDeltaMovement().equals(motion)) {
                Vec3 sentMotion = motion = entity.getDeltaMovement();
                broadcast(connection -> connection.handleSetEntityMotion(id, sentMotion));
            }
            List<SynchedEntityData.DataValue<?>> data = entity.getEntityData().packDirty();
            if (data != null) broadcast(connection -> connection.handleSetEntityData(id, data));
            List<Integer> riders = passengerIds();
            if (!riders.equals(passengers)) {
                passengers = riders;
                broadcast(connection -> connection.handleSetEntityPassengers(id, riders));
            }
        }

        private List<Integer> passengerIds() {
            return entity.getPassengers().stream().map(Entity::getId).toList();
        }
    }
}
