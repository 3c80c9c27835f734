/*
 * Places a child constraint pivot at the center of the block in front of a plate, pulled back
 * toward the plate by a small gap. For a plate at (0,0,0) facing up it writes (0.5, 1.499, 0.5)
 * into destination and returns it.
 */
package com.ralnevan.stabilizedturret.content.bearing;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

final class BearingAssemblyPosition {
    private static final double CONSTRAINT_GAP = 0.001F;

    static Vector3d childConstraintPivot(
            BlockPos platePos,
            Direction plateFacing,
            Vector3d destination
    ) {
        Vec3 pivot = Vec3.atCenterOf(platePos.relative(plateFacing))
                .subtract(Vec3.atLowerCornerOf(plateFacing.getNormal())
                        .scale(CONSTRAINT_GAP));
        return destination.set(pivot.x, pivot.y, pivot.z);
    }

    private BearingAssemblyPosition() {}
}
