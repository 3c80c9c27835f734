// Stand-in for Minecraft's DiscreteVoxelShape (not served by any registry): an occupancy grid of cells.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.Direction;

public abstract class DiscreteVoxelShape {
    protected final int xSize;
    protected final int ySize;
    protected final int zSize;

    protected DiscreteVoxelShape(int xSize, int ySize, int zSize) {
        if (xSize < 0 || ySize < 0 || zSize < 0) throw new IllegalArgumentException("Need all positive sizes");
        this.xSize = xSize;
        this.ySize = ySize;
        this.zSize = zSize;
    }

    public abstract boolean isFull(int x, int y, int z);

    public abstract void fill(int x, int y, int z);

    public int getXSize() {
        return xSize;
    }

    public int getYSize() {
        return ySize;
    }

    public int getZSize() {
        return zSize;
    }

    public int getSize(Direction.Axis axis) {
        return axis.choose(xSize, ySize, zSize);
    }

    public boolean isEmpty() {
        for (int x = 0; x < xSize; x++)
            for (int y = 0; y < ySize; y++)
                for (int z = 0; z < zSize; z++) if (isFull(x, y, z)) return false;
        return true;
    }

    /** Lowest cell index along the axis that has a full cell, or the axis size when empty. */
    public int firstFull(Direction.Axis axis) {
        int size = getSize(axis);
        for (int i = 0; i < size; i++) if (sliceHasFull(axis, i)) return i;
        return size;
    }

    /** One past the highest cell index along the axis that has a full cell, or 0 when empty. */
    public int lastFull(Direction.Axis axis) {
        for (int i = getSize(axis) - 1; i >= 0; i--) if (sliceHasFull(axis, i)) return i + 1;
        return 0;
    }

    private boolean sliceHasFull(Direction.Axis axis, int index) {
        for (int x = 0; x < xSize; x++)
            for (int y = 0; y < ySize; y++)
                for (int z = 0; z < zSize; z++)
                    if (axis.choose(x, y, z) == index && isFull(x, y, z)) return true;
        return false;
    }

    /** Visits maximal-in-x runs of full cells as boxes in cell coordinates. */
    public void forAllBoxes(IntBoxConsumer consumer) {
        for (int y = 0; y < ySize; y++)
            for (int z = 0; z < zSize; z++) {
                int x = 0;
                while (x < xSize) {
                    if (!isFull(x, y, z)) {
                        x++;
                        continue;
                    }
                    int start = x;
                    while (x < xSize && isFull(x, y, z)) x++;
                    consumer.consume(start, y, z, x, y + 1, z + 1);
                }
            }
    }

    @FunctionalInterface
    public interface IntBoxConsumer {
        void consume(int minX, int minY, int minZ, int maxX, int maxY, int maxZ);
    }
}
