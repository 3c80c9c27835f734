// Stand-in for Minecraft's Level (not served by any registry): holds the block states, block entities and entities put in it; ticks block entities, scheduled block ticks and entities; runs explosions. No lighting, world generation or physics.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityInLevelCallback;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

public abstract class Level implements LevelAccessor, AutoCloseable {
    private static final ResourceKey<net.minecraft.core.Registry<Level>> DIMENSION_REGISTRY =
            ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("dimension"));
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(DIMENSION_REGISTRY, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(DIMENSION_REGISTRY, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(DIMENSION_REGISTRY, ResourceLocation.withDefaultNamespace("the_end"));
    public static final int MAX_LEVEL_SIZE = 30000000;

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final WorldBorder worldBorder = new WorldBorder();
    private final GameRules gameRules = new GameRules();
    private final Map<Long, LevelChunk> chunks = new LinkedHashMap<>();
    private final Map<Integer, Entity> entitiesById = new LinkedHashMap<>();
    private final Map<UUID, Entity> entitiesByUuid = new HashMap<>();
    private final List<Player> players = new ArrayList<>();
    private final List<BlockEntity> pendingBlockEntityLoads = new ArrayList<>();
    private final List<ScheduledTick> scheduledTicks = new ArrayList<>();
    private final ChunkSource defaultChunkSource = new ChunkSource() {
        @Override
        public Level getLevel() {
            return Level.this;
        }
    };
    /** NeoForge: while true, setBlock records a snapshot for each change and leaves notification to the caller. */
    public boolean captureBlockSnapshots;
    public boolean restoringBlockSnapshots;
    public final ArrayList<BlockSnapshot> capturedBlockSnapshots = new ArrayList<>();
    private RegistryAccess registryAccess = RegistryAccess.EMPTY;
    private DamageSources damageSources;
    protected long gameTime;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this(dimension, DimensionType.OVERWORLD, isClientSide);
    }

    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType, boolean isClientSide) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.isClientSide = isClientSide;
    }

    // ---- identity ----

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public DimensionType dimensionType() {
        return dimensionType;
    }

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    @Override
    public MinecraftServer getServer() {
        return null;
    }

    /** The recipes its server loaded; a level with no server (the client's: no recipes are sent to it here) has none. */
    public RecipeManager getRecipeManager() {
        return getServer() != null ? getServer().getRecipeManager() : new RecipeManager();
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    protected void setRegistryAccess(RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
        this.damageSources = null;
    }

    public DamageSources damageSources() {
        if (damageSources == null) damageSources = new DamageSources(registryAccess());
        return damageSources;
    }

    @Override
    public RandomSource getRandom() {
        return random;
    }

    @Override
    public long getGameTime() {
        return gameTime;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    // ---- height and bounds ----

    @Override
    public int getHeight() {
        return dimensionType.height();
    }

    @Override
    public int getMinBuildHeight() {
        return dimensionType.minY();
    }

    public boolean isInWorldBounds(BlockPos pos) {
        return !isOutsideBuildHeight(pos) && isInWorldBoundsHorizontal(pos);
    }

    public static boolean isInSpawnableBounds(BlockPos pos) {
        return pos.getY() >= -20000000 && pos.getY() < 20000000 && isInWorldBoundsHorizontal(pos);
    }

    private static boolean isInWorldBoundsHorizontal(BlockPos pos) {
        return pos.getX() >= -MAX_LEVEL_SIZE && pos.getZ() >= -MAX_LEVEL_SIZE && pos.getX() < MAX_LEVEL_SIZE && pos.getZ() < MAX_LEVEL_SIZE;
    }

    public int getHeight(Heightmap.Types type, int x, int z) {
        // The game answers sea level plus one beyond the horizontal world limit, and the minimum
        // build height for a chunk that is not loaded. Here the chunk is always made and read.
        return getChunk(x >> 4, z >> 4).getHeight(type, x & 15, z & 15) + 1;
    }

    public boolean mayInteract(Player player, BlockPos pos) {
        return true;
    }

    // ---- chunks ----

    public ChunkSource getChunkSource() {
        return defaultChunkSource;
    }

    /** Every chunk of a stand-in level counts as loaded; an empty one is made on first use. */
    @Override
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(ChunkPos.asLong(chunkX, chunkZ), key -> new LevelChunk(this, new ChunkPos(chunkX, chunkZ)));
    }

    public LevelChunk getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean load) {
        return getChunk(chunkX, chunkZ);
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        return true;
    }

    public boolean isLoaded(BlockPos pos) {
        return isInWorldBounds(pos);
    }

    /** The chunks made so far. */
    public java.util.Collection<LevelChunk> loadedChunks() {
        return java.util.Collections.unmodifiableCollection(chunks.values());
    }

    // ---- blocks ----

    /** Reading does not make a chunk: a chunk never written to holds only air. */
    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Above or below the build height this gives plain air. The game gives void air there,
        // which some code tells apart from air.
        LevelChunk chunk = isOutsideBuildHeight(pos) ? null : chunks.get(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4));
        return chunk == null ? net.minecraft.world.level.block.Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) return false;
        LevelChunk chunk = getChunkAt(pos);
        BlockSnapshot snapshot = null;
        if (captureBlockSnapshots && !isClientSide) {
            snapshot = BlockSnapshot.create(this, pos, flags);
            capturedBlockSnapshots.add(snapshot);
        }
        BlockState old = chunk.setBlockState(pos, state, (flags & Block.UPDATE_MOVE_BY_PISTON) != 0);
        if (old == null) {
            if (snapshot != null) capturedBlockSnapshots.remove(snapshot);
            return false;
        }
        if (snapshot == null) markAndNotifyBlock(pos, chunk, old, state, flags, recursionLeft);
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    /** NeoForge: the notifications that follow a block change. */
    public void markAndNotifyBlock(BlockPos pos, LevelChunk chunk, BlockState oldState, BlockState newState, int flags, int recursionLeft) {
        // Unlike the game, this leaves out the comparator output update after a neighbour update,
        // the indirect neighbour shape updates and both onBlockStateChange hooks. The client sync
        // also ignores UPDATE_INVISIBLE and chunk status.
        BlockState now = getBlockState(pos);
        if (now != newState) return;
        if ((flags & Block.UPDATE_CLIENTS) != 0) sendBlockUpdated(pos, oldState, newState, flags);
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) blockUpdated(pos, oldState.getBlock());
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0)
            updateNeighbourShapes(pos, newState, flags & ~(Block.UPDATE_NEIGHBORS | Block.UPDATE_SUPPRESS_DROPS), recursionLeft - 1);
    }

    private void updateNeighbourShapes(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        // The game visits neighbours in its shape-update order (west, east, north, south, down,
        // up) and destroys blocks only on the server. Here the order is Direction.values(), and a
        // client level destroys too.
        for (Direction direction : Direction.values()) {
            BlockPos neighborPos = pos.relative(direction);
            BlockState neighbor = getBlockState(neighborPos);
            BlockState updated = neighbor.updateShape(direction.getOpposite(), state, this, neighborPos, pos);
            if (updated == neighbor) continue;
            if (updated.isAir()) {
                if (!neighbor.isAir()) destroyBlock(neighborPos, (flags & Block.UPDATE_SUPPRESS_DROPS) == 0, null, recursionLeft);
            } else {
                setBlock(neighborPos, updated, flags & ~Block.UPDATE_SUPPRESS_DROPS, recursionLeft);
            }
        }
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        return setBlock(pos, getFluidState(pos).createLegacyBlock(),
                Block.UPDATE_ALL | (movedByPiston ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    @Override
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity entity, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        FluidState fluid = getFluidState(pos);
        if (dropBlock) {
            BlockEntity blockEntity = state.hasBlockEntity() ? getBlockEntity(pos) : null;
            Block.dropResources(state, this, pos, blockEntity, entity, ItemStack.EMPTY);
        }
        return setBlock(pos, fluid.createLegacyBlock(), Block.UPDATE_ALL, recursionLeft);
    }

    /** Client sync of a block change: the server level sends it to its players; a client level has no one to send it to. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    @Override
    public void blockUpdated(BlockPos pos, Block block) {
        updateNeighborsAt(pos, block);
    }

    public void updateNeighborsAt(BlockPos pos, Block block) {
        // The game queues these through its neighbour updater, with its own direction order and a
        // chain limit, after posting NeoForge's neighbour-notify event. Here each neighbour is
        // told at once, in Direction.values() order, recursing directly.
        for (Direction direction : Direction.values()) neighborChanged(pos.relative(direction), block, pos);
    }

    public void neighborChanged(BlockPos pos, Block neighborBlock, BlockPos neighborPos) {
        if (isClientSide) return;
        getBlockState(pos).handleNeighborChanged(this, pos, neighborBlock, neighborPos, false);
    }

    public int getSignal(BlockPos pos, Direction direction) {
        // Unlike the game, a redstone-conducting block does not also pass on the strongest direct
        // signal reaching it. Only the state's own signal is read.
        return getBlockState(pos).getSignal(this, pos, direction);
    }

    public boolean hasSignal(BlockPos pos, Direction direction) {
        return getSignal(pos, direction) > 0;
    }

    public boolean hasNeighborSignal(BlockPos pos) {
        for (Direction direction : Direction.values()) if (getSignal(pos.relative(direction), direction) > 0) return true;
        return false;
    }

    public boolean isUnobstructed(BlockState state, BlockPos pos, CollisionContext context) {
        VoxelShape shape = state.getCollisionShape(this, pos, context);
        if (shape.isEmpty()) return true;
        // Tests entity boxes against the shape's overall bounds, where the game tests the shape
        // itself. An L-shaped or hollow shape counts as blocked here by entities standing in its
        // gaps.
        AABB box = shape.bounds().move(pos);
        for (Entity entity : entitiesById.values())
            if (!entity.isRemoved() && entity.blocksBuilding && entity.getBoundingBox().intersects(box)) return false;
        return true;
    }

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        // The game ignores a second tick for a block and position already scheduled. Here each
        // call adds one, so both run.
        scheduledTicks.add(new ScheduledTick(pos.immutable(), block, gameTime + delay));
    }

    // ---- block entities ----

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        LevelChunk chunk = isOutsideBuildHeight(pos) ? null : chunks.get(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4));
        return chunk == null ? null : chunk.getBlockEntity(pos);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        if (isOutsideBuildHeight(pos)) return;
        getChunkAt(pos).addAndRegisterBlockEntity(blockEntity);
    }

    public void removeBlockEntity(BlockPos pos) {
        if (!isOutsideBuildHeight(pos)) getChunkAt(pos).removeBlockEntity(pos);
    }

    public void blockEntityChanged(BlockPos pos) {
        if (!isOutsideBuildHeight(pos)) getChunkAt(pos).setUnsaved(true);
    }

    /** The block entity's onLoad runs at the start of the next block entity tick, as in the game. */
    public void queueBlockEntityLoad(BlockEntity blockEntity) {
        pendingBlockEntityLoads.add(blockEntity);
    }

    protected void tickBlockEntities() {
        List<BlockEntity> loading = new ArrayList<>(pendingBlockEntityLoads);
        pendingBlockEntityLoads.clear();
        for (BlockEntity blockEntity : loading) if (!blockEntity.isRemoved()) blockEntity.onLoad();
        for (LevelChunk chunk : new ArrayList<>(chunks.values()))
            for (BlockEntity blockEntity : new ArrayList<>(chunk.getBlockEntities().values()))
                if (!blockEntity.isRemoved()) tickBlockEntity(blockEntity, blockEntity.getType());
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tickBlockEntity(BlockEntity blockEntity, BlockEntityType<T> type) {
        BlockState state = getBlockState(blockEntity.getBlockPos());
        if (!type.isValid(state)) return;
        BlockEntityTicker<T> ticker = state.getTicker(this, type);
        if (ticker != null) ticker.tick(this, blockEntity.getBlockPos(), state, (T) blockEntity);
    }

    protected void runScheduledTicks() {
        List<ScheduledTick> due = new ArrayList<>();
        for (Iterator<ScheduledTick> it = scheduledTicks.iterator(); it.hasNext(); ) {
            ScheduledTick tick = it.next();
            if (tick.due <= gameTime) {
                due.add(tick);
                it.remove();
            }
        }
        for (ScheduledTick tick : due) {
            BlockState state = getBlockState(tick.pos);
            if (state.is(tick.block) && this instanceof net.minecraft.server.level.ServerLevel server)
                state.tick(server, tick.pos, random);
        }
    }

    private record ScheduledTick(BlockPos pos, Block block, long due) {
    }

    // ---- entities ----

    @Override
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entitiesByUuid.containsKey(entity.getUUID())) return false;
        entity.setLevel(this);
        if (NeoForge.EVENT_BUS.post(
                new EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        entitiesById.put(entity.getId(), entity);
        entitiesByUuid.put(entity.getUUID(), entity);
        if (entity instanceof Player player) players.add(player);
        entity.setLevelCallback(new EntityInLevelCallback() {
            @Override
            public void onMove() {
            }

            @Override
            public void onRemove(Entity.RemovalReason reason) {
                removeEntity(entity);
            }
        });
        entity.onAddedToLevel();
        return true;
    }

    protected void removeEntity(Entity entity) {
        entitiesById.remove(entity.getId(), entity);
        entitiesByUuid.remove(entity.getUUID(), entity);
        players.remove(entity);
        entity.setLevelCallback(EntityInLevelCallback.NULL);
        NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
        entity.onRemovedFromLevel();
    }

    public Entity getEntity(int id) {
        return entitiesById.get(id);
    }

    protected Entity getEntityByUuid(UUID id) {
        return entitiesByUuid.get(id);
    }

    /** Every entity in the level. */
    public Iterable<Entity> getAllEntities() {
        return List.copyOf(entitiesById.values());
    }

    public List<? extends Player> players() {
        return players;
    }

    public Player getPlayerByUUID(UUID id) {
        for (Player player : players) if (player.getUUID().equals(id)) return player;
        return null;
    }

    public List<Entity> getEntities(Entity except, AABB box) {
        return getEntities(except, box, entity -> true);
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> result = new ArrayList<>();
        for (Entity entity : entitiesById.values())
            if (entity != except && !entity.isRemoved() && entity.getBoundingBox().intersects(box) && predicate.test(entity))
                result.add(entity);
        return result;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, entity -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate) {
        List<T> result = new ArrayList<>();
        for (Entity entity : entitiesById.values())
            if (type.isInstance(entity) && !entity.isRemoved() && entity.getBoundingBox().intersects(box)) {
                T cast = type.cast(entity);
                if (predicate.test(cast)) result.add(cast);
            }
        return result;
    }

    protected void tickEntities() {
        for (Entity entity : List.copyOf(entitiesById.values())) {
            if (entity.isRemoved()) continue;
            if (entity.isPassenger()) continue;
            tickNonPassenger(entity);
        }
    }

    protected void tickNonPassenger(Entity entity) {
        entity.tick();
        for (Entity passenger : entity.getPassengers()) if (!passenger.isRemoved()) passenger.rideTick();
    }

    // ---- effects (nothing is drawn or played by the stand-in) ----

    @Override
    public void playSound(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playSound(Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playSound(Player player, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
    }

    public void playSound(Player player, Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
    }

    public void playLocalSound(BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
    }

    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
    }

    public void addParticle(ParticleOptions particle, boolean force, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
    }

    public void addAlwaysVisibleParticle(ParticleOptions particle, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
    }

    public void addAlwaysVisibleParticle(ParticleOptions particle, boolean ignoreRange, double x, double y, double z,
                                         double xSpeed, double ySpeed, double zSpeed) {
    }

    public void gameEvent(Entity entity, Holder<GameEvent> event, BlockPos pos) {
    }

    public Explosion explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        return explode(source, null, null, x, y, z, radius, false, interaction);
    }

    public Explosion explode(Entity source, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        return explode(source, null, null, x, y, z, radius, fire, interaction);
    }

    /** Posts ExplosionEvent.Start; unless it is cancelled the explosion breaks blocks and hurts entities. */
    public Explosion explode(Entity source, DamageSource damageSource, ExplosionDamageCalculator calculator,
                             double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        // The game maps BLOCK, MOB and TNT through their drop-decay game rules to
        // DESTROY_WITH_DECAY or DESTROY, and MOB to KEEP when mob griefing is off. Here all three
        // give DESTROY.
        Explosion.BlockInteraction blocks = switch (interaction) {
            case NONE -> Explosion.BlockInteraction.KEEP;
            case TRIGGER -> Explosion.BlockInteraction.TRIGGER_BLOCK;
            default -> Explosion.BlockInteraction.DESTROY;
        };
        Explosion explosion = new Explosion(this, source, damageSource, calculator, x, y, z, radius, fire, blocks, null, null, null);
        if (NeoForge.EVENT_BUS.post(new ExplosionEvent.Start(this, explosion)).isCanceled()) return explosion;
        explosion.explode();
        explosion.finalizeExplosion(false);
        return explosion;
    }

    // ---- client-side reading ----

    @Override
    public float getShade(Direction direction, boolean shade) {
        // Always uses these values. The game's client level, in a dimension with constant ambient
        // light, gives 0.9 for up, down and unshaded faces.
        if (!shade) return 1.0F;
        return switch (direction) {
            case DOWN -> 0.5F;
            case UP -> 1.0F;
            case NORTH, SOUTH -> 0.8F;
            case WEST, EAST -> 0.6F;
        };
    }

    @Override
    public LevelLightEngine getLightEngine() {
        return getChunkSource().getLightEngine();
    }

    @Override
    public int getBlockTint(BlockPos pos, ColorResolver resolver) {
        // Always white, and the resolver is ignored. The game blends the resolver's colour over
        // nearby biomes.
        return 0xFFFFFF;
    }

    @Override
    public void close() {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + dimension.location() + "]";
    }

    public enum ExplosionInteraction {
        NONE,
        BLOCK,
        MOB,
        TNT,
        TRIGGER
    }
}
