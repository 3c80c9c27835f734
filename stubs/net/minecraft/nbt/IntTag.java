// Stand-in for Minecraft's IntTag (not served by any registry): only the members this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class IntTag extends NumericTag {
    public static final TagType<IntTag> TYPE = new TagType<>(TAG_INT, "INT", (in, depth, acc) -> {
        acc.accountBytes(12);
        return valueOf(in.readInt());
    });

    private final int value;

    private IntTag(int value) {
        this.value = value;
    }

    public static IntTag valueOf(int value) {
        // This always makes a new tag. Minecraft returns cached instances for small values, so
        // identity checks can differ, though equals agrees.
        return new IntTag(value);
    }

    @Override public byte getId() { return TAG_INT; }

    @Override public TagType<IntTag> getType() { return TYPE; }

    @Override public IntTag copy() { return this; }

    @Override public void write(DataOutput output) throws IOException { output.writeInt(value); }

    @Override public long getAsLong() { return (long) value; }

    @Override public int getAsInt() { return value; }

    @Override public short getAsShort() { return (short) value; }

    @Override public byte getAsByte() { return (byte) value; }

    @Override public double getAsDouble() { return value; }

    @Override public float getAsFloat() { return value; }

    @Override public Number getAsNumber() { return value; }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof IntTag t && value == t.value;
    }

    @Override
    public int hashCode() {
        return value;
    }
}
