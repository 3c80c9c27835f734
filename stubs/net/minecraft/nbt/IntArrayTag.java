// Stand-in for Minecraft's IntArrayTag (not served by any registry): only the members this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;

/**
 * Setting, adding or removing elements throws UnsupportedOperationException here, by
 * AbstractList's default, while Minecraft's IntArrayTag supports those edits.
 */
public final class IntArrayTag extends AbstractList<IntTag> implements Tag {
    public static final TagType<IntArrayTag> TYPE = new TagType<>(TAG_INT_ARRAY, "INT[]", (in, depth, acc) -> {
        int length = in.readInt();
        acc.accountBytes(24L + (long) 4 * length);
        int[] data = new int[length];
        for (int i = 0; i < length; i++) data[i] = in.readInt();
        return new IntArrayTag(data);
    });

    private int[] data;

    public IntArrayTag(int[] data) {
        this.data = data;
    }

    public IntArrayTag(List<Integer> values) {
        this.data = new int[values.size()];
        for (int i = 0; i < data.length; i++) data[i] = values.get(i);
    }

    public int[] getAsIntArray() {
        return data;
    }

    @Override public byte getId() { return TAG_INT_ARRAY; }

    @Override public TagType<IntArrayTag> getType() { return TYPE; }

    @Override public IntArrayTag copy() { return new IntArrayTag(data.clone()); }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeInt(data.length);
        for (int v : data) output.writeInt(v);
    }

    @Override public IntTag get(int index) { return IntTag.valueOf(data[index]); }

    @Override public int size() { return data.length; }

    @Override public String toString() { return getAsString(); }

    @Override public boolean equals(Object o) { return this == o || o instanceof IntArrayTag t && Arrays.equals(data, t.data); }

    @Override public int hashCode() { return Arrays.hashCode(data); }
}
