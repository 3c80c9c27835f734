package com.ralnevan.stabilizedturret.content.magazine;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Local frame of a door, derived from its mount and facing directions.
 */
public record FoldingMagazineOrientation(Direction mount, Direction facing) {
    public static final FoldingMagazineOrientation FLOOR_NORTH = new FoldingMagazineOrientation(Direction.UP, Direction.NORTH);

    public static FoldingMagazineOrientation of(BlockState state) {
        return new FoldingMagazineOrientation(state.getValue(FoldingMagazineBlock.MOUNT), state.getValue(FoldingMagazineBlock.FACING));
    }

    public Direction forward() {
        // Floor and ceiling mounts use the facing directly.
        if (mount.getAxis() == Direction.Axis.Y)
            return facing;
        // A wall mount turns facings along or around its own axis into a forward direction. For
        // example, mount NORTH with facing EAST, its clockwise side, gives UP.
        if (facing == mount)
            return mount.getClockWise();
        if (facing == mount.getOpposite())
            return mount.getCounterClockWise();
        return facing == mount.getClockWise() ? Direction.UP : Direction.DOWN;
    }

    /** The row direction; the mapping is reflected for ceiling mounts. */
    public Direction right() {
        Direction forward = forward();
        // With a floor mount, forward NORTH gives right EAST; with a ceiling mount it gives WEST.
        if (mount == Direction.UP)
            return forward.getClockWise();
        if (mount == Direction.DOWN)
            return forward.getCounterClockWise();
        if (forward == Direction.UP)
            return mount.getCounterClockWise();
        if (forward == Direction.DOWN)
            return mount.getClockWise();
        return forward == mount.getClockWise() ? Direction.UP : Direction.DOWN;
    }

    /** Converts row/up/depth coordinates to world space; positive depth points away from forward. */
    BlockPos offset(BlockPos origin, int localX, int localY, int depth) {
        // Depth runs against forward. With forward NORTH, depth 1 is one block south.
        return origin.relative(right(), localX).relative(mount, localY).relative(forward(), -depth);
    }

    /** Converts a world position into this orientation's local row/up/depth coordinate frame. */
    BlockPos localCell(BlockPos origin, BlockPos world) {
        int x = world.getX() - origin.getX();
        int y = world.getY() - origin.getY();
        int z = world.getZ() - origin.getZ();
        // right, mount and forward are orthogonal unit steps, so projecting onto each one inverts
        // offset(). An offset of (x, y, d) maps back to (x, y, d).
        return new BlockPos(component(right(), x, y, z), component(mount, x, y, z),
            component(forward().getOpposite(), x, y, z));
    }

    /** Converts a door-local point to world space about the block center; row is x, depth is z. */
    public Vec3 point(Vec3 local) {
        // The point is shifted to the block centre so the turn pivots there. The centre (0.5, 0.5,
        // 0.5) maps to itself.
        Vec3 centered = vector(local.add(-0.5D, -0.5D, -0.5D));
        return centered.add(0.5D, 0.5D, 0.5D);
    }

    /** Converts a local delta to a world-space delta. */
    public Vec3 vector(Vec3 local) {
        Direction right = right();
        Direction toward = forward().getOpposite();
        return new Vec3(
            right.getStepX() * local.x + mount.getStepX() * local.y + toward.getStepX() * local.z,
            right.getStepY() * local.x + mount.getStepY() * local.y + toward.getStepY() * local.z,
            right.getStepZ() * local.x + mount.getStepZ() * local.y + toward.getStepZ() * local.z);
    }

    /**
     * Inverse of point(): world coordinates back to row, up and depth about the block centre.
     */
    Vec3 localPoint(Vec3 world) {
        Vec3 centered = world.add(-0.5D, -0.5D, -0.5D);
        return new Vec3(component(right(), centered.x, centered.y, centered.z),
            component(mount, centered.x, centered.y, centered.z),
            component(forward().getOpposite(), centered.x, centered.y, centered.z)).add(0.5D, 0.5D, 0.5D);
    }

    private static int component(Direction axis, int x, int y, int z) {
        return axis.getStepX() * x + axis.getStepY() * y + axis.getStepZ() * z;
    }

    private static double component(Direction axis, double x, double y, double z) {
        return axis.getStepX() * x + axis.getStepY() * y + axis.getStepZ() * z;
    }
}
