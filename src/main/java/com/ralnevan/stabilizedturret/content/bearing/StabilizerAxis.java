package com.ralnevan.stabilizedturret.content.bearing;

import com.ralnevan.stabilizedturret.mixin.SwivelBearingBlockEntityAccessor;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.constraint.RotaryConstraintHandle;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlock;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.link_block.SwivelBearingPlateBlock;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;

/// Common surface over a swivel bearing used as a stabilized revolute axis.
public interface StabilizerAxis {
    /**
     * Throws ClassCastException unless the concrete bearing type implements this interface.
     */
    static StabilizerAxis of(SwivelBearingBlockEntity bearing) {
        return (StabilizerAxis) bearing;
    }

    Level getLevel();
    BlockPos getBlockPos();
    @Nullable UUID getSubLevelID();
    boolean isAssembled();
    boolean isRemoved();

    /// The backing swivel bearing, or `null` when there is none.
    default @Nullable SwivelBearingBlockEntity swivel() { return null; }

    /// The sub-level containing the bearing, if any.
    default @Nullable SubLevel parentBody() {
        return Sable.HELPER.getContaining(swivel());
    }

    default Direction mountFacing() {
        return swivel().getBlockState().getValue(SwivelBearingBlock.FACING);
    }

    /// Facing of the linked plate, or `null` when the plate is missing or has no facing.
    default @Nullable Direction plateFacing() {
        BlockPos platePos = swivel().getPlatePos();
        // A missing plate position or an absent level both yield null, so callers see "no plate
        // facing".
        if (platePos == null || getLevel() == null) return null;
        BlockState state = getLevel().getBlockState(platePos);
        return state.hasProperty(SwivelBearingPlateBlock.FACING)
                ? state.getValue(SwivelBearingPlateBlock.FACING) : null;
    }

    default Quaterniond parentFrame() {
        return new Quaterniond(mountFacing().getRotation());
    }

    @Nullable default Quaterniond childFrame() {
        Direction facing = plateFacing();
        return facing == null ? null : new Quaterniond(facing.getRotation());
    }

    /// Parent-local revolute axis.
    default Vector3d localAxis() {
        Direction d = mountFacing();
        return new Vector3d(d.getStepX(), d.getStepY(), d.getStepZ());
    }

    /// Whether the rotation axis is vertical.
    default boolean uprightAxis() { return Math.abs(localAxis().y) > 0.999999; }

    /**
     * -1 when the mount faces downward, so yaw angles keep one sense whichever way the bearing is
     * mounted.
     */
    default double yawSign() {
        return localAxis().y < 0.0 ? -1.0 : 1.0;
    }

    /// Center of the block in front of the bearing.
    default Vector3d parentAnchor() {
        Vec3 center = getBlockPos().relative(mountFacing()).getCenter();
        return new Vector3d(center.x, center.y, center.z);
    }

    /// Writes the child-side constraint pivot into `out`; returns `false` when no plate facing is known.
    default boolean childAnchor(Vector3d out) {
        Direction facing = plateFacing();
        if (facing == null) return false;
        BearingAssemblyPosition.childConstraintPivot(swivel().getPlatePos(), facing, out);
        return true;
    }

    /// Relative twist of the child frame about the joint's local Y axis, in wrapped degrees.
    /// `NaN` when the plate frame is unavailable.
    default double jointAngle(Quaterniondc qParent, Quaterniondc qChild) {
        Quaterniond child = childFrame();
        if (child == null) return Double.NaN;
        // relative = conj(qParent * parentFrame) * (qChild * childFrame), the child frame seen
        // from the parent frame.
        Quaterniond relative = new Quaterniond(qParent).mul(parentFrame()).normalize().conjugate()
                .mul(new Quaterniond(qChild).mul(child).normalize()).normalize();
        // Twist about Y is 2 * atan2(y, w). Example: a 90 degree turn has y = w = 0.7071,
        // atan2(-0.7071, 0.7071) = -45 degrees, and -2 * -45 gives 90.
        return Mth.wrapDegrees(-2.0 * Math.toDegrees(Math.atan2(-relative.y, relative.w)));
    }

    /// The child world orientation for a joint angle in degrees.
    default Quaterniond orientation(Quaterniondc qParent, double degrees) {
        // Builds the same composition that jointAngle takes apart. Needs a plate facing, because
        // childFrame() must be non-null here.
        return new Quaterniond(qParent).mul(parentFrame()).normalize().rotateY(Math.toRadians(degrees))
                .mul(childFrame().conjugate()).normalize();
    }

    /// Per-tick angular step from the bearing's kinetic input, signed by the mount direction.
    default double mechanicalStep() {
        double step = KineticBlockEntity.convertToAngular(swivel().getExtraKinetics().getSpeed());
        // Negated for negative-facing mounts so the step's sign matches rotation about localAxis.
        return mountFacing().getAxisDirection() == Direction.AxisDirection.NEGATIVE ? -step : step;
    }

    default @Nullable RotaryConstraintHandle stabilizerJoint() {
        return ((SwivelBearingBlockEntityAccessor) swivel()).stabilizedTurret$getConstraintHandle();
    }

    default void stabilizerJoint(@Nullable RotaryConstraintHandle joint) {
        SwivelBearingBlockEntityAccessor accessor = (SwivelBearingBlockEntityAccessor) swivel();
        // A non-null joint first has the current handle removed through the accessor. Passing null
        // only clears the stored handle.
        if (joint != null) {
            accessor.stabilizedTurret$removeConstraintHandle();
        }
        accessor.stabilizedTurret$setConstraintHandle(joint);
    }

    default void takeLegacyControl() {
        ((SwivelBearingBlockEntityAccessor) swivel()).stabilizedTurret$removeConstraintHandle();
    }
    default void releaseLegacyControl() {}

    default void publishTarget(double angle) {
        SwivelBearingBlockEntity bearing = swivel();
        SwivelBearingBlockEntityAccessor accessor = (SwivelBearingBlockEntityAccessor) bearing;
        // The previous target must be saved as the last target before it is overwritten.
        accessor.stabilizedTurret$setLastTargetAngleDegrees(bearing.getTargetAngleDegrees());
        accessor.stabilizedTurret$setTargetAngleDegrees(angle);
    }
}
