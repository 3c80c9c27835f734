// Stand-in for Minecraft's ByteArrayTag (not served by any registry): only the members this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;

/**
 * Element writes such as set, add and remove are not overridden, so they throw
 * UnsupportedOperationException, whereas the game's tag edits its byte array.
 */
public final class ByteArrayTag extends AbstractList<ByteTag> implements Tag {
    public static final TagType<ByteArrayTag> TYPE = new TagType<>(TAG_BYTE_ARRAY, "BYTE[]", (in, depth, acc) -> {
        int length = in.readInt();
        acc.accountBytes(24L + (long) 1 * length);
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) data[i] = in.readByte();
        return new ByteArrayTag(data);
    });

    private byte[] data;

    public ByteArrayTag(byte[] data) {
        this.data = data;
    }

    public ByteArrayTag(List<Byte> values) {
        this.data = new byte[values.size()];
        for (int i = 0; i < data.length; i++) data[i] = values.get(i);
    }

    public byte[] getAsByteArray() {
        return data;
    }

    @Override public byte getId() { return TAG_BYTE_ARRAY; }

    @Override public TagType<ByteArrayTag> getType() { return TYPE; }

    @Override public ByteArrayTag copy() { return new ByteArrayTag(data.clone()); }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeInt(data.length);
        for (byte v : data) output.writeByte(v);
    }

    @Override public ByteTag get(int index) { return ByteTag.valueOf(data[index]); }

    @Override public int size() { return data.length; }

    @Override public String toString() { return getAsString(); }

    @Override public boolean equals(Object o) { return this == o || o instanceof ByteArrayTag t && Arrays.equals(data, t.data); }

    @Override public int hashCode() { return Arrays.hashCode(data); }
}
