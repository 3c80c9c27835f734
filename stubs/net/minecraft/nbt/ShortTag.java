// Stand-in for Minecraft's ShortTag (not served by any registry): only the members this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class ShortTag extends NumericTag {
    public static final TagType<ShortTag> TYPE = new TagType<>(TAG_SHORT, "SHORT", (in, depth, acc) -> {
        acc.accountBytes(10);
        return valueOf(in.readShort());
    });

    private final short value;

    private ShortTag(short value) {
        this.value = value;
    }

    public static ShortTag valueOf(short value) {
        // This always makes a new tag. Minecraft returns cached instances for small values, so
        // identity checks can differ, though equals agrees.
        return new ShortTag(value);
    }

    @Override public byte getId() { return TAG_SHORT; }

    @Override public TagType<ShortTag> getType() { return TYPE; }

    @Override public ShortTag copy() { return this; }

    @Override public void write(DataOutput output) throws IOException { output.writeShort(value); }

    @Override public long getAsLong() { return (long) value; }

    @Override public int getAsInt() { return (int) value; }

    @Override public short getAsShort() { return value; }

    @Override public byte getAsByte() { return (byte) value; }

    @Override public double getAsDouble() { return value; }

    @Override public float getAsFloat() { return value; }

    @Override public Number getAsNumber() { return value; }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof ShortTag t && value == t.value;
    }

    @Override
    public int hashCode() {
        return value;
    }
}
