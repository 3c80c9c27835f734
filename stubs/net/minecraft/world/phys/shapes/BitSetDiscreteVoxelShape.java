// Stand-in for Minecraft's BitSetDiscreteVoxelShape (not served by any registry): an occupancy grid backed by a bit set.
package net.minecraft.world.phys.shapes;

import java.util.BitSet;

public final class BitSetDiscreteVoxelShape extends DiscreteVoxelShape {
    private final BitSet storage;

    public BitSetDiscreteVoxelShape(int xSize, int ySize, int zSize) {
        super(xSize, ySize, zSize);
        this.storage = new BitSet(xSize * ySize * zSize);
    }

    public static BitSetDiscreteVoxelShape withFilledBounds(int xSize, int ySize, int zSize,
                                                           int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        BitSetDiscreteVoxelShape shape = new BitSetDiscreteVoxelShape(xSize, ySize, zSize);
        for (int x = minX; x < maxX; x++)
            for (int y = minY; y < maxY; y++)
                for (int z = minZ; z < maxZ; z++) shape.fill(x, y, z);
        return shape;
    }

    private int index(int x, int y, int z) {
        return (x * ySize + y) * zSize + z;
    }

    @Override
    public boolean isFull(int x, int y, int z) {
        return storage.get(index(x, y, z));
    }

    @Override
    public void fill(int x, int y, int z) {
        // Sets only the bit, while Minecraft also widens stored fill bounds here, which its
        // firstFull and lastFull read rather than rescanning cells.
        storage.set(index(x, y, z));
    }

    @Override
    public boolean isEmpty() {
        return storage.isEmpty();
    }
}
