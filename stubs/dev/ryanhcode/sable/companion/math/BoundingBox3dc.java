// Stand-in for Sable's BoundingBox3dc (not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.companion.math;

/** Read-only axis-aligned box with double bounds. */
public interface BoundingBox3dc {
    double minX();

    double minY();

    double minZ();

    double maxX();

    double maxY();

    double maxZ();

    default boolean intersects(BoundingBox3dc other) {
        return minX() <= other.maxX() && maxX() >= other.minX()
                && minY() <= other.maxY() && maxY() >= other.minY()
                && minZ() <= other.maxZ() && maxZ() >= other.minZ();
    }
}
