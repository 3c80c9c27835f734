// Stand-in for Minecraft's TagType (not served by any registry): only the members this mod calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.IOException;

public final class TagType<T extends Tag> {
    /** Reads a payload of this type from binary NBT. */
    public interface Reader<T extends Tag> {
        T load(DataInput input, int depth, NbtAccounter accounter) throws IOException;
    }

    private final int id;
    private final String name;
    private final Reader<T> reader;

    public TagType(int id, String name, Reader<T> reader) {
        this.id = id;
        this.name = name;
        this.reader = reader;
    }

    public int id() {
        return id;
    }

    public String getName() {
        return name;
    }

    public T load(DataInput input, int depth, NbtAccounter accounter) throws IOException {
        return reader.load(input, depth, accounter);
    }

    /** The type with this id; throws for an unknown id. */
    public static TagType<?> byId(int id) {
        return switch (id) {
            case Tag.TAG_END -> EndTag.TYPE;
            case Tag.TAG_BYTE -> ByteTag.TYPE;
            case Tag.TAG_SHORT -> ShortTag.TYPE;
            case Tag.TAG_INT -> IntTag.TYPE;
            case Tag.TAG_LONG -> LongTag.TYPE;
            case Tag.TAG_FLOAT -> FloatTag.TYPE;
            case Tag.TAG_DOUBLE -> DoubleTag.TYPE;
            case Tag.TAG_BYTE_ARRAY -> ByteArrayTag.TYPE;
            case Tag.TAG_STRING -> StringTag.TYPE;
            case Tag.TAG_LIST -> ListTag.TYPE;
            case Tag.TAG_COMPOUND -> CompoundTag.TYPE;
            case Tag.TAG_INT_ARRAY -> IntArrayTag.TYPE;
            case Tag.TAG_LONG_ARRAY -> LongArrayTag.TYPE;
            default -> throw new IllegalArgumentException("Unknown NBT tag type " + id);
        };
    }
}
