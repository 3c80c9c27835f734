// Stand-in for Create's StructureTransform (not served by any registry): only the members this mod calls.
package com.simibubi.create.content.contraptions;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/**
 * Maps contraption-local positions back into the world: a rotation by a multiple of 90 degrees
 * about one axis through the centre of the local origin block, then an offset. Rotations follow
 * the right-hand rule about the positive axis.
 */
public class StructureTransform {
    public final BlockPos offset;
    public final Direction.Axis rotationAxis;
    /** Quarter turns, 0 to 3. */
    public final int quarterTurns;

    /** Only the first non-zero rotation (x, then y, then z) is used, rounded to a quarter turn. */
    public StructureTransform(BlockPos offset, float xRotation, float yRotation, float zRotation) {
        this.offset = offset;
        float angle;
        if (xRotation != 0) {
            rotationAxis = Direction.Axis.X;
            angle = xRotation;
        } else if (yRotation != 0) {
            rotationAxis = Direction.Axis.Y;
            angle = yRotation;
        } else {
            rotationAxis = Direction.Axis.Z;
            angle = zRotation;
        }
        quarterTurns = Math.floorMod(Math.round(angle / 90f), 4);
    }

    /** Rotates a local point about the centre of the origin block; the offset is not added. */
    public Vec3 applyWithoutOffset(Vec3 localVec) {
        double a = localVec.x - 0.5;
        double b = localVec.y - 0.5;
        double c = localVec.z - 0.5;
        for (int i = 0; i < quarterTurns; i++) {
            double t;
            switch (rotationAxis) {
                case X -> { t = b; b = -c; c = t; }
                case Y -> { t = c; c = -a; a = t; }
                case Z -> { t = a; a = -b; b = t; }
            }
        }
        return new Vec3(a + 0.5, b + 0.5, c + 0.5);
    }

    public Vec3 apply(Vec3 localVec) {
        return applyWithoutOffset(localVec).add(offset.getX(), offset.getY(), offset.getZ());
    }

    public BlockPos apply(BlockPos localPos) {
        Vec3 rotated = applyWithoutOffset(new Vec3(localPos.getX() + 0.5, localPos.getY() + 0.5,
                localPos.getZ() + 0.5));
        return new BlockPos((int) Math.floor(rotated.x), (int) Math.floor(rotated.y), (int) Math.floor(rotated.z))
                .offset(offset);
    }
}
