/*
 * Turns a world-space barrel direction into the two headings shown by the scope. The hull heading
 * is in the mount's parent frame; the turret heading is tied to the cannon's physical sub-level. A
 * custom bearing is handled by undoing the turret sub-level's orientation and applying its rest
 * rotation. A swivel bearing goes through ScopeOrientationMath.hullForward with the bearing and
 * plate facings and the assembly zero. Any missing, removed or non-vertical piece returns the
 * inactive payload instead of a partial one.
 */
package com.ralnevan.stabilizedturret.content.controller;

import com.ralnevan.stabilizedturret.content.bearing.BearingStabilizer;
import com.ralnevan.stabilizedturret.content.bearing.YawLimits;
import com.ralnevan.stabilizedturret.content.bearing.custom.CustomBearingEntity;
import com.ralnevan.stabilizedturret.network.ScopeOrientationPayload;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlock;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.link_block.SwivelBearingPlateBlock;

import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/** Resolves a world barrel ray into the hull and turret headings shown by the scope. */
public final class ScopeOrientationResolver {
    private ScopeOrientationResolver() {}

    /**
     * When yaw limits are enabled, the hull heading uses the limits' local center instead of the
     * measured forward.
     */
    public static ScopeOrientationPayload measure(
        Level level,
        BindingRef yawReference,
        @Nullable Vec3 barrelWorld,
        @Nullable UUID cannonPhysicalSubLevel,
        YawLimits limits
    ) {
        // A null, non-finite or zero-length barrel vector, or a missing yaw reference, stops here
        // before any level lookups.
        if (!ScopeOrientationMath.valid(barrelWorld) || yawReference == null) return ScopeOrientationPayload.inactive();
        // Custom bearing: bring the ray into the turret frame, then into the parent frame via the rest rotation.
        CustomBearingEntity custom = yawReference.resolveCustomBearing(level);
        if (custom != null) {
            SubLevel turret = custom.physical();
            if (turret == null) return ScopeOrientationPayload.inactive();
            // transformInverse applies the inverse of the turret's orientation, which brings the
            // global barrel into the turret's local frame.
            Vector3d local = turret.logicalPose().orientation()
                .transformInverse(new Vector3d(barrelWorld.x, barrelWorld.y, barrelWorld.z));
            // With limits enabled, the measured ray is discarded and the limit center is used.
            // Otherwise the rest rotation maps the turret-local ray into the parent frame. Unlike
            // the swivel path, this vector is not flattened to the horizontal.
            Vector3d localBarrel = limits.enabled() ? limits.localCenter() : custom.settings().restRotation().transform(local);
            Vec3 hull = new Vec3(localBarrel.x, localBarrel.y, localBarrel.z);
            if (!ScopeOrientationMath.valid(hull)) return ScopeOrientationPayload.inactive();
            var turrets = SubLevelContainer.getContainer(level);
            // A null cannon id or a failed lookup leaves the turret heading expressed in world
            // terms only.
            SubLevel barrelSubLevel = cannonPhysicalSubLevel == null ? null : turrets.getSubLevel(cannonPhysicalSubLevel);
            return new ScopeOrientationPayload(
                localHeading(custom.parent(), hull),
                worldHeading(barrelSubLevel, barrelWorld.normalize()));
        }
        if (!(yawReference.resolve(level) instanceof SwivelBearingBlockEntity bearing)
            || !bearing.isAssembled() || bearing.getPlatePos() == null) return ScopeOrientationPayload.inactive();
        var turrets = SubLevelContainer.getContainer(level);
        SubLevel turret = turrets.getSubLevel(bearing.getSubLevelID());
        if (turret == null || turret.isRemoved()) return ScopeOrientationPayload.inactive();
        BlockState plate = level.getBlockState(bearing.getPlatePos());
        if (!plate.hasProperty(SwivelBearingPlateBlock.FACING)) return ScopeOrientationPayload.inactive();
        Direction bearingFacing = bearing.getBlockState().getValue(SwivelBearingBlock.FACING);
        // Only bearings facing along Y are accepted, because hullForward applies the assembly zero
        // about Y and flattens the result to the horizontal plane.
        if (bearingFacing.getAxis() != Direction.Axis.Y) return ScopeOrientationPayload.inactive();
        Direction plateFacing = plate.getValue(SwivelBearingPlateBlock.FACING);
        // For a near-vertical barrel, hullForward returns null. The valid check below then rejects
        // it, unless limits replace it first.
        Vec3 hull = ScopeOrientationMath.hullForward(barrelWorld, turret.logicalPose().orientation(),
            new Quaterniond(bearingFacing.getRotation()), new Quaterniond(plateFacing.getRotation()),
            BearingStabilizer.getAssemblyZeroDegrees(bearing));
        // Restricted mounts report their configured local center.
        if (limits.enabled()) {
            Vector3d center = limits.localCenter();
            hull = new Vec3(center.x, center.y, center.z);
        }
        if (!ScopeOrientationMath.valid(hull)) return ScopeOrientationPayload.inactive();
        var hullSubLevel = Sable.HELPER.getContaining(bearing);
        ScopeOrientationPayload.Heading hullHeading = localHeading(hullSubLevel, hull);
        var barrelSubLevel = cannonPhysicalSubLevel == null ? null : turrets.getSubLevel(cannonPhysicalSubLevel);
        ScopeOrientationPayload.Heading turretHeading =
            worldHeading(barrelSubLevel, barrelWorld.normalize());
        return new ScopeOrientationPayload(hullHeading, turretHeading);
    }

    private static ScopeOrientationPayload.Heading localHeading(@Nullable SubLevel subLevel, Vec3 local) {
        if (subLevel == null) {
            // Without a sub-level, the local vector is already a world direction, so both slots
            // hold it and the id is null.
            return new ScopeOrientationPayload.Heading(null, local, local);
        }
        // The world slot rotates the local heading by the sub-level's orientation.
        return new ScopeOrientationPayload.Heading(subLevel.getUniqueId(), local,
            ScopeOrientationMath.rotate(subLevel.logicalPose().orientation(), local));
    }

    /**
     * This is the reverse of localHeading. The world direction is kept as given, and the local
     * slot uses the conjugate orientation, which is the inverse for a unit quaternion.
     */
    private static ScopeOrientationPayload.Heading worldHeading(
        @Nullable SubLevel subLevel, Vec3 world
    ) {
        if (subLevel == null || subLevel.isRemoved()) {
            return new ScopeOrientationPayload.Heading(null, world, world);
        }
        return new ScopeOrientationPayload.Heading(
            subLevel.getUniqueId(),
            ScopeOrientationMath.rotate(new Quaterniond(subLevel.logicalPose().orientation()).conjugate(), world),
            world);
    }

}
