// Stand-in for Minecraft's SectionPos (not served by any registry): only the members this mod calls.
package net.minecraft.core;

public class SectionPos extends Vec3i {
    // Packing: 22 bits x, 22 bits z, 20 bits y (x highest, y lowest).
    private static final int XZ_BITS = 22;
    private static final int Y_BITS = 20;
    private static final long XZ_MASK = (1L << XZ_BITS) - 1L;
    private static final long Y_MASK = (1L << Y_BITS) - 1L;
    private static final int Z_SHIFT = Y_BITS;
    private static final int X_SHIFT = Y_BITS + XZ_BITS;

    SectionPos(int x, int y, int z) {
        super(x, y, z);
    }

    public static SectionPos of(int x, int y, int z) {
        return new SectionPos(x, y, z);
    }

    public static SectionPos of(BlockPos pos) {
        return new SectionPos(blockToSectionCoord(pos.getX()), blockToSectionCoord(pos.getY()),
                blockToSectionCoord(pos.getZ()));
    }

    public static SectionPos of(long packed) {
        return new SectionPos(x(packed), y(packed), z(packed));
    }

    public static int blockToSectionCoord(int block) {
        return block >> 4;
    }

    public static int blockToSectionCoord(double block) {
        return (int) Math.floor(block) >> 4;
    }

    public static int sectionToBlockCoord(int section) {
        return section << 4;
    }

    public static int sectionToBlockCoord(int section, int offset) {
        return (section << 4) + offset;
    }

    public static long asLong(int x, int y, int z) {
        return ((long) x & XZ_MASK) << X_SHIFT | ((long) z & XZ_MASK) << Z_SHIFT | (long) y & Y_MASK;
    }

    public static int x(long packed) {
        return (int) (packed >> X_SHIFT);
    }

    public static int y(long packed) {
        return (int) (packed << (64 - Y_BITS) >> (64 - Y_BITS));
    }

    public static int z(long packed) {
        return (int) (packed << (64 - Z_SHIFT - XZ_BITS) >> (64 - XZ_BITS));
    }

    public int x() { return getX(); }

    public int y() { return getY(); }

    public int z() { return getZ(); }

    public int minBlockX() { return sectionToBlockCoord(getX()); }

    public int minBlockY() { return sectionToBlockCoord(getY()); }

    public int minBlockZ() { return sectionToBlockCoord(getZ()); }

    public long asLong() {
        return asLong(getX(), getY(), getZ());
    }
}
