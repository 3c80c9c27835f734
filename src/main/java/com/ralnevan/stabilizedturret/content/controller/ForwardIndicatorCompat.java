/*
 * Finds a forward-indicator block from another mod by its registry id and turns its facing into a
 * unit world-space direction. isPresent gates worldDirection: the chunk must be loaded, the
 * binding must match this level, and the block id must match. For a block on a sub-level, the
 * direction is carried through that body's pose before it is checked and normalised.
 */
package com.ralnevan.stabilizedturret.content.controller;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

public final class ForwardIndicatorCompat {
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath(
            "create_flight_control", "forward_indicator");

    public static boolean isPresent(@Nullable Level level, @Nullable BindingRef ref) {
        // The loaded-chunk check runs before any block state is read, so an unloaded position
        // simply reports absent.
        return level != null && ref != null && level.hasChunkAt(ref.pos())
                && ref.isSameTarget(level)
                && isIndicator(level.getBlockState(ref.pos()));
    }

    public static boolean isIndicator(BlockState state) {
        return ID.equals(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
    }

    @Nullable public static Vec3 worldDirection(@Nullable Level level, @Nullable BindingRef ref) {
        if (!isPresent(level, ref)) return null;
        var state = level.getBlockState(ref.pos());
        if (!state.hasProperty(HorizontalDirectionalBlock.FACING)) return null;
        // The indicator points opposite its FACING value: a NORTH-facing block (step z = -1)
        // yields the vector (0, 0, 1).
        Direction facing = state.getValue(HorizontalDirectionalBlock.FACING).getOpposite();
        var direction = new Vector3d(facing.getStepX(), facing.getStepY(), facing.getStepZ());
        if (ref.subLevelId() != null) {
            var body = SubLevelContainer.getContainer(level).getSubLevel(ref.subLevelId());
            if (body == null || body.isRemoved()) return null;
            // A missing or removed body gives null, because the local facing cannot be placed in
            // the world.
            body.logicalPose().transformNormal(direction);
        }
        // Non-finite or near-zero vectors are rejected here because normalising them would not
        // give a usable unit direction.
        if (!Double.isFinite(direction.x) || !Double.isFinite(direction.y)
                || !Double.isFinite(direction.z) || direction.lengthSquared() < 1.0e-8) return null;
        direction.normalize();
        return new Vec3(direction.x, direction.y, direction.z);
    }

    private ForwardIndicatorCompat() {}
}
