// Stand-in for Sable's BoundingBox3ic (not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.companion.math;

/** Read-only box of block cells, both bounds inclusive. */
public interface BoundingBox3ic {
    int minX();

    int minY();

    int minZ();

    int maxX();

    int maxY();

    int maxZ();

    /** Whether cell (x, y, z) lies inside. */
    default boolean contains(int x, int y, int z) {
        return x >= minX() && x <= maxX() && y >= minY() && y <= maxY() && z >= minZ() && z <= maxZ();
    }

    /** Number of cells inside; zero or less when the box is empty. */
    default long volume() {
        if (maxX() < minX() || maxY() < minY() || maxZ() < minZ()) return 0;
        return (long) (maxX() - minX() + 1) * (maxY() - minY() + 1) * (maxZ() - minZ() + 1);
    }
}
