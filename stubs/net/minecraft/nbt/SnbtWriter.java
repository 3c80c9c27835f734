// Part of the stand-in for Minecraft's NBT (not served by any registry): writes tags as SNBT text.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

final class SnbtWriter {
    private static final Pattern PLAIN_KEY = Pattern.compile("[A-Za-z0-9._+-]+");

    private SnbtWriter() {
    }

    static String write(Tag tag) {
        StringBuilder out = new StringBuilder();
        append(out, tag);
        return out.toString();
    }

    private static void append(StringBuilder out, Tag tag) {
        switch (tag) {
            case ByteTag t -> out.append(t.getAsByte()).append('b');
            case ShortTag t -> out.append(t.getAsShort()).append('s');
            case IntTag t -> out.append(t.getAsInt());
            case LongTag t -> out.append(t.getAsLong()).append('L');
            case FloatTag t -> out.append(t.getAsFloat()).append('f');
            case DoubleTag t -> out.append(t.getAsDouble()).append('d');
            case StringTag t -> quote(out, t.getAsString());
            case ByteArrayTag t -> {
                out.append("[B;");
                byte[] data = t.getAsByteArray();
                for (int i = 0; i < data.length; i++) out.append(i == 0 ? "" : ",").append(data[i]).append('B');
                out.append(']');
            }
            case IntArrayTag t -> {
                out.append("[I;");
                int[] data = t.getAsIntArray();
                for (int i = 0; i < data.length; i++) out.append(i == 0 ? "" : ",").append(data[i]);
                out.append(']');
            }
            case LongArrayTag t -> {
                out.append("[L;");
                long[] data = t.getAsLongArray();
                for (int i = 0; i < data.length; i++) out.append(i == 0 ? "" : ",").append(data[i]).append('L');
                out.append(']');
            }
            case ListTag t -> {
                out.append('[');
                for (int i = 0; i < t.size(); i++) {
                    if (i > 0) out.append(',');
                    append(out, t.get(i));
                }
                out.append(']');
            }
            case CompoundTag t -> {
                out.append('{');
                List<String> keys = new ArrayList<>(t.getAllKeys());
                Collections.sort(keys);
                boolean first = true;
                for (String key : keys) {
                    if (!first) out.append(',');
                    first = false;
                    if (PLAIN_KEY.matcher(key).matches()) out.append(key);
                    else quote(out, key);
                    out.append(':');
                    append(out, t.get(key));
                }
                out.append('}');
            }
            default -> out.append(tag);
        }
    }

    private static void quote(StringBuilder out, String value) {
        // Where a value holds both quote marks, this picks double quotes. Minecraft picks the mark
        // other than the one met first, so the text can differ, though both read back alike.
        char q = value.indexOf('"') >= 0 && value.indexOf('\'') < 0 ? '\'' : '"';
        out.append(q);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' || c == q) out.append('\\');
            out.append(c);
        }
        out.append(q);
    }
}
