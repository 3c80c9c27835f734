/*
 * Samples each non-empty 16-block section of a sub-level body into an 18-cubed grid with a
 * one-block border, and keeps one map of results per level. sections lists the keys to sample.
 * sample reads every cell through the body's plot chunks, classifies and hashes it, and returns
 * the cached Section when the hash is unchanged. view then exposes a Section as a block getter
 * backed by the captured states.
 */
package com.ralnevan.stabilizedturret.client.preview;

import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;

/**
 * Captures loaded sub-level section blocks and retains the resulting immutable models.
 */
public final class StructureHullCache {
    /**
     * Coordinates are in section units, so origin shifts each one by 4: section (2,-1,0) starts at
     * block (32,-16,0).
     */
    public record SectionKey(java.util.UUID body, int x, int y, int z) { public net.minecraft.core.BlockPos origin() { return new net.minecraft.core.BlockPos(x << 4, y << 4, z << 4); } }
    public record ModelBlock(net.minecraft.core.BlockPos pos, BlockState state, boolean opaque) { }
    /**
     * states and materials span the full 18-cubed grid including the border and are indexed by
     * VoxelPreviewMesher.index, while blocks holds only interior non-air cells, so weight counts
     * those alone.
     */
    public record Section(SectionKey key, long fingerprint, List<ModelBlock> blocks, BlockState[] states, byte[] materials) { public int weight() { return blocks.size(); } public BlockAndTintGetter view(Level level, boolean opaque) { return new ModelView(level, this, opaque); } }

    /**
     * Each per-level map uses access order, so every get or put moves that key to the end of
     * iteration order.
     */
    private static final Map<Level, LinkedHashMap<SectionKey, Section>> WORLDS = new WeakHashMap<>();

    private StructureHullCache() { }

    public static void clear() { WORLDS.clear(); }

    public static List<SectionKey> sections(SubLevel body) {
        List<SectionKey> keys = new ArrayList<>();
        for (PlotChunkHolder holder : body.getPlot().getLoadedChunks()) {
            LevelChunk chunk = holder.getChunk(); LevelChunkSection[] sections = chunk.getSections();
            // Null and all-air sections get no key, and the section Y comes from the array index
            // through the chunk.
            for (int index = 0; index < sections.length; index++) if (sections[index] != null && !sections[index].hasOnlyAir()) keys.add(new SectionKey(body.getUniqueId(), chunk.getPos().x, chunk.getSectionYFromSectionIndex(index), chunk.getPos().z));
        }
        return keys;
    }

    public static Section previous(Level level, SectionKey key) { return cache(level).get(key); }
    private static LinkedHashMap<SectionKey, Section> cache(Level level) { return WORLDS.computeIfAbsent(level, ignored -> new LinkedHashMap<>(64, 0.75F, true)); }

    /** Samples the section with a one-block border and returns the cached section when its fingerprint is unchanged. */
    public static Section sample(Level level, SubLevel body, SectionKey key, StructurePreviewMaterials relevance) {
        byte[] occupancy = new byte[VoxelPreviewMesher.SIZE * VoxelPreviewMesher.SIZE * VoxelPreviewMesher.SIZE]; BlockState[] states = new BlockState[occupancy.length]; List<ModelBlock> blocks = new ArrayList<>();
        Map<ChunkPos, LevelChunk> chunks = new HashMap<>(); BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos(); long fingerprint = 0xcbf29ce484222325L;
        for (int x = 0; x < VoxelPreviewMesher.SIZE; x++) for (int z = 0; z < VoxelPreviewMesher.SIZE; z++) {
            // Array index 0 is one block before the section origin: with key.x = 2, x = 0 gives
            // worldX 31 and x = 17 gives 48, so the border reads neighbouring chunks.
            int worldX = (key.x << 4) + x - 1; int worldZ = (key.z << 4) + z - 1; ChunkPos chunkPos = new ChunkPos(worldX >> 4, worldZ >> 4);
            // containsKey is used instead of a null check so a chunk the plot returns as null is
            // still fetched only once.
            if (!chunks.containsKey(chunkPos)) chunks.put(chunkPos, body.getPlot().getChunk(body.getPlot().toLocal(chunkPos)));
            LevelChunk chunk = chunks.get(chunkPos);
            for (int y = 0; y < VoxelPreviewMesher.SIZE; y++) {
                mutable.set(worldX, (key.y << 4) + y - 1, worldZ); int cell = VoxelPreviewMesher.index(x, y, z);
                // -1 not loaded, 0 air, 1 context block, 2 opaque hull block
                BlockState state = chunk == null ? null : chunk.getBlockState(mutable); byte value = state == null ? (byte) -1 : state.isAir() ? 0 : (byte) (relevance.opaque(key.body(), mutable) || StructurePreviewMaterials.fireControlBlock(net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(state.getBlock())) ? 2 : 1); occupancy[cell] = value; states[cell] = state;
                // Both the block id and the classified value are folded into the hash, with -1 for
                // an unloaded cell, so a change in relevance alone also changes the fingerprint.
                fingerprint = (fingerprint ^ (state == null ? -1 : net.minecraft.world.level.block.Block.getId(state))) * 1099511628211L; fingerprint = (fingerprint ^ value) * 1099511628211L;
                // Only cells 1 to 16 on every axis belong to the section; border cells feed
                // occupancy and states but never become ModelBlocks.
                if (value > 0 && x > 0 && x < 17 && y > 0 && y < 17 && z > 0 && z < 17) blocks.add(new ModelBlock(mutable.immutable(), state, value == 2));
            }
        }
        // Sampling always runs first; on a matching hash the fresh arrays are dropped and the
        // earlier Section instance is returned.
        LinkedHashMap<SectionKey, Section> world = cache(level); Section previous = world.get(key); if (previous != null && previous.fingerprint == fingerprint) return previous;
        Section section = new Section(key, fingerprint, List.copyOf(blocks), states, occupancy); world.put(key, section); return section;
    }

    private record ModelView(Level level, Section section, boolean opaque) implements BlockAndTintGetter {
        /**
         * Positions shift by +1 into array space, so the section origin reads cell (1,1,1).
         * Anything beyond the border reads as air and an unloaded cell as barrier. In opaque mode,
         * context cells (material 1) read as air.
         */
        @Override public BlockState getBlockState(BlockPos pos) { int x = pos.getX() - (section.key.x << 4) + 1, y = pos.getY() - (section.key.y << 4) + 1, z = pos.getZ() - (section.key.z << 4) + 1; if (x < 0 || x >= VoxelPreviewMesher.SIZE || y < 0 || y >= VoxelPreviewMesher.SIZE || z < 0 || z >= VoxelPreviewMesher.SIZE) return Blocks.AIR.defaultBlockState(); int index = VoxelPreviewMesher.index(x, y, z); if (section.states[index] == null) return Blocks.BARRIER.defaultBlockState(); return opaque && section.materials[index] == 1 ? Blocks.AIR.defaultBlockState() : section.states[index]; }
        @Override public BlockEntity getBlockEntity(BlockPos pos) { return level.getBlockEntity(pos); }
        /**
         * Fluids follow the filtered state, so a hidden context block hides its fluid too.
         */
        @Override public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }
        /**
         * A constant 1.0 removes directional face shading.
         */
        @Override public float getShade(Direction direction, boolean shaded) { return 1.0F; }
        @Override public LevelLightEngine getLightEngine() { return level.getLightEngine(); }
        @Override public int getBlockTint(BlockPos pos, net.minecraft.world.level.ColorResolver resolver) { return level.getBlockTint(pos, resolver); }
        @Override public int getHeight() { return level.getHeight(); }
        @Override public int getMinBuildHeight() { return level.getMinBuildHeight(); }
    }
}
