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

    /** Number of cells inside; zero or less when the box is empty. */
    default long volume() {
        if (maxX() < minX() || maxY() < minY() || maxZ() < minZ()) return 0;
        return (long) (maxX() - minX() + 1) * (maxY() - minY() + 1) * (maxZ() - minZ() + 1);
    }
}
