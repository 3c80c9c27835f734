/*
 * Groups sub-level UUIDs into connected sets and caches each result briefly by game time.
 * Server-wide groups come from the schematic API's group service, reached through a nested bridge
 * class. Per-level camera components are built here with a union-find over every live sub-level,
 * joined by its block entity actors' connection dependencies. Both caches are checked under a
 * lock, rebuilt outside it and stored under the lock again, so two concurrent callers may both
 * rebuild and the later put wins.
 */
package com.ralnevan.stabilizedturret.compat.schematic;

import dev.rew1nd.sableschematicapi.sublevel.SubLevelGroupService;
import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.fml.ModList;

public final class SableSchematicGroupCompat {
    /**
     * Server groups expire after 20 ticks of overworld time, and per-level camera components after
     * 100 ticks of that level's own time.
     */
    private static final long GROUP_CACHE_TICKS = 20L;
    private static final long CAMERA_GROUP_CACHE_TICKS = 100L;
    /**
     * Weak keys let a server or level that is no longer referenced leave the cache; WeakHashMap is
     * not thread-safe, so every read and write synchronizes on the map itself.
     */
    private static final Map<MinecraftServer, CachedGroups> GROUP_CACHE = new WeakHashMap<>();
    private static final Map<ServerLevel, CachedCameraComponents> CAMERA_GROUP_CACHE = new WeakHashMap<>();

    /**
     * Scans the same 20-tick cached groups and returns the first that contains member; a null
     * server, an absent mod or an unmatched member yields a set of just that member, and a null
     * member yields an empty set.
     */
    public static Set<UUID> connectedGroup(MinecraftServer server, UUID member) {
        if (server == null || member == null || !ModList.get().isLoaded("sable_schematic_api")) {
            return member == null ? Set.of() : Set.of(member);
        }
        for (Set<UUID> group : allConnectedGroups(server)) {
            if (group.contains(member)) {
                return group;
            }
        }
        return Set.of(member);
    }

    public static List<Set<UUID>> allConnectedGroups(MinecraftServer server) {
        if (server == null || !ModList.get().isLoaded("sable_schematic_api")) {
            return List.of();
        }
        long now = server.overworld().getGameTime();
        synchronized (GROUP_CACHE) {
            CachedGroups cached = GROUP_CACHE.get(server);
            // The now >= check treats a clock that moved backwards as a miss; with a snapshot
            // taken at tick 100, calls at ticks 100 to 119 reuse it and tick 120 rebuilds.
            if (cached != null && now >= cached.gameTime && now - cached.gameTime < GROUP_CACHE_TICKS) {
                return cached.groups;
            }
        }
        List<Set<UUID>> groups;
        try {
            groups = ApiBridge.allConnectedGroups(server);
        } catch (RuntimeException | LinkageError ignored) {
            groups = List.of();
        }
        groups = List.copyOf(groups);
        synchronized (GROUP_CACHE) {
            GROUP_CACHE.put(server, new CachedGroups(now, groups));
        }
        return groups;
    }

    public static Set<UUID> connectedCameraGroup(ServerLevel level, UUID member) {
        if (level == null || member == null) {
            return Set.of();
        }

        long now = level.getGameTime();
        synchronized (CAMERA_GROUP_CACHE) {
            CachedCameraComponents cached = CAMERA_GROUP_CACHE.get(level);
            if (cached != null && now >= cached.gameTime && now - cached.gameTime < CAMERA_GROUP_CACHE_TICKS) {
                // A member missing from the snapshot, such as a sub-level created since, gets a
                // set of just itself.
                return cached.components.getOrDefault(member, Set.of(member));
            }
        }

        DisjointSubLevels disjoint = new DisjointSubLevels();
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        var subLevels = container.getAllSubLevels();
        for (SubLevel subLevel : subLevels) {
            if (subLevel == null || subLevel.isRemoved()) {
                continue;
            }
            UUID id = subLevel.getUniqueId();
            if (id == null) {
                continue;
            }
            // Each live sub-level is registered even when it has no dependencies, so it forms at
            // least a one-member component.
            disjoint.add(id);
            try {
                for (BlockEntitySubLevelActor actor : subLevel.getPlot().getBlockEntityActors()) {
                    Iterable<SubLevel> dependencies = actor.sable$getConnectionDependencies();
                    if (dependencies == null) {
                        continue;
                    }
                    for (SubLevel dependency : dependencies) {
                        if (dependency != null && !dependency.isRemoved() && dependency.getUniqueId() != null) {
                            disjoint.union(id, dependency.getUniqueId());
                        }
                    }
                }
            } catch (RuntimeException ignored) {
                // A failing actor skips the rest of this sub-level; the snapshot still completes.
            }
        }
        // Registering the requested member gives it a component even when it is not a live
        // sub-level of this level.
        disjoint.add(member);
        Map<UUID, Set<UUID>> components = disjoint.components();
        synchronized (CAMERA_GROUP_CACHE) {
            CAMERA_GROUP_CACHE.put(level, new CachedCameraComponents(now, components));
        }
        return components.getOrDefault(member, Set.of(member));
    }

    private record CachedGroups(long gameTime, List<Set<UUID>> groups) {}

    private record CachedCameraComponents(long gameTime, Map<UUID, Set<UUID>> components) {}

    private static final class DisjointSubLevels {
        private final Map<UUID, UUID> parent = new HashMap<>();

        private void add(UUID id) {
            parent.putIfAbsent(id, id);
        }

        /**
         * Unknown ids become roots; the recursive call repoints every id on the path at the root,
         * so for a→b→c, find(a) leaves both a and b pointing at c.
         */
        private UUID find(UUID id) {
            add(id);
            UUID direct = parent.get(id);
            if (!direct.equals(id)) {
                parent.put(id, direct = find(direct));
            }
            return direct;
        }

        private void union(UUID first, UUID second) {
            UUID firstRoot = find(first);
            UUID secondRoot = find(second);
            if (!firstRoot.equals(secondRoot)) {
                parent.put(secondRoot, firstRoot);
            }
        }

        private Map<UUID, Set<UUID>> components() {
            Map<UUID, Set<UUID>> byRoot = new HashMap<>();
            for (UUID id : parent.keySet()) {
                // Here find only rewrites values of keys that already exist, so the keySet being
                // iterated gains no entries.
                byRoot.computeIfAbsent(find(id), ignored -> new HashSet<>()).add(id);
            }
            Map<UUID, Set<UUID>> byMember = new HashMap<>();
            for (Set<UUID> mutable : byRoot.values()) {
                // All members of a component map to one shared immutable set.
                Set<UUID> component = Set.copyOf(mutable);
                for (UUID id : component) {
                    byMember.put(id, component);
                }
            }
            return Map.copyOf(byMember);
        }
    }

    private static final class ApiBridge {
        /**
         * Keeps the only reference to the schematic API type in code reached after the mod-loaded
         * check; each group's memberIds become an immutable set.
         */
        private static List<Set<UUID>> allConnectedGroups(MinecraftServer server) {
            return SubLevelGroupService.listAll(server).stream()
                    .map(group -> Set.copyOf(group.memberIds()))
                    .toList();
        }
    }

    private SableSchematicGroupCompat() {}
}
