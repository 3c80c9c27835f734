/*
 * Derives the search frame of the anti-radiation rack bound to a controller from the rack block's
 * facing. from returns null when the level, the binding or the rack's chunk is unavailable, or
 * when the rack's sub-level is missing or removed. Otherwise it carries the local directions into
 * world space through the sub-level's logical pose. basis turns the world directions into the view
 * basis used by AntiRadiationGeometry.
 */
package com.ralnevan.stabilizedturret.content.controller;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Search frame of the anti-radiation rack bound to a controller, in rack-local and world space.
 * Without a sub-level the local frame is used as the world frame.
 */
public record AntiRadiationSearchFrame(
        @Nullable UUID bodyId,
        Vec3 localForward,
        Vec3 localUp,
        Vec3 forward,
        Vec3 up
) {
    public AntiRadiationGeometry.Basis basis() {
        return AntiRadiationGeometry.Basis.of(forward, up);
    }

    @Nullable
    public static AntiRadiationSearchFrame from(StabilizerControllerBlockEntity controller) {
        Level level = controller.getLevel();
        BindingRef ref = controller.getAntiRadiationSearchRack();
        if (level == null || ref == null || !ref.isSameTarget(level) || !level.hasChunkAt(ref.pos())) {
            return null;
        }

        BlockState state = level.getBlockState(ref.pos());
        // Blocks with neither facing property are treated as facing north.
        Direction facing = state.hasProperty(BlockStateProperties.FACING)
                ? state.getValue(BlockStateProperties.FACING)
                : state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? state.getValue(BlockStateProperties.HORIZONTAL_FACING)
                : Direction.NORTH;

        Vec3 localForward = Vec3.atLowerCornerOf(facing.getNormal());
        // A vertical facing takes +Z as up, because +Y would be parallel to forward and the cross
        // product in Basis.of would collapse to zero.
        Vec3 localUp = facing.getAxis() == Direction.Axis.Y
                ? new Vec3(0.0, 0.0, 1.0)
                : new Vec3(0.0, 1.0, 0.0);
        if (ref.subLevelId() == null) {
            return new AntiRadiationSearchFrame(null, localForward, localUp, localForward, localUp);
        }

        SubLevel body = SubLevelContainer.getContainer(level).getSubLevel(ref.subLevelId());
        // A missing or removed body yields null rather than falling back to the local axes.
        if (body == null || body.isRemoved()) {
            return null;
        }
        Vector3d worldForward = body.logicalPose().transformNormal(new Vector3d(
                localForward.x, localForward.y, localForward.z));
        Vector3d worldUp = body.logicalPose().transformNormal(new Vector3d(
                localUp.x, localUp.y, localUp.z));
        // The world vectors are normalized so Basis.of and its dot-product tests work from unit
        // directions.
        return new AntiRadiationSearchFrame(
                ref.subLevelId(),
                localForward,
                localUp,
                new Vec3(worldForward.x, worldForward.y, worldForward.z).normalize(),
                new Vec3(worldUp.x, worldUp.y, worldUp.z).normalize()
        );
    }

    /**
     * For frames built by from, this is null exactly when the rack is not on a sub-level.
     */
    @Nullable
    public UUID bodyId() {
        return bodyId;
    }
}
