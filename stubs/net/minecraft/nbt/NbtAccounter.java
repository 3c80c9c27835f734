// Stand-in for Minecraft's NbtAccounter (not served by any registry): only the members this mod calls.
package net.minecraft.nbt;

/** Counts the bytes a read takes and fails once a quota is passed. */
public class NbtAccounter {
    private final long quota;
    private long usage;

    public NbtAccounter(long quota) {
        this.quota = quota;
    }

    public static NbtAccounter create(long quota) {
        return new NbtAccounter(quota);
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter(Long.MAX_VALUE);
    }

    public void accountBytes(long bytes) {
        if (bytes < 0) throw new IllegalArgumentException("Tried to account NBT tag with negative size: " + bytes);
        if (usage + bytes > quota)
            throw new NbtAccounterException("Tried to read NBT tag that was too big; tried to allocate: " + usage
                    + " + " + bytes + " bytes where max allowed: " + quota);
        usage += bytes;
    }

    public long getUsage() {
        return usage;
    }
}
