// Stand-in for Minecraft's VoxelShape (not served by any registry): a cell grid with per-axis plane coordinates; boxes, bounds and ray clipping are computed for real.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;
import it.unimi.dsi.fastutil.doubles.DoubleList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public abstract class VoxelShape {
    protected final DiscreteVoxelShape shape;

    protected VoxelShape(DiscreteVoxelShape shape) {
        this.shape = shape;
    }

    /** Plane coordinates along the axis: one more entry than the grid has cells on that axis. */
    public abstract DoubleList getCoords(Direction.Axis axis);

    public boolean isEmpty() {
        return shape.isEmpty();
    }

    public double min(Direction.Axis axis) {
        int index = shape.firstFull(axis);
        return index >= shape.getSize(axis) ? Double.POSITIVE_INFINITY : getCoords(axis).getDouble(index);
    }

    public double max(Direction.Axis axis) {
        int index = shape.lastFull(axis);
        return index <= 0 ? Double.NEGATIVE_INFINITY : getCoords(axis).getDouble(index);
    }

    public AABB bounds() {
        if (isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        return new AABB(min(Direction.Axis.X), min(Direction.Axis.Y), min(Direction.Axis.Z),
                max(Direction.Axis.X), max(Direction.Axis.Y), max(Direction.Axis.Z));
    }

    public void forAllBoxes(Shapes.DoubleLineConsumer consumer) {
        DoubleList xs = getCoords(Direction.Axis.X), ys = getCoords(Direction.Axis.Y), zs = getCoords(Direction.Axis.Z);
        // Boxes are maximal x-runs, one cell thick in y and z, while Minecraft also merges runs
        // across y and z, so toAabbs can return more, smaller boxes here.
        shape.forAllBoxes((x0, y0, z0, x1, y1, z1) -> consumer.consume(
                xs.getDouble(x0), ys.getDouble(y0), zs.getDouble(z0), xs.getDouble(x1), ys.getDouble(y1), zs.getDouble(z1)));
    }

    /** The twelve edges of every box. */
    public void forAllEdges(Shapes.DoubleLineConsumer consumer) {
        // Emits all twelve edges of every box, shared ones included, while Minecraft traces only
        // the outline edges of the shape.
        forAllBoxes((x0, y0, z0, x1, y1, z1) -> {
            consumer.consume(x0, y0, z0, x1, y0, z0);
            consumer.consume(x0, y1, z0, x1, y1, z0);
            consumer.consume(x0, y0, z1, x1, y0, z1);
            consumer.consume(x0, y1, z1, x1, y1, z1);
            consumer.consume(x0, y0, z0, x0, y1, z0);
            consumer.consume(x1, y0, z0, x1, y1, z0);
            consumer.consume(x0, y0, z1, x0, y1, z1);
            consumer.consume(x1, y0, z1, x1, y1, z1);
            consumer.consume(x0, y0, z0, x0, y0, z1);
            consumer.consume(x1, y0, z0, x1, y0, z1);
            consumer.consume(x0, y1, z0, x0, y1, z1);
            consumer.consume(x1, y1, z0, x1, y1, z1);
        });
    }

    public List<AABB> toAabbs() {
        List<AABB> boxes = new ArrayList<>();
        forAllBoxes((x0, y0, z0, x1, y1, z1) -> boxes.add(new AABB(x0, y0, z0, x1, y1, z1)));
        return boxes;
    }

    public VoxelShape move(double dx, double dy, double dz) {
        if (isEmpty()) return Shapes.empty();
        return new ArrayVoxelShape(shape, offset(getCoords(Direction.Axis.X), dx),
                offset(getCoords(Direction.Axis.Y), dy), offset(getCoords(Direction.Axis.Z), dz));
    }

    private static DoubleList offset(DoubleList coords, double delta) {
        DoubleArrayList moved = new DoubleArrayList(coords.size());
        for (int i = 0; i < coords.size(); i++) moved.add(coords.getDouble(i) + delta);
        return moved;
    }

    /** Same space, rebuilt on the planes its own boxes use. */
    public VoxelShape optimize() {
        return isEmpty() ? Shapes.empty() : Shapes.joinUnoptimized(this, Shapes.empty(), BooleanOp.OR);
    }

    /** Cell index along the axis holding the coordinate, or -1 outside the planes. */
    protected int findIndex(Direction.Axis axis, double coordinate) {
        DoubleList coords = getCoords(axis);
        int low = 0, high = coords.size() - 1;
        if (high < 1 || coordinate < coords.getDouble(0) || coordinate >= coords.getDouble(high)) return -1;
        while (high - low > 1) {
            int mid = (low + high) >>> 1;
            if (coordinate < coords.getDouble(mid)) high = mid;
            else low = mid;
        }
        return low;
    }

    boolean containsPoint(double x, double y, double z) {
        int ix = findIndex(Direction.Axis.X, x), iy = findIndex(Direction.Axis.Y, y), iz = findIndex(Direction.Axis.Z, z);
        return ix >= 0 && iy >= 0 && iz >= 0 && shape.isFull(ix, iy, iz);
    }

    /** Ray from one world point to another against this shape placed at the block position. */
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos blockPos) {
        if (isEmpty()) return null;
        BlockPos pos = blockPos.immutable();
        Vec3 delta = to.subtract(from);
        if (delta.lengthSqr() < 1.0E-7) return null;
        double sx = from.x - pos.getX(), sy = from.y - pos.getY(), sz = from.z - pos.getZ();
        // The segment is stretched by 1.001, so boxes entered up to 0.1% of the ray past the end
        // still hit, while Minecraft stops at the end point; t is rescaled when the result is
        // built.
        double ex = sx + delta.x * 1.001, ey = sy + delta.y * 1.001, ez = sz + delta.z * 1.001;
        // Tests the start point itself and reports it as the hit, while Minecraft tests a point
        // moved 0.001 of the ray forward and reports that point.
        if (containsPoint(sx, sy, sz))
            return new BlockHitResult(from, Direction.getNearest(delta.x, delta.y, delta.z).getOpposite(), pos, true);
        double[] best = {1.0};
        Direction[] face = {null};
        forAllBoxes((x0, y0, z0, x1, y1, z1) -> {
            double t0 = 0.0, t1 = best[0];
            Direction entered = null;
            double[] start = {sx, sy, sz}, end = {ex, ey, ez}, lo = {x0, y0, z0}, hi = {x1, y1, z1};
            Direction.Axis[] axes = {Direction.Axis.X, Direction.Axis.Y, Direction.Axis.Z};
            for (int a = 0; a < 3; a++) {
                double d = end[a] - start[a];
                if (Math.abs(d) < 1.0E-12) {
                    if (start[a] < lo[a] || start[a] > hi[a]) return;
                    continue;
                }
                double near = ((d > 0 ? lo[a] : hi[a]) - start[a]) / d;
                double far = ((d > 0 ? hi[a] : lo[a]) - start[a]) / d;
                if (near > t0) {
                    t0 = near;
                    entered = Direction.fromAxisAndDirection(axes[a],
                            d > 0 ? Direction.AxisDirection.NEGATIVE : Direction.AxisDirection.POSITIVE);
                }
                if (far < t1) t1 = far;
                if (t0 > t1) return;
            }
            if (entered != null && t0 < best[0]) {
                best[0] = t0;
                face[0] = entered;
            }
        });
        if (face[0] == null) return null;
        double t = best[0] * 1.001;
        return new BlockHitResult(new Vec3(from.x + delta.x * t, from.y + delta.y * t, from.z + delta.z * t), face[0], pos, false);
    }

    @Override
    public String toString() {
        return isEmpty() ? "EMPTY" : "VoxelShape[" + bounds() + "]";
    }
}
