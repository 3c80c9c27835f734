// Stand-in for Minecraft's LongArrayTag (not served by any registry): only the members this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;

/**
 * Setting, adding or removing elements throws UnsupportedOperationException here, by
 * AbstractList's default, while Minecraft's LongArrayTag supports those edits.
 */
public final class LongArrayTag extends AbstractList<LongTag> implements Tag {
    public static final TagType<LongArrayTag> TYPE = new TagType<>(TAG_LONG_ARRAY, "LONG[]", (in, depth, acc) -> {
        int length = in.readInt();
        acc.accountBytes(24L + (long) 8 * length);
        long[] data = new long[length];
        for (int i = 0; i < length; i++) data[i] = in.readLong();
        return new LongArrayTag(data);
    });

    private long[] data;

    public LongArrayTag(long[] data) {
        this.data = data;
    }

    public LongArrayTag(List<Long> values) {
        this.data = new long[values.size()];
        for (int i = 0; i < data.length; i++) data[i] = values.get(i);
    }

    public long[] getAsLongArray() {
        return data;
    }

    @Override public byte getId() { return TAG_LONG_ARRAY; }

    @Override public TagType<LongArrayTag> getType() { return TYPE; }

    @Override public LongArrayTag copy() { return new LongArrayTag(data.clone()); }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeInt(data.length);
        for (long v : data) output.writeLong(v);
    }

    @Override public LongTag get(int index) { return LongTag.valueOf(data[index]); }

    @Override public int size() { return data.length; }

    @Override public String toString() { return getAsString(); }

    @Override public boolean equals(Object o) { return this == o || o instanceof LongArrayTag t && Arrays.equals(data, t.data); }

    @Override public int hashCode() { return Arrays.hashCode(data); }
}
