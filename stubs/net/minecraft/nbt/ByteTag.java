// Stand-in for Minecraft's ByteTag (not served by any registry): only the members this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class ByteTag extends NumericTag {
    public static final TagType<ByteTag> TYPE = new TagType<>(TAG_BYTE, "BYTE", (in, depth, acc) -> {
        acc.accountBytes(9);
        return valueOf(in.readByte());
    });

    public static final ByteTag ZERO = new ByteTag((byte) 0);
    public static final ByteTag ONE = new ByteTag((byte) 1);

    public static ByteTag valueOf(boolean value) {
        return value ? ONE : ZERO;
    }

    private final byte value;

    private ByteTag(byte value) {
        this.value = value;
    }

    public static ByteTag valueOf(byte value) {
        // Makes a new tag on each call, where the game returns a cached instance per byte value,
        // so compare with equals, not ==.
        return new ByteTag(value);
    }

    @Override public byte getId() { return TAG_BYTE; }

    @Override public TagType<ByteTag> getType() { return TYPE; }

    @Override public ByteTag copy() { return this; }

    @Override public void write(DataOutput output) throws IOException { output.writeByte(value); }

    @Override public long getAsLong() { return (long) value; }

    @Override public int getAsInt() { return (int) value; }

    @Override public short getAsShort() { return (short) value; }

    @Override public byte getAsByte() { return value; }

    @Override public double getAsDouble() { return value; }

    @Override public float getAsFloat() { return value; }

    @Override public Number getAsNumber() { return value; }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof ByteTag t && value == t.value;
    }

    @Override
    public int hashCode() {
        return value;
    }
}
