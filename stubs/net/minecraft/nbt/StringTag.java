// Stand-in for Minecraft's StringTag (not served by any registry): only the members this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Objects;

public final class StringTag implements Tag {
    public static final TagType<StringTag> TYPE = new TagType<>(TAG_STRING, "STRING", (in, depth, acc) -> {
        String value = in.readUTF();
        // The 36 bytes are charged only after the string is read. Minecraft charges them before
        // reading, then two per character.
        acc.accountBytes(36L + 2L * value.length());
        return valueOf(value);
    });

    private final String value;

    private StringTag(String value) {
        this.value = Objects.requireNonNull(value, "Null string not allowed");
    }

    public static StringTag valueOf(String value) {
        return new StringTag(value);
    }

    @Override public byte getId() { return TAG_STRING; }

    @Override public TagType<StringTag> getType() { return TYPE; }

    @Override public StringTag copy() { return this; }

    @Override public void write(DataOutput output) throws IOException { output.writeUTF(value); }

    /** The plain string (not quoted). */
    @Override public String getAsString() { return value; }

    @Override public String toString() { return SnbtWriter.write(this); }

    @Override public boolean equals(Object o) { return this == o || o instanceof StringTag t && value.equals(t.value); }

    @Override public int hashCode() { return value.hashCode(); }
}
