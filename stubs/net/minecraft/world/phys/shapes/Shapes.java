// Stand-in for Minecraft's Shapes (not served by any registry): building and combining voxel shapes.
package net.minecraft.world.phys.shapes;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;
import it.unimi.dsi.fastutil.doubles.DoubleAVLTreeSet;
import it.unimi.dsi.fastutil.doubles.DoubleList;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    public static final double EPSILON = 1.0E-7;
    private static final VoxelShape BLOCK = new ArrayVoxelShape(BitSetDiscreteVoxelShape.withFilledBounds(1, 1, 1, 0, 0, 0, 1, 1, 1),
            DoubleList.of(0.0, 1.0), DoubleList.of(0.0, 1.0), DoubleList.of(0.0, 1.0));
    private static final VoxelShape EMPTY = new ArrayVoxelShape(new BitSetDiscreteVoxelShape(0, 0, 0),
            DoubleList.of(0.0), DoubleList.of(0.0), DoubleList.of(0.0));

    private Shapes() {
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        if (minX > maxX || minY > maxY || minZ > maxZ) throw new IllegalArgumentException("The min values need to be smaller or equals to the max values");
        return create(minX, minY, minZ, maxX, maxY, maxZ);
    }

    public static VoxelShape create(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        if (maxX - minX < EPSILON || maxY - minY < EPSILON || maxZ - minZ < EPSILON) return EMPTY;
        if (minX == 0 && minY == 0 && minZ == 0 && maxX == 1 && maxY == 1 && maxZ == 1) return BLOCK;
        // Always a one-cell shape on the box's own two planes per axis, while Minecraft puts boxes
        // that align to a power-of-two grid on a CubeVoxelShape of that resolution, so its
        // getCoords can hold more planes there while the filled space is the same.
        return new ArrayVoxelShape(BitSetDiscreteVoxelShape.withFilledBounds(1, 1, 1, 0, 0, 0, 1, 1, 1),
                DoubleList.of(minX, maxX), DoubleList.of(minY, maxY), DoubleList.of(minZ, maxZ));
    }

    public static VoxelShape create(AABB box) {
        return create(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
    }

    public static VoxelShape or(VoxelShape first, VoxelShape second) {
        return join(first, second, BooleanOp.OR);
    }

    public static VoxelShape or(VoxelShape first, VoxelShape... others) {
        VoxelShape result = first;
        for (VoxelShape other : others) result = joinUnoptimized(result, other, BooleanOp.OR);
        return result.optimize();
    }

    public static VoxelShape join(VoxelShape first, VoxelShape second, BooleanOp op) {
        return joinUnoptimized(first, second, op).optimize();
    }

    /** Combines two shapes cell by cell on the union of their planes, then keeps only planes that bound a filled cell. */
    public static VoxelShape joinUnoptimized(VoxelShape first, VoxelShape second, BooleanOp op) {
        if (op.apply(false, false)) throw new IllegalArgumentException("Cannot join shapes with an operation true for two empty cells");
        DoubleList xs = merge(first, second, Direction.Axis.X);
        DoubleList ys = merge(first, second, Direction.Axis.Y);
        DoubleList zs = merge(first, second, Direction.Axis.Z);
        if (xs.size() < 2 || ys.size() < 2 || zs.size() < 2) return EMPTY;
        BitSetDiscreteVoxelShape cells = new BitSetDiscreteVoxelShape(xs.size() - 1, ys.size() - 1, zs.size() - 1);
        boolean any = false;
        for (int x = 0; x < xs.size() - 1; x++) {
            double cx = (xs.getDouble(x) + xs.getDouble(x + 1)) * 0.5;
            for (int y = 0; y < ys.size() - 1; y++) {
                double cy = (ys.getDouble(y) + ys.getDouble(y + 1)) * 0.5;
                for (int z = 0; z < zs.size() - 1; z++) {
                    double cz = (zs.getDouble(z) + zs.getDouble(z + 1)) * 0.5;
                    if (op.apply(first.containsPoint(cx, cy, cz), second.containsPoint(cx, cy, cz))) {
                        cells.fill(x, y, z);
                        any = true;
                    }
                }
            }
        }
        return any ? new ArrayVoxelShape(cells, xs, ys, zs) : EMPTY;
    }

    private static DoubleList merge(VoxelShape first, VoxelShape second, Direction.Axis axis) {
        DoubleAVLTreeSet planes = new DoubleAVLTreeSet();
        if (!first.isEmpty()) planes.addAll(first.getCoords(axis));
        if (!second.isEmpty()) planes.addAll(second.getCoords(axis));
        return new DoubleArrayList(planes);
    }

    @FunctionalInterface
    public interface DoubleLineConsumer {
        void consume(double minX, double minY, double minZ, double maxX, double maxY, double maxZ);
    }
}
