// Stand-in for the type of Sable.HELPER (not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Finds the sub-level whose plot holds a position, and moves positions from plots out to the world.
 */
public class SableHelper {
    /** The sub-level whose plot holds block (x, z) of {@code level}, or null. */
    public @Nullable SubLevel getContaining(@Nullable Level level, double x, double z) {
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return null;
        LevelPlot plot = container.getPlot(Math.floorDiv((int) Math.floor(x), 16), Math.floorDiv((int) Math.floor(z), 16));
        if (plot == null) return null;
        SubLevel subLevel = plot.getSubLevel();
        return subLevel == null || subLevel.isRemoved() ? null : subLevel;
    }

    public @Nullable SubLevel getContaining(@Nullable Level level, BlockPos pos) {
        return getContaining(level, pos.getX(), pos.getZ());
    }

    public @Nullable SubLevel getContaining(@Nullable Level level, Vec3 pos) {
        return getContaining(level, pos.x, pos.z);
    }

    public @Nullable SubLevel getContaining(@Nullable Level level, Vector3dc pos) {
        return getContaining(level, pos.x(), pos.z());
    }

    public @Nullable SubLevel getContaining(@Nullable BlockEntity blockEntity) {
        return blockEntity == null ? null : getContaining(blockEntity.getLevel(), blockEntity.getBlockPos());
    }

    public @Nullable SubLevel getContaining(@Nullable Entity entity) {
        return entity == null ? null : getContaining(entity.level(), entity.position());
    }

    /** The world position of {@code pos}: moved by its sub-level's pose if it lies in a plot, else unchanged. */
    public Vec3 projectOutOfSubLevel(@Nullable Level level, Vec3 pos) {
        SubLevel subLevel = getContaining(level, pos);
        return subLevel == null ? pos : subLevel.logicalPose().transformPosition(pos);
    }

    public Vector3d projectOutOfSubLevel(@Nullable Level level, Vector3d pos) {
        SubLevel subLevel = getContaining(level, pos);
        return subLevel == null ? pos : subLevel.logicalPose().transformPosition(pos);
    }

    /** Squared distance between two positions after both are moved out to the world. */
    public double distanceSquaredWithSubLevels(@Nullable Level level, Vec3 a, Vec3 b) {
        return projectOutOfSubLevel(level, a).distanceToSqr(projectOutOfSubLevel(level, b));
    }

    /** The entity's eye position between ticks, in world coordinates. */
    public Vec3 getEyePositionInterpolated(Entity entity, float partialTick) {
        return projectOutOfSubLevel(entity.level(), entity.getEyePosition(partialTick));
    }

    /** The sub-level the entity moves with, if any. */
    public @Nullable SubLevel getTrackingSubLevel(@Nullable Entity entity) {
        return entity instanceof EntityMovementExtension movement ? movement.sable$getTrackingSubLevel() : null;
    }

    /** The sub-level holding the entity's vehicle, if it rides one. */
    public @Nullable SubLevel getVehicleSubLevel(@Nullable Entity entity) {
        return entity == null || entity.getVehicle() == null ? null : getContaining(entity.getVehicle());
    }

    public @Nullable SubLevel getTrackingOrVehicleSubLevel(@Nullable Entity entity) {
        SubLevel tracking = getTrackingSubLevel(entity);
        return tracking != null ? tracking : getVehicleSubLevel(entity);
    }

    /**
     * World velocity, blocks per second, of the point at plot position {@code localPoint} of {@code subLevel},
     * written to {@code dest}.
     */
    public Vector3d getVelocity(@Nullable Level level, SubLevel subLevel, Vector3dc localPoint, Vector3d dest) {
        if (!(subLevel instanceof ServerSubLevel body)) return dest.zero();
        Vector3d point = body.logicalPose().transformPosition(new Vector3d(localPoint));
        Vector3d center = body.logicalPose().transformPosition(new Vector3d(body.getMassTracker().getCenterOfMass()));
        return new Vector3d(body.angularVelocity()).cross(point.sub(center), dest).add(body.linearVelocity());
    }

    public Vector3d getVelocity(@Nullable Level level, SubLevel subLevel, Vector3dc localPoint) {
        return getVelocity(level, subLevel, localPoint, new Vector3d());
    }
}
