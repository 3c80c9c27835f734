/*
 * Switches off structure collision for chosen physics sub-levels in a server level by removing
 * their non-air chunk sections from the physics pipeline, and adds them back when they stop being
 * chosen. A weak per-level map records, for each suppressed sub-level id, the exact sub-level
 * object and the packed section positions already removed. Callers first compute the id set
 * (closure of the superstructure over fixed links, minus the carried pivot's closure), then pass
 * it to reconcile, which restores stale entries before suppressing the desired ones. Other code
 * queries the state by sub-level, plot chunk or contraption, and clear restores everything for a
 * level.
 */
package com.ralnevan.stabilizedturret.content.bearing;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.sublevel.KinematicContraption;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

public final class PitchStructureCollision {

    /**
     * Keys are weak, so a level that is no longer strongly referenced loses its entry; reconcile
     * also drops a level whose inner map becomes empty.
     */
    private static final Map<ServerLevel, Map<UUID, Suppressed>> DISABLED = new WeakHashMap<>();

    private PitchStructureCollision() {}

    /**
     * True only while the level has an inner map, which reconcile and clear remove once nothing is
     * suppressed.
     */
    static boolean hasOverrides(ServerLevel level) {
        return DISABLED.containsKey(level);
    }

    /**
     * Adjacency is followed only in the direction listed. Example: superstructure {A}, pivot {C},
     * edges A to B and B to C give {A,B,C} minus {C}, that is {A,B}.
     */
    static Set<UUID> selectBodies(Set<UUID> superstructure, Set<UUID> carriedPivot,
                                  Map<UUID, Set<UUID>> fixedAdjacency) {
        Set<UUID> selected = expand(superstructure, fixedAdjacency);
        selected.removeAll(expand(carriedPivot, fixedAdjacency));
        return selected;
    }

    /**
     * Breadth-first closure that includes the seeds; ids with no adjacency entry add nothing, and
     * the add check stops cycles from looping.
     */
    private static Set<UUID> expand(Set<UUID> seeds, Map<UUID, Set<UUID>> adjacency) {
        Set<UUID> closure = new HashSet<>(seeds);
        ArrayDeque<UUID> pending = new ArrayDeque<>(seeds);
        while (!pending.isEmpty()) {
            for (UUID next : adjacency.getOrDefault(pending.removeFirst(), Set.of())) {
                if (closure.add(next)) pending.addLast(next);
            }
        }
        return closure;
    }

    /**
     * Matches by object identity as well as id, so a different sub-level object under a stored id
     * reads as enabled; null or removed sub-levels are never disabled.
     */
    public static boolean isDisabled(ServerLevel level, SubLevel subLevel) {
        if (subLevel == null || subLevel.isRemoved()) return false;
        Map<UUID, Suppressed> active = DISABLED.get(level);
        Suppressed body = active == null ? null : active.get(subLevel.getUniqueId());
        return body != null && body.subLevel == subLevel;
    }

    public static boolean isPlotDisabled(ServerLevel level, int chunkX, int chunkZ) {
        // Chunks with no plot count as enabled.
        LevelPlot plot = SubLevelContainer.getContainer(level).getPlot(chunkX, chunkZ);
        return plot != null && isDisabled(level, plot.getSubLevel());
    }

    /**
     * Contraptions that are not entities are never disabled.
     */
    public static boolean isContraptionDisabled(ServerLevel level, KinematicContraption contraption) {
        return contraption instanceof Entity entity
                && isDisabled(level, Sable.HELPER.getContaining(entity));
    }

    static void reconcile(ServerLevel level, Set<UUID> desired) {
        // Returning here avoids creating an empty inner map when nothing is or will be suppressed.
        if (desired.isEmpty() && !DISABLED.containsKey(level)) return;
        Map<UUID, Suppressed> active = DISABLED.computeIfAbsent(level, unused -> new HashMap<>());
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        PhysicsPipeline pipeline = SubLevelPhysicsSystem.require(level).getPipeline();

        // Iterates a copy because entries are removed from the live map inside the loop.
        for (Map.Entry<UUID, Suppressed> entry : new ArrayList<>(active.entrySet())) {
            Suppressed body = entry.getValue();
            boolean current = desired.contains(entry.getKey())
                    && container.getSubLevel(entry.getKey()) == body.subLevel
                    && !body.subLevel.isRemoved();
            if (current) continue;
            active.remove(entry.getKey());
            // A body that was removed or replaced in the container is forgotten without touching
            // the pipeline.
            if (!body.subLevel.isRemoved() && container.getSubLevel(entry.getKey()) == body.subLevel) {
                restore(pipeline, body);
            }
        }

        for (UUID id : desired) {
            if (!(container.getSubLevel(id) instanceof ServerSubLevel subLevel) || subLevel.isRemoved()) continue;
            Suppressed body = active.get(id);
            boolean created = body == null;
            if (created) {
                body = new Suppressed(subLevel);
                active.put(id, body);
            }
            // Runs on every reconcile, not just the first, so sections from newly loaded chunks
            // are removed too; the recorded positions keep old ones from being removed twice.
            suppress(pipeline, body);
            // Contraptions are re-registered only when the body is first suppressed.
            if (created) refreshContraptions(pipeline, subLevel);
        }
        if (active.isEmpty()) DISABLED.remove(level);
    }

    static void clear(ServerLevel level) {
        if (!DISABLED.containsKey(level)) return;
        // Reconciling to an empty set restores every still-live body and drops the level's map.
        reconcile(level, Set.of());
        DISABLED.remove(level);
    }

    /**
     * Only sections whose packed position is new to the record are removed, and stats and wake-up
     * are sent only when at least one was.
     */
    private static void suppress(PhysicsPipeline pipeline, Suppressed body) {
        boolean changed = false;
        for (PlotChunkHolder holder : body.subLevel.getPlot().getLoadedChunks()) {
            LevelChunk chunk = holder.getChunk();
            LevelChunkSection[] sections = chunk.getSections();
            for (int i = 0; i < sections.length; i++) {
                if (sections[i] == null || sections[i].hasOnlyAir()) continue;
                int x = chunk.getPos().x;
                int y = chunk.getSectionYFromSectionIndex(i);
                int z = chunk.getPos().z;
                if (body.sections.add(SectionPos.asLong(x, y, z))) {
                    pipeline.handleChunkSectionRemoval(x, y, z);
                    changed = true;
                }
            }
        }
        if (changed) {
            pipeline.onStatsChanged(body.subLevel);
            pipeline.wakeUp(body.subLevel);
        }
    }

    private static void restore(PhysicsPipeline pipeline, Suppressed body) {
        // Bodies flagged to keep structure collision off stay without their sections.
        CompoundTag userData = body.subLevel.getUserDataTag();
        if (userData != null && userData.getBoolean("AstDisableStructureCollision")) return;
        // Re-adds every non-air section of the loaded chunks, not only the ones recorded as
        // removed.
        for (PlotChunkHolder holder : body.subLevel.getPlot().getLoadedChunks()) {
            LevelChunk chunk = holder.getChunk();
            LevelChunkSection[] sections = chunk.getSections();
            for (int i = 0; i < sections.length; i++) {
                if (sections[i] == null || sections[i].hasOnlyAir()) continue;
                pipeline.handleChunkSectionAddition(sections[i], chunk.getPos().x,
                        chunk.getSectionYFromSectionIndex(i), chunk.getPos().z, true);
            }
        }
        pipeline.onStatsChanged(body.subLevel);
        pipeline.wakeUp(body.subLevel);
        refreshContraptions(pipeline, body.subLevel);
    }

    private static void refreshContraptions(PhysicsPipeline pipeline, ServerSubLevel subLevel) {
        // Walks a copy of the plot's contraptions; each valid one is removed and added again so
        // the pipeline registers it afresh, while invalid ones are left alone.
        for (KinematicContraption contraption : new ArrayList<>(subLevel.getPlot().getContraptions())) {
            if (!contraption.sable$isValid()) continue;
            pipeline.remove(contraption);
            pipeline.add(contraption);
        }
    }

    /**
     * Record of one suppressed body; its section set only grows and is discarded with the entry on
     * restore.
     */
    private static final class Suppressed {
        final ServerSubLevel subLevel;
        final Set<Long> sections = new HashSet<>();
        Suppressed(ServerSubLevel subLevel) { this.subLevel = subLevel; }
    }
}
