// Stand-in for Minecraft's DoubleTag (not served by any registry): only the members this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class DoubleTag extends NumericTag {
    public static final TagType<DoubleTag> TYPE = new TagType<>(TAG_DOUBLE, "DOUBLE", (in, depth, acc) -> {
        acc.accountBytes(16);
        return valueOf(in.readDouble());
    });

    private final double value;

    private DoubleTag(double value) {
        this.value = value;
    }

    public static DoubleTag valueOf(double value) {
        // Every call makes a new tag and keeps -0.0 as given; the game returns its shared ZERO tag
        // for both 0.0 and -0.0.
        return new DoubleTag(value);
    }

    @Override public byte getId() { return TAG_DOUBLE; }

    @Override public TagType<DoubleTag> getType() { return TYPE; }

    @Override public DoubleTag copy() { return this; }

    @Override public void write(DataOutput output) throws IOException { output.writeDouble(value); }

    @Override public long getAsLong() { return (long) Math.floor(value); }

    @Override public int getAsInt() { return (int) Math.floor(value); }

    @Override public short getAsShort() { return (short) ((int) Math.floor(value) & 0xFFFF); }

    @Override public byte getAsByte() { return (byte) ((int) Math.floor(value) & 0xFF); }

    @Override public double getAsDouble() { return value; }

    @Override public float getAsFloat() { return (float) value; }

    @Override public Number getAsNumber() { return value; }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof DoubleTag t && Double.compare(value, t.value) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(value);
    }
}
