package com.ralnevan.stabilizedturret.content.bearing;

import com.ralnevan.stabilizedturret.StabilizedTurret;
import com.ralnevan.stabilizedturret.compat.synaxis.SynaxisNoContactCompat;
import com.ralnevan.stabilizedturret.compat.synaxis.SynaxisWeldCompat;
import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelObserver;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public final class BearingStabilizer {
    /**
     * This is keyed weakly by bearing, so entries disappear with the bearing. Iteration must hold
     * the map's lock, as hasBindingState does.
     */
    private static final Map<StabilizerAxis, BoundState> BOUND =
            Collections.synchronizedMap(new WeakHashMap<>());
    private static final Set<StabilizerAxis> LEGACY_BEARINGS =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    private static final Map<ServerLevel, Set<BodyPair>> OWNED_NO_CONTACTS =
            Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<ServerLevel, Long> LAST_NO_CONTACT_REFRESH =
            Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<ServerLevel, Long> LAST_PITCH_COLLISION_REFRESH =
            new WeakHashMap<>();
    private static final Map<ServerLevel, CollisionDiscovery> COLLISION_DISCOVERY = new WeakHashMap<>();

    private record BoundState(
            Level level,
            UUID childId,
            boolean yawAxis,
            boolean decouplePhysics,
            long lastHeartbeat) {}

    /** A directed parent-sub-level to structural-child sub-level edge. */
    private record BearingEdge(UUID parent, UUID child) {}

    /** Selected Sable relation captured before a blueprint and restored after it. */
    public record SuspendedNoContact(UUID first, UUID second) {}

    /** Complete body identities involved in one structural relation. */
    private record BodyPair(UUID first, UUID second) {
        /** Builds a stable unordered key from two body identities. */
        private static BodyPair of(UUID first, UUID second) {
            // Ordering by compareTo makes of(a, b) equal of(b, a), so each unordered relation has
            // one key.
            return first.compareTo(second) <= 0
                    ? new BodyPair(first, second)
                    : new BodyPair(second, first);
        }

        /** Returns the opposite endpoint or null for an unrelated body. */
        private UUID other(UUID body) {
            if (first.equals(body)) {
                return second;
            }
            if (second.equals(body)) {
                return first;
            }
            // writeOwnedNoContactTags relies on this null to skip pairs that do not involve the
            // body.
            return null;
        }
    }

    // === Pitch structure-collision cleanup ==========================================

    /**
     * Recomputes the pitch structure-collision bodies of this level, at most once
     * per game tick.
     */
    private static void reconcilePitchCollisions(ServerLevel level) {
        if (!hasBindingState(level)) {
            PitchStructureCollision.clear(level);
            return;
        }
        long now = level.getGameTime();
        // put stores the new time before the comparison, so the first call in a tick records it
        // and later calls in that tick return.
        Long previous = LAST_PITCH_COLLISION_REFRESH.put(level, now);
        if (previous != null && previous == now) {
            return;
        }
        Set<UUID> roots = new HashSet<>();
        Set<UUID> carriers = new HashSet<>();
        for (var entry : boundSnapshot()) {
            StabilizerAxis bearing = entry.getKey();
            BoundState state = entry.getValue();
            // Only live pitch bindings on the current implementation in this level take part.
            if (state.yawAxis || usesLegacyImplementation(bearing)
                    || !isLiveBinding(bearing, state)
                    || rootServerLevel(bearing.getLevel()) != level) {
                continue;
            }
            roots.add(state.childId);
            UUID parent = containingBodyId(bearing);
            if (parent != null) {
                carriers.add(parent);
            }
            SubLevel carrier = aimCarrier(bearing);
            if (carrier != null) {
                carriers.add(carrier.getUniqueId());
            }
        }
        if (roots.isEmpty()) {
            PitchStructureCollision.clear(level);
            return;
        }
        // The weld adjacency is merged into the map returned here, so that map must be mutable.
        Map<UUID, Set<UUID>> fixed = SableServoConstraints.fixedAdjacency(level);
        SynaxisWeldCompat.fixedWeldedAdjacency(level).forEach((id, neighbors) ->
                fixed.computeIfAbsent(id, ignored -> new HashSet<>()).addAll(neighbors));
        PitchStructureCollision.reconcile(
                level, PitchStructureCollision.selectBodies(roots, carriers, fixed));
    }

    // === No-collision reconciliation ================================================

    /**
     * Keeps structural parent/child no-contact relations present for bodies on
     * opposite sides of a bound bearing and removes owned relations when that
     * parent -> child segment no longer exists.
     */
    private static void reconcileNoContacts(ServerLevel level) {
        CollisionDiscovery discovery = collisionDiscovery(level);
        // Saved relations of newly seen bodies are loaded before any early return, so they are in
        // the owned set even when nothing is bound.
        discovery.restoreSavedRelations();
        boolean hasBindings = false;
        for (var entry : boundSnapshot()) {
            if (isLiveBinding(entry.getKey(), entry.getValue())
                    && rootServerLevel(entry.getKey().getLevel()) == level) {
                hasBindings = true;
                break;
            }
        }
        Set<BodyPair> owned = OWNED_NO_CONTACTS.get(level);
        // Work continues while owned relations remain, so stale ones can still be removed after
        // the last binding goes away.
        if (!hasBindings && (owned == null || owned.isEmpty())) {
            return;
        }
        long now = level.getGameTime();
        synchronized (LAST_NO_CONTACT_REFRESH) {
            Long previous = LAST_NO_CONTACT_REFRESH.get(level);
            /* Repeated scans during the same server tick are skipped. */
            if (previous != null && now - previous < 1L) {
                return;
            }
            LAST_NO_CONTACT_REFRESH.put(level, now);
        }
        // The timestamp is already stored, so with no backend the level is not retried again this
        // tick.
        if (!SynaxisNoContactCompat.isAvailable()) {
            /* No no-contact backend is available. */
            return;
        }
        if (owned == null) {
            owned = ownedNoContacts(level);
        }

        // With no live bindings the desired set stays empty, and every owned relation is removed
        // below.
        Set<BodyPair> desired = Set.of();
        if (hasBindings) {
            // Candidate parents include every discovered body, each bound child and parent, and
            // every weld participant.
            Set<UUID> liveBodyIds = new HashSet<>(discovery.bodies.keySet());
            for (var entry : boundSnapshot()) {
                if (isLiveBinding(entry.getKey(), entry.getValue())
                        && rootServerLevel(entry.getKey().getLevel()) == level) {
                    liveBodyIds.add(entry.getValue().childId);
                    UUID parentId = containingBodyId(entry.getKey());
                    if (parentId != null) {
                        liveBodyIds.add(parentId);
                    }
                }
            }
            Map<UUID, Set<UUID>> weldGraph = SynaxisWeldCompat.weldedAdjacency(level);
            liveBodyIds.addAll(weldGraph.keySet());
            weldGraph.values().forEach(liveBodyIds::addAll);
            desired = desiredNoContacts(level, liveBodyIds, weldGraph);
        }

        int removed = 0;
        for (BodyPair pair : Set.copyOf(owned)) {
            if (desired.contains(pair)) {
                // The relation is desired and owned but missing from the backend, so it is put
                // back without changing ownership or tags.
                if (!SynaxisNoContactCompat.exists(level, pair.first, pair.second)) {
                    SynaxisNoContactCompat.put(level, pair.first, pair.second);
                }
                continue;
            }
            // Ownership and saved tags are dropped only when the backend confirms removal. A
            // failed removal stays owned and is retried on the next reconciliation.
            if (SynaxisNoContactCompat.remove(level, pair.first, pair.second)) {
                owned.remove(pair);
                // Both endpoints are rewritten so each body's saved peer list matches the
                // in-memory owned set after every change.
                writeOwnedNoContactTags(level, pair.first, owned);
                writeOwnedNoContactTags(level, pair.second, owned);
                removed++;
            }
        }
        int added = 0;
        for (BodyPair pair : desired) {
            // A relation that is already owned, or that exists without being owned here, is never
            // claimed. It is therefore never removed by this class either.
            if (owned.contains(pair)
                    || SynaxisNoContactCompat.exists(level, pair.first, pair.second)) {
                /* A relation that already exists without being owned here is left alone. */
                continue;
            }
            if (SynaxisNoContactCompat.put(level, pair.first, pair.second)) {
                owned.add(pair);
                writeOwnedNoContactTags(level, pair.first, owned);
                writeOwnedNoContactTags(level, pair.second, owned);
                added++;
            }
        }
        if (added > 0 || removed > 0) {
            StabilizedTurret.LOGGER.info(
                    "Reconciled {} turret no-contact relations in {}: +{}, -{}, active {}",
                    SynaxisNoContactCompat.backendName(), level.dimension().location(),
                    added, removed, owned.size());
        }
    }

    // === Incremental body relation discovery ========================================

    /**
     * Rescans the level's sub-levels and forces one no-contact reconciliation immediately.
     */
    public static void refreshNoContactsNow(ServerLevel level) {
        if (level == null) {
            return;
        }
        // The rescan marks every body pending again so saved tags reload. Clearing the timestamp
        // forces reconciliation even within the same tick.
        collisionDiscovery(level).rescan();
        synchronized (LAST_NO_CONTACT_REFRESH) {
            LAST_NO_CONTACT_REFRESH.remove(level);
        }
        reconcileNoContacts(level);
    }

    /** Whether any bound bearing belongs to this level. */
    private static boolean hasBindingState(ServerLevel level) {
        synchronized (BOUND) {
            for (var entry : BOUND.entrySet()) {
                if (rootServerLevel(entry.getKey().getLevel()) == level) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Registers collision discovery once a server level's sub-level container is ready. */
    public static void onSubLevelContainerReady(Level level, SubLevelContainer container) {
        if (level instanceof ServerLevel root) {
            // computeIfAbsent keeps one registry per level, so the observer is added once.
            COLLISION_DISCOVERY.computeIfAbsent(root,
                    ignored -> new CollisionDiscovery(root, container));
        }
    }

    /** Returns the level's discovery registry, creating it on first use. */
    private static CollisionDiscovery collisionDiscovery(ServerLevel level) {
        // This creates the registry if the container-ready callback has not run yet.
        return COLLISION_DISCOVERY.computeIfAbsent(level,
                ignored -> new CollisionDiscovery(level, SubLevelContainer.getContainer(level)));
    }

    /**
     * Tracks the server sub-levels of one level through observer callbacks. Newly seen
     * bodies stay pending until their saved relations have been restored.
     */
    private static final class CollisionDiscovery implements SubLevelObserver {
        final ServerLevel level;
        final SubLevelContainer container;
        final Map<UUID, ServerSubLevel> bodies = new HashMap<>();
        final Map<UUID, ServerSubLevel> pending = new HashMap<>();

        CollisionDiscovery(ServerLevel level, SubLevelContainer container) {
            this.level = level;
            this.container = container;
            container.addObserver(this);
            rescan();
        }

        void rescan() {
            for (SubLevel body : container.getAllSubLevels()) {
                onSubLevelAdded(body);
            }
        }

        @Override
        public void onSubLevelAdded(SubLevel body) {
            if (!(body instanceof ServerSubLevel serverBody)) {
                return;
            }
            // Seeing a known id again replaces the entry and marks it pending, so its tags are
            // reloaded.
            bodies.put(body.getUniqueId(), serverBody);
            pending.put(body.getUniqueId(), serverBody);
            // Clearing the timestamp lets reconciliation run again in the current tick.
            LAST_NO_CONTACT_REFRESH.remove(level);
        }

        @Override
        public void onSubLevelRemoved(SubLevel body, SubLevelRemovalReason reason) {
            // The two-argument remove drops the entry only if it still maps to this same body, so
            // a newer body registered under the same id is kept.
            bodies.remove(body.getUniqueId(), body);
            pending.remove(body.getUniqueId(), body);
            /* Lets the next reconciliation run without waiting for a new tick. */
            LAST_NO_CONTACT_REFRESH.remove(level);
        }

        /** Removes legacy tags from pending bodies and loads their saved owned relations. */
        void restoreSavedRelations() {
            if (pending.isEmpty()) {
                return;
            }
            for (ServerSubLevel body : pending.values()) {
                // Removed bodies are skipped but still leave pending at the clear below.
                if (body.isRemoved()) {
                    continue;
                }
                removeLegacyCollisionTags(body);
                CompoundTag tag = body.getUserDataTag();
                if (tag != null && tag.contains("CreateFireControlOwnedNoContactPeers", Tag.TAG_LIST)) {
                    loadOwnedNoContactTags(level,
                            java.util.Set.of(body.getUniqueId()), ownedNoContacts(level));
                }
            }
            pending.clear();
        }
    }

    // === Blueprint no-contact suspend/restore =======================================

    /**
     * Removes the owned no-contact relations before a blueprint read and returns the
     * relations that were removed.
     *
     * <p>Does nothing unless the Photomancy backend is active.</p>
     */
    public static List<SuspendedNoContact> suspendOwnedNoContactsForBlueprint(ServerLevel level) {
        if (level == null || !SynaxisNoContactCompat.isPhotomancyBackend()) {
            return List.of();
        }
        List<SuspendedNoContact> suspended = new ArrayList<>();
        // Suspended pairs stay in the owned set and their tags are untouched. If reconciliation
        // runs before resume, it puts back any that are still desired.
        for (BodyPair pair : Set.copyOf(ownedNoContacts(level))) {
            // Only relations that existed and were actually removed are returned, so resume
            // recreates nothing that was absent.
            if (SynaxisNoContactCompat.exists(level, pair.first, pair.second)
                    && SynaxisNoContactCompat.remove(level, pair.first, pair.second)) {
                suspended.add(new SuspendedNoContact(pair.first, pair.second));
            }
        }
        return List.copyOf(suspended);
    }

    /**
     * Puts back relations removed by {@link #suspendOwnedNoContactsForBlueprint(ServerLevel)}
     * where both bodies are still live and the relation is missing.
     */
    public static void resumeOwnedNoContactsAfterBlueprint(
            ServerLevel level, List<SuspendedNoContact> suspended) {
        if (level == null || suspended == null || suspended.isEmpty()) {
            return;
        }
        Set<UUID> liveBodies = SynaxisNoContactCompat.liveBodyIds(level);
        for (SuspendedNoContact relation : suspended) {
            if (liveBodies.contains(relation.first)
                    && liveBodies.contains(relation.second)
                    && !SynaxisNoContactCompat.exists(level, relation.first, relation.second)) {
                SynaxisNoContactCompat.put(level, relation.first, relation.second);
            }
        }
    }

    /** Returns the current complete parent/child relation set from live structure. */
    private static Set<BodyPair> desiredNoContacts(
            ServerLevel level, Set<UUID> liveBodyIds, Map<UUID, Set<UUID>> weldGraph) {
        /* Start from the weld graph. */
        Map<UUID, Set<UUID>> graph = new HashMap<>();
        for (var entry : weldGraph.entrySet()) {
            for (UUID neighbor : entry.getValue()) {
                addBodyEdge(graph, entry.getKey(), neighbor);
            }
        }
        /* Link each live body to the sub-levels of the swivel bearings assembled on its plot. */
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        for (UUID parentId : liveBodyIds) {
            SubLevel candidate = container.getSubLevel(parentId);
            if (!(candidate instanceof ServerSubLevel parent) || parent.isRemoved()) {
                continue;
            }
            List<BlockEntitySubLevelActor> actors = new ArrayList<>();
            // Actors are copied into a list before use, so the loop never iterates the plot's own
            // collection.
            parent.getPlot().getBlockEntityActors().forEach(actors::add);
            for (BlockEntitySubLevelActor actor : actors) {
                if (actor instanceof SwivelBearingBlockEntity bearing
                        && bearing.isAssembled() && bearing.getSubLevelID() != null) {
                    addBodyEdge(graph, parentId, bearing.getSubLevelID());
                }
            }
        }
        List<BearingEdge> boundEdges = new ArrayList<>();
        for (var entry : boundSnapshot()) {
            StabilizerAxis bearing = entry.getKey();
            BoundState state = entry.getValue();
            if (!isLiveBinding(bearing, state)
                    || rootServerLevel(bearing.getLevel()) != level) {
                continue;
            }
            UUID parentId = containingBodyId(bearing);
            // Bearings on ground and bearings bound to their own body add no segment.
            if (parentId == null || parentId.equals(state.childId)) {
                continue;
            }
            /* The bound segment is added explicitly. */
            addBodyEdge(graph, parentId, state.childId);
            boundEdges.add(new BearingEdge(parentId, state.childId));
        }
        Set<BodyPair> desired = new HashSet<>();
        for (BearingEdge bearingEdge : boundEdges) {
            // The block is on the unordered pair, so a swivel-bearing edge between the same two
            // bodies is also cut, not just the bound edge.
            BodyPair blocked = BodyPair.of(bearingEdge.parent, bearingEdge.child);
            Set<UUID> childSide = connectedBodies(bearingEdge.child, graph, blocked);
            Set<UUID> parentSide = connectedBodies(bearingEdge.parent, graph, blocked);
            // If another path, such as a weld or a second bearing, still links the two sides, this
            // segment separates nothing and adds no pairs.
            if (!Collections.disjoint(childSide, parentSide)) {
                /*
                 * Another path still connects the two sides, so no separating segment
                 * remains.
                 */
                continue;
            }
            // Every body on the child side is paired with every body on the parent side. For
            // example, child side {C, D} and parent side {P, Q, R} give 2 × 3 = 6 pairs.
            for (UUID child : childSide) {
                for (UUID parent : parentSide) {
                    if (!child.equals(parent)) {
                        desired.add(BodyPair.of(child, parent));
                    }
                }
            }
        }
        // The returned set is immutable.
        return Set.copyOf(desired);
    }

    /** Collects one connected body component without traversing a blocked edge. */
    private static Set<UUID> connectedBodies(
            UUID root, Map<UUID, Set<UUID>> graph, BodyPair blockedEdge) {
        Set<UUID> result = new HashSet<>();
        ArrayDeque<UUID> pending = new ArrayDeque<>();
        result.add(root);
        pending.add(root);
        while (!pending.isEmpty()) {
            UUID current = pending.removeFirst();
            for (UUID neighbor : graph.getOrDefault(current, Set.of())) {
                // The blocked edge is skipped in both directions because BodyPair is unordered.
                if (BodyPair.of(current, neighbor).equals(blockedEdge)) {
                    continue;
                }
                if (result.add(neighbor)) {
                    pending.addLast(neighbor);
                }
            }
        }
        return result;
    }

    /** Ignores self edges and never treats Sable's ground id as a normal body. */
    private static void addBodyEdge(Map<UUID, Set<UUID>> graph, UUID first, UUID second) {
        // Null ids and ids accepted by isGround never enter the graph, so they never join a
        // component.
        if (first == null || second == null || first.equals(second)
                || isGround(first) || isGround(second)) {
            return;
        }
        graph.computeIfAbsent(first, ignored -> new HashSet<>()).add(second);
        graph.computeIfAbsent(second, ignored -> new HashSet<>()).add(first);
    }

    /** Returns the body containing the bearing, or null for a ground-attached one. */
    private static UUID containingBodyId(StabilizerAxis bearing) {
        SubLevel containing = bearing.parentBody();
        if (containing == null || isGround(containing.getUniqueId())) {
            return null;
        }
        return containing.getUniqueId();
    }

    private static boolean isGround(UUID id) {
        // A null id counts as ground.
        return id == null || (id.getMostSignificantBits() == 0L
                && id.getLeastSignificantBits() == 0L);
    }

    /** Returns the owned relations of this level, creating the set on first use. */
    private static Set<BodyPair> ownedNoContacts(ServerLevel level) {
        synchronized (OWNED_NO_CONTACTS) {
            return OWNED_NO_CONTACTS.computeIfAbsent(level, ignored -> new HashSet<>());
        }
    }

    /** Loads the owned relations saved in the tags of the given live bodies. */
    private static void loadOwnedNoContactTags(ServerLevel level, Set<UUID> liveBodyIds,
            Set<BodyPair> owned) {
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        for (UUID bodyId : liveBodyIds) {
            SubLevel candidate = container.getSubLevel(bodyId);
            if (!(candidate instanceof ServerSubLevel body) || body.isRemoved()) {
                continue;
            }
            CompoundTag tag = body.getUserDataTag();
            if (tag == null) {
                continue;
            }
            for (Tag value : tag.getList("CreateFireControlOwnedNoContactPeers", Tag.TAG_COMPOUND)) {
                // Entries without a Peer UUID are ignored.
                if (!(value instanceof CompoundTag peerTag) || !peerTag.hasUUID("Peer")) {
                    continue;
                }
                UUID peer = peerTag.getUUID("Peer");
                // Self-references and ground peers are not loaded.
                if (!bodyId.equals(peer) && !isGround(peer)) {
                    // Loaded pairs are owned even if the backend lacks them. Reconciliation then
                    // re-puts desired ones and removes the rest.
                    owned.add(BodyPair.of(bodyId, peer));
                }
            }
        }
    }

    /** Writes the complete current owned-peer list onto one body. */
    private static void writeOwnedNoContactTags(ServerLevel level, UUID bodyId,
            Set<BodyPair> owned) {
        SubLevel candidate = SubLevelContainer.getContainer(level).getSubLevel(bodyId);
        if (!(candidate instanceof ServerSubLevel body) || body.isRemoved()) {
            return;
        }
        CompoundTag tag = body.getUserDataTag();
        if (tag == null) {
            tag = new CompoundTag();
        }
        // The whole peer list is rebuilt from the owned set on each write, not appended to.
        ListTag peers = new ListTag();
        for (BodyPair pair : owned) {
            UUID peer = pair.other(bodyId);
            if (peer == null) {
                continue;
            }
            CompoundTag peerTag = new CompoundTag();
            peerTag.putUUID("Peer", peer);
            peers.add(peerTag);
        }
        // A body with no peers keeps no list, so restoreSavedRelations skips it on the next load.
        if (peers.isEmpty()) {
            tag.remove("CreateFireControlOwnedNoContactPeers");
        } else {
            tag.put("CreateFireControlOwnedNoContactPeers", peers);
        }
        // The tag is written back in all cases, including when it was newly created above.
        body.setUserDataTag(tag);
    }

    /** Removes this mod's relations without touching other Sable/mod relations. */
    private static void clearOwnedNoContacts(ServerLevel level) {
        Set<BodyPair> owned = ownedNoContacts(level);
        Set<UUID> liveBodyIds = SynaxisNoContactCompat.liveBodyIds(level);
        // Tags are loaded first so relations saved on bodies but not yet in memory are removed
        // too.
        loadOwnedNoContactTags(level, liveBodyIds, owned);
        for (BodyPair pair : Set.copyOf(owned)) {
            // Pairs the backend fails to remove stay owned.
            if (SynaxisNoContactCompat.remove(level, pair.first, pair.second)) {
                owned.remove(pair);
                writeOwnedNoContactTags(level, pair.first, owned);
                writeOwnedNoContactTags(level, pair.second, owned);
            }
        }
    }

    private static void migrateLegacyCollisionTags(ServerLevel level, Set<UUID> liveBodyIds) {
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        for (UUID bodyId : liveBodyIds) {
            SubLevel candidate = container.getSubLevel(bodyId);
            if (candidate instanceof ServerSubLevel body && !body.isRemoved()) {
                removeLegacyCollisionTags(body);
            }
        }
    }

    /** Removes this mod's old collision workaround without touching unrelated rules. */
    private static void removeLegacyCollisionTags(ServerSubLevel body) {
        CompoundTag tag = body.getUserDataTag();
        // Nothing is removed unless this class's ownership flag is set, so the same key set by
        // others is left in place.
        if (tag == null || !tag.getBoolean("StabilizedTurretOwnsNoCollision")) {
            return;
        }
        tag.remove("AstDisableStructureCollision");
        tag.remove("StabilizedTurretOwnsNoCollision");
        body.setUserDataTag(tag);
    }

    // === Small collection helpers ===================================================

    /**
     * Returns every directly bound child body without following nested sub-levels.
     */
    private static Map<UUID, ServerSubLevel> collectLiveChildren(ServerLevel physicsLevel) {
        return collectLiveDirectChildren(physicsLevel);
    }

    private static Map<UUID, ServerSubLevel> collectLiveDirectChildren(ServerLevel physicsLevel) {
        Map<UUID, ServerSubLevel> result = new HashMap<>();
        for (var entry : boundSnapshot()) {
            StabilizerAxis bearing = entry.getKey();
            BoundState state = entry.getValue();
            Level bearingLevel = bearing.getLevel();
            // Stale bindings are torn down while collecting. Removing from BOUND is allowed here
            // because the loop walks a snapshot.
            boolean stale = !isLiveBinding(bearing, state);
            if (stale) {
                BOUND.remove(bearing);
                LegacyBearingStabilizer.disable(bearing);
                LEGACY_BEARINGS.remove(bearing);
                releasePhysicalServo(bearing, !bearing.isRemoved());
                removeConstrained(bearing);
                continue;
            }
            // Bindings that belong to another physics level are skipped.
            if (rootServerLevel(bearingLevel) != physicsLevel) {
                continue;
            }

            SubLevel attached = SubLevelContainer.getContainer(bearingLevel)
                    .getSubLevel(state.childId);
            if (attached instanceof ServerSubLevel child && !child.isRemoved()) {
                // Decoupled bindings on the current implementation are left out of the result.
                if (state.decouplePhysics && !usesLegacyImplementation(bearing)) {
                    // Decoupled bearings only have their owned gravity cleared.
                    clearOwnedGravity(child);
                    continue;
                }
                suppressMotor(bearing);
                result.put(state.childId, child);
            } else {
                // The child sub-level is gone.
                BOUND.remove(bearing);
                releasePhysicalServo(bearing, false);
            }
        }
        return result;
    }

}
