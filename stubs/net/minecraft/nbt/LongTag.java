// Stand-in for Minecraft's LongTag (not served by any registry): only the members this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class LongTag extends NumericTag {
    public static final TagType<LongTag> TYPE = new TagType<>(TAG_LONG, "LONG", (in, depth, acc) -> {
        acc.accountBytes(16);
        return valueOf(in.readLong());
    });

    private final long value;

    private LongTag(long value) {
        this.value = value;
    }

    public static LongTag valueOf(long value) {
        // This always makes a new tag. Minecraft returns cached instances for small values, so
        // identity checks can differ, though equals agrees.
        return new LongTag(value);
    }

    @Override public byte getId() { return TAG_LONG; }

    @Override public TagType<LongTag> getType() { return TYPE; }

    @Override public LongTag copy() { return this; }

    @Override public void write(DataOutput output) throws IOException { output.writeLong(value); }

    @Override public long getAsLong() { return value; }

    @Override public int getAsInt() { return (int) value; }

    @Override public short getAsShort() { return (short) value; }

    @Override public byte getAsByte() { return (byte) value; }

    @Override public double getAsDouble() { return value; }

    @Override public float getAsFloat() { return value; }

    @Override public Number getAsNumber() { return value; }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof LongTag t && value == t.value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }
}
