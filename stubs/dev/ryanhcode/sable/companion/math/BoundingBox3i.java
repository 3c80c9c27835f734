// Stand-in for Sable's BoundingBox3i (not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.companion.math;

import java.util.Collection;

import net.minecraft.core.BlockPos;

/** Mutable box of block cells, both bounds inclusive; the empty box has max below min. */
public class BoundingBox3i implements BoundingBox3ic {
    private int minX, minY, minZ, maxX = -1, maxY = -1, maxZ = -1;

    public BoundingBox3i() {
    }

    public BoundingBox3i(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
    }

    public BoundingBox3i(BoundingBox3ic other) {
        this(other.minX(), other.minY(), other.minZ(), other.maxX(), other.maxY(), other.maxZ());
    }

    /** The smallest box holding every given cell; empty when there are none. */
    public static BoundingBox3i from(Collection<BlockPos> cells) {
        BoundingBox3i box = new BoundingBox3i();
        boolean first = true;
        for (BlockPos pos : cells) {
            if (first) {
                box.minX = box.maxX = pos.getX();
                box.minY = box.maxY = pos.getY();
                box.minZ = box.maxZ = pos.getZ();
                first = false;
            } else {
                box.minX = Math.min(box.minX, pos.getX());
                box.minY = Math.min(box.minY, pos.getY());
                box.minZ = Math.min(box.minZ, pos.getZ());
                box.maxX = Math.max(box.maxX, pos.getX());
                box.maxY = Math.max(box.maxY, pos.getY());
                box.maxZ = Math.max(box.maxZ, pos.getZ());
            }
        }
        return box;
    }

    @Override public int minX() { return minX; }
    @Override public int minY() { return minY; }
    @Override public int minZ() { return minZ; }
    @Override public int maxX() { return maxX; }
    @Override public int maxY() { return maxY; }
    @Override public int maxZ() { return maxZ; }

    @Override
    public String toString() {
        return "BoundingBox3i[" + minX + ", " + minY + ", " + minZ + " -> " + maxX + ", " + maxY + ", " + maxZ + "]";
    }
}
