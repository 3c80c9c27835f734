/*
 * Selects the set of body ids that move with a turret preview: every root plus all bodies reached
 * from them through fixed servo links, Synaxis welds or structure children.
 */
package com.ralnevan.stabilizedturret.content.bearing;

import com.ralnevan.stabilizedturret.compat.synaxis.SynaxisWeldCompat;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

public final class PreviewTurretBodies {

    private PreviewTurretBodies() {}

    public static Set<UUID> select(ServerLevel level, Set<UUID> roots, Map<UUID, Set<UUID>> structureChildren) {
        // Weld edges are merged into the map returned here before the walk, so both link kinds
        // count alike.
        Map<UUID, Set<UUID>> weldedBodies = SableServoConstraints.fixedAdjacency(level);
        SynaxisWeldCompat.fixedWeldedAdjacency(level).forEach(
                (source, targets) -> weldedBodies.computeIfAbsent(source, ignored -> new HashSet<>()).addAll(targets));
        return descendants(roots, structureChildren, weldedBodies);
    }

    /** Immutable closure of the roots over welded bodies and structure children. */
    public static Set<UUID> descendants(Set<UUID> roots, Map<UUID, Set<UUID>> structureChildren,
                                        Map<UUID, Set<UUID>> weldedBodies) {
        Set<UUID> selected = new HashSet<>(roots);
        ArrayDeque<UUID> pending = new ArrayDeque<>(roots);
        // Breadth-first; each parent's weld edges are followed before its structure children, and
        // the add check stops cycles from looping.
        while (!pending.isEmpty()) {
            UUID parent = pending.removeFirst();
            for (UUID child : weldedBodies.getOrDefault(parent, Set.of())) {
                if (selected.add(child)) pending.addLast(child);
            }
            for (UUID child : structureChildren.getOrDefault(parent, Set.of())) {
                if (selected.add(child)) pending.addLast(child);
            }
        }
        return Set.copyOf(selected);
    }
}
