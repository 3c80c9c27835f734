// Stand-in for Minecraft's FloatTag (not served by any registry): only the members this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class FloatTag extends NumericTag {
    public static final TagType<FloatTag> TYPE = new TagType<>(TAG_FLOAT, "FLOAT", (in, depth, acc) -> {
        acc.accountBytes(12);
        return valueOf(in.readFloat());
    });

    private final float value;

    private FloatTag(float value) {
        this.value = value;
    }

    public static FloatTag valueOf(float value) {
        // Every call makes a new tag and keeps -0.0F as given; the game returns its shared ZERO
        // tag for both 0.0F and -0.0F.
        return new FloatTag(value);
    }

    @Override public byte getId() { return TAG_FLOAT; }

    @Override public TagType<FloatTag> getType() { return TYPE; }

    @Override public FloatTag copy() { return this; }

    @Override public void write(DataOutput output) throws IOException { output.writeFloat(value); }

    @Override public long getAsLong() { return (long) Math.floor(value); }

    @Override public int getAsInt() { return (int) Math.floor(value); }

    @Override public short getAsShort() { return (short) ((int) Math.floor(value) & 0xFFFF); }

    @Override public byte getAsByte() { return (byte) ((int) Math.floor(value) & 0xFF); }

    @Override public double getAsDouble() { return value; }

    @Override public float getAsFloat() { return value; }

    @Override public Number getAsNumber() { return value; }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof FloatTag t && Float.compare(value, t.value) == 0;
    }

    @Override
    public int hashCode() {
        return Float.floatToIntBits(value);
    }
}
