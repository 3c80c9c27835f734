// Stand-in for Minecraft's LevelChunk (not served by any registry): the block states and block entities of one 16x16 column.
package net.minecraft.world.level.chunk;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;

public class LevelChunk implements LevelHeightAccessor {
    private final Level level;
    private final ChunkPos chunkPos;
    private final LevelChunkSection[] sections;
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private boolean unsaved;

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.chunkPos = pos;
        this.sections = new LevelChunkSection[level.getSectionsCount()];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection();
    }

    public Level getLevel() {
        return level;
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    @Override
    public int getHeight() {
        return level.getHeight();
    }

    @Override
    public int getMinBuildHeight() {
        return level.getMinBuildHeight();
    }

    public LevelChunkSection[] getSections() {
        return sections;
    }

    public LevelChunkSection getSection(int index) {
        return sections[index];
    }

    public BlockState getBlockState(BlockPos pos) {
        int index = getSectionIndex(pos.getY());
        if (index < 0 || index >= sections.length) return Blocks.AIR.defaultBlockState();
        return sections[index].getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }

    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /**
     * Stores the state, runs the old block's onRemove and the new block's onPlace on the server,
     * and makes or updates the block entity. Returns the old state, or null when nothing changed.
     */
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean movedByPiston) {
        int index = getSectionIndex(pos.getY());
        if (index < 0 || index >= sections.length) return null;
        LevelChunkSection section = sections[index];
        if (section.hasOnlyAir() && state.isAir()) return null;
        int x = pos.getX() & 15, y = pos.getY() & 15, z = pos.getZ() & 15;
        BlockState old = section.setBlockState(x, y, z, state);
        if (old == state) return null;
        // Unlike Minecraft, this stub updates no heightmaps or light and does not refresh the
        // block entity ticker after a change; getHeight below scans the sections instead of
        // reading heightmaps.
        Block block = state.getBlock();
        boolean hadBlockEntity = old.hasBlockEntity();
        if (!level.isClientSide) old.onRemove(level, pos, state, movedByPiston);
        else if (!old.is(block) && hadBlockEntity) removeBlockEntity(pos);
        if (!section.getBlockState(x, y, z).is(block)) return null;
        if (!level.isClientSide && !level.captureBlockSnapshots) state.onPlace(level, pos, old, movedByPiston);
        if (state.hasBlockEntity()) {
            BlockEntity blockEntity = getBlockEntity(pos);
            if (blockEntity == null) {
                blockEntity = ((EntityBlock) block).newBlockEntity(pos.immutable(), state);
                if (blockEntity != null) addAndRegisterBlockEntity(blockEntity);
            } else {
                blockEntity.setBlockState(state);
            }
        }
        unsaved = true;
        return old;
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return Collections.unmodifiableMap(blockEntities);
    }

    public Set<BlockPos> getBlockEntitiesPos() {
        return Set.copyOf(blockEntities.keySet());
    }

    public void addAndRegisterBlockEntity(BlockEntity blockEntity) {
        setBlockEntity(blockEntity);
        level.queueBlockEntityLoad(blockEntity);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        // Minecraft logs a warning when it skips a block entity whose block state has none; this
        // stub returns without a word.
        if (!getBlockState(pos).hasBlockEntity()) return;
        blockEntity.setLevel(level);
        blockEntity.clearRemoved();
        BlockEntity previous = blockEntities.put(pos.immutable(), blockEntity);
        if (previous != null && previous != blockEntity) previous.setRemoved();
        unsaved = true;
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity removed = blockEntities.remove(pos);
        if (removed != null) removed.setRemoved();
    }

    /** Block y of the highest block matching the heightmap type, or one below the floor if none. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int baseX = chunkPos.getMinBlockX() + (x & 15), baseZ = chunkPos.getMinBlockZ() + (z & 15);
        for (int index = sections.length - 1; index >= 0; index--) {
            if (sections[index].hasOnlyAir()) continue;
            int sectionBottom = getSectionYFromSectionIndex(index) << 4;
            for (int y = sectionBottom + 15; y >= sectionBottom; y--)
                if (type.isOpaque().test(getBlockState(cursor.set(baseX, y, baseZ)))) return y;
        }
        return getMinBuildHeight() - 1;
    }

    public void setUnsaved(boolean unsaved) {
        this.unsaved = unsaved;
    }

    /** Client chunk packets carry no data in the stand-in. */
    public void replaceWithPacketData(FriendlyByteBuf buffer, CompoundTag heightmaps,
                                      Consumer<ClientboundLevelChunkPacketData.BlockEntityTagOutput> blockEntities) {
    }

    /** Biomes are not kept by the stand-in. */
    public void replaceBiomes(FriendlyByteBuf buffer) {
    }
}
