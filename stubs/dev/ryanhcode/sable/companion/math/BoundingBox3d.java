// Stand-in for Sable's BoundingBox3d (not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Mutable axis-aligned box with double bounds. */
public class BoundingBox3d implements BoundingBox3dc {
    private double minX, minY, minZ, maxX, maxY, maxZ;

    public BoundingBox3d() {
    }

    public BoundingBox3d(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        set(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /** The box spanned by two corners in any order. */
    public BoundingBox3d(Vec3 a, Vec3 b) {
        this(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.min(a.z, b.z),
                Math.max(a.x, b.x), Math.max(a.y, b.y), Math.max(a.z, b.z));
    }

    public BoundingBox3d(AABB box) {
        this(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
    }

    public BoundingBox3d(BoundingBox3dc other) {
        this(other.minX(), other.minY(), other.minZ(), other.maxX(), other.maxY(), other.maxZ());
    }

    public BoundingBox3d set(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
        return this;
    }

    @Override public double minX() { return minX; }
    @Override public double minY() { return minY; }
    @Override public double minZ() { return minZ; }
    @Override public double maxX() { return maxX; }
    @Override public double maxY() { return maxY; }
    @Override public double maxZ() { return maxZ; }

    @Override
    public String toString() {
        return "BoundingBox3d[" + minX + ", " + minY + ", " + minZ + " -> " + maxX + ", " + maxY + ", " + maxZ + "]";
    }
}
