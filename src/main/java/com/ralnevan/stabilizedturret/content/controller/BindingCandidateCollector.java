/*
 * Gathers block positions that could be bound to a controller and hands each to a visitor together
 * with the id of the sub-level holding it, or null for ordinary world chunks. collect runs only on
 * a server level. It first walks the loaded world chunks around the observer, then the loaded plot
 * chunks of selected sub-levels. For each chunk, scan reports every block entity position plus
 * every block without a block entity that nonEntityCandidate accepts.
 */
package com.ralnevan.stabilizedturret.content.controller;

import com.ralnevan.stabilizedturret.compat.schematic.SableSchematicGroupCompat;
import com.simibubi.create.content.contraptions.actors.seat.SeatBlock;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;

import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.Vec3;

final class BindingCandidateCollector {
    /**
     * Sub-level chunks are reported with that sub-level's UUID as the second visitor argument, and
     * world chunks with null, so the visitor can tell which coordinate space each position is in.
     */
    static void collect(
            Level level,
            BlockPos sourcePos,
            Vec3 observer,
            BiConsumer<BlockPos, UUID> visitor
    ) {
        if (!(level instanceof ServerLevel server)) {
            return;
        }

        // Scan the loaded world chunks within four chunks of the observer.
        int observerChunkX = BlockPos.containing(observer).getX() >> 4;
        int observerChunkZ = BlockPos.containing(observer).getZ() >> 4;
        // The inclusive bounds cover a 9 by 9 square of 81 chunk columns; getChunkNow returns null
        // for chunks that are not loaded instead of loading them.
        for (int x = observerChunkX - 4; x <= observerChunkX + 4; x++) {
            for (int z = observerChunkZ - 4; z <= observerChunkZ + 4; z++) {
                LevelChunk chunk = server.getChunkSource().getChunkNow(x, z);
                if (chunk != null) {
                    scan(chunk, null, visitor);
                }
            }
        }

        // The source's own sub-level and every sub-level in its connected group are scanned
        // whatever their distance; a source in the plain world has an empty group.
        SubLevel source = Sable.HELPER.getContaining(level, sourcePos);
        Set<UUID> related = source == null
                ? Set.of()
                : SableSchematicGroupCompat.connectedCameraGroup(server, source.getUniqueId());
        for (SubLevel sub : SubLevelContainer.getContainer(level).getAllSubLevels()) {
            if (sub.isRemoved()) {
                continue;
            }
            // Sub-levels outside the source's group are only scanned when valid and within range of the observer.
            if (sub != source && !related.contains(sub.getUniqueId())) {
                BoundingBox3dc b = sub.boundingBox();
                if (b.minX() > b.maxX() || b.minY() > b.maxY() || b.minZ() > b.maxZ()) {
                    continue;
                }
                // Clamping each coordinate gives the point of the box nearest the observer, and
                // 16,384 is 128 squared, so a sub-level is kept when any part lies within 128
                // blocks; e.g. observer x = 0 and a box spanning x 200 to 210 give a nearest x of
                // 200, a squared distance of at least 40,000, so it is skipped.
                double x = Math.clamp(observer.x, b.minX(), b.maxX());
                double y = Math.clamp(observer.y, b.minY(), b.maxY());
                double z = Math.clamp(observer.z, b.minZ(), b.maxZ());
                if (observer.distanceToSqr(x, y, z) > 16_384.0) {
                    continue;
                }
            }
            for (PlotChunkHolder holder : sub.getPlot().getLoadedChunks()) {
                scan(holder.getChunk(), sub.getUniqueId(), visitor);
            }
        }
    }

    /**
     * Reports block entity positions first, then scans block states; nonEntityCandidate rejects
     * states that have block entities, so the two passes never report the same position twice.
     */
    private static void scan(LevelChunk chunk, UUID body, BiConsumer<BlockPos, UUID> visitor) {
        for (BlockPos pos : chunk.getBlockEntitiesPos()) {
            visitor.accept(pos, body);
        }
        LevelChunkSection[] sections = chunk.getSections();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int s = 0; s < sections.length; s++) {
            LevelChunkSection section = sections[s];
            // maybeHas checks the section palette, so sections holding no accepted state skip the
            // 4,096-block loop entirely.
            if (section == null || section.hasOnlyAir()
                    || !section.maybeHas(BindingCandidateCollector::nonEntityCandidate)) {
                continue;
            }
            // Section Y times 16 gives the section's lowest block y, e.g. section Y -4 starts at
            // block y -64.
            int by = chunk.getSectionYFromSectionIndex(s) << 4;
            int bx = chunk.getPos().getMinBlockX();
            int bz = chunk.getPos().getMinBlockZ();
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        BlockState state = section.getBlockState(x, y, z);
                        if (nonEntityCandidate(state)) {
                            // The mutable cursor is reused for every block, so an immutable copy
                            // is handed out in case the visitor keeps the position.
                            visitor.accept(cursor.set(bx + x, by + y, bz + z).immutable(), body);
                        }
                    }
                }
            }
        }
    }

    /**
     * Accepts seat blocks and any block whose registry namespace is in a fixed list, but only for
     * states without a block entity, since those are already reported by the block entity pass.
     */
    private static boolean nonEntityCandidate(BlockState state) {
        if (state.isAir() || state.hasBlockEntity()) {
            return false;
        }
        if (state.getBlock() instanceof SeatBlock) {
            return true;
        }
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        String ns = id.getNamespace();
        return ns.equals("interiors")
                || ns.equals("create_flight_control")
                || ns.equals("createbigcannons")
                || ns.equals("mianbaos_modernwarfare")
                || ns.equals("drivebywire");
    }

    private BindingCandidateCollector() {
    }
}
