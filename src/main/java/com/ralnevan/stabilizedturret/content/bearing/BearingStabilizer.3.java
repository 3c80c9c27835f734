package com.ralnevan.stabilizedturret.content.bearing;
import com.ralnevan.stabilizedturret.compat.simulated.SimulatedPhysicsStaffCompat;
import com.ralnevan.stabilizedturret.compat.synaxis.SynaxisWeldCompat;
import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.constraint.ConstraintJointAxis;
import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintHandle;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import net.minecraft.server.level.ServerLevel;
import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class BearingStabilizer {

    /**
     * Keyed by body id across all levels, so a non-empty map keeps every level from taking the
     * early return.
     */
    private static final Map<UUID, GravityState> GRAVITY_OVERRIDDEN = Collections.synchronizedMap(new HashMap<>());

    /** Goal orientation captured when the staff grab is first seen, and whether
     * the goal has since moved away from it. */
    private record StaffGrabReference(Quaterniond initialGoal, boolean rotating) {}

    /** Per-level grab references. Weak on the level so a stopped server's map
     * is collected with it. */
    private static final Map<ServerLevel, Map<UUID, StaffGrabReference>> STAFF_GRAB_REFERENCES = new WeakHashMap<>();

    /**
     * Runs each physics tick for one level. It updates gravity, then staff holds, then forecasts,
     * and drives each bearing lock last.
     */
    public static void maintainPhysicalProperties(SubLevelPhysicsSystem physicsSystem, double timeStep) {
        ServerLevel level = physicsSystem.getLevel();
        /* Nothing to do when there is no binding state, no gravity override,
         * no pitch collision override and no staff hold for this level. */
        if (!hasBindingState(level)
                && GRAVITY_OVERRIDDEN.isEmpty()
                && !PitchStructureCollision.hasOverrides(level)
                && !STAFF_CARRIER_HOLDS.containsKey(level)
                && !STAFF_TURRET_HOLDS.containsKey(level)) {
            return;
        }

        PhysicsPipeline pipeline = physicsSystem.getPipeline();
        // Gravity cancellation below only touches the children collected here. Removed bodies and
        // bodies without a center of mass are skipped.
        Map<UUID, ServerSubLevel> directChildren = collectLiveChildren(level);
        /* Pitch collision cleanup runs before the unbound gravity tags are
         * restored. */
        reconcilePitchCollisions(level);
        restoreUnboundGravityTags(level, directChildren.keySet());

        for (ServerSubLevel child : directChildren.values()) {
            MassData massData = child.getMassTracker();
            if (child.isRemoved() || massData == null || massData.getCenterOfMass() == null) continue;
            GravityState gravityState = gravityStateFor(child);
            gravityState.applyTags();
            cancelGravity(level, pipeline, child, timeStep);
        }

        /* Map each bound child to its containing body so the staff compat can
         * tell which bodies it drives. */
        Set<Map.Entry<StabilizerAxis, AxisLock>> locks = activeSnapshot();
        Map<UUID, UUID> boundParents = new HashMap<>();
        for (Map.Entry<StabilizerAxis, AxisLock> entry : locks) {
            // Locks belonging to other levels, or with no bound child, are ignored.
            if (rootServerLevel(entry.getKey().getLevel()) == level && entry.getValue().childId != null) {
                boundParents.put(entry.getValue().childId, containingBodyId(entry.getKey()));
            }
        }
        Set<UUID> staffDriven
                = SimulatedPhysicsStaffCompat.drivenBodies(level, boundParents);
        Set<UUID> staffCarriers = SynaxisWeldCompat.expandFixedWeldedSublevels(
                level, SimulatedPhysicsStaffCompat.draggedBodies(level));
        Map<UUID, Quaterniond> staffRotations = new HashMap<>();
        Map<UUID, Quaterniond> staffGoals = SimulatedPhysicsStaffCompat.orientationGoals(level);
        Set<UUID> rotatingStaff = staffRotationRequests(level, staffGoals);
        // Carrier holds run before turret holds, and both use the rotating set computed this tick.
        maintainStaffCarrierHolds(physicsSystem, locks, staffDriven, staffCarriers, rotatingStaff);
        maintainStaffTurretHolds(physicsSystem, locks, staffGoals, rotatingStaff, timeStep);

        /* Forecast the rotation each staff-held body makes this tick, only
         * when the motor config is positive, finite and not underdamped. */
        SimulatedPhysicsStaffCompat.StaffAngularMotor staffMotor
                = SimulatedPhysicsStaffCompat.angularMotor();
        // Equal to c² >= 4k, the critically damped or overdamped case. For example, stiffness 100
        // needs damping of at least 20. Otherwise no forecast is made, and drive receives an empty
        // rotation map.
        if (staffMotor.stiffness() > 0.0
                && staffMotor.damping() > 0.0
                && Double.isFinite(staffMotor.stiffness())
                && Double.isFinite(staffMotor.damping())
                && staffMotor.damping() * staffMotor.damping()
                        >= 4.0 * staffMotor.stiffness()) {
            for (Map.Entry<UUID, Quaterniond> goal : staffGoals.entrySet()) {
                SubLevel body = SubLevelContainer.getContainer(level).getSubLevel(goal.getKey());
                if (body != null
                        && !body.isRemoved()
                        && isFinite(goal.getValue())) {
                    staffRotations.put(goal.getKey(), StaffCarrierForecast.forecastDelta(
                            body.logicalPose().orientation(), goal.getValue(),
                            timeStep, staffMotor.stiffness(), staffMotor.damping()));
                }
            }
        }

        for (Map.Entry<StabilizerAxis, AxisLock> entry : locks) {
            if (rootServerLevel(entry.getKey().getLevel()) == level) {
                entry.getValue().drive(entry.getKey(), physicsSystem, timeStep,
                        staffDriven, staffCarriers, staffRotations, staffGoals);
            }
        }
    }

    /** One live staff hold: the held body, its constraint handle and the
     * orientation it is held at. */
    private record CarrierStaffHold(
            ServerSubLevel body, GenericConstraintHandle handle, Quaterniond heldOrientation) {}

    /** Carrier holds per level, keyed by body id. */
    private static final Map<ServerLevel, Map<UUID, CarrierStaffHold>> STAFF_CARRIER_HOLDS
            = new WeakHashMap<>();

    /** Marks a dragged body rotating once its goal has turned more than 0.01
     * degrees from the goal captured at grab; the flag stays set while the
     * grab lives. */
    private static Set<UUID> staffRotationRequests(
            ServerLevel level, Map<UUID, Quaterniond> goals) {
        Map<UUID, StaffGrabReference> references = STAFF_GRAB_REFERENCES
                .computeIfAbsent(level, unused -> new HashMap<>());
        // Drops baselines for grabs that ended, so a later grab of the same body captures a fresh
        // goal and starts non-rotating.
        references.keySet().retainAll(goals.keySet());
        Set<UUID> rotating = new HashSet<>();
        // For a unit quaternion |dot| equals the cosine of half the angle between the rotations,
        // so the threshold is cos(0.005°), about 0.9999999962. Taking abs treats q and -q as the
        // same rotation.
        double unchanged = Math.cos(Math.toRadians(0.01) * 0.5);
        for (Map.Entry<UUID, Quaterniond> entry : goals.entrySet()) {
            StaffGrabReference previous = references.get(entry.getKey());
            if (previous == null) {
                /* First sight of this grab: its goal becomes the baseline. */
                previous = new StaffGrabReference(new Quaterniond(entry.getValue()).normalize(), false);
            }
            // The flag is sticky: once set it stays true even if the goal returns to the baseline.
            boolean requested = previous.rotating()
                    || Math.abs(previous.initialGoal().dot(
                            new Quaterniond(entry.getValue()).normalize())) < unchanged;
            // Always keeps the first goal as the baseline. Only the flag can change.
            references.put(entry.getKey(),
                    new StaffGrabReference(previous.initialGoal(), requested));
            if (requested) {
                rotating.add(entry.getKey());
            }
        }
        return rotating;
    }

    /**
     * Keeps one all-axis angular hold per carrier of a staff-driven world-stabilized lock,
     * creating missing holds and removing stale ones.
     */
    private static void maintainStaffCarrierHolds(
            SubLevelPhysicsSystem system, Set<Map.Entry<StabilizerAxis, AxisLock>> locks,
            Set<UUID> driven, Set<UUID> grabbed, Set<UUID> rotating) {
        Map<UUID, ServerSubLevel> needed = new HashMap<>();
        Set<UUID> rotatingCarriers = new HashSet<>();
        for (Map.Entry<StabilizerAxis, AxisLock> entry : locks) {
            if (rootServerLevel(entry.getKey().getLevel()) != system.getLevel()) {
                continue;
            }
            SubLevel root = aimCarrier(entry.getKey());
            // Only locks whose child the staff is rotating mark their carrier.
            if (root == null || !rotating.contains(entry.getValue().childId)) {
                continue;
            }
            /* Carriers of turrets the staff is rotating get no hold. */
            rotatingCarriers.add(root.getUniqueId());
        }
        for (Map.Entry<StabilizerAxis, AxisLock> entry : locks) {
            if (rootServerLevel(entry.getKey().getLevel()) == system.getLevel()
                    && entry.getValue().stabilizeWorld
                    && driven.contains(entry.getValue().childId)) {
                SubLevel root = aimCarrier(entry.getKey());
                // Carriers the staff is dragging, or that carry a rotating turret, are left free.
                if (root instanceof ServerSubLevel body
                        && !grabbed.contains(body.getUniqueId())
                        && !rotatingCarriers.contains(body.getUniqueId())) {
                    needed.put(body.getUniqueId(), body);
                }
            }
        }
        Map<UUID, CarrierStaffHold> holds = STAFF_CARRIER_HOLDS
                .computeIfAbsent(system.getLevel(), unused -> new HashMap<>());
        holds.entrySet().removeIf(entry -> {
            // Identity comparison. A body no longer needed yields null and is removed. A different
            // body object under the same id also replaces the hold.
            if (needed.get(entry.getKey()) != entry.getValue().body()
                    || !entry.getValue().handle().isValid()) {
                // The constraint is removed only while its handle is still valid. Invalid holds
                // are just dropped from the map.
                if (entry.getValue().handle().isValid()) {
                    entry.getValue().handle().remove();
                }
                return true;
            }
            return false;
        });
        for (Map.Entry<UUID, ServerSubLevel> entry : needed.entrySet()) {
            ServerSubLevel body = entry.getValue();
            MassData mass = body.getMassTracker();
            // No hold is stored for this body, so it is tried again next tick once mass data
            // exists.
            if (mass == null || mass.getCenterOfMass() == null) {
                continue;
            }
            CarrierStaffHold hold = holds.get(entry.getKey());
            if (hold == null) {
                // Locks all three angular axes at the body's current orientation, anchored at its
                // center of mass.
                GenericConstraintHandle handle = (GenericConstraintHandle) system.getPipeline().addConstraint(
                        null,
                        body,
                        new GenericConstraintConfiguration(
                                new Vector3d(),
                                new Vector3d(mass.getCenterOfMass()),
                                new Quaterniond(body.logicalPose().orientation()),
                                new Quaterniond(),
                                Set.of(ConstraintJointAxis.ANGULAR_X,
                                        ConstraintJointAxis.ANGULAR_Y,
                                        ConstraintJointAxis.ANGULAR_Z)));
                // A failed constraint leaves no entry, so creation is retried next tick.
                if (handle == null || !handle.isValid()) {
                    continue;
                }
                hold = new CarrierStaffHold(
                        body, handle, new Quaterniond(body.logicalPose().orientation()));
                holds.put(entry.getKey(), hold);
                handle.setMotor(ConstraintJointAxis.ANGULAR_X, 0.0, 0.0, 0.0, true, 0.0);
            }
        }
    }

    /** Turret holds per level, keyed by child id: a staff-grabbed yaw turret
     * that is not being rotated gets its Y and Z angular axes constrained
     * against the hinge frame, and its held orientation is advanced by the
     * forecast step toward the staff goal. */
    private static final Map<ServerLevel, Map<UUID, CarrierStaffHold>> STAFF_TURRET_HOLDS
            = new WeakHashMap<>();

    /**
     * Only non-rotating, world-stabilized yaw locks with a live joint child whose id has a staff
     * goal get a hold.
     */
    private static void maintainStaffTurretHolds(
            SubLevelPhysicsSystem system, Set<Map.Entry<StabilizerAxis, AxisLock>> locks,
            Map<UUID, Quaterniond> goals, Set<UUID> rotating, double dt) {
        Map<UUID, CarrierStaffHold> holds = STAFF_TURRET_HOLDS
                .computeIfAbsent(system.getLevel(), unused -> new HashMap<>());
        Map<UUID, ServerSubLevel> needed = new HashMap<>();
        /* Bearing per child, used for the hinge frame of a new hold. */
        Map<UUID, StabilizerAxis> bearings = new HashMap<>();
        for (Map.Entry<StabilizerAxis, AxisLock> entry : locks) {
            AxisLock lock = entry.getValue();
            // A later lock with the same child id overwrites the earlier one in both maps.
            if (rootServerLevel(entry.getKey().getLevel()) == system.getLevel()
                    && lock.yawAxis
                    && lock.stabilizeWorld
                    && goals.containsKey(lock.childId)
                    && !rotating.contains(lock.childId)
                    && lock.jointChild != null
                    && !lock.jointChild.isRemoved()) {
                needed.put(lock.childId, lock.jointChild);
                bearings.put(lock.childId, entry.getKey());
            }
        }
        holds.entrySet().removeIf(entry -> {
            if (needed.get(entry.getKey()) != entry.getValue().body()
                    || !entry.getValue().handle().isValid()) {
                if (entry.getValue().handle().isValid()) {
                    entry.getValue().handle().remove();
                }
                return true;
            }
            return false;
        });
        SimulatedPhysicsStaffCompat.StaffAngularMotor motor
                = SimulatedPhysicsStaffCompat.angularMotor();
        for (Map.Entry<UUID, ServerSubLevel> entry : needed.entrySet()) {
            ServerSubLevel body = entry.getValue();
            CarrierStaffHold hold = holds.get(entry.getKey());
            if (hold == null) {
                /* Hinge frame in world space; the child frame is relative to
                 * the body's current pose. */
                StabilizerAxis bearing = bearings.get(entry.getKey());
                SubLevel parent = bearing.parentBody();
                Quaterniond frame = BearingServoMath.hingeFrame(bearing.parentFrame(), 0.0);
                // With no parent body, the hinge frame is used as it stands in world space.
                if (parent != null) {
                    frame = new Quaterniond(parent.logicalPose().orientation()).mul(frame);
                }
                // The child frame is the body's inverse orientation times the hinge frame, so body
                // * childFrame equals the frame at creation and the constraint starts already
                // satisfied.
                Quaterniond childFrame = new Quaterniond(body.logicalPose().orientation())
                        .conjugate()
                        .mul(frame);
                GenericConstraintHandle handle = (GenericConstraintHandle) system.getPipeline().addConstraint(
                        null,
                        body,
                        new GenericConstraintConfiguration(
                                new Vector3d(),
                                new Vector3d(body.getMassTracker().getCenterOfMass()),
                                frame,
                                childFrame,
                                Set.of(ConstraintJointAxis.ANGULAR_Y, ConstraintJointAxis.ANGULAR_Z)));
                if (handle == null || !handle.isValid()) {
                    continue;
                }
                handle.setMotor(ConstraintJointAxis.ANGULAR_X, 0.0, 0.0, 0.0, true, 0.0);
                hold = new CarrierStaffHold(
                        body, handle, new Quaterniond(body.logicalPose().orientation()));
                holds.put(entry.getKey(), hold);
            }
            /* Advance the held orientation by this tick's forecast step. */
            Quaterniond delta = StaffCarrierForecast.forecastDelta(hold.heldOrientation(),
                    goals.get(entry.getKey()), dt, motor.stiffness(), motor.damping());
            // Writes delta * held back into the hold's own quaternion, so the stored orientation
            // accumulates tick by tick. Normalizing keeps repeated products at unit length.
            delta.mul(hold.heldOrientation(), hold.heldOrientation()).normalize();
        }
    }
}
