// Stand-in for Minecraft's ChunkMap (not served by any registry): which players see a chunk, and what their clients are
// sent of the level (changed blocks with their block entities' update packets; the tracked entities, which their
// ServerEntity sends), as the host's packets over the in-process connection; no chunks are stored on disk.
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

import com.google.common.collect.Sets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.network.ServerPlayerConnection;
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
    private final Map<Entity, TrackedEntity> entityMap = new LinkedHashMap<>();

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

    /** An entity joined the level: it is tracked, and the players in its range pair with it (players have their own). */
    public void addEntity(Entity entity) {
        if (entity instanceof Player || entityMap.containsKey(entity)) return;
        TrackedEntity tracked = new TrackedEntity(entity);
        entityMap.put(entity, tracked);
        for (ServerPlayer player : level.players()) tracked.updatePlayer(player);
    }

    /** An entity left the level: the clients that saw it remove their copy. */
    public void removeEntity(Entity entity) {
        TrackedEntity tracked = entityMap.remove(entity);
        if (tracked == null) return;
        for (ServerPlayerConnection connection : tracked.seenBy) tracked.serverEntity.removePairing(connection.getPlayer());
    }

    /**
     * After the level's tick: each tracked entity pairs with the players now in its range and unpairs the others, as the
     * host's tracker does, then sends its changes.
     */
    public void tick() {
        List<ServerPlayer> players = level.players();
        for (TrackedEntity tracked : List.copyOf(entityMap.values())) {
            for (ServerPlayer player : players) tracked.updatePlayer(player);
            tracked.serverEntity.sendChanges();
        }
    }

    /** Sends a packet of the host's to the clients of the level's players; what it does runs on delivery. */
    private void broadcast(Consumer<ClientPacketListener> packet) {
        for (ServerPlayer player : level.players())
            NetworkRegistry.sendHostPacket(player, PacketFlow.CLIENTBOUND, () -> packet.accept(Minecraft.getInstance().getConnection()));
    }

    /** One tracked entity: the players that see it, and its ServerEntity, which sends them what they see of it. */
    class TrackedEntity {
        private final ServerEntity serverEntity;
        private final Entity entity;
        private final Set<ServerPlayerConnection> seenBy = Sets.newIdentityHashSet();

        TrackedEntity(Entity entity) {
            this.entity = entity;
            this.serverEntity = new ServerEntity(level, entity, this::broadcast);
        }

        private void broadcast(Packet<?> packet) {
            for (ServerPlayerConnection connection : seenBy) connection.send(packet);
        }

        /** The player sees the entity while its horizontal distance is within the view range. */
        public void updatePlayer(ServerPlayer player) {
            if (player == entity) return;
            Vec3 offset = player.position().subtract(entity.position());
            double range = viewDistance * 16;
            if (offset.x * offset.x + offset.z * offset.z <= range * range && entity.broadcastToPlayer(player)) {
                if (seenBy.add(player.connection)) serverEntity.addPairing(player);
            } else if (seenBy.remove(player.connection)) {
                serverEntity.removePairing(player);
            }
        }
    }
}
