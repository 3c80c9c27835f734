/*
 * Reads Physics Staff drag sessions and config through accessor mixin casts and Simulated's config
 * service. Both session scans walk the handler's dragging-session map and skip sessions marked for
 * removal or whose body is null or removed. drivenBodies starts from draggedBodies and uses
 * SynaxisWeldCompat to walk outward through fixed welds and parent links. It collects the bodies
 * the caller lists as bound. Every result is returned as an immutable copy.
 */
package com.ralnevan.stabilizedturret.compat.simulated;

import com.ralnevan.stabilizedturret.compat.synaxis.SynaxisWeldCompat;
import com.ralnevan.stabilizedturret.mixin.PhysicsStaffDragSessionAccessor;
import com.ralnevan.stabilizedturret.mixin.PhysicsStaffServerHandlerAccessor;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.simulated_team.simulated.config.server.physics.SimPhysics;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity;
import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffServerHandler;
import dev.simulated_team.simulated.service.SimConfigService;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

import org.joml.Quaterniond;

/** Reads Simulated's Physics Staff state through accessor mixins. */
public final class SimulatedPhysicsStaffCompat {
    /**
     * Returns each grabbed sub-level's current orientation target. Bodies held
     * by more than one drag session are left out.
     */
    public static Map<UUID, Quaterniond> orientationGoals(ServerLevel level) {
        // The cast works only if the accessor mixin has been applied to the handler class.
        PhysicsStaffServerHandlerAccessor handler =
            (PhysicsStaffServerHandlerAccessor) PhysicsStaffServerHandler.get(level);
        Map<UUID, Quaterniond> result = new HashMap<>();
        Set<UUID> multipleTargets = new HashSet<>();
        for (Object value : handler.stabilizedTurret$getDraggingSessions().values()) {
            PhysicsStaffDragSessionAccessor session = (PhysicsStaffDragSessionAccessor) value;
            ServerSubLevel body = session.stabilizedTurret$getSubLevel();
            if (session.stabilizedTurret$isMarkedForRemoval() || body == null || body.isRemoved()) {
                continue;
            }
            UUID id = body.getUniqueId();
            // put returns the previous value, so a non-null result means a second session holds
            // the same body; with sessions A and B both on body X, X is recorded and later
            // dropped. Copying the quaternion keeps later session changes out of the result.
            if (result.put(id, new Quaterniond(session.stabilizedTurret$getOrientation())) != null) {
                multipleTargets.add(id);
            }
        }
        // A body with competing grabs has no single target.
        multipleTargets.forEach(result::remove);
        return Map.copyOf(result);
    }

    /**
     * Both values are read as floats through getF and widened to double.
     */
    public record StaffAngularMotor(double stiffness, double damping) {}

    /**
     * Reads the angular stiffness and damping configured for Simulated's
     * Physics Staff.
     */
    public static StaffAngularMotor angularMotor() {
        SimPhysics physics = SimConfigService.INSTANCE.server().physics;
        return new StaffAngularMotor(
                physics.physicsStaffAngularStiffness.getF(),
                physics.physicsStaffAngularDamping.getF());
    }

    /**
     * Returns every sub-level currently moved by the Physics Staff tool.
     */
    public static Set<UUID> draggedBodies(ServerLevel level) {
        PhysicsStaffServerHandlerAccessor handler =
            (PhysicsStaffServerHandlerAccessor) PhysicsStaffServerHandler.get(level);
        Set<UUID> result = new HashSet<>();
        for (Object value : handler.stabilizedTurret$getDraggingSessions().values()) {
            PhysicsStaffDragSessionAccessor session = (PhysicsStaffDragSessionAccessor) value;
            ServerSubLevel body = session.stabilizedTurret$getSubLevel();
            if (!session.stabilizedTurret$isMarkedForRemoval() && body != null && !body.isRemoved()) {
                result.add(body.getUniqueId());
            }
        }
        return Set.copyOf(result);
    }

    /**
     * Returns the bound bodies that a grabbed body would move, following fixed
     * welds and assembled swivel bearing parent links, expanded by fixed welds.
     */
    public static Set<UUID> drivenBodies(
        ServerLevel level, Map<UUID, UUID> boundParents)
    {
        Set<UUID> grabbed = draggedBodies(level);
        if (grabbed.isEmpty()) {
            return Set.of();
        }

        // Copies the caller's map so it is not changed; a bearing link overrides any entry the
        // caller gave for the same child.
        Map<UUID, UUID> parents = new HashMap<>(boundParents);
        for (ServerSubLevel body :
            SubLevelContainer.getContainer(level).getAllSubLevels()) {
            if (body.isRemoved()) {
                continue;
            }
            for (BlockEntitySubLevelActor actor :
                body.getPlot().getBlockEntityActors()) {
                if (actor instanceof SwivelBearingBlockEntity bearing
                    && bearing.isAssembled()
                    && bearing.getSubLevelID() != null) {
                    // Maps the bearing's assembled sub-level, as the child, to the body that
                    // carries the bearing.
                    parents.put(bearing.getSubLevelID(), body.getUniqueId());
                }
            }
        }

        Set<UUID> roots = SynaxisWeldCompat.expandFixedWeldedSublevels(level, grabbed);
        Set<UUID> controlledRoots = new HashSet<>();
        Set<UUID> visited = new HashSet<>();
        ArrayDeque<UUID> pending = new ArrayDeque<>(roots);
        while (!pending.isEmpty()) {
            UUID current = pending.removeFirst();
            // The visited set stops cycles formed by welds and parent links that lead back to a
            // body already seen.
            if (!visited.add(current)) {
                continue;
            }
            // Only the caller's boundParents keys count as controlled, so a body reachable only
            // through a bearing link is walked but never collected.
            if (boundParents.containsKey(current)) {
                controlledRoots.add(current);
            }
            for (UUID welded : SynaxisWeldCompat.expandFixedWeldedSublevels(
                level, Set.of(current))) {
                if (!visited.contains(welded)) {
                    pending.addLast(welded);
                }
            }
            // Climbing uses the merged map, so bearing links and caller links both lead upward.
            UUID parent = parents.get(current);
            if (parent != null) {
                pending.addLast(parent);
            }
        }

        // Example: grabbing G, with a bearing link from G to P and P a key of boundParents, yields
        // controlledRoots {P}.
        if (controlledRoots.isEmpty()) {
            return Set.of();
        }
        // The bodies welded to P are then added as well, so the whole welded group that P belongs
        // to is reported.
        return SynaxisWeldCompat.expandFixedWeldedSublevels(level, controlledRoots);
    }

    private SimulatedPhysicsStaffCompat() {}
}
