// Stand-in for Minecraft's ServerLevel (not served by any registry): a server level with its chunk cache, players, saved data and tick.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        setRegistryAccess(server.registryAccess());
        this.chunkSource = new ServerChunkCache(this);
        this.dataStorage = new DimensionDataStorage(server.registryAccess());
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public ServerLevel getLevel() {
        return this;
    }

    public long getSeed() {
        return 0L;
    }

    @Override
    public boolean mayInteract(Player player, BlockPos pos) {
        return getWorldBorder().isWithinBounds(pos);
    }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Player player : super.players()) if (player instanceof ServerPlayer serverPlayer) players.add(serverPlayer);
        return players;
    }

    /** The changed block goes to the players' clients (ChunkMap). */
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        chunkSource.chunkMap.blockChanged(pos);
    }

    /** An entity added to the level is tracked for its players' clients (ChunkMap). */
    @Override
    public boolean addFreshEntity(Entity entity) {
        if (!super.addFreshEntity(entity)) return false;
        chunkSource.chunkMap.addEntity(entity);
        return true;
    }

    @Override
    protected void removeEntity(Entity entity) {
        super.removeEntity(entity);
        chunkSource.chunkMap.removeEntity(entity);
    }

    public Entity getEntity(UUID id) {
        return getEntityByUuid(id);
    }

    public boolean areEntitiesLoaded(long chunkPos) {
        return true;
    }

    public void addNewPlayer(ServerPlayer player) {
        addFreshEntity(player);
    }

    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        player.remove(reason);
    }

    /** Particles for the players of this level; nothing is sent by the stand-in. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                          double xOffset, double yOffset, double zOffset, double speed) {
        return players().size();
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean longDistance,
                                                              double x, double y, double z, int count,
                                                              double xOffset, double yOffset, double zOffset, double speed) {
        return player.level() == this;
    }

    /** One game tick: time, scheduled block ticks, block entities, entities, then what the tracked entities' clients are sent. */
    public void tick(BooleanSupplier hasTimeLeft) {
        gameTime++;
        runScheduledTicks();
        tickBlockEntities();
        tickEntities();
        chunkSource.chunkMap.tick();
    }

    /** A non-passenger entity's tick on the server: the entity, then its passengers ride. */
    @Override
    public void tickNonPassenger(Entity entity) {
        entity.tick();
        for (Entity passenger : entity.getPassengers()) if (!passenger.isRemoved()) passenger.rideTick();
    }

    /** Writes dirty saved data to its tags, as a save would. */
    public void save() {
        dataStorage.save();
    }
}
