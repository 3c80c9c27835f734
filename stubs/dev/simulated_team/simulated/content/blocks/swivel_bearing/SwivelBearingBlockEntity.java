// Stand-in for Simulated's SwivelBearingBlockEntity (not served by any registry): only the members this mod calls.
package dev.simulated_team.simulated.content.blocks.swivel_bearing;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollOptionBehaviour;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.constraint.RotaryConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.RotaryConstraintHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import dev.simulated_team.simulated.config.server.physics.SimPhysics;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.link_block.SwivelBearingPlateBlock;
import dev.simulated_team.simulated.index.SimBlocks;
import dev.simulated_team.simulated.service.SimConfigService;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * A bearing that turns the structure in front of it as a sub-level. Assembly puts a plate block in front
 * (if the cell is free) and moves the plate with everything connected to it into a sub-level hinged to the
 * bearing; the hinge's motor drives the sub-level towards the target angle.
 */
public class SwivelBearingBlockEntity extends KineticBlockEntity implements BlockEntitySubLevelActor {
    private static final int MAX_ASSEMBLED_BLOCKS = 2048;

    private @Nullable UUID subLevelID;
    private @Nullable BlockPos platePos;
    private @Nullable RotaryConstraintHandle handle;
    private double targetAngleDegrees;
    private double lastTargetAngleDegrees;
    /** The lock option of the bearing's value box; made by the host's behaviour set-up, null here. */
    private @Nullable ScrollOptionBehaviour<LockingSetting> lockedDefaultOption;

    public SwivelBearingBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public boolean isAssembled() {
        return subLevelID != null;
    }

    /** Id of the sub-level this bearing turns, or null while not assembled. */
    public @Nullable UUID getSubLevelID() {
        return subLevelID;
    }

    /** Where the plate is: in the turned sub-level's plot once assembled, else the cell in front. */
    public BlockPos getPlatePos() {
        return platePos != null ? platePos : getBlockPos().relative(facing());
    }

    public double getTargetAngleDegrees() {
        return targetAngleDegrees;
    }

    public void setTargetAngleDegrees(double angle) {
        lastTargetAngleDegrees = targetAngleDegrees;
        targetAngleDegrees = angle;
    }

    /** The kinetic part driving the bearing; here the bearing block entity itself. */
    public KineticBlockEntity getExtraKinetics() {
        return this;
    }

    private Direction facing() {
        return getBlockState().getValue(SwivelBearingBlock.FACING);
    }

    /** Turns the plate and what is connected to it into a sub-level hinged to this bearing. */
    public void assemble() {
        if (!(getLevel() instanceof ServerLevel level) || isAssembled()) return;
        Direction facing = facing();
        BlockPos front = getBlockPos().relative(facing);
        if (level.getBlockState(front).isAir()) {
            level.setBlock(front, SimBlocks.SWIVEL_BEARING_LINK_BLOCK.get().defaultBlockState()
                    .setValue(SwivelBearingPlateBlock.FACING, facing), Block.UPDATE_ALL);
        }
        if (!(level.getBlockState(front).getBlock() instanceof SwivelBearingPlateBlock)) return;
        var gathered = SubLevelAssemblyHelper.gatherConnectedBlocks(front, level, MAX_ASSEMBLED_BLOCKS,
                (from, fromState, to, toState, direction) -> !to.equals(getBlockPos()));
        if (gathered.assemblyState() != SubLevelAssemblyHelper.GatherResult.State.SUCCESS) return;
        ServerSubLevel child = SubLevelAssemblyHelper.assembleBlocks(level, front, gathered.blocks(), gathered.boundingBox());
        subLevelID = child.getUniqueId();
        platePos = child.getPlot().getCenterBlock();
        reattachConstraint(child, false);
        setChanged();
    }

    /** Moves the sub-level's blocks back in front of the bearing and removes the sub-level. */
    public void disassemble() {
        if (!(getLevel() instanceof ServerLevel level) || !isAssembled()) return;
        removeHandle();
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container.getSubLevel(subLevelID) instanceof ServerSubLevel child && platePos != null) {
            List<BlockPos> blocks = new ArrayList<>();
            BoundingBox3ic box = child.getPlot().getBoundingBox();
            if (box.volume() > 0) {
                for (int x = box.minX(); x <= box.maxX(); x++)
                    for (int y = box.minY(); y <= box.maxY(); y++)
                        for (int z = box.minZ(); z <= box.maxZ(); z++) {
                            BlockPos pos = new BlockPos(x, y, z);
                            if (!level.getBlockState(pos).isAir()) blocks.add(pos);
                        }
            }
            BlockPos front = getBlockPos().relative(facing());
            SubLevelAssemblyHelper.moveBlocks(level,
                    new SubLevelAssemblyHelper.AssemblyTransform(platePos, front, 0, net.minecraft.world.level.block.Rotation.NONE, level),
                    blocks);
            container.removeSubLevel(child, SubLevelRemovalReason.REMOVED);
        }
        subLevelID = null;
        platePos = null;
        setChanged();
    }

    /**
     * Rebuilds the hinge between the bearing's sub-level (or the world) and {@code subLevel}.
     * With {@code removeDisconnectFlag} the plate is associated with the bearing's side again.
     */
    public void reattachConstraint(ServerSubLevel subLevel, boolean removeDisconnectFlag) {
        removeHandle();
        if (!(getLevel() instanceof ServerLevel level) || platePos == null) return;
        Direction facing = facing();
        Vector3d axis = new Vector3d(facing.getStepX(), facing.getStepY(), facing.getStepZ());
        Vector3d bearingFace = new Vector3d(getBlockPos().getX() + 0.5, getBlockPos().getY() + 0.5, getBlockPos().getZ() + 0.5)
                .fma(0.5, axis);
        Vector3d plateFace = new Vector3d(platePos.getX() + 0.5, platePos.getY() + 0.5, platePos.getZ() + 0.5)
                .fma(-0.5, axis);
        ServerSubLevel parent = Sable.HELPER.getContaining(this) instanceof ServerSubLevel body ? body : null;
        handle = SubLevelPhysicsSystem.require(level).getPipeline()
                .addConstraint(parent, subLevel, new RotaryConstraintConfiguration(bearingFace, plateFace, axis, axis));
        updateServoCoefficients();
        if (removeDisconnectFlag) associatePlateWithParent();
    }

    /** Marks the plate's sub-level as belonging with the bearing's side; nothing is kept for it here. */
    public void associatePlateWithParent() {
    }

    /** Sets the hinge motor towards the target angle with the configured stiffness and damping. */
    public void updateServoCoefficients() {
        if (handle == null || !handle.isValid()) return;
        SimPhysics physics = SimConfigService.INSTANCE.server().physics;
        handle.setMotor(RotaryConstraintHandle.DEFAULT_AXIS, Math.toRadians(targetAngleDegrees),
                physics.swivelBearingStiffness.getF(), physics.swivelBearingDamping.getF(), false, 0.0);
    }

    private void removeHandle() {
        if (handle != null && handle.isValid()) handle.remove();
        handle = null;
    }

    /** Whether the bearing holds its angle when not driven. */
    public enum LockingSetting {
        UNLOCKED,
        LOCKED
    }
}
