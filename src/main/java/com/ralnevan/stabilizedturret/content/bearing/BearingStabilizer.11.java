package com.ralnevan.stabilizedturret.content.bearing;

import com.ralnevan.stabilizedturret.StabilizedTurret;
import com.ralnevan.stabilizedturret.compat.synaxis.SynaxisWeldCompat;
import com.ralnevan.stabilizedturret.mixin.SwivelBearingBlockEntityAccessor;
import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.constraint.ConstraintJointAxis;
import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintHandle;
import dev.ryanhcode.sable.api.physics.constraint.RotaryConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.RotaryConstraintHandle;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.link_block.SwivelBearingPlateBlock;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Holds the per-axis stabilizer state and the physics joint that drives one bearing axis toward a
 * held direction.
 */
public final class BearingStabilizer {

    /**
     * Snapshot of one servo step, stored only when both the parent and the carrier are moving
     * bodies; modelReady is always true when built here, and eligible adds a yaw axis, a grabbed
     * goal, a set aim reference and world stabilization.
     */
    private record ServoStep(StabilizerAxis bearing, AxisLock lock, ServerSubLevel parent, ServerSubLevel child,
                             ServerSubLevel carrier, Quaterniond frameA, Quaterniond frameB, double goal,
                             BearingServoMath.Motor motor, boolean modelReady, boolean eligible) {}

    /** Stabilizer state for one bearing axis and its physics joint. */
    private static final class AxisLock {
        private final Quaterniond targetOrientation = new Quaterniond();
        private final Vector3d childLocalPivot = new Vector3d();
        private UUID childId;
        private NativeBearingJoint joint;
        private ServerSubLevel jointParent;
        private ServerSubLevel jointChild;
        private ServerSubLevel jointActuationChild;
        private final Quaterniond actuationFromChild = new Quaterniond();
        private final Vector3d actuationLocalPivot = new Vector3d();
        private BlockPos jointBearingPos;
        private Direction jointBearingFacing;
        private Direction jointPlateFacing;
        private final Vector3d childTwistAxis = new Vector3d(0.0, 1.0, 0.0);
        private final Vector3d parentLocalAnchor = new Vector3d();
        private final BearingServoMath.MotorTarget motorTarget =
                new BearingServoMath.MotorTarget();
        private final BearingServoMath.MotorResidual motorResidual =
                new BearingServoMath.MotorResidual();
        private final BearingServoMath.AimVelocity aimVelocity = new BearingServoMath.AimVelocity();
        private ServoStep servoStep;
        private boolean staffYawReferenceInitialized;
        private final Vector3d staffYawLocalRay = new Vector3d();
        private final Quaterniond staffAttachmentChildFrame = new Quaterniond();
        private final BearingServoMath.PitchStops pitchStops =
                new BearingServoMath.PitchStops();
        private final BearingServoMath.YawStops yawStops =
                new BearingServoMath.YawStops();
        private YawLimits yawLimits = YawLimits.UNLIMITED;
        /** Barrel direction in the child's local frame. */
        private final Vector3d aimLocalForward = new Vector3d();
        private List<LocalAzimuthObservation> azimuthObservations = List.of();
        /** Aim direction currently held. */
        private final Vector3d heldAimDirection = new Vector3d();
        /** Whether the aim direction reference has been set. */
        private boolean directionReferenceInitialized;
        private double nativeZeroDegrees;
        private double elevationAmplitude = 1.0;
        /**
         * NaN until a joint is created, so the first comparison against the current native zero
         * never counts as equal.
         */
        private double lastNativeZeroDegrees = Double.NaN;
        private boolean yawAxis;
        /** When false, the axis follows its carrier instead of holding a world direction. */
        private boolean stabilizeWorld = true;

        /**
         * Only a yaw axis with limits enabled passes its goal through the yaw stops; any other
         * axis keeps the goal unchanged.
         */
        private double limitYawMotorGoal(double goal) {
            return yawAxis && yawLimits.enabled() ? yawStops.motorGoal(goal) : goal;
        }

        /**
         * Angle between two aim directions about the bearing axis, measured in the parent frame; a pitch
         * axis compares only the elevation part of each direction.
         */
        private double operatorError(StabilizerAxis bearing, Vector3d from, Vector3d to) {
            Quaterniond parent = parentOrientation(bearing, new Quaterniond());
            // A limited, upright yaw axis measures error with the limits' own signed measure, so
            // the error agrees with the stops it is clamped by.
            if (yawAxis && yawLimits.enabled() && bearing.uprightAxis())
                return yawLimits.errorRadians(from, to, parent, bearing.yawSign());
            // A pitch axis drops the heading part first, so turning the turret sideways does not
            // read as pitch error.
            if (!yawAxis) {
                Vector3d heading = pitchHeading(bearing);
                from = BearingServoMath.pitchDirection(from, heading, parent);
                to = BearingServoMath.pitchDirection(to, heading, parent);
            }
            return BearingServoMath.parentRelativeDirectionAngle(parent, bearing.localAxis(), from, to);
        }

        private Vector3d pitchHeading(StabilizerAxis bearing) {
            // Prefer the body bound to the live joint and fall back to a lookup by id when no
            // joint exists yet.
            SubLevel child = jointChild != null ? jointChild
                    : SubLevelContainer.getContainer(bearing.getLevel()).getSubLevel(childId);
            // If the child is not a loaded server body, the heading comes from the stored target
            // orientation instead of the observed barrel.
            return child instanceof ServerSubLevel exact
                    ? observedForward(bearing, exact) : targetOrientation.transform(new Vector3d(aimLocalForward));
        }

        private Vector3d advancePitchAim(StabilizerAxis bearing, Vector3d held, Vector3d requested,
                                         Vector3d axis, double step) {
            return BearingServoMath.advancePitchDirection(held, requested, axis, pitchHeading(bearing),
                    parentOrientation(bearing, new Quaterniond()), step);
        }

        private void prepareStaffYieldStep(StabilizerAxis bearing, ServerSubLevel parent, ServerSubLevel child,
                                           SubLevel carrier, Quaterniond grabbedGoal, double expectedDt) {
            // Both ends are moving bodies when there is a parent and the carrier is itself a
            // server body; the cast when building the servo step relies on this.
            boolean fixedCommandOwnedByTwoMovingBodies = parent != null && carrier instanceof ServerSubLevel;
            if (yawAxis && yawLimits.enabled())
                clampTargetPitch(bearing);

            Quaterniond frameA = BearingServoMath.hingeFrame(bearing.parentFrame(), 0.0);
            Quaterniond frameB = BearingServoMath.hingeFrame(bearing.childFrame(), Math.toRadians(nativeZeroDegrees));
            // Joint angle is measured from the native zero, so 0 means the bearing sits at its
            // native rest angle.
            double angle = Math.toRadians(canonicalJointAngleDegrees(bearing, child.logicalPose().orientation()) - nativeZeroDegrees);
            if (yawAxis && yawLimits.enabled()) {
                // The half range is capped a hair below π, so the two stops stay inside ±π and
                // never meet on the far side.
                double halfRange = Math.min(3.1415925535897933, yawLimits.halfRangeRadians());
                yawStops.update(-halfRange, halfRange, angle, expectedDt);
                angle = yawStops.reference();
                // The native hinge limits follow the stops on every step, not just when the joint
                // is built.
                joint.hinge().setLimit(ConstraintJointAxis.ANGULAR_X, yawStops.nativeMin(), yawStops.nativeMax());
            }
            if (yawAxis)
                frameB = BearingServoMath.yawMotorFrame(frameB, angle);
            Quaterniond worldA = parent == null ? new Quaterniond(frameA)
                    : new Quaterniond(parent.logicalPose().orientation()).mul(frameA);
            if (fixedCommandOwnedByTwoMovingBodies && yawAxis && !yawLimits.enabled()
                    && grabbedGoal != null && stabilizeWorld) {
                // The staff reference is captured once; until the flag is cleared it stays fixed
                // to the child's pose at first grab.
                if (!staffYawReferenceInitialized) {
                    child.logicalPose().orientation().transformInverse(observedForward(bearing, child),
                            staffYawLocalRay).normalize();
                    // Stores the parent hinge frame in the child's frame at capture time: child
                    // orientation times this frame gives worldA exactly then, so heldAway later
                    // measures how far the child has turned since.
                    staffAttachmentChildFrame.set(child.logicalPose().orientation()).conjugate()
                            .mul(worldA).normalize();
                    staffYawReferenceInitialized = true;
                }
                double heldAway = BearingServoMath.jointAngle(worldA,
                        new Quaterniond(child.logicalPose().orientation()).mul(staffAttachmentChildFrame));
                frameB = BearingServoMath.yawMotorFrame(staffAttachmentChildFrame, heldAway);
            }
            joint.hinge().setFrame1(parentLocalAnchor, frameA);
            Quaterniond nativeFrameB = new Quaterniond(actuationFromChild).mul(frameB);
            joint.hinge().setFrame2(actuationLocalPivot, nativeFrameB);
            // The drive frame is anchored at the actuation body's centre of mass, which may differ
            // from the mechanical child.
            joint.driveFrame(worldA, nativeFrameB, new Vector3d(jointActuationChild.getMassTracker().getCenterOfMass()));
            double goal = 0.0;
            BearingServoMath.Motor staffMotor = new BearingServoMath.Motor(0.0, 0.0, 0.0);
            if (fixedCommandOwnedByTwoMovingBodies && yawAxis && !yawLimits.enabled()
                    && grabbedGoal != null && stabilizeWorld) {
                Vector3d worldAxis = worldAxis(bearing, new Vector3d(), null);
                double inertia = assemblyInertiaAtPivot(child, parent,
                        child.logicalPose().transformPosition(new Vector3d(childLocalPivot)), worldAxis);
                staffMotor = BearingServoMath.motor(inertia,
                        Double.POSITIVE_INFINITY);
                // The goal is wrapped relative to the current reference angle, so the motor always
                // takes the short way round: for example, a goal of 350° from an angle of 10°
                // becomes −20°, not +340°.
                goal = BearingServoMath.wrapRadians(Math.toRadians(
                        canonicalJointAngleDegrees(bearing, grabbedGoal) - nativeZeroDegrees) - angle);
                // The held aim follows the grab: the captured barrel ray is turned by the grabbed
                // orientation.
                grabbedGoal.transform(staffYawLocalRay, heldAimDirection).normalize();
                joint.drive(goal, staffMotor);
            }
            if (fixedCommandOwnedByTwoMovingBodies) {
                servoStep = new ServoStep(bearing, this, parent, child, (ServerSubLevel) carrier, frameA, frameB, goal,
                        staffMotor, true,
                        yawAxis && grabbedGoal != null && directionReferenceInitialized && stabilizeWorld);
            }
        }

        private double nativeLimit(double elevationDegrees) {
            // The amplitude floor avoids dividing by zero. The ratio is clamped to 0..1, so the
            // result lies in 0..π/2 and a negative elevation gives 0. For example, 30° with
            // amplitude 0.5 gives ratio 1, so the result is π/2.
            double amplitude = Math.max(1.0e-6, elevationAmplitude);
            double ratio = Math.sin(Math.toRadians(elevationDegrees)) / amplitude;
            return Math.asin(Mth.clamp(ratio, 0.0, 1.0));
        }

        /** Moment of inertia of a body about an axis through the given local pivot, parallel-axis term included. */
        private static double inertiaAtPivot(ServerSubLevel body, Vector3d localPivot, Vector3d localAxis) {
            MassData mass = body.getMassTracker();
            // The lever arm runs from the centre of mass to the pivot; it feeds the parallel-axis
            // term.
            Vector3d arm = new Vector3d(localPivot).sub(mass.getCenterOfMass());
            // The tensor is projected onto the axis (I·a)·a to get the inertia about that one axis
            // through the centre of mass.
            return BearingServoMath.pivotInertia(mass.getInertiaTensor().transform(localAxis, new Vector3d()).dot(localAxis),
                    mass.getMass(), arm, localAxis);
        }

        /**
         * Sums the inertia about the world pivot over the root body, the bodies carried by assembled swivel
         * bearings on it and its Synaxis-welded bodies, skipping the excluded parent.
         */
        private static double assemblyInertiaAtPivot(ServerSubLevel root, ServerSubLevel excludedParent,
                                                     Vector3d rootPivot, Vector3d rootAxis) {
            Set<UUID> visited = new HashSet<>();
            ArrayDeque<ServerSubLevel> pending = new ArrayDeque<>();
            pending.add(root);
            double inertia = 0.0;
            ServerLevel level = rootServerLevel(root.getLevel());
            ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
            while (!pending.isEmpty()) {
                ServerSubLevel image = pending.removeFirst();
                // The excluded parent is neither counted nor walked through, so bodies reachable
                // only through it are left out. The visited set counts a body reached through both
                // a swivel and a weld only once.
                if (image == excludedParent || image.isRemoved() || !visited.add(image.getUniqueId()))
                    continue;
                MassData mass = image.getMassTracker();
                if (mass != null && mass.getCenterOfMass() != null) {
                    // The world pivot and axis are re-expressed in each body's own frame, because
                    // mass data is local.
                    Vector3d pivot = image.logicalPose().transformPositionInverse(new Vector3d(rootPivot));
                    Vector3d axis = image.logicalPose().orientation().transformInverse(new Vector3d(rootAxis));
                    inertia += inertiaAtPivot(image, pivot, axis);
                }
                for (BlockEntitySubLevelActor actor : image.getPlot().getBlockEntityActors()) {
                    if (actor instanceof SwivelBearingBlockEntity swivel && swivel.isAssembled()) {
                        SubLevel nested = container.getSubLevel(swivel.getSubLevelID());
                        if (nested instanceof ServerSubLevel exact)
                            pending.addLast(exact);
                    }
                }
                // Welded neighbours already visited are skipped here, and the check above still
                // guards against duplicates that are queued but not yet visited.
                for (UUID id : SynaxisWeldCompat.expandFixedWeldedSublevels(level, Set.of(image.getUniqueId()))) {
                    if (visited.contains(id))
                        continue;
                    SubLevel weldedImage = container.getSubLevel(id);
                    if (weldedImage instanceof ServerSubLevel exact)
                        pending.addLast(exact);
                }
            }
            // The floor of 0.01 keeps the motor from seeing zero inertia when every body is
            // removed or has no mass data.
            return Math.max(0.01, inertia);
        }

        /**
         * Picks the welded body with the largest inertia about the twist axis to carry the actuation joint;
         * the previous choice is kept unless another body clearly outweighs it.
         */
        private ServerSubLevel selectDriveBody(ServerSubLevel mechanicalChild, ServerSubLevel parent) {
            ServerLevel level = rootServerLevel(mechanicalChild.getLevel());
            Set<UUID> component = SynaxisWeldCompat.expandFixedWeldedSublevels(level,
                    Set.of(mechanicalChild.getUniqueId()));
            // The parent is welded into the child's group: drive the child itself.
            if (parent != null && component.contains(parent.getUniqueId()))
                return mechanicalChild;
            Vector3d axis = new Vector3d(childTwistAxis);
            Map<UUID, RigidWeldGeometry.Geometry> geometry = SableServoConstraints.fixedGeometry(level,
                    childId, childLocalPivot, axis);
            ServerSubLevel selected = mechanicalChild;
            // The mechanical child starts with a handicap of twice its inertia, so another body
            // must outweigh it more than twofold. For example, a child inertia of 4 sets the bar
            // at 8.
            double bestInertia = 2.0 * inertiaAtPivot(mechanicalChild, childLocalPivot, axis);
            if (jointActuationChild != null && component.contains(jointActuationChild.getUniqueId())
                    && !jointActuationChild.isRemoved() && jointActuationChild.getMassTracker() != null) {
                RigidWeldGeometry.Geometry retained = geometry.get(jointActuationChild.getUniqueId());
                if (retained != null && jointActuationChild.getPlot().contains(retained.anchor())
                        && jointActuationChild.getMassTracker().getCenterOfMass() != null) {
                    double retainedInertia = inertiaAtPivot(jointActuationChild,
                            retained.anchor(), retained.axis());
                    // The previous body is kept while it has at least the child's own inertia; a
                    // newcomer must then beat it by 25%. For example, with a retained inertia of
                    // 10 the bar becomes max(8, 12.5) = 12.5.
                    if (retainedInertia >= 0.5 * bestInertia) {
                        selected = jointActuationChild;
                        bestInertia = Math.max(bestInertia, 1.25 * retainedInertia);
                    }
                }
            }
            ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
            for (UUID id : component) {
                if (!(container.getSubLevel(id) instanceof ServerSubLevel image)
                        || image.isRemoved() || image.getMassTracker() == null
                        || image.getMassTracker().getCenterOfMass() == null)
                    continue;
                RigidWeldGeometry.Geometry candidateGeometry = geometry.get(id);
                if (candidateGeometry == null)
                    continue;
                Vector3d pivot = candidateGeometry.anchor();
                // A candidate whose anchor is non-finite or outside its own plot cannot host the
                // joint and is skipped.
                if (!isFinite(pivot) || !image.getPlot().contains(pivot))
                    continue;
                double inertia = inertiaAtPivot(image, pivot, candidateGeometry.axis());
                if (inertia > bestInertia) {
                    bestInertia = inertia;
                    selected = image;
                }
            }
            return selected;
        }

        private boolean createJoint(StabilizerAxis bearing, SubLevelPhysicsSystem system,
                                    ServerSubLevel parent, ServerSubLevel child) {
            // Fails without a child anchor, without a child frame, or when the anchor lies outside
            // the child's plot.
            if (!bearing.childAnchor(childLocalPivot) || bearing.childFrame() == null
                    || !child.getPlot().contains(childLocalPivot))
                return false;
            // With a parent, the pivot ends up in the parent's local frame despite the name, and
            // that is the frame the distance and plot checks use.
            Vector3d worldPivot = new Vector3d(childLocalPivot);
            child.logicalPose().transformPosition(worldPivot);
            if (parent != null)
                parent.logicalPose().transformPositionInverse(worldPivot);
            Vector3d parentCenter = bearing.parentAnchor();
            // A pivot more than 64 blocks from the parent anchor, or outside the parent's plot, is
            // rejected.
            if (!isFinite(worldPivot) || worldPivot.distance(parentCenter) > 64.0 || parent != null
                    && !parent.getPlot().contains(worldPivot))
                return false;
            parentLocalAnchor.set(worldPivot);
            jointPlateFacing = bearing.plateFacing();
            ServerSubLevel selected = selectDriveBody(child, parent);
            Quaterniond geometric = SableServoConstraints.fixedRotation(system.getLevel(),
                    selected.getUniqueId(), childId);
            // Without a fixed rotation to the chosen body, the mechanical child is driven directly
            // with an identity offset.
            if (geometric == null) {
                selected = child;
                geometric = new Quaterniond();
            }
            RigidWeldGeometry.Geometry selectedGeometry = SableServoConstraints.fixedGeometry(system.getLevel(),
                    childId, childLocalPivot, new Vector3d()).get(selected.getUniqueId());
            if (selectedGeometry == null)
                return false;
            actuationLocalPivot.set(selectedGeometry.anchor());
            if (!isFinite(actuationLocalPivot) || !selected.getPlot().contains(actuationLocalPivot)
                    || selected.getMassTracker() == null || selected.getMassTracker().getCenterOfMass() == null)
                return false;
            // Any previous joint is removed first without reinstalling the native constraint,
            // since a new joint is about to replace it.
            releaseJoint(bearing, false);
            // A hinge between parent and driven body, plus a second constraint from the world to the driven
            // body's centre of mass with no locked axes.
            GenericConstraintHandle servoJoint = null;
            GenericConstraintHandle visualHinge = null;
            try {
                Quaterniond nativeA = BearingServoMath.hingeFrame(bearing.parentFrame(), 0.0);
                Quaterniond nativeB = new Quaterniond(geometric).mul(BearingServoMath.hingeFrame(
                        bearing.childFrame(), Math.toRadians(nativeZeroDegrees)));
                servoJoint = BearingHinge.create(system.getPipeline(), parent, selected,
                        new Vector3d(parentLocalAnchor), new Vector3d(actuationLocalPivot), nativeA, nativeB);
                if (servoJoint == null || !servoJoint.isValid())
                    return false;
                // The motor starts with zero gains and target, so the new hinge does not jerk
                // before the first drive.
                servoJoint.setMotor(ConstraintJointAxis.ANGULAR_X, 0.0, 0.0, 0.0, true, 0.0);
                visualHinge = (GenericConstraintHandle) system.getPipeline().addConstraint(null, selected,
                        new GenericConstraintConfiguration(new Vector3d(), new Vector3d(selected.getMassTracker().getCenterOfMass()),
                                parent == null ? nativeA : new Quaterniond(parent.logicalPose().orientation()).mul(nativeA),
                                nativeB, Set.of()));
                // If the second constraint fails, the hinge is removed too, so a joint is never
                // half-built.
                if (visualHinge == null || !visualHinge.isValid()) {
                    servoJoint.remove();
                    return false;
                }
                // State is recorded only after both constraints are valid, and the servo filters
                // and stops are reset for the new joint.
                NativeBearingJoint created = new NativeBearingJoint(servoJoint, visualHinge);
                bearing.stabilizerJoint(created);
                joint = created;
                jointParent = parent;
                jointChild = child;
                jointActuationChild = selected;
                actuationFromChild.set(geometric);
                jointBearingPos = bearing.getBlockPos().immutable();
                jointBearingFacing = bearing.mountFacing();
                motorTarget.reset();
                motorResidual.reset();
                aimVelocity.reset();
                lastNativeZeroDegrees = nativeZeroDegrees;
                pitchStops.reset();
                yawStops.reset();
                return true;
            } catch (RuntimeException e) {
                if (visualHinge != null && visualHinge.isValid())
                    visualHinge.remove();
                if (servoJoint != null && servoJoint.isValid())
                    servoJoint.remove();
                StabilizedTurret.LOGGER.error("Failed to create fire-control hinge for {}", childId, e);
                releaseJoint(bearing, true);
                return false;
            }
        }

        /**
         * Removes the stabilizer joint; with restoreNative set, reinstalls the swivel bearing's own rotary
         * constraint at the angle currently reached.
         */
        private void releaseJoint(StabilizerAxis bearing, boolean restoreNative) {
            NativeBearingJoint retained = joint;
            if (retained == null)
                return;
            azimuthObservations = List.of();
            // The bearing's slot is cleared, and the native constraint restored, only if the slot
            // still holds this joint; otherwise another joint owns the slot and is left alone.
            boolean currentSlot = bearing.stabilizerJoint() == retained;
            retained.remove();
            joint = null;
            if (!currentSlot)
                return;
            bearing.stabilizerJoint(null);
            SwivelBearingBlockEntity vanilla = bearing.swivel();
            if (vanilla == null)
                return;
            SwivelBearingBlockEntityAccessor access = (SwivelBearingBlockEntityAccessor) vanilla;
            // Native restore needs an assembled, live bearing whose sublevel is still the same
            // child, and a parent that is absent or not removed.
            if (restoreNative && !bearing.isRemoved() && bearing.isAssembled()
                    && jointChild != null && !jointChild.isRemoved()
                    && jointChild.getUniqueId().equals(bearing.getSubLevelID())
                    && (jointParent == null || !jointParent.isRemoved())) {
                Vector3d worldPivot = new Vector3d(childLocalPivot);
                jointChild.logicalPose().transformPosition(worldPivot);
                if (jointParent != null)
                    jointParent.logicalPose().transformPositionInverse(worldPivot);
                Direction mountFacing = bearing.mountFacing();
                BlockState plate = bearing.getLevel().getBlockState(vanilla.getPlatePos());
                // Without a plate facing the native constraint cannot be rebuilt, and the bearing
                // is left with no constraint.
                if (!plate.hasProperty(SwivelBearingPlateBlock.FACING))
                    return;
                Direction plateFacing = plate.getValue(SwivelBearingPlateBlock.FACING);
                RotaryConstraintHandle restored = (RotaryConstraintHandle) SubLevelPhysicsSystem
                        .require(rootServerLevel(bearing.getLevel()))
                        .getPipeline().addConstraint(jointParent, jointChild,
                                new RotaryConstraintConfiguration(
                                        worldPivot, new Vector3d(childLocalPivot),
                                        new Vector3d(mountFacing.getStepX(), mountFacing.getStepY(), mountFacing.getStepZ()),
                                        new Vector3d(plateFacing.getStepX(), plateFacing.getStepY(), plateFacing.getStepZ())));
                access.stabilizedTurret$setConstraintHandle(restored);
                // Hold the angle the joint has actually reached instead of the native block's stale target.
                double nativeAngle = physicalJointAngle(vanilla);
                access.stabilizedTurret$setTargetAngleDegrees(nativeAngle);
                access.stabilizedTurret$setLastTargetAngleDegrees(nativeAngle);
                vanilla.updateServoCoefficients();
            }
        }

        /**
         * Snaps the target to the nearest orientation the joint can reach, by taking its angle
         * about the joint axis and rebuilding from that angle.
         */
        private void projectTargetOntoJoint(StabilizerAxis bearing) {
            if (bearing.getLevel() == null || bearing.childFrame() == null)
                return;
            double angle = canonicalJointAngleDegrees(bearing, targetOrientation);
            targetOrientation.set(orientationForJointAngle(bearing, angle));
        }
    }
}
