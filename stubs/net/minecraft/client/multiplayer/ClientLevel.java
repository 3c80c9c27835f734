// Stand-in for net.minecraft.client.multiplayer.ClientLevel (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

/** The client's copy of a level; its contents and rules come from Level. */
public class ClientLevel extends Level {
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    /** The server's time, as its time packet sets it on the client. */
    public void setGameTime(long time) {
        gameTime = time;
    }

    @Override
    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }

    /** The client level's entity tick: entities (passengers ride with their vehicle), then block entities with their client tickers. */
    @Override
    public void tickEntities() {
        super.tickEntities();
        tickBlockEntities();
    }

    public void addEntity(Entity entity) {
        addFreshEntity(entity);
    }

    public Iterable<Entity> entitiesForRendering() {
        return getAllEntities();
    }

    public void unload(LevelChunk chunk) {
    }

    public void onChunkLoaded(ChunkPos pos) {
    }
}
