/*
 * Keeps bodies that hang off world-locked bearing children moving with those children when the
 * lock correction repositions them. It first records the pose of each locked child and the bodies
 * fixed-welded to it, then lets LegacyBearingStabilizer apply its correction with mid-merge roots
 * suspended. It then measures each root's pose change and replays it as a rigid rotation plus
 * translation on welded bodies and, recursively, on sub-levels attached through unbound bearings.
 * A shared visited set keeps a body from being moved twice in one pass.
 */
package com.ralnevan.stabilizedturret.content.bearing;

import com.ralnevan.stabilizedturret.compat.simulated.SimulatedMergingGlueCompat;
import com.ralnevan.stabilizedturret.compat.synaxis.SynaxisWeldCompat;
import com.ralnevan.stabilizedturret.content.bearing.custom.CustomBearingEntity;
import com.ralnevan.stabilizedturret.content.bearing.custom.CustomBearings;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class LegacyNestedBearingConstraintFollower {
    public static void enforceWorldLocks(final SubLevelPhysicsSystem physicsSystem) {
        if (!LegacyBearingStabilizer.hasWorldLocks(physicsSystem)) {
            return;
        }

        final CaptureResult capture = captureBoundRoots(physicsSystem);
        // Capture must run before this call: the follow step compares the pose captured earlier
        // with the pose read afterwards, so a later capture would see no change.
        LegacyBearingStabilizer.enforceWorldLocks(physicsSystem, capture.suspendedRootIds);

        // Carry unbound descendants along with the corrected roots.
        followOrdinaryDescendants(physicsSystem, capture.capturedRoots);
    }

    /**
     * The first pass keeps each present, non-merging active child and copies its pose, sending
     * merging children to the suspended set. The second pass gathers each kept root's welded
     * bodies and suspends the whole root if any of them is merging.
     */
    private static CaptureResult captureBoundRoots(final SubLevelPhysicsSystem physicsSystem) {
        final Map<UUID, CapturedRoot> captured = new HashMap<>();
        final Set<UUID> suspended = new HashSet<>();
        final SubLevelContainer container = SubLevelContainer.getContainer(physicsSystem.getLevel());

        for (final UUID childId : LegacyBearingStabilizer.activeChildren(physicsSystem)) {
            final SubLevel attached = container.getSubLevel(childId);
            if (!(attached instanceof final ServerSubLevel child) || child.isRemoved()) {
                continue;
            }
            if (SimulatedMergingGlueCompat.isActivelyMerging(child)) {
                suspended.add(childId);
                continue;
            }
            final Pose3d pose = child.logicalPose();
            captured.put(childId, new CapturedRoot(child, new Vector3d(pose.position()),
                    new Quaterniond(pose.orientation()).normalize(), Map.of()));
        }
        // Taken before the second pass removes anything, so a root that is later suspended is
        // still never collected as another root's welded body.
        final Set<UUID> boundChildren = Set.copyOf(captured.keySet());

        // Iterates a copy because the loop body removes entries from captured.
        for (final Map.Entry<UUID, CapturedRoot> entry : List.copyOf(captured.entrySet())) {
            final Map<UUID, ServerSubLevel> welded = new HashMap<>();
            boolean mergingWeldedBody = false;

            for (final UUID weldedId : SynaxisWeldCompat.expandFixedWeldedSublevels(
                    physicsSystem.getLevel(), Set.of(entry.getKey()))) {
                // The root and other bound children are each handled by their own entry, so they
                // are left out of this root's welded set.
                if (weldedId.equals(entry.getKey()) || boundChildren.contains(weldedId)) {
                    continue;
                }
                final SubLevel candidate = container.getSubLevel(weldedId);
                if (!(candidate instanceof final ServerSubLevel body) || body.isRemoved()) {
                    continue;
                }
                if (SimulatedMergingGlueCompat.isActivelyMerging(body)) {
                    mergingWeldedBody = true;
                    break;
                }
                welded.put(weldedId, body);
            }

            if (mergingWeldedBody) {
                suspended.add(entry.getKey());
                captured.remove(entry.getKey());
            } else {
                final CapturedRoot root = entry.getValue();
                captured.put(entry.getKey(), new CapturedRoot(
                        root.child, root.oldPosition, root.oldOrientation, Map.copyOf(welded)));
            }
        }

        return new CaptureResult(Map.copyOf(captured), Set.copyOf(suspended));
    }

    /**
     * Roots run in ascending UUID order, so when two roots reach the same descendant, the same
     * root claims it through visited every tick. visited starts with every bound child, so no
     * bound child is moved as a descendant.
     */
    private static void followOrdinaryDescendants(final SubLevelPhysicsSystem physicsSystem,
            final Map<UUID, CapturedRoot> captured) {
        if (captured.isEmpty()) {
            return;
        }
        final PhysicsPipeline pipeline = physicsSystem.getPipeline();
        final Set<UUID> boundChildren = Set.copyOf(captured.keySet());
        final Set<UUID> visited = new HashSet<>(boundChildren);
        final List<Map.Entry<UUID, CapturedRoot>> orderedRoots = new ArrayList<>(captured.entrySet());
        orderedRoots.sort(Map.Entry.comparingByKey());

        for (final Map.Entry<UUID, CapturedRoot> rootEntry : orderedRoots) {
            final CapturedRoot root = rootEntry.getValue();
            if (root.child.isRemoved()) {
                continue;
            }
            final Pose3d corrected = root.child.logicalPose();
            final Vector3d newRootPosition = new Vector3d(corrected.position());
            final Quaterniond newRootOrientation = new Quaterniond(corrected.orientation()).normalize();
            final Quaterniond deltaOrientation = new Quaterniond(newRootOrientation)
                    .mul(new Quaterniond(root.oldOrientation).conjugate())
                    .normalize();
            // Squared distance against 1e-12 means a shift under 1e-6 counts as still. The
            // rotation test uses |w| because q and -q are the same rotation; the identity gives 1
            // - |w| = 0.
            final boolean moved = newRootPosition.distanceSquared(root.oldPosition) > 1.0E-12;
            final boolean rotated = 1.0 - Math.abs(deltaOrientation.w) > 1.0E-12;
            if (!moved && !rotated) {
                continue;
            }

            for (final Map.Entry<UUID, ServerSubLevel> welded : root.weldedBodies.entrySet()) {
                // visited.add runs first, so a welded body already claimed by an earlier root is
                // skipped, and a removed one is still marked.
                if (visited.add(welded.getKey()) && !welded.getValue().isRemoved()) {
                    applyRigidDelta(welded.getValue(), root.oldPosition, newRootPosition,
                            deltaOrientation, pipeline);
                    moveOrdinaryChildren(welded.getValue(), root.oldPosition, newRootPosition,
                            deltaOrientation, boundChildren, visited, pipeline);
                }
            }
            moveOrdinaryChildren(root.child, root.oldPosition, newRootPosition, deltaOrientation,
                    boundChildren, visited, pipeline);
        }
    }

    /**
     * The same old and new root pose is passed down every level, so every descendant turns about
     * the root's old position, not about its direct parent.
     */
    private static void moveOrdinaryChildren(final ServerSubLevel parent, final Vector3d oldRootPosition,
            final Vector3d newRootPosition, final Quaterniond deltaOrientation,
            final Set<UUID> boundChildren, final Set<UUID> visited, final PhysicsPipeline pipeline) {
        // A merging parent stops the walk: none of its children are moved or visited.
        if (SimulatedMergingGlueCompat.isActivelyMerging(parent)) {
            return;
        }
        final List<BlockEntitySubLevelActor> actors = new ArrayList<>();
        for (final BlockEntitySubLevelActor actor : parent.getPlot().getBlockEntityActors()) {
            actors.add(actor);
        }
        final SubLevelContainer container = SubLevelContainer.getContainer(parent.getLevel());
        final List<UUID> childIds = new ArrayList<>();
        for (final BlockEntitySubLevelActor actor : actors) {
            if (actor instanceof final SwivelBearingBlockEntity bearing
                    && bearing.isAssembled()
                    && !BearingStabilizer.isBound(bearing)) {
                childIds.add(bearing.getSubLevelID());
            }
        }
        for (final CustomBearingEntity bearing : CustomBearings.loaded(parent.getLevel())) {
            if (parent.getUniqueId().equals(bearing.parentId()) && bearing.physical() != null
                    && !BearingStabilizer.isBound(bearing.fireControl())) {
                childIds.add(bearing.physical().getUniqueId());
            }
        }
        for (final UUID childId : childIds) {
            // Adding to visited before moving stops cycles, so the recursion ends even if bearings
            // form a loop; a child claimed here is not retried later even if it is skipped just
            // below.
            if (childId == null || boundChildren.contains(childId) || !visited.add(childId)) {
                continue;
            }
            final SubLevel attached = container.getSubLevel(childId);
            if (!(attached instanceof final ServerSubLevel child)
                    || child.isRemoved()
                    || SimulatedMergingGlueCompat.isActivelyMerging(child)) {
                continue;
            }
            applyRigidDelta(child, oldRootPosition, newRootPosition, deltaOrientation, pipeline);
            moveOrdinaryChildren(child, oldRootPosition, newRootPosition, deltaOrientation,
                    boundChildren, visited, pipeline);
        }
    }

    /**
     * Worked example with no rotation: with the old root at (0,0,0), the new root at (1,0,0), and
     * the child at (0,2,0), the child's offset (0,2,0) stays unrotated and the child lands at
     * (1,2,0) with its orientation unchanged.
     */
    private static void applyRigidDelta(final ServerSubLevel child, final Vector3d oldRootPosition,
            final Vector3d newRootPosition, final Quaterniond deltaOrientation,
            final PhysicsPipeline pipeline) {
        final Pose3d pose = child.logicalPose();
        final Vector3d oldPosition = new Vector3d(pose.position());
        final Quaterniond oldOrientation = new Quaterniond(pose.orientation()).normalize();
        final Vector3d relativePosition = oldPosition.sub(oldRootPosition, new Vector3d());
        deltaOrientation.transform(relativePosition);
        final Vector3d targetPosition = relativePosition.add(newRootPosition);
        final Quaterniond targetOrientation = new Quaterniond(deltaOrientation).mul(oldOrientation).normalize();

        final Vector3d oldLinearVelocity = pipeline.getLinearVelocity(child, new Vector3d());
        final Vector3d oldAngularVelocity = pipeline.getAngularVelocity(child, new Vector3d());
        // Velocities are rotated with the body, and the pipeline is given only the difference
        // between the rotated and the current velocity.
        final Vector3d targetLinearVelocity = deltaOrientation.transform(new Vector3d(oldLinearVelocity));
        final Vector3d targetAngularVelocity = deltaOrientation.transform(new Vector3d(oldAngularVelocity));
        pipeline.teleport(child, targetPosition, targetOrientation);
        pipeline.addLinearAndAngularVelocity(child,
                targetLinearVelocity.sub(oldLinearVelocity),
                targetAngularVelocity.sub(oldAngularVelocity));
        pipeline.wakeUp(child);
    }

    /**
     * The root pose from before enforcement, plus the bodies welded to it; the welded map stays
     * empty until the second capture pass fills it.
     */
    private record CapturedRoot(ServerSubLevel child, Vector3d oldPosition,
            Quaterniond oldOrientation, Map<UUID, ServerSubLevel> weldedBodies) {}

    private record CaptureResult(Map<UUID, CapturedRoot> capturedRoots, Set<UUID> suspendedRootIds) {}

    private LegacyNestedBearingConstraintFollower() {
    }
}
