// Stand-in for Minecraft's CompoundTag (not served by any registry): only the members this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {
    public static final TagType<CompoundTag> TYPE = new TagType<>(TAG_COMPOUND, "COMPOUND", (in, depth, acc) -> {
        // The depth comes in as an argument and going past it throws a checked IOException;
        // Minecraft's accounter tracks depth itself and throws its unchecked
        // NbtAccounterException.
        if (depth > 512) throw new IOException("Tried to read NBT tag with too high complexity, depth > 512");
        acc.accountBytes(48L);
        CompoundTag tag = new CompoundTag();
        byte id;
        while ((id = in.readByte()) != TAG_END) {
            String key = in.readUTF();
            acc.accountBytes(28L + 2L * key.length());
            // An unknown type id throws IllegalArgumentException from TagType.byId, while
            // Minecraft's invalid tag type throws IOException; when read through
            // NbtIo.readUnnamedTag it is turned into an IOException.
            Tag value = TagType.byId(id).load(in, depth + 1, acc);
            if (tag.tags.put(key, value) == null) acc.accountBytes(36L);
        }
        return tag;
    });

    private final Map<String, Tag> tags;

    public CompoundTag() {
        this(new HashMap<>());
    }

    protected CompoundTag(Map<String, Tag> tags) {
        this.tags = tags;
    }

    public Set<String> getAllKeys() {
        return tags.keySet();
    }

    public int size() {
        return tags.size();
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    public Tag put(String key, Tag value) {
        if (value == null) throw new IllegalArgumentException("Invalid null NBT value with key " + key);
        return tags.put(key, value);
    }

    public void putByte(String key, byte value) { tags.put(key, ByteTag.valueOf(value)); }

    public void putShort(String key, short value) { tags.put(key, ShortTag.valueOf(value)); }

    public void putInt(String key, int value) { tags.put(key, IntTag.valueOf(value)); }

    public void putLong(String key, long value) { tags.put(key, LongTag.valueOf(value)); }

    public void putFloat(String key, float value) { tags.put(key, FloatTag.valueOf(value)); }

    public void putDouble(String key, double value) { tags.put(key, DoubleTag.valueOf(value)); }

    public void putString(String key, String value) { tags.put(key, StringTag.valueOf(value)); }

    public void putBoolean(String key, boolean value) { tags.put(key, ByteTag.valueOf(value)); }

    public void putByteArray(String key, byte[] value) { tags.put(key, new ByteArrayTag(value)); }

    public void putIntArray(String key, int[] value) { tags.put(key, new IntArrayTag(value)); }

    public void putIntArray(String key, List<Integer> value) { tags.put(key, new IntArrayTag(value)); }

    public void putLongArray(String key, long[] value) { tags.put(key, new LongArrayTag(value)); }

    public void putLongArray(String key, List<Long> value) { tags.put(key, new LongArrayTag(value)); }

    public void putUUID(String key, UUID value) { tags.put(key, NbtUtils.createUUID(value)); }

    public Tag get(String key) {
        return tags.get(key);
    }

    public byte getTagType(String key) {
        Tag tag = tags.get(key);
        return tag == null ? TAG_END : tag.getId();
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    /** True when the key holds a tag of this type; TAG_ANY_NUMERIC matches any number. */
    public boolean contains(String key, int type) {
        int id = getTagType(key);
        if (id == type) return true;
        return type == TAG_ANY_NUMERIC && id >= TAG_BYTE && id <= TAG_DOUBLE;
    }

    public boolean hasUUID(String key) {
        return tags.get(key) instanceof IntArrayTag array && array.size() == 4;
    }

    public UUID getUUID(String key) {
        return NbtUtils.loadUUID(tags.get(key));
    }

    private NumericTag numeric(String key) {
        return tags.get(key) instanceof NumericTag number ? number : null;
    }

    public byte getByte(String key) { NumericTag n = numeric(key); return n == null ? 0 : n.getAsByte(); }

    public short getShort(String key) { NumericTag n = numeric(key); return n == null ? 0 : n.getAsShort(); }

    public int getInt(String key) { NumericTag n = numeric(key); return n == null ? 0 : n.getAsInt(); }

    public long getLong(String key) { NumericTag n = numeric(key); return n == null ? 0L : n.getAsLong(); }

    public float getFloat(String key) { NumericTag n = numeric(key); return n == null ? 0.0F : n.getAsFloat(); }

    public double getDouble(String key) { NumericTag n = numeric(key); return n == null ? 0.0D : n.getAsDouble(); }

    public boolean getBoolean(String key) { return getByte(key) != 0; }

    public String getString(String key) {
        return tags.get(key) instanceof StringTag string ? string.getAsString() : "";
    }

    public byte[] getByteArray(String key) {
        return tags.get(key) instanceof ByteArrayTag array ? array.getAsByteArray() : new byte[0];
    }

    public int[] getIntArray(String key) {
        return tags.get(key) instanceof IntArrayTag array ? array.getAsIntArray() : new int[0];
    }

    public long[] getLongArray(String key) {
        return tags.get(key) instanceof LongArrayTag array ? array.getAsLongArray() : new long[0];
    }

    /** The compound under the key, or a new empty one (not stored) when there is none. */
    public CompoundTag getCompound(String key) {
        return tags.get(key) instanceof CompoundTag compound ? compound : new CompoundTag();
    }

    /** The list under the key if its elements have this type (or it is empty), else a new empty list. */
    public ListTag getList(String key, int elementType) {
        if (tags.get(key) instanceof ListTag list && (list.isEmpty() || list.getElementType() == elementType))
            return list;
        return new ListTag();
    }

    public void remove(String key) {
        tags.remove(key);
    }

    /** Copies every entry of the other tag in; compounds present on both sides merge recursively. */
    public CompoundTag merge(CompoundTag other) {
        for (Map.Entry<String, Tag> entry : other.tags.entrySet()) {
            Tag value = entry.getValue();
            if (value instanceof CompoundTag compound && tags.get(entry.getKey()) instanceof CompoundTag mine)
                mine.merge(compound);
            else tags.put(entry.getKey(), value.copy());
        }
        return this;
    }

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    @Override
    public TagType<CompoundTag> getType() {
        return TYPE;
    }

    @Override
    public CompoundTag copy() {
        Map<String, Tag> copied = new HashMap<>();
        tags.forEach((key, value) -> copied.put(key, value.copy()));
        return new CompoundTag(copied);
    }

    @Override
    public void write(DataOutput output) throws IOException {
        for (Map.Entry<String, Tag> entry : tags.entrySet()) {
            Tag value = entry.getValue();
            output.writeByte(value.getId());
            if (value.getId() != TAG_END) {
                output.writeUTF(entry.getKey());
                value.write(output);
            }
        }
        output.writeByte(TAG_END);
    }

    @Override
    public String toString() {
        return getAsString();
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof CompoundTag t && tags.equals(t.tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }
}
