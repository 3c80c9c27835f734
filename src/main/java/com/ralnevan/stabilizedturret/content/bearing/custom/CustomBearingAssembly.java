/*
 * Moves the blocks in front of a bearing either into a contraption entity or into a separate
 * physics sublevel, drives them to an angle, and later puts them back in the world. assemble picks
 * the root block and routes fire-control-bound or non-dynamic bearings to assemblePhysical. Each
 * server tick, tick advances drivenAngle from the controller or the fire control. It then moves
 * the entity directly, or calls tickPhysical to keep a hinge constraint between the parent and the
 * sublevel. physicsTick runs on each physics step and sets the hinge motor from
 * previousDrivenAngle and drivenAngle, so it does nothing until tickPhysical has built a valid
 * hinge. disassemble checks the destination blocks before it moves anything back.
 */
package com.ralnevan.stabilizedturret.content.bearing.custom;

import com.ralnevan.stabilizedturret.content.bearing.BearingHinge;
import com.simibubi.create.content.contraptions.AssemblyException;
import com.simibubi.create.content.contraptions.bearing.BearingContraption;
import com.simibubi.create.content.contraptions.glue.SuperGlueEntity;
import com.simibubi.create.infrastructure.config.AllConfigs;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintHandle;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.api.physics.constraint.RotaryConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.RotaryConstraintHandle;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunkMap;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import dev.simulated_team.simulated.config.server.physics.SimPhysics;
import dev.simulated_team.simulated.service.SimConfigService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.createmod.catnip.math.AngleHelper;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector2i;
import org.joml.Vector3d;

/**
 * Assembles and drives the head of a custom bearing.
 * The dynamic mode moves it as a contraption entity, while the physical mode creates a Sable sublevel joined by a hinge constraint.
 */
final class CustomBearingAssembly {
    /**
     * NONE means success or nothing to do; every other value is a refusal or failure reason
     * returned to the caller.
     */
    enum Result { NONE, NO_BLOCKS, TOO_LARGE, PROTECTED, BLOCKED, NOT_LOADED, FAILED }

    // Each glued pair is recorded once, from its lower block.
    private static final Direction[] POSITIVE_FACES = {Direction.UP, Direction.SOUTH, Direction.EAST};

    private final CustomBearingEntity bearing;
    /**
     * Null when no joint exists; tickPhysical rebuilds it whenever needsHinge is true.
     */
    private PhysicsConstraintHandle hinge;
    /**
     * The sublevel the current hinge was built for; a different child forces a rebuild.
     */
    private ServerSubLevel jointChild;
    /**
     * The parent body of the current hinge, or null when the bearing is not inside a server
     * sublevel and the hinge is anchored to the world.
     */
    private ServerSubLevel jointParent;
    /**
     * Hinge axis in the parent frame, used by physicsTick to project the parent's inertia.
     */
    private final Vector3d jointParentAxis = new Vector3d();
    /**
     * Local X turned by childFrame, giving the hinge axis in the child's frame for its inertia
     * projection.
     */
    private final Vector3d jointChildAxis = new Vector3d();
    /**
     * Settings seen on the last successful tickPhysical; null makes layoutChanged false and
     * disables limit-change detection.
     */
    private CustomBearingSettings jointSettings;
    /**
     * NaN means unknown; tick reseeds it from the bearing's current angle before use.
     */
    private double drivenAngle = Double.NaN;
    /**
     * Angle at the start of this tick; physicsTick interpolates from it to drivenAngle, and
     * tickPhysical wakes the bodies when the two differ.
     */
    private double previousDrivenAngle;
    /**
     * When set, the next hinge rebuild teleports the sublevel to the pose for the driven angle; it
     * is cleared only after a hinge is built.
     */
    private boolean relocate;
    /**
     * Limit mode of the current hinge; a mismatch with the controller forces a rebuild.
     */
    private boolean jointLimitsEnabled;

    CustomBearingAssembly(CustomBearingEntity bearing) {
        this.bearing = bearing;
    }

    /**
     * The declared AssemblyException can come from the contraption structure search.
     */
    Result assemble(ServerLevel level, ServerPlayer player) throws AssemblyException {
        if (bearing.assembled()) return Result.NONE;
        // An air bearing cell means the structure starts one block along the facing; otherwise the
        // cell itself is the root.
        BlockPos root = level.getBlockState(bearing.cell()).isAir() ? bearing.cell().relative(bearing.facing()) : bearing.cell();
        SubLevel parent = bearing.parent();
        // The root must share the bearing's parent sublevel (compared by identity) and must not be
        // air.
        if (Sable.HELPER.getContaining(level, root) != parent || level.getBlockState(root).isAir()) return Result.NO_BLOCKS;

        CustomBearingSettings settings = bearing.settings();
        // A wing bearing raises the head to its configured angle; every other assembly starts at the bearing's rest pose.
        double initialAngle = bearing.isFireControlBound() || !settings.drive().wingBearingMode() ? 0.0 : settings.angle();
        // A fire-control binding forces physical assembly whatever mode the settings choose.
        if (bearing.isFireControlBound() || settings.mode() != CustomBearingSettings.Mode.DYNAMIC)
            return assemblePhysical(level, player, root, parent, initialAngle);
        BearingContraption contraption = new BearingContraption(false, bearing.facing()) {
            // The bearing's support and anything outside the parent level anchor the structure instead of moving with it.
            @Override protected boolean isAnchoringBlockAt(BlockPos pos) {
                return pos.equals(bearing.support()) || Sable.HELPER.getContaining(level, pos) != parent;
            }
        };
        // A failed search and an empty result are both reported as NO_BLOCKS.
        if (!contraption.searchMovedStructure(level, root, null) || contraption.getBlocks().isEmpty()) return Result.NO_BLOCKS;
        // Contraption keys are offsets from the root, so each is shifted to a world position for
        // the permission check.
        List<BlockPos> positions = contraption.getBlocks().keySet().stream().map(root::offset).toList();
        if (!canMove(level, player, positions)) return Result.PROTECTED;
        // A structure that reached the bearing's support block is refused.
        if (positions.contains(bearing.support())) return Result.PROTECTED;
        // Bounds start as the unit box at the origin so the root is always inside; for example,
        // blocks at offsets (0,0,0) and (0,2,0) give bounds 0..1 in x and 0..3 in y.
        contraption.startMoving(level);
        AABB bounds = new AABB(BlockPos.ZERO);
        for (BlockPos pos : contraption.getBlocks().keySet()) bounds = bounds.minmax(new AABB(pos));
        contraption.bounds = bounds;
        contraption.removeBlocksFromWorld(level, BlockPos.ZERO);
        CustomBearingContraption entity = CustomBearingContraption.create(bearing, contraption, initialAngle);
        // If the entity cannot be added, the blocks are placed back with the entity's own
        // structure transform, and nothing is recorded on the bearing.
        if (!level.addFreshEntity(entity)) {
            contraption.stop(level);
            contraption.addBlocksToWorld(level, entity.makeStructureTransform());
            return Result.FAILED;
        }
        // The entity's network id is stored along with its UUID and the root.
        bearing.setAssembly(entity.getUUID(), root, entity.getId());
        drivenAngle = initialAngle;
        return Result.NONE;
    }

    private Result assemblePhysical(ServerLevel level, ServerPlayer player, BlockPos root, @Nullable SubLevel parent, double initialAngle) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        // Physical assembly needs both a sublevel container and its physics system.
        if (container == null || container.physicsSystem() == null) return Result.NOT_LOADED;
        // A root with negative destroy speed is unbreakable and cannot be moved.
        if (level.getBlockState(root).getDestroySpeed(level, root) < 0.0F) return Result.NO_BLOCKS;

        // Shared by the gather predicate and glueFaces so glue lookups are not repeated.
        Set<SuperGlueEntity> glueCache = new HashSet<>();
        // A neighbour joins only across a glued face, when it is not the support, lies in the same
        // parent and is breakable; the search is capped at the kinetics maxBlocksMoved config.
        SubLevelAssemblyHelper.GatherResult result = SubLevelAssemblyHelper.gatherConnectedBlocks(
                root,
                level,
                AllConfigs.server().kinetics.maxBlocksMoved.get(),
                (from, fromState, to, toState, direction) -> direction != null
                        && !to.equals(bearing.support())
                        && Sable.HELPER.getContaining(level, to) == parent
                        && toState.getDestroySpeed(level, to) >= 0.0F
                        && SuperGlueEntity.isGlued(level, from, direction, glueCache)
        );
        if (result.assemblyState() == SubLevelAssemblyHelper.GatherResult.State.TOO_MANY_BLOCKS) return Result.TOO_LARGE;
        if (result.blocks().isEmpty()) return Result.NO_BLOCKS;
        if (!canMove(level, player, result.blocks())) return Result.PROTECTED;

        // Glue is read before assembleBlocks moves the blocks, while it still spans their original
        // positions.
        List<GlueFace> glue = glueFaces(level, result.blocks(), glueCache);
        ServerSubLevel child = SubLevelAssemblyHelper.assembleBlocks(level, root, result.blocks(), result.boundingBox());
        // Zero stands in the entity-id slot because a physical head has no contraption entity.
        bearing.setAssembly(child.getUniqueId(), root, 0);
        bearing.rememberPhysicalPlot(child.getPlot().plotPos);
        drivenAngle = initialAngle;
        previousDrivenAngle = drivenAngle;
        // Makes the first tickPhysical place the new sublevel at the pose for initialAngle.
        relocate = true;
        // Offset from the world root to the plot's centre block, which moves each glue pair onto
        // the sublevel's copy.
        copyGlue(level, glue, child.getPlot().getCenterBlock().subtract(root));
        // The assembly stays recorded even when this returns FAILED; later ticks retry the hinge
        // because it is still null or invalid.
        return tickPhysical(level, child, drivenAngle) ? Result.NONE : Result.FAILED;
    }

    /**
     * Any one disallowed position fails the whole move; an empty set passes.
     */
    private static boolean canMove(ServerLevel level, ServerPlayer player, Iterable<BlockPos> blocks) {
        for (BlockPos pos : blocks) if (!level.mayInteract(player, pos)) return false;
        return true;
    }

    /**
     * Reconciling first lets an assembly whose sublevel has vanished clear itself and return NONE.
     */
    Result disassemble(ServerLevel level, @Nullable ServerPlayer player) {
        reconcilePhysical(level);
        if (!bearing.assembled()) return Result.NONE;
        BlockPos root = bearing.assemblyRoot();
        if (bearing.settings().mode() == CustomBearingSettings.Mode.DYNAMIC) {
            CustomBearingContraption contraption = bearing.dynamic();
            // A dynamic head can only be put back while its entity and contraption are loaded.
            if (contraption == null || contraption.getContraption() == null) return Result.NOT_LOADED;
            List<BlockPos> positions = contraption.getContraption().getBlocks().keySet().stream().map(root::offset).toList();
            Result check = checkDestination(level, player, positions);
            if (check != Result.NONE) return check;
            contraption.disassemble();
        } else {
            if (bearing.physical() instanceof ServerSubLevel child) {
                // The sublevel's copy of the root; subtracting it from the world root gives the
                // shift back into the world.
                BlockPos start = bearing.physicalRoot(child);
                BlockPos offset = root.subtract(start);
                // Every non-air block in the plot, in plot coordinates.
                Set<BlockPos> local = plotBlocks(child.getPlot());
                Result check = checkDestination(level, player, local.stream().map(offset::offset).toList());
                if (check != Result.NONE) return check;
                // Glue is read from the plot before the blocks leave it, using a fresh cache.
                List<GlueFace> glue = glueFaces(level, local, new HashSet<>());
                // The hinge is removed before the blocks move, so the constraint never outlives
                // its sublevel.
                removeHinge();
                // An empty plot skips the block move but the sublevel is still removed.
                if (!local.isEmpty()) {
                    SubLevelAssemblyHelper.AssemblyTransform transform =
                            new SubLevelAssemblyHelper.AssemblyTransform(start, root, 0, Rotation.NONE, level);
                    SubLevelAssemblyHelper.moveOtherStuff(level, transform, local, BoundingBox3i.from(local));
                    SubLevelAssemblyHelper.moveBlocks(level, transform, local);
                    copyGlue(level, glue, offset);
                }
                SubLevelContainer.getContainer(level).removeSubLevel(child, SubLevelRemovalReason.REMOVED);
            } else if (!canClearMissingLegacy(level)) {
                return Result.NOT_LOADED;
            }
        }
        bearing.clearAssembly();
        return Result.NONE;
    }

    private boolean canClearMissingLegacy(ServerLevel level) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        UUID assembly = bearing.assemblyId();
        // Assemblies with a saved plot are left to reconcilePhysical.
        if (assembly == null || bearing.physicalPlot() != null || container == null) return false;
        // An assembly without a saved plot may only be cleared once its ID is absent from both the holding map and storage.
        SubLevelHoldingChunkMap holding = container.getHoldingChunkMap();
        return holding != null && holding.getHoldingSubLevel(assembly) == null
                && holding.getStorage() != null && LegacyPhysicalAssembly.isMissing(holding.getStorage().getFolder(), assembly);
    }

    void reconcilePhysical(ServerLevel level) {
        UUID id = bearing.assemblyId();
        // Only physical-mode assemblies with an id are checked.
        if (id == null || bearing.settings().mode() != CustomBearingSettings.Mode.PHYSICAL) return;
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null || container.getHoldingChunkMap() == null) return;
        // A loaded sublevel either confirms the assembly and refreshes its stored plot, or, if
        // removed, clears it.
        if (container.getSubLevel(id) instanceof ServerSubLevel child) {
            if (child.isRemoved()) bearing.clearAssembly();
            else bearing.rememberPhysicalPlot(child.getPlot().plotPos);
            return;
        }
        ChunkPos saved = bearing.physicalPlot();
        if (saved == null) return;
        // The saved plot is made relative to the container origin; the grid is 2^logSide plots
        // wide, for example 64 when the log side length is 6.
        Vector2i origin = container.getOrigin();
        int x = saved.x - origin.x;
        int z = saved.z - origin.y;
        int side = 1 << container.getLogSideLength();
        // A plot outside the grid cannot be judged, so the assembly is kept.
        if (x < 0 || z < 0 || x >= side || z >= side) return;
        // The saved plot is free or now holds another sublevel, so the assembled one is gone.
        if (!container.getOccupancy().get(container.getIndex(x, z)) || container.getSubLevel(x, z) != null) bearing.clearAssembly();
    }

    /**
     * The first failing position decides the result, and checks run in the order NOT_LOADED,
     * PROTECTED, BLOCKED; air and liquid count as free, and a null player skips the protection
     * check.
     */
    private Result checkDestination(ServerLevel level, @Nullable ServerPlayer player, Iterable<BlockPos> positions) {
        for (BlockPos pos : positions) {
            if (!level.hasChunkAt(pos) || Sable.HELPER.getContaining(level, pos) != bearing.parent()) return Result.NOT_LOADED;
            if (player != null && !level.mayInteract(player, pos)) return Result.PROTECTED;
            BlockState state = level.getBlockState(pos);
            if (level.isOutsideBuildHeight(pos) || !state.isAir() && !state.liquid()) return Result.BLOCKED;
        }
        return Result.NONE;
    }

    void tick(ServerLevel level) {
        if (!bearing.assembled()) return;
        if (!Double.isFinite(drivenAngle)) drivenAngle = bearing.currentAngle();
        // Saved before any change this tick, so physicsTick interpolates from the last tick's
        // angle.
        previousDrivenAngle = drivenAngle;
        if (bearing.isFireControlBound()) {
            if (bearing.physical() instanceof ServerSubLevel child) {
                CustomBearingFireControl fireControl = bearing.fireControl();
                // A layout change or relocation resets the stabilizer and snaps both angles to the
                // current angle before the joint is rebuilt.
                if (layoutChanged(bearing.settings()) || relocate) {
                    fireControl.resetStabilizer();
                    previousDrivenAngle = drivenAngle = bearing.currentAngle();
                    tickPhysical(level, child, drivenAngle);
                }
                fireControl.tick(level);
                double measured = physicalAngle(child);
                // When fire control owns the joint, both angles only mirror the measurement.
                if (fireControl.ownsPhysicalJoint()) {
                    drivenAngle = measured;
                    previousDrivenAngle = measured;
                } else if (hinge == null || !hinge.isValid() || jointLimitsEnabled) {
                    // Without a usable unlimited hinge, follow the measured angle and re-check the joint.
                    drivenAngle = measured;
                    previousDrivenAngle = drivenAngle;
                    tickPhysical(level, child, drivenAngle);
                }
                // The target angle is published only when this class, not the fire control, sets
                // the joint.
                if (!fireControl.ownsPhysicalJoint()) bearing.setTargetAngle(drivenAngle);
                bearing.setCurrentAngle(measured);
            } else bearing.fireControl().resetStabilizer();
            return;
        }
        CustomBearingController controller = bearing.controller();
        // Inputs are sampled every tick, before the controller's step or target is read.
        controller.sampleRedstone(level);
        controller.sampleKineticInput(level);
        // A physical head only advances while its physics system exists and is running.
        boolean physical = bearing.settings().mode() == CustomBearingSettings.Mode.PHYSICAL;
        SubLevelPhysicsSystem system = physical ? SubLevelPhysicsSystem.get(level) : null;
        if (!physical || system != null && !system.getPaused()) {
            double step = controller.directDriveStep();
            // A finite step means direct drive, which accumulates and wraps; for example, 175 plus
            // 10 gives -175.
            if (Double.isFinite(step)) {
                drivenAngle = Mth.wrapDegrees(drivenAngle + step);
                bearing.setTargetAngle(drivenAngle);
            } else {
                // Otherwise the angle moves toward the target at most at the maximum speed,
                // clamped to the configured limits when local limits are on.
                double target = controller.getFCCFlapTargetAngleDeg();
                double speed = controller.getFCCFlapMaxAngularSpeedDegPerSecond();
                drivenAngle = controller.hasLocalAngleLimits()
                        ? bearing.settings().drive().advance(drivenAngle, target, speed)
                        : CustomBearingSettings.Drive.advanceUnbounded(drivenAngle, target, speed);
                bearing.setTargetAngle(target);
            }
        }
        CustomBearingContraption contraption = bearing.dynamic();
        if (contraption != null) {
            // A dynamic head reports the driven angle, while a physical head reports the angle
            // measured from its pose, and only when tickPhysical succeeds.
            contraption.drive(bearing.settings(), bearing.facing(), drivenAngle);
            bearing.setDynamicNetworkId(contraption.getId());
            bearing.setCurrentAngle(drivenAngle);
        } else if (bearing.physical() instanceof ServerSubLevel child && tickPhysical(level, child, drivenAngle)) {
            bearing.setCurrentAngle(physicalAngle(child));
        }
    }

    /**
     * Takes the child's orientation relative to the parent (or the world), removes the rest
     * rotation, and reads the twist about the bearing axis as 2·atan2(axis·xyz, w); a 90° twist
     * gives sine and w of about 0.707, so 2·45 = 90.
     */
    double physicalAngle(SubLevel child) {
        Quaterniond relative = new Quaterniond(child.logicalPose().orientation());
        if (bearing.parent() instanceof SubLevel parent) {
            relative = new Quaterniond(parent.logicalPose().orientation()).conjugate().mul(relative);
        }
        relative.mul(bearing.settings().restRotation().conjugate());
        Vec3 axis = bearing.settings().axis(bearing.facing());
        double sine = relative.x * axis.x + relative.y * axis.y + relative.z * axis.z;
        double angle = Mth.wrapDegrees(Math.toDegrees(2.0 * Math.atan2(sine, relative.w)));
        // With limits, unwrap the measurement around the last driven angle so it may leave the -180..180 range.
        if (!bearing.controller().hasLocalAngleLimits()) return angle;
        double reference = Double.isFinite(drivenAngle) ? drivenAngle : bearing.currentAngle();
        // For example, a reference of 170 and a measurement of -170 give 170 + wrap(-340) = 170 +
        // 20 = 190.
        return reference + Mth.wrapDegrees(angle - reference);
    }

    /**
     * Compares only geometry fields; drive and limit changes are handled separately.
     */
    private boolean layoutChanged(CustomBearingSettings settings) {
        return jointSettings != null && (!jointSettings.offset().equals(settings.offset()) || !jointSettings.pivotOffset().equals(settings.pivotOffset())
                || !jointSettings.restAngles().equals(settings.restAngles()) || jointSettings.yaw() != settings.yaw() || jointSettings.tilt() != settings.tilt()
                || jointSettings.axisTwist() != settings.axisTwist());
    }

    private boolean tickPhysical(ServerLevel level, ServerSubLevel child, double angle) {
        SubLevelPhysicsSystem system = SubLevelPhysicsSystem.get(level);
        // Fails, dropping any hinge, when physics is missing, an expected parent is not loaded, or
        // the child's mass data is invalid.
        if (system == null || bearing.hasParent() && bearing.parent() == null || child.getMassTracker().isInvalid()) {
            removeHinge();
            return false;
        }
        // A parent that is not a server sublevel is treated as the world, which is null in the
        // constraint calls.
        ServerSubLevel parent = bearing.parent() instanceof ServerSubLevel server ? server : null;
        if (parent == child) {
            removeHinge();
            return false;
        }
        CustomBearingSettings settings = bearing.settings();
        PhysicsPipeline pipeline = system.getPipeline();
        Vec3 bearingCenter = Vec3.atCenterOf(bearing.cell());
        // The sublevel lives at its own plot; this is the offset from the assembly root to its copy of that root.
        Vec3 plotOffset = Vec3.atLowerCornerOf(bearing.physicalRoot(child).subtract(bearing.assemblyRoot()));
        // The parent pivot is in the parent's coordinates, and the child pivot is shifted into the
        // plot by plotOffset.
        Vec3 parentPivot = bearingCenter.add(settings.pivot(bearing.facing()));
        Vec3 childPivot = bearingCenter.add(settings.childJointOffset(bearing.facing())).add(plotOffset);
        Vec3 axis = settings.axis(bearing.facing());
        // Rotates local X onto the bearing axis.
        Quaterniond frame = new Quaterniond().rotationTo(1.0, 0.0, 0.0, axis.x, axis.y, axis.z);
        boolean layoutChanged = layoutChanged(settings);
        boolean limitsEnabled = bearing.controller().hasLocalAngleLimits();
        // Changed limits only need the bodies woken so the new range takes effect.
        boolean limitsChanged = limitsEnabled && jointSettings != null
                && (jointSettings.drive().negativeLimit() != settings.drive().negativeLimit()
                || jointSettings.drive().positiveLimit() != settings.drive().positiveLimit());
        // The hinge is rebuilt only when its bodies, layout or limit mode change.
        boolean needsHinge = hinge == null || !hinge.isValid() || parent != jointParent
                || child != jointChild || layoutChanged || relocate || jointLimitsEnabled != limitsEnabled;
        // The hinge frame seen from the child, with its rest rotation removed.
        Quaterniond childFrame = settings.restRotation().conjugate().mul(frame);
        if (needsHinge) {
            removeHinge();
            if (layoutChanged || relocate) {
                Quaterniond rotation = settings.structureRotation(bearing.facing(), angle);
                // The child's rotation point is taken back to world-assembly coordinates around
                // the bearing centre, rotated for the angle, and then carried into the world
                // through the parent pose.
                Vec3 relativeCenter = CustomBearingSettings.vec(child.logicalPose().rotationPoint()).subtract(plotOffset).subtract(bearingCenter);
                Vector3d local = CustomBearingSettings.vector(settings.transform(relativeCenter, bearing.facing(), rotation).add(bearingCenter));
                Vector3d rotationPoint = new Vector3d(local);
                if (parent != null) parent.logicalPose().transformPosition(rotationPoint);
                Quaterniond orientation = new Quaterniond(rotation);
                if (parent != null) orientation.premul(parent.logicalPose().orientation());
                pipeline.teleport(child, rotationPoint, orientation);
                // Start from rest, then match the parent's motion at the new position.
                pipeline.resetVelocity(child);
                if (parent != null) pipeline.addLinearAndAngularVelocity(
                        child,
                        Sable.HELPER.getVelocity(level, parent, local),
                        pipeline.getAngularVelocity(parent, new Vector3d()));
                system.updatePose(child);
            }
            // An unlimited hinge with zero rest angles uses a plain rotary constraint; any other
            // case uses a framed hinge.
            if (!limitsEnabled && settings.restAngles().equals(Vec3.ZERO)) {
                Vector3d physicsAxis = CustomBearingSettings.vector(axis);
                hinge = pipeline.addConstraint(parent, child, (PhysicsConstraintConfiguration) new RotaryConstraintConfiguration(
                        CustomBearingSettings.vector(parentPivot), CustomBearingSettings.vector(childPivot), physicsAxis, physicsAxis));
            } else {
                hinge = BearingHinge.create(
                        pipeline, parent, child, CustomBearingSettings.vector(parentPivot), CustomBearingSettings.vector(childPivot),
                        frame, childFrame);
            }
            // On failure the joint fields and relocate keep their values, so the next call retries
            // the rebuild.
            if (hinge == null || !hinge.isValid()) return false;
            // Contacts between the two joined bodies are disabled.
            hinge.setContactsEnabled(false);
            jointParent = parent;
            jointChild = child;
            jointParentAxis.set(axis.x, axis.y, axis.z);
            childFrame.transform(jointChildAxis.set(1.0, 0.0, 0.0));
            jointLimitsEnabled = limitsEnabled;
            relocate = false;
        }
        // Wake both bodies when the hinge, its target or its limits change.
        if (needsHinge || angle != previousDrivenAngle || limitsChanged) {
            pipeline.wakeUp(child);
            if (parent != null) pipeline.wakeUp(parent);
        }
        // Updated even without a rebuild, so limit changes are compared against the last tick.
        jointSettings = settings;
        return true;
    }

    /**
     * Skips the step unless the hinge and both bodies are still valid.
     */
    void physicsTick(SubLevelPhysicsSystem system) {
        if (hinge == null || !hinge.isValid() || jointChild == null || jointChild.isRemoved()
                || jointChild.getMassTracker().isInvalid()
                || jointParent != null && (jointParent.isRemoved() || jointParent.getMassTracker().isInvalid())) return;
        // Scale stiffness and damping by the larger inertia about the hinge axis.
        double inertia = Math.max(10.0, Math.max(
                projectedInertia(jointChild.getMassTracker(), jointChildAxis),
                jointParent == null ? 0.0 : projectedInertia(jointParent.getMassTracker(), jointParentAxis)));
        SimPhysics physics = SimConfigService.INSTANCE.server().physics;
        // Blends from the previous to the current driven angle by the partial physics tick.
        float interpolatedAngle = AngleHelper.angleLerp(system.getPartialPhysicsTick(), previousDrivenAngle, drivenAngle);
        hinge.setMotor(RotaryConstraintHandle.DEFAULT_AXIS, AngleHelper.rad(interpolatedAngle),
                physics.swivelBearingStiffness.getF() * inertia,
                physics.swivelBearingDamping.getF() * inertia, false, 0.0);
        // Only framed hinges accept limits.
        if (jointLimitsEnabled && hinge instanceof GenericConstraintHandle generic) {
            CustomBearingSettings.Drive drive = jointSettings.drive();
            // Widen the limits so they always contain the motor target.
            double low = Math.min(drive.negativeLimit(), interpolatedAngle);
            // For example, limits of -30..30 and a target of 45 become -30..45.
            double high = Math.max(drive.positiveLimit(), interpolatedAngle);
            generic.setLimit(RotaryConstraintHandle.DEFAULT_AXIS, Math.toRadians(low), Math.toRadians(high));
        }
    }

    /**
     * Returns axis·(I·axis), the moment of inertia about the axis when the axis has unit length.
     */
    private static double projectedInertia(MassData mass, Vector3d axis) {
        return mass.getInertiaTensor().transform(axis, new Vector3d()).dot(axis);
    }

    /**
     * Forces a teleport and hinge rebuild on the next tickPhysical.
     */
    void mountMoved() {
        relocate = true;
    }

    /**
     * jointSettings is kept, so layout comparisons still work after a rebuild.
     */
    void removeHinge() {
        if (hinge != null && hinge.isValid()) hinge.remove();
        hinge = null;
        jointChild = null;
        jointParent = null;
    }

    /**
     * Unlike removeHinge, this also forgets the settings and the angle, which tick later reseeds.
     */
    void reset() {
        removeHinge();
        jointSettings = null;
        drivenAngle = Double.NaN;
        jointLimitsEnabled = false;
        relocate = false;
    }

    /**
     * Positions are in plot coordinates and keep their insertion order; only loaded chunks are
     * read, and all-air sections are skipped.
     */
    static Set<BlockPos> plotBlocks(LevelPlot plot) {
        Set<BlockPos> blocks = new LinkedHashSet<>();
        // Collects every non-air block in the plot's loaded chunks.
        for (PlotChunkHolder holder : plot.getLoadedChunks()) {
            LevelChunk chunk = holder.getChunk();
            int startX = chunk.getPos().getMinBlockX();
            int startZ = chunk.getPos().getMinBlockZ();
            LevelChunkSection[] sections = chunk.getSections();
            for (int i = 0; i < sections.length; i++) {
                LevelChunkSection section = sections[i];
                if (section.hasOnlyAir()) continue;
                // The section index maps to a section Y that is shifted to blocks; for example,
                // section Y -4 starts at block Y -64.
                int startY = chunk.getSectionYFromSectionIndex(i) << 4;
                for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) {
                    if (!section.getBlockState(x, y, z).isAir()) {
                        blocks.add(new BlockPos(startX + x, startY + y, startZ + z));
                    }
                }
            }
        }
        return blocks;
    }

    /**
     * A glued pair, stored as its lower block and the face toward its partner.
     */
    private record GlueFace(BlockPos pos, Direction face) {}

    private static List<GlueFace> glueFaces(Level level, Set<BlockPos> blocks, Set<SuperGlueEntity> cache) {
        ArrayList<GlueFace> result = new ArrayList<>();
        for (BlockPos pos : blocks) for (Direction face : POSITIVE_FACES) {
            // A pair is recorded only when both blocks are in the set and the face is glued.
            if (blocks.contains(pos.relative(face)) && SuperGlueEntity.isGlued(level, pos, face, cache)) {
                result.add(new GlueFace(pos, face));
            }
        }
        return result;
    }

    private static void copyGlue(ServerLevel level, List<GlueFace> glue, BlockPos offset) {
        for (GlueFace authored : glue) {
            BlockPos first = authored.pos().offset(offset);
            // Existing glue is left alone, so this does not create duplicates; new glue spans both
            // blocks, for example from (0,0,0) UP it spans 0..1, 0..2, 0..1.
            if (!SuperGlueEntity.isGlued(level, first, authored.face(), null)) {
                level.addFreshEntity(new SuperGlueEntity(level,
                        new AABB(first).minmax(new AABB(first.relative(authored.face())))));
            }
        }
    }
}
