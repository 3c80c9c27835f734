/*
 * Groups the loaded sub-levels into connected sets with a union-find and caches the result for
 * each root level over a short tick window. The union is first fed by each sub-level's connected
 * chain and by assembled swivel bearings whose carried sub-level is loaded. That grouping is
 * snapshotted as the physical map, and then sub-levels whose finite bounding boxes overlap are
 * merged into the same union to build the wider map. Both public queries read through topology,
 * which rebuilds only when the cached entry is stale or the set of loaded ids has changed.
 */
package com.ralnevan.stabilizedturret.content.iff;

import dev.ryanhcode.sable.api.SubLevelHelper;
import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * Cached topology query over loaded sub-levels. Physical plot linkage plus swivel bearing
 * attachment form the structural components; overlapping axis-aligned sub-level bounds
 * additionally join members into the same group.
 */
public final class IffStructureTopology {
    /**
     * A cached entry is reused while now - gameTime is 0 or 1: built at tick 100, it serves ticks
     * 100 and 101 and is rebuilt at 102.
     */
    private static final long CACHE_TICKS = 2L;
    /**
     * Boxes must interpenetrate by more than this on every axis, so faces that only touch never
     * join a group.
     */
    private static final double OVERLAP_EPSILON = 1.0e-6;
    /**
     * Keyed weakly by root level so entries for dropped levels can be collected; WeakHashMap is
     * not synchronized, so every access locks the map itself.
     */
    private static final Map<Level, CachedTopology> CACHE = new WeakHashMap<>();

    /**
     * Returns the union of the wider groups of all given ids; an id missing from the map, such as
     * one not loaded, contributes only itself, and null or empty input gives an empty immutable
     * set.
     */
    public static Set<UUID> expand(final Level level, final Set<UUID> ids) {
        if (level == null || ids == null || ids.isEmpty()) return Set.of();
        final Map<UUID, Set<UUID>> byMember = topology(level).byMember;
        final Set<UUID> result = new HashSet<>();
        for (final UUID id : ids) result.addAll(byMember.getOrDefault(id, Set.of(id)));
        return Set.copyOf(result);
    }

    /** Physically assembled component only; bounding-box overlap is excluded. */
    public static Set<UUID> physicallyConnected(final Level level, final UUID id) {
        // Reads the snapshot taken before bounding-box merging; an unknown id yields a singleton
        // of itself.
        return topology(level).connectedByMember.getOrDefault(id, Set.of(id));
    }

    private static CachedTopology topology(final Level level) {
        // The cache key is the container's level, so queries made through any level that resolves
        // to the same container share one entry.
        final Level root = SubLevelContainer.getContainer(level).getLevel();
        final long now = root.getGameTime();
        // Null and removed sub-levels are dropped before any grouping, so they never appear in
        // either map.
        final List<SubLevel> loaded = SubLevelContainer.getContainer(level).getAllSubLevels().stream()
                .filter(sub -> sub != null && !sub.isRemoved()).map(sub -> (SubLevel) sub).toList();
        final Set<UUID> loadedIds = loaded.stream().map(SubLevel::getUniqueId).collect(Collectors.toSet());
        synchronized (CACHE) {
            final CachedTopology cached = CACHE.get(root);
            // Reuse also requires the clock not to have moved backwards and the loaded id set to
            // be exactly equal, so any load or unload forces a rebuild inside the window.
            if (cached != null && now >= cached.gameTime && now - cached.gameTime < CACHE_TICKS
                    && cached.loadedIds.equals(loadedIds)) return cached;
        }
        // The rebuild runs outside the lock, so two callers may both compute and the later put
        // replaces the earlier one.
        final DisjointSet union = new DisjointSet(loadedIds);
        for (final SubLevel sub : loaded) {
            final UUID id = sub.getUniqueId();
            for (final SubLevel connected : SubLevelHelper.getConnectedChain(sub))
                if (connected != null && !connected.isRemoved() && loadedIds.contains(connected.getUniqueId()))
                    union.union(id, connected.getUniqueId());
            // A swivel bearing on this sub-level's plot joins it to the sub-level the bearing
            // carries, once assembled.
            for (final BlockEntitySubLevelActor actor : sub.getPlot().getBlockEntityActors())
                if (actor instanceof final SwivelBearingBlockEntity bearing
                        && bearing.isAssembled() && bearing.getSubLevelID() != null
                        && loadedIds.contains(bearing.getSubLevelID()))
                    union.union(id, bearing.getSubLevelID());
        }
        // componentsByMember returns immutable copies, so the overlap unions below do not alter
        // this physical snapshot.
        final Map<UUID, Set<UUID>> connected = union.componentsByMember();
        final List<BoundedSubLevel> bounded = new ArrayList<>();
        for (final SubLevel sub : loaded) {
            final BoundingBox3dc b = sub.boundingBox();
            final AABB aabb = new AABB(b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ());
            // A sub-level with non-finite bounds is left out of the overlap pass and can join
            // others only through physical links.
            if (finite(aabb)) bounded.add(new BoundedSubLevel(sub.getUniqueId(), aabb));
        }
        // Sorted by minX so the inner scan can stop once a box starts past the current box's maxX.
        bounded.sort(Comparator.comparingDouble(known -> known.bounds.minX));
        for (int i = 0; i < bounded.size(); i++) {
            final BoundedSubLevel first = bounded.get(i);
            for (int j = i + 1; j < bounded.size(); j++) {
                final BoundedSubLevel second = bounded.get(j);
                // Because boxes are sorted by minX, once second.minX >= first.maxX - epsilon every
                // later box fails the x test in overlaps too; for example, first spanning x 0..10
                // and second starting at 10 stops the scan.
                if (second.bounds.minX >= first.bounds.maxX - OVERLAP_EPSILON) break;
                if (overlaps(first.bounds, second.bounds)) union.union(first.id, second.id);
            }
        }
        final CachedTopology result = new CachedTopology(now, Set.copyOf(loadedIds), connected,
                union.componentsByMember());
        synchronized (CACHE) { CACHE.put(root, result); }
        return result;
    }

    /**
     * Strict overlap on all three axes after shrinking by epsilon: a spanning x 0..1 and b
     * spanning 1..2 gives 1 - 1e-6 > 1, false, so there is no overlap.
     */
    private static boolean overlaps(final AABB a, final AABB b) {
        return a.maxX - OVERLAP_EPSILON > b.minX && b.maxX - OVERLAP_EPSILON > a.minX
                && a.maxY - OVERLAP_EPSILON > b.minY && b.maxY - OVERLAP_EPSILON > a.minY
                && a.maxZ - OVERLAP_EPSILON > b.minZ && b.maxZ - OVERLAP_EPSILON > a.minZ;
    }

    private static boolean finite(final AABB b) {
        return b != null && Double.isFinite(b.minX) && Double.isFinite(b.minY) && Double.isFinite(b.minZ)
                && Double.isFinite(b.maxX) && Double.isFinite(b.maxY) && Double.isFinite(b.maxZ);
    }

    private record CachedTopology(long gameTime, Set<UUID> loadedIds, Map<UUID, Set<UUID>> connectedByMember,
                                   Map<UUID, Set<UUID>> byMember) {}
    private record BoundedSubLevel(UUID id, AABB bounds) {}

    /**
     * Union-find over UUIDs with path compression and no ranking; each id starts as its own root.
     */
    private static final class DisjointSet {
        private final Map<UUID, UUID> parent = new HashMap<>();
        private DisjointSet(final Set<UUID> ids) { for (final UUID id : ids) parent.put(id, id); }
        private UUID find(final UUID id) {
            final UUID direct = parent.get(id);
            // An id never seeded counts as its own root without being inserted.
            if (direct == null) return id;
            // Path compression points id straight at its root, so later finds on the same path are
            // one lookup.
            if (!direct.equals(id)) parent.put(id, find(direct));
            return parent.get(id);
        }
        private void union(final UUID first, final UUID second) {
            final UUID a = find(first), b = find(second);
            // The second root is hung under the first root.
            if (!a.equals(b)) parent.put(b, a);
        }
        /**
         * Buckets every seeded id under its root, then maps each member to one shared immutable
         * set, so all members of a group get the same instance.
         */
        private Map<UUID, Set<UUID>> componentsByMember() {
            final Map<UUID, Set<UUID>> groups = new LinkedHashMap<>();
            for (final UUID id : parent.keySet()) groups.computeIfAbsent(find(id), ignored -> new HashSet<>()).add(id);
            final Map<UUID, Set<UUID>> byMember = new HashMap<>();
            for (final Set<UUID> mutable : groups.values()) {
                final Set<UUID> group = Set.copyOf(mutable);
                for (final UUID member : group) byMember.put(member, group);
            }
            return Map.copyOf(byMember);
        }
    }

    private IffStructureTopology() {}
}
