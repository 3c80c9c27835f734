/*
 * Keeps a per-level mirror of physics constraints so that servo prediction code can read joint
 * frames, anchors, motor settings and locked axes. Lifecycle hooks record each constraint in a
 * Tracked entry keyed by its handle. Each level's SceneOrder keeps those entries in a list whose
 * index is the constraint's slot, and swap-removal keeps that index in step. When the slot order
 * can no longer be matched, the level's entries are dropped and nothing more is recorded until
 * clear(level). The package-level queries derive weld graphs, relative rotations, weld geometry
 * and predictor joints from the live list, all under the TRACKED monitor.
 */
package com.ralnevan.stabilizedturret.content.bearing;

import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;
import dev.ryanhcode.sable.api.physics.constraint.ConstraintJointAxis;
import dev.ryanhcode.sable.api.physics.constraint.FixedConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.FreeConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class SableServoConstraints {
    /**
     * Maps each handle to its entry; weak keys let an entry go with its handle. The same monitor
     * also guards SCENE_ORDERS and REJECTION_DETAILS, which are touched only inside
     * synchronized(TRACKED).
     */
    private static final Map<Object, Tracked> TRACKED = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Holds each level's slot list and whether its order is trusted. A level missing here gets a
     * fresh, trusted SceneOrder on its next created or internalJointsCreated call.
     */
    private static final Map<ServerLevel, SceneOrder> SCENE_ORDERS = new WeakHashMap<>();
    /**
     * Counts, per reason string, why a scene lost its order or why worldMotors refused; values
     * only grow.
     */
    private static final Map<String, Long> REJECTION_DETAILS = new HashMap<>();
    private SableServoConstraints() {
    }

    /**
     * Appends the new edge at the end of the level's slot list, so its order equals the list size
     * before the add; for example, the fourth constraint gets slot 3. Null handles and levels
     * whose order is unknown record nothing. A handle that is already present means slots can no
     * longer be matched to handles, so the whole scene is dropped.
     */
    public static void created(ServerLevel level, PhysicsPipelineBody parent, PhysicsPipelineBody child,
                               PhysicsConstraintConfiguration<?> configuration, PhysicsConstraintHandle handle) {
        if (handle == null) return;
        synchronized (TRACKED) {
            SceneOrder scene = SCENE_ORDERS.computeIfAbsent(level, ignored -> new SceneOrder());
            if (!scene.known) return;
            var tracked = new Tracked(level, parent, child, configuration, scene.edges.size(),
                    scene.nextCreationSequence++, handle.getClass().getSimpleName());
            scene.edges.add(tracked);
            if (TRACKED.put(handle, tracked) != null) {
                markOrderUnknown(scene, "duplicate-handle");
            }
        }
    }

    /**
     * Records a motor on one axis, using the axis ordinal as the index into the six-entry arrays
     * and masks. Only entries with a frame (fixed, free or generic configurations) accept motors.
     * The motorMask bit stays set, while activeMask follows the latest call: stiffness 0 with
     * damping 0 clears it, but the axis still counts as motorized for fixed(). Without a force
     * limit, the previous cap (initially infinite) is kept.
     */
    public static void motor(Object handle, ConstraintJointAxis axis, double goal,
                             double stiffness, double damping, boolean hasForceLimit, double maxForce) {
        synchronized (TRACKED) {
            Tracked tracked = TRACKED.get(handle);
            if (tracked == null || tracked.frame == null) return;
            int index = axis.ordinal();
            tracked.motorMask |= 1 << index;
            tracked.goals[index] = goal;
            tracked.stiffness[index] = stiffness;
            tracked.damping[index] = damping;
            if (hasForceLimit) tracked.caps[index] = maxForce;
            if (stiffness > 0.0 || damping > 0.0) {
                tracked.activeMask |= 1 << index;
            } else {
                tracked.activeMask &= ~(1 << index);
            }
        }
    }

    /**
     * firstBody selects the parent side (parentAnchor and frame) rather than the child side
     * (childAnchor and childFrame); the values are copied into the entry's own objects.
     */
    public static void frame(Object handle, boolean firstBody, Vector3dc pos, Quaterniondc orientation) {
        synchronized (TRACKED) {
            Tracked tracked = TRACKED.get(handle);
            if (tracked == null || tracked.frame == null) return;
            (firstBody ? tracked.parentAnchor : tracked.childAnchor).set(pos);
            (firstBody ? tracked.frame : tracked.childFrame).set(orientation);
        }
    }

    /**
     * Locks are only added, never cleared. Any non-empty call also marks the entry as no longer
     * free; an empty array leaves the entry untouched.
     */
    public static void lockedAxes(Object handle, ConstraintJointAxis[] axes) {
        synchronized (TRACKED) {
            Tracked tracked = TRACKED.get(handle);
            if (tracked == null || axes.length == 0) return;
            tracked.freeAxes = false;
            for (ConstraintJointAxis axis : axes) tracked.lockedMask |= 1 << axis.ordinal();
        }
    }

    /**
     * Only the fact that the axis is limited is kept. A limitMask bit excludes the edge from
     * fixed() and angularHold() and stops it from being read as a world motor.
     */
    public static void limit(Object handle, ConstraintJointAxis axis, double min, double max) {
        synchronized (TRACKED) {
            Tracked tracked = TRACKED.get(handle);
            if (tracked == null) return;
            tracked.limitMask |= 1 << axis.ordinal();
        }
    }

    /**
     * Forgets the handle and frees its slot by swap-removal, so the remaining slot numbers stay
     * aligned with the list.
     */
    public static void removed(Object handle) {
        synchronized (TRACKED) {
            Tracked removed = TRACKED.remove(handle);
            if (removed == null) return;
            SceneOrder scene = SCENE_ORDERS.get(removed.level);
            if (scene == null) return;
            removeTrackedSwap(scene, removed);
        }
    }

    /**
     * Drops every tracked edge that touches the body being removed. Edges where it is the parent
     * go first, then those where it is the child, each group newest creation first. Because each
     * swap moves the current last edge into the freed slot, this order decides which slot each
     * surviving edge ends up in.
     */
    public static void bodyRemoving(ServerLevel level, PhysicsPipelineBody body) {
        synchronized (TRACKED) {
            SceneOrder scene = SCENE_ORDERS.get(level);
            if (scene == null || !scene.known) return;
            Comparator<Tracked> newestFirst = Comparator.<Tracked>comparingLong(edge -> edge.creationSequence).reversed();
            List<Tracked> attached = new ArrayList<>();
            scene.edges.stream()
                    .filter(edge -> edge.parent == body)
                    .sorted(newestFirst)
                    .forEach(attached::add);
            scene.edges.stream()
                    .filter(edge -> edge.child == body)
                    .sorted(newestFirst)
                    .forEach(attached::add);
            for (Tracked edge : attached) {
                // A slot mismatch during an earlier removal clears the whole scene, after which
                // the remaining edges are already gone.
                if (!scene.known) break;
                // Removes by identity over values, because the entry's handle key is not at hand
                // here.
                TRACKED.values().removeIf(tracked -> tracked == edge);
                removeTrackedSwap(scene, edge);
            }
        }
    }

    /**
     * The last edge fills the removed edge's slot. For example, with edges [A,B,C,D], removing B
     * at slot 1 pops D and stores it at slot 1 with order 1, giving [A,D,C]. If the stored order
     * does not point at the entry itself, the bookkeeping is broken and the scene is marked
     * unknown instead.
     */
    private static void removeTrackedSwap(SceneOrder scene, Tracked removed) {
        int index = (int) removed.order;
        if (index < 0 || index >= scene.edges.size() || scene.edges.get(index) != removed) {
            markOrderUnknown(scene, "inconsistent-edge-slot");
            return;
        }
        Tracked moved = scene.edges.remove(scene.edges.size() - 1);
        // When the removed edge was the last one, popping it is enough.
        if (moved != removed) {
            scene.edges.set(index, moved);
            moved.order = index;
        }
    }

    /**
     * Joints created outside these hooks would take slots this list does not know about, so the
     * level's order is declared unknown.
     */
    public static void internalJointsCreated(ServerLevel level) {
        synchronized (TRACKED) {
            markOrderUnknown(SCENE_ORDERS.computeIfAbsent(level, ignored -> new SceneOrder()),
                    "untracked-internal-joints");
        }
    }

    /**
     * Only the first call acts: it drops every edge of the scene from TRACKED (matched by
     * identity) and from the list, then counts the reason. known stays false until clear removes
     * the SceneOrder, so created records nothing in the meantime.
     */
    private static void markOrderUnknown(SceneOrder scene, String reason) {
        if (!scene.known) return;
        scene.known = false;
        var forgotten = Collections.newSetFromMap(new IdentityHashMap<Tracked, Boolean>());
        forgotten.addAll(scene.edges);
        TRACKED.values().removeIf(forgotten::contains);
        scene.edges.clear();
        REJECTION_DETAILS.merge("order-unknown:" + reason, 1L, Long::sum);
    }

    /**
     * Returns the slot index of the handle's constraint. Untracked handles yield Long.MAX_VALUE,
     * so they compare after every tracked one.
     */
    static long order(Object handle) {
        synchronized (TRACKED) {
            Tracked tracked = TRACKED.get(handle);
            return tracked == null ? Long.MAX_VALUE : tracked.order;
        }
    }

    /**
     * Forgets every entry of the level and its SceneOrder. This is the only way to make the
     * level's order trusted again.
     */
    public static void clear(ServerLevel level) {
        synchronized (TRACKED) {
            TRACKED.values().removeIf(tracked -> tracked.level == level);
            SCENE_ORDERS.remove(level);
        }
    }

    /**
     * Builds an undirected adjacency map between live sub-levels joined by an edge with all six
     * axes locked. rigid() is used here, so welds with motors or limits are included. Each edge
     * adds both directions, and an unknown scene yields an empty map.
     */
    static Map<UUID, Set<UUID>> fixedAdjacency(ServerLevel level) {
        Map<UUID, Set<UUID>> graph = new HashMap<>();
        synchronized (TRACKED) {
            SceneOrder scene = SCENE_ORDERS.get(level);
            if (scene == null || !scene.known) return graph;
            for (Tracked edge : scene.edges) {
                if (!edge.rigid()
                        || !(edge.parent instanceof ServerSubLevel parent)
                        || !(edge.child instanceof ServerSubLevel child)
                        || parent.isRemoved()
                        || child.isRemoved()) {
                    continue;
                }
                UUID a = parent.getUniqueId();
                UUID b = child.getUniqueId();
                graph.computeIfAbsent(a, ignored -> new HashSet<>()).add(b);
                graph.computeIfAbsent(b, ignored -> new HashSet<>()).add(a);
            }
        }
        return graph;
    }

    /**
     * Finds target's rotation relative to root by breadth-first search over fixed edges. It
     * returns identity when both are the same body, and null when either is null, the scene is
     * unknown, target is unreachable or more than 64 bodies are visited.
     */
    static Quaterniond fixedRotation(ServerLevel level, UUID root, UUID target) {
        if (root == null || target == null) return null;
        if (root.equals(target)) return new Quaterniond();
        synchronized (TRACKED) {
            SceneOrder scene = SCENE_ORDERS.get(level);
            if (scene == null || !scene.known) return null;
            Map<UUID, Quaterniond> rotations = new HashMap<>();
            ArrayDeque<UUID> pending = new ArrayDeque<>();
            rotations.put(root, new Quaterniond());
            pending.add(root);
            while (!pending.isEmpty()) {
                UUID current = pending.removeFirst();
                for (Tracked edge : scene.edges) {
                    if (!edge.fixed()
                            || !(edge.parent instanceof ServerSubLevel a)
                            || !(edge.child instanceof ServerSubLevel b)) {
                        continue;
                    }
                    // A weld's parent-to-child rotation is frame times the conjugate (inverse, for
                    // unit quaternions) of childFrame. Walking the edge from the child side uses
                    // the conjugate of that instead.
                    Quaterniond relative = new Quaterniond(edge.frame)
                            .mul(new Quaterniond(edge.childFrame).conjugate());
                    UUID next;
                    if (a.getUniqueId().equals(current)) {
                        next = b.getUniqueId();
                    } else if (b.getUniqueId().equals(current)) {
                        next = a.getUniqueId();
                        relative.conjugate();
                    } else {
                        continue;
                    }
                    // Visited bodies are skipped, so cycles in the weld graph do not loop; the
                    // first path found wins.
                    if (rotations.containsKey(next)) continue;
                    // Composes root-to-current with current-to-next and renormalizes, so rounding
                    // drift does not build up along long chains.
                    Quaterniond rotation = new Quaterniond(rotations.get(current)).mul(relative).normalize();
                    if (next.equals(target)) return rotation;
                    rotations.put(next, rotation);
                    pending.addLast(next);
                    if (rotations.size() > 64) return null;
                }
            }
            return null;
        }
    }

    /**
     * Copies every fixed link between live sub-levels under the lock, then hands them to
     * RigidWeldGeometry.from outside it. An unknown scene passes an empty link list rather than
     * returning early.
     */
    static Map<UUID, RigidWeldGeometry.Geometry> fixedGeometry(ServerLevel level, UUID root,
                                                               Vector3d turretAnchor, Vector3d wheelAnchor) {
        List<RigidWeldGeometry.Link<UUID>> links = new ArrayList<>();
        synchronized (TRACKED) {
            SceneOrder scene = SCENE_ORDERS.get(level);
            if (scene != null && scene.known) {
                for (Tracked edge : scene.edges) {
                    if (!edge.fixed()
                            || !(edge.parent instanceof ServerSubLevel a)
                            || !(edge.child instanceof ServerSubLevel b)
                            || a.isRemoved()
                            || b.isRemoved()) {
                        continue;
                    }
                    links.add(new RigidWeldGeometry.Link<>(a.getUniqueId(), b.getUniqueId(),
                            new Vector3d(edge.parentAnchor), new Vector3d(edge.childAnchor),
                            new Quaterniond(edge.frame), new Quaterniond(edge.childFrame)));
                }
            }
        }
        return RigidWeldGeometry.from(root, turretAnchor, wheelAnchor, links);
    }

    /** Adds every body rigidly welded to the given bodies, stopping once more than 64 are collected. */
    static void expandFixedBodies(ServerLevel level, List<ServerSubLevel> bodies) {
        // Passes repeat because a body added late in one pass can make an edge seen earlier
        // relevant; the loop ends when a full pass adds nothing.
        synchronized (TRACKED) {
            SceneOrder scene = SCENE_ORDERS.get(level);
            if (scene == null || !scene.known) return;
            boolean expanded;
            do {
                expanded = false;
                for (Tracked edge : scene.edges) {
                    if (!edge.fixed()
                            || !(edge.child instanceof ServerSubLevel child)
                            || !(edge.parent instanceof ServerSubLevel parent)) continue;
                    // Found bodies are appended, so the caller's bodies keep their list positions.
                    if (bodies.contains(parent) && !bodies.contains(child)) {
                        bodies.add(child);
                        expanded = true;
                    } else if (bodies.contains(child) && !bodies.contains(parent)) {
                        bodies.add(parent);
                        expanded = true;
                    }
                    if (bodies.size() > 64) return;
                }
            } while (expanded);
        }
    }

    /**
     * Turns fixed welds, and world-anchored angular holds whose bodies all lie in the list, into
     * HingeMotor entries. Body indices refer to that list, with -1 for the world. Edges whose
     * child or non-world parent is outside the list are skipped.
     */
    static List<ArticulatedServoPredictor.HingeMotor> fixedJoints(ServerLevel level,
                                                                  List<ServerSubLevel> bodies) {
        List<ArticulatedServoPredictor.HingeMotor> result = new ArrayList<>();
        synchronized (TRACKED) {
            SceneOrder scene = SCENE_ORDERS.get(level);
            if (scene == null || !scene.known) return result;
            for (Tracked edge : scene.edges) {
                if (!(edge.fixed() || edge.angularHold())
                        || !(edge.child instanceof ServerSubLevel child)) continue;
                int a = edge.parent == null ? -1 : bodies.indexOf(edge.parent);
                int b = bodies.indexOf(child);
                if (b < 0 || edge.parent != null && a < 0) continue;
                if (edge.angularHold()) {
                    // A lockedMask of exactly 0b111000 is the identity-childFrame case of
                    // angularHold and uses the single-frame hold. The 0b110000 case keeps
                    // childFrame and becomes a hinge.
                    result.add(edge.lockedMask == 0b111000
                            ? ArticulatedServoPredictor.HingeMotor.angularHold(b, edge.frame, edge.order)
                            : ArticulatedServoPredictor.HingeMotor.angularHinge(
                            b, edge.frame, edge.childFrame, edge.order));
                    continue;
                }
                MassData childMass = child.getMassTracker();
                MassData parentMass = a < 0 ? null : bodies.get(a).getMassTracker();
                // Anchors are re-expressed relative to centers of mass, so a missing mass snapshot
                // for a needed body is an error rather than a skipped edge.
                if (childMass == null || childMass.getCenterOfMass() == null
                        || a >= 0 && (parentMass == null || parentMass.getCenterOfMass() == null)) {
                    throw new IllegalArgumentException("Incomplete fixed-weld mass snapshot");
                }
                // For a world parent the anchor is passed unchanged, since there is no body mass
                // to offset it by.
                Vector3d wa = new Vector3d(edge.parentAnchor);
                if (a >= 0) {
                    wa.sub(parentMass.getCenterOfMass());
                }
                result.add(ArticulatedServoPredictor.HingeMotor.fixed(a, b, wa,
                        new Vector3d(edge.childAnchor).sub(childMass.getCenterOfMass()),
                        new Quaterniond(edge.frame), new Quaterniond(edge.childFrame), edge.order));
            }
        }
        return result;
    }

    /**
     * Collects constraints that act on the listed bodies but are neither owned by the caller nor
     * covered by fixedJoints, and turns world-anchored free joints into WorldMotor entries. Any
     * other such constraint makes the result null. So do an unknown scene, an owned handle that is
     * not tracked, or a missing mass.
     */
    static List<ArticulatedServoPredictor.WorldMotor> worldMotors(
            ServerLevel level, List<ServerSubLevel> bodies, Set<Object> ownedHandles) {
        // Uses an identity map, so lookups match the exact body objects rather than equal ones.
        Map<PhysicsPipelineBody, Integer> indices = new IdentityHashMap<>();
        for (int i = 0; i < bodies.size(); i++) indices.put(bodies.get(i), i);
        List<ArticulatedServoPredictor.WorldMotor> result = new ArrayList<>();
        synchronized (TRACKED) {
            SceneOrder scene = SCENE_ORDERS.get(level);
            if (scene == null || !scene.known) {
                REJECTION_DETAILS.merge("unknown-native-edge-order", 1L, Long::sum);
                return null;
            }
            // Holds the lowest slot among the owned constraints. It stays Long.MAX_VALUE when
            // there are none, which makes every motor count as earlier.
            long firstHinge = Long.MAX_VALUE;
            var owned = Collections.newSetFromMap(new IdentityHashMap<Tracked, Boolean>());
            for (Object handle : ownedHandles) {
                Tracked constraint = TRACKED.get(handle);
                if (constraint == null) {
                    REJECTION_DETAILS.merge("missing-owned:" + handle.getClass().getSimpleName(), 1L, Long::sum);
                    return null;
                }
                firstHinge = Math.min(firstHinge, constraint.order);
                owned.add(constraint);
            }
            for (Tracked tracked : scene.edges) {
                // Skips owned edges, edges touching none of the bodies, and welds or holds
                // entirely inside the list (fixedJoints covers those). It also skips free joints
                // with neither a limit nor an active motor axis.
                if (owned.contains(tracked)
                        || !indices.containsKey(tracked.parent) && !indices.containsKey(tracked.child)
                        || (tracked.fixed() || tracked.angularHold()) && indices.containsKey(tracked.child)
                        && (tracked.parent == null || indices.containsKey(tracked.parent))
                        || tracked.frame != null && tracked.freeAxes
                        && tracked.limitMask == 0 && tracked.activeMask == 0) continue;
                // What remains must be a free, unlimited joint from the world to a listed
                // sub-level. Anything else is counted with its handle type and both bodies, and
                // aborts the call.
                if (tracked.parent != null || !(tracked.child instanceof ServerSubLevel child)
                        || tracked.frame == null || !tracked.freeAxes || tracked.limitMask != 0
                        || !indices.containsKey(child)) {
                    REJECTION_DETAILS.merge("extra:" + tracked.handleType + ":"
                            + describeBody(tracked.parent, indices)
                            + ":child=" + describeBody(tracked.child, indices), 1L, Long::sum);
                    return null;
                }
                MassData mass = child.getMassTracker();
                // This exit returns null without adding a rejection count.
                if (mass == null || mass.getCenterOfMass() == null) return null;
                // Goals are split into ordinals 3 to 5, then 0 to 2. The arrays are cloned, so
                // later motor calls do not alter the snapshot. The boolean says whether this
                // joint's slot precedes every owned constraint's slot.
                result.add(new ArticulatedServoPredictor.WorldMotor(
                        indices.get(child), new Quaterniond(tracked.frame),
                        new Vector3d(tracked.childAnchor).sub(mass.getCenterOfMass()),
                        new Vector3d(tracked.parentAnchor),
                        Arrays.copyOfRange(tracked.goals, 3, 6), Arrays.copyOfRange(tracked.goals, 0, 3),
                        tracked.stiffness.clone(), tracked.damping.clone(), tracked.caps.clone(),
                        tracked.activeMask, tracked.order < firstHinge, tracked.order,
                        new Quaterniond(tracked.childFrame)));
            }
        }
        return List.copyOf(result);
    }

    /**
     * Gives "world" for a null body; otherwise it gives the class name, runtime id and list index,
     * with "null" as the index when the body is not listed.
     */
    private static String describeBody(PhysicsPipelineBody body,
                                       Map<PhysicsPipelineBody, Integer> indices) {
        if (body == null) return "world";
        Integer index = indices.get(body);
        return body.getClass().getSimpleName() + "#" + body.getRuntimeId() + "/" + String.valueOf(index);
    }

    /**
     * Holds one tracked constraint. Each mask has one bit per axis ordinal. order is the mutable
     * slot index, and creationSequence is the fixed creation rank used to sort removals.
     */
    private static final class Tracked {
        final ServerLevel level;
        final PhysicsPipelineBody parent, child;
        final String handleType;
        final long creationSequence;
        long order;
        final Quaterniond frame, childFrame;
        final Vector3d parentAnchor, childAnchor;
        /**
         * Per-axis motor settings; an infinite cap means no force limit was given.
         */
        final double[] goals = new double[6], stiffness = new double[6], damping = new double[6],
                caps = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
                        Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
        int activeMask, motorMask, lockedMask, limitMask; boolean freeAxes;

        /**
         * True when all six axes are locked, regardless of motors or limits.
         */
        boolean rigid() { return frame != null && lockedMask == 0b111111; }

        /**
         * A plain weld: fully locked and never given a limit or a motor.
         */
        boolean fixed() { return rigid() && limitMask == 0 && motorMask == 0; }

        /**
         * True for a world-anchored joint with no limits and no active motors that locks exactly
         * ordinals 4 and 5, or exactly 3 to 5 with an identity child orientation.
         */
        boolean angularHold() {
            return frame != null && parent == null && limitMask == 0 && activeMask == 0
                    && (lockedMask == 0b110000
                    || (lockedMask == 0b111000 && childFrame.x == 0.0 && childFrame.y == 0.0
                    && childFrame.z == 0.0 && childFrame.w == 1.0));
        }

        /**
         * Fixed configurations lock all six axes and use an identity childFrame. Free
         * configurations lock none and are marked free. Generic ones keep both orientations and
         * their locked axes, and are free only when nothing is locked. Any other configuration
         * gets null frames: it still holds a slot but takes no motors or frames, and never counts
         * as rigid, fixed or held.
         */
        Tracked(ServerLevel level, PhysicsPipelineBody parent, PhysicsPipelineBody child,
                PhysicsConstraintConfiguration<?> configuration, long order, long creationSequence,
                String handleType) {
            this.level = level;
            this.parent = parent;
            this.child = child;
            this.order = order;
            this.creationSequence = creationSequence;
            this.handleType = handleType;
            if ((Object) configuration instanceof FixedConstraintConfiguration fixed) {
                frame = new Quaterniond(fixed.orientation());
                childFrame = new Quaterniond();
                parentAnchor = new Vector3d(fixed.pos1());
                childAnchor = new Vector3d(fixed.pos2());
                lockedMask = 0b111111;
            } else if ((Object) configuration instanceof FreeConstraintConfiguration free) {
                frame = new Quaterniond(free.orientation());
                childFrame = new Quaterniond();
                parentAnchor = new Vector3d(free.pos1());
                childAnchor = new Vector3d(free.pos2());
                freeAxes = true;
            } else if (configuration instanceof GenericConstraintConfiguration generic) {
                frame = new Quaterniond(generic.orientation1());
                childFrame = new Quaterniond(generic.orientation2());
                parentAnchor = new Vector3d(generic.pos1());
                childAnchor = new Vector3d(generic.pos2());
                freeAxes = generic.lockedAxes().isEmpty();
                for (ConstraintJointAxis axis : generic.lockedAxes()) lockedMask |= 1 << axis.ordinal();
            } else {
                frame = childFrame = null;
                parentAnchor = childAnchor = null;
            }
        }
    }

    /**
     * While known is true, edges.get(i).order equals i for every entry. nextCreationSequence only
     * grows, even across removals.
     */
    private static final class SceneOrder {
        final List<Tracked> edges = new ArrayList<>();
        long nextCreationSequence;
        boolean known = true;
    }

}
