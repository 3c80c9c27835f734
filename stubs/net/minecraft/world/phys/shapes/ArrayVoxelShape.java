// Stand-in for Minecraft's ArrayVoxelShape (not served by any registry): a cell grid with explicit plane coordinates.
package net.minecraft.world.phys.shapes;

import it.unimi.dsi.fastutil.doubles.DoubleList;

import net.minecraft.core.Direction;

public class ArrayVoxelShape extends VoxelShape {
    private final DoubleList xs;
    private final DoubleList ys;
    private final DoubleList zs;

    ArrayVoxelShape(DiscreteVoxelShape shape, DoubleList xs, DoubleList ys, DoubleList zs) {
        super(shape);
        if (xs.size() != shape.getXSize() + 1 || ys.size() != shape.getYSize() + 1 || zs.size() != shape.getZSize() + 1)
            throw new IllegalArgumentException("Lengths of point arrays must be consistent with the size of the VoxelShape.");
        this.xs = xs;
        this.ys = ys;
        this.zs = zs;
    }

    @Override
    public DoubleList getCoords(Direction.Axis axis) {
        return switch (axis) {
            case X -> xs;
            case Y -> ys;
            case Z -> zs;
        };
    }
}
