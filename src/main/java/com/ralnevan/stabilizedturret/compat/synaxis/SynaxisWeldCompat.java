/*
 * Reads weld constraints from an optionally installed weld service through reflection and turns
 * them into graphs of welded sublevel ids for the current dimension. Each public query first calls
 * resolveReflection, which looks up the service methods once. It then takes a per-level
 * WeldSnapshot that readSnapshot rebuilds when the level's game time has moved on. The snapshot
 * holds an undirected adjacency of all welds, one restricted to fixed welds, and the fixed edges
 * with their anchors. Breadth-first searches over these answer reachability, hop distance and
 * parent-to-child follower chains. When the service is absent or a call throws, queries fall back
 * to the roots alone, an empty map or -1, and logFailure reports only the first such failure.
 */
package com.ralnevan.stabilizedturret.compat.synaxis;

import com.ralnevan.stabilizedturret.StabilizedTurret;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class SynaxisWeldCompat {
    /**
     * Fully qualified name of the service class; it is loaded by name so this class links and runs
     * without the service present.
     */
    private static final String WELD_SERVICE = "com.verr1.synaxis.compat.sableblueprint.weld.WeldConstraintService";
    /**
     * Weak keys let an unloaded level and its snapshot be collected; the only access, in
     * snapshot(), synchronizes on this map because WeakHashMap is not thread-safe.
     */
    private static final Map<ServerLevel, WeldSnapshot> SNAPSHOTS = new WeakHashMap<>();

    /**
     * reflectionResolved records that the lookup was attempted, whether or not it worked, and
     * available holds its outcome; the Method fields below are only meaningful when available is
     * true.
     */
    private static boolean reflectionResolved;
    private static boolean available;
    /**
     * Limits logFailure to a single warning for the lifetime of the class.
     */
    private static boolean failureLogged;
    private static Method definitionsMethod;
    private static Method bodyAMethod;
    private static Method bodyBMethod;
    private static Method modeMethod;
    private static Method anchorAMethod;
    private static Method anchorBMethod;
    private static Method dimensionMethod;
    private static Method idMethod;

    /**
     * Returns the roots plus every sublevel reachable through welds of any mode; without the
     * service, or on a failure, only the roots come back.
     */
    public static Set<UUID> expandWeldedSublevels(final ServerLevel level, final Collection<UUID> roots) {
        return expand(level, roots, false);
    }

    /**
     * Same as expandWeldedSublevels, but it walks only welds whose mode is FIXED.
     */
    public static Set<UUID> expandFixedWeldedSublevels(final ServerLevel level, final Collection<UUID> roots) {
        return expand(level, roots, true);
    }

    /**
     * Number of weld hops on a shortest path from start to target: 0 when they are equal, and -1
     * when either is null, they are not connected, or the welds cannot be read. The equality check
     * runs before reflection, so identical ids give 0 even without the service.
     */
    public static int weldedDistance(final ServerLevel level, final UUID start, final UUID target) {
        if (start == null || target == null) {
            return -1;
        }
        if (start.equals(target)) {
            return 0;
        }
        if (!resolveReflection()) {
            return -1;
        }
        try {
            return graphDistance(start, target, snapshot(level).adjacency());
        } catch (final ReflectiveOperationException | RuntimeException | LinkageError exception) {
            logFailure(exception);
            return -1;
        }
    }

    /**
     * Symmetric map from each welded sublevel to its direct weld partners, shared with the cached
     * snapshot and immutable; ids with no welds are absent rather than mapped to an empty set.
     */
    public static Map<UUID, Set<UUID>> weldedAdjacency(final ServerLevel level) {
        if (!resolveReflection()) {
            return Map.of();
        }
        try {
            return snapshot(level).adjacency();
        } catch (final ReflectiveOperationException | RuntimeException | LinkageError exception) {
            logFailure(exception);
            return Map.of();
        }
    }

    /**
     * Same shape as weldedAdjacency, but built from FIXED welds only.
     */
    public static Map<UUID, Set<UUID>> fixedWeldedAdjacency(final ServerLevel level) {
        if (!resolveReflection()) {
            return Map.of();
        }
        try {
            return snapshot(level).fixedAdjacency();
        } catch (final ReflectiveOperationException | RuntimeException | LinkageError exception) {
            logFailure(exception);
            return Map.of();
        }
    }

    /**
     * Maps each sublevel reached from the roots through fixed edges to the link it was first
     * reached by, giving its parent and the anchor point on both bodies.
     */
    public static Map<UUID, FixedWeldLink> fixedWeldFollowers(
            final ServerLevel level,
            final Collection<UUID> roots
    ) {
        if (roots.isEmpty() || !resolveReflection()) {
            return Map.of();
        }
        try {
            final WeldSnapshot snapshot = snapshot(level);
            // Roots start out visited, so they never appear as children; a body reachable by two
            // paths keeps the link from whichever parent was dequeued first.
            final Set<UUID> visited = new HashSet<>(roots);
            final ArrayDeque<UUID> pending = new ArrayDeque<>(roots);
            // Insertion order follows breadth-first discovery, so each parent is either a root or
            // appears before its children. Example: root R with fixed edges R-A and A-B yields A
            // with parent R, then B with parent A.
            final Map<UUID, FixedWeldLink> result = new LinkedHashMap<>();
            while (!pending.isEmpty()) {
                final UUID parent = pending.removeFirst();
                // Every edge is scanned for each dequeued parent, and the edge is oriented so the
                // current parent's anchor becomes parentAnchor whichever side of the weld it was
                // stored on.
                for (final FixedWeldEdge edge : snapshot.fixedEdges()) {
                    final UUID child;
                    final Vector3d parentAnchor;
                    final Vector3d childAnchor;
                    if (parent.equals(edge.firstId())) {
                        child = edge.secondId();
                        parentAnchor = edge.firstAnchor();
                        childAnchor = edge.secondAnchor();
                    } else if (parent.equals(edge.secondId())) {
                        child = edge.firstId();
                        parentAnchor = edge.secondAnchor();
                        childAnchor = edge.firstAnchor();
                    } else {
                        continue;
                    }
                    if (!visited.add(child)) {
                        continue;
                    }
                    // The anchors are copied again, so callers can change the returned vectors
                    // without touching the cached snapshot.
                    result.put(child, new FixedWeldLink(
                            parent,
                            child,
                            new Vector3d(parentAnchor),
                            new Vector3d(childAnchor)
                    ));
                    pending.addLast(child);
                }
            }
            return Collections.unmodifiableMap(result);
        } catch (final ReflectiveOperationException | RuntimeException | LinkageError exception) {
            logFailure(exception);
            return Map.of();
        }
    }

    /**
     * Shared body of both expand entry points; an empty roots collection returns at once without
     * touching reflection.
     */
    private static Set<UUID> expand(
            final ServerLevel level,
            final Collection<UUID> roots,
            final boolean fixedOnly
    ) {
        if (roots.isEmpty() || !resolveReflection()) {
            return Set.copyOf(roots);
        }
        try {
            final WeldSnapshot snapshot = snapshot(level);
            return expandConnected(roots, fixedOnly ? snapshot.fixedAdjacency() : snapshot.adjacency());
        } catch (final ReflectiveOperationException | RuntimeException | LinkageError exception) {
            logFailure(exception);
            return Set.copyOf(roots);
        }
    }

    // Cached per level and rebuilt once per game tick.
    private static WeldSnapshot snapshot(final ServerLevel level) throws ReflectiveOperationException {
        // The check and the rebuild happen under one lock, so concurrent callers in the same tick
        // reuse a single snapshot instead of each reading the service.
        synchronized (SNAPSHOTS) {
            WeldSnapshot snapshot = SNAPSHOTS.get(level);
            if (snapshot == null || snapshot.gameTime() != level.getGameTime()) {
                snapshot = readSnapshot(level);
                SNAPSHOTS.put(level, snapshot);
            }
            return snapshot;
        }
    }

    private static void logFailure(final Throwable exception) {
        if (failureLogged) {
            return;
        }
        failureLogged = true;
        StabilizedTurret.LOGGER.warn(
                "Unable to read Synaxis weld constraints; welded turret structures will not receive weight suppression",
                exception
        );
    }

    /**
     * Breadth-first closure over adjacency. The result doubles as the visited set, so cycles and
     * duplicate roots are absorbed when add returns false, and ids missing from the map count as
     * having no neighbours.
     */
    static Set<UUID> expandConnected(
            final Collection<UUID> roots,
            final Map<UUID, Set<UUID>> adjacency
    ) {
        final Set<UUID> result = new HashSet<>(roots);
        final ArrayDeque<UUID> pending = new ArrayDeque<>(roots);
        while (!pending.isEmpty()) {
            final UUID current = pending.removeFirst();
            for (final UUID neighbor : adjacency.getOrDefault(current, Set.of())) {
                if (result.add(neighbor)) {
                    pending.addLast(neighbor);
                }
            }
        }
        return result;
    }

    /**
     * Breadth-first search, so the first time target is discovered its distance is the minimum hop
     * count. Example: with welds A-B and B-C, searching from A to C dequeues A, records B at 1,
     * dequeues B and returns 2 when C is found. It returns -1 once the reachable component is
     * exhausted.
     */
    static int graphDistance(
            final UUID start,
            final UUID target,
            final Map<UUID, Set<UUID>> adjacency
    ) {
        if (start.equals(target)) {
            return 0;
        }
        final Set<UUID> visited = new HashSet<>();
        final ArrayDeque<GraphStep> pending = new ArrayDeque<>();
        visited.add(start);
        pending.addLast(new GraphStep(start, 0));
        while (!pending.isEmpty()) {
            final GraphStep current = pending.removeFirst();
            for (final UUID neighbor : adjacency.getOrDefault(current.id(), Set.of())) {
                if (!visited.add(neighbor)) {
                    continue;
                }
                final int distance = current.distance() + 1;
                // Checking at discovery rather than at dequeue returns one level earlier without
                // changing the distance found.
                if (target.equals(neighbor)) {
                    return distance;
                }
                pending.addLast(new GraphStep(neighbor, distance));
            }
        }
        return -1;
    }

    private static WeldSnapshot readSnapshot(final ServerLevel level) throws ReflectiveOperationException {
        // Static call with the level as argument; a null or non-iterable return is treated as a
        // level with no welds.
        final Object value = definitionsMethod.invoke(null, level);
        if (!(value instanceof Iterable<?> definitions)) {
            return new WeldSnapshot(level.getGameTime(), Map.of(), Map.of(), List.of());
        }

        final Map<UUID, Set<UUID>> adjacency = new HashMap<>();
        final Map<UUID, Set<UUID>> fixedAdjacency = new HashMap<>();
        final List<FixedWeldEdge> fixedEdges = new ArrayList<>();
        final ResourceKey<Level> currentDimension = level.dimension();
        for (final Object definition : definitions) {
            if (definition == null) {
                continue;
            }
            final BodyRef first = readBody(bodyAMethod.invoke(definition));
            final BodyRef second = readBody(bodyBMethod.invoke(definition));
            // Unreadable bodies, welds that reach another dimension and welds where either side
            // isGround are skipped before anything is recorded, so none of them appear in any
            // graph.
            if (first == null || second == null
                    || !currentDimension.equals(first.dimension())
                    || !currentDimension.equals(second.dimension())
                    || isGround(first.id()) || isGround(second.id())) {
                continue;
            }

            // Each accepted weld is added in both directions, which keeps the graph undirected
            // whatever order the definition lists its bodies in.
            adjacency.computeIfAbsent(first.id(), ignored -> new HashSet<>()).add(second.id());
            adjacency.computeIfAbsent(second.id(), ignored -> new HashSet<>()).add(first.id());

            final Object mode = modeMethod.invoke(definition);
            // The mode is matched by enum constant name, so no compile-time reference to the
            // service's enum type is needed.
            if (mode instanceof Enum<?> enumValue && "FIXED".equals(enumValue.name())) {
                fixedAdjacency.computeIfAbsent(first.id(), ignored -> new HashSet<>()).add(second.id());
                fixedAdjacency.computeIfAbsent(second.id(), ignored -> new HashSet<>()).add(first.id());
                final Object firstAnchorValue = anchorAMethod.invoke(definition);
                final Object secondAnchorValue = anchorBMethod.invoke(definition);
                // An edge stays in fixedAdjacency even when its anchors are not vectors, but only
                // edges with both anchors reach fixedEdges, which is what fixedWeldFollowers
                // walks.
                if (firstAnchorValue instanceof Vector3dc firstAnchor
                        && secondAnchorValue instanceof Vector3dc secondAnchor) {
                    fixedEdges.add(new FixedWeldEdge(
                            first.id(),
                            second.id(),
                            new Vector3d(firstAnchor),
                            new Vector3d(secondAnchor)
                    ));
                }
            }
        }
        // Stamped with the tick it was read on, which snapshot compares against to decide when to
        // rebuild.
        return new WeldSnapshot(
                level.getGameTime(),
                immutableAdjacency(adjacency),
                immutableAdjacency(fixedAdjacency),
                List.copyOf(fixedEdges)
        );
    }

    /**
     * Copies each neighbour set and then the map itself into unmodifiable collections, so a
     * snapshot handed to several callers in one tick cannot be altered by any of them.
     */
    private static Map<UUID, Set<UUID>> immutableAdjacency(final Map<UUID, Set<UUID>> source) {
        final Map<UUID, Set<UUID>> result = new HashMap<>();
        source.forEach((id, neighbors) -> result.put(id, Set.copyOf(neighbors)));
        return Map.copyOf(result);
    }

    /**
     * Turns a body object into its dimension key and id, or null when the body is null or either
     * accessor returns an unexpected type.
     */
    private static BodyRef readBody(final Object body) throws ReflectiveOperationException {
        if (body == null) {
            return null;
        }
        final Object dimension = dimensionMethod.invoke(body);
        final Object id = idMethod.invoke(body);
        if (dimension instanceof ResourceKey<?> key && id instanceof UUID uuid) {
            // The key's type parameter cannot be checked at runtime; the key is only ever compared
            // with level.dimension() through equals.
            @SuppressWarnings("unchecked")
            final ResourceKey<Level> levelKey = (ResourceKey<Level>) key;
            return new BodyRef(levelKey, uuid);
        }
        return null;
    }

    // The all-zero id stands for the static world rather than a sublevel.
    private static boolean isGround(final UUID id) {
        return id.getMostSignificantBits() == 0L && id.getLeastSignificantBits() == 0L;
    }

    /**
     * Synchronized and one-shot: reflectionResolved is set before the lookup, so a missing or
     * incompatible service is probed once and later calls return the cached outcome. Classes are
     * loaded without being initialized.
     */
    private static synchronized boolean resolveReflection() {
        if (reflectionResolved) {
            return available;
        }
        reflectionResolved = true;
        try {
            final Class<?> serviceClass = Class.forName(
                    WELD_SERVICE,
                    false,
                    SynaxisWeldCompat.class.getClassLoader()
            );
            definitionsMethod = serviceClass.getMethod("definitions", ServerLevel.class);
            final Class<?> definitionClass = Class.forName(
                    "com.verr1.synaxis.compat.sableblueprint.weld.WeldConstraintDefinition",
                    false,
                    SynaxisWeldCompat.class.getClassLoader()
            );
            bodyAMethod = definitionClass.getMethod("bodyA");
            bodyBMethod = definitionClass.getMethod("bodyB");
            modeMethod = definitionClass.getMethod("mode");
            anchorAMethod = definitionClass.getMethod("anchorA");
            anchorBMethod = definitionClass.getMethod("anchorB");
            final Class<?> bodyIdClass = Class.forName(
                    "com.verr1.synaxis.foundation.physics.BodyId",
                    false,
                    SynaxisWeldCompat.class.getClassLoader()
            );
            dimensionMethod = bodyIdClass.getMethod("dimension");
            idMethod = bodyIdClass.getMethod("id");
            available = true;
        } catch (final ReflectiveOperationException | LinkageError exception) {
            available = false;
        }
        return available;
    }

    private record BodyRef(ResourceKey<Level> dimension, UUID id) {
    }

    private record GraphStep(UUID id, int distance) {
    }

    /**
     * Everything one tick's queries need; gameTime identifies the tick the data belongs to.
     */
    private record WeldSnapshot(
            long gameTime,
            Map<UUID, Set<UUID>> adjacency,
            Map<UUID, Set<UUID>> fixedAdjacency,
            List<FixedWeldEdge> fixedEdges
    ) {
    }

    /**
     * One fixed weld, with its bodies in the order the definition gave them and each body's
     * anchor.
     */
    private record FixedWeldEdge(
            UUID firstId,
            UUID secondId,
            Vector3d firstAnchor,
            Vector3d secondAnchor
    ) {
    }

    /**
     * Returned by fixedWeldFollowers, oriented from the parent nearer the roots to the child it
     * reached.
     */
    public record FixedWeldLink(
            UUID parentId,
            UUID childId,
            Vector3d parentAnchor,
            Vector3d childAnchor
    ) {
    }

    private SynaxisWeldCompat() {
    }
}
