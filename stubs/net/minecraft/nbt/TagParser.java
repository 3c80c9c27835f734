// Stand-in for Minecraft's TagParser (not served by any registry): only the members this mod calls.
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/** Reads SNBT text, as tags write it with getAsString(). */
public final class TagParser {
    private static final Pattern DOUBLE_PLAIN = Pattern.compile("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern DOUBLE = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?d",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern FLOAT = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?f",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern BYTE = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)b", Pattern.CASE_INSENSITIVE);
    private static final Pattern SHORT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)s", Pattern.CASE_INSENSITIVE);
    private static final Pattern LONG = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)l", Pattern.CASE_INSENSITIVE);
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");

    private final String text;
    private int pos;

    private TagParser(String text) {
        this.text = text;
    }

    public static CompoundTag parseTag(String text) throws CommandSyntaxException {
        TagParser parser = new TagParser(text);
        CompoundTag tag = parser.readCompound();
        parser.skipWhitespace();
        if (parser.pos != text.length()) throw parser.error("Unexpected trailing data");
        return tag;
    }

    private CommandSyntaxException error(String message) {
        return new CommandSyntaxException(message + " at position " + pos + ": " + text.substring(0, Math.min(pos, text.length())) + "<--[HERE]");
    }

    private void skipWhitespace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
    }

    private boolean peek(char c) {
        skipWhitespace();
        return pos < text.length() && text.charAt(pos) == c;
    }

    private void expect(char c) throws CommandSyntaxException {
        skipWhitespace();
        if (pos >= text.length() || text.charAt(pos) != c) throw error("Expected '" + c + "'");
        pos++;
    }

    private Tag readValue() throws CommandSyntaxException {
        skipWhitespace();
        if (pos >= text.length()) throw error("Expected value");
        char c = text.charAt(pos);
        if (c == '{') return readCompound();
        if (c == '[') return readListOrArray();
        if (c == '"' || c == '\'') return StringTag.valueOf(readQuoted());
        String word = readUnquoted();
        if (word.isEmpty()) throw error("Expected value");
        return typed(word);
    }

    private Tag typed(String word) {
        try {
            if (FLOAT.matcher(word).matches()) return FloatTag.valueOf(Float.parseFloat(word.substring(0, word.length() - 1)));
            if (BYTE.matcher(word).matches()) return ByteTag.valueOf(Byte.parseByte(word.substring(0, word.length() - 1)));
            if (LONG.matcher(word).matches()) return LongTag.valueOf(Long.parseLong(word.substring(0, word.length() - 1)));
            if (SHORT.matcher(word).matches()) return ShortTag.valueOf(Short.parseShort(word.substring(0, word.length() - 1)));
            if (INT.matcher(word).matches()) return IntTag.valueOf(Integer.parseInt(word));
            if (DOUBLE.matcher(word).matches()) return DoubleTag.valueOf(Double.parseDouble(word.substring(0, word.length() - 1)));
            if (DOUBLE_PLAIN.matcher(word).matches()) return DoubleTag.valueOf(Double.parseDouble(word));
        } catch (NumberFormatException outOfRange) {
            return StringTag.valueOf(word);
        }
        if (word.equalsIgnoreCase("true")) return ByteTag.ONE;
        if (word.equalsIgnoreCase("false")) return ByteTag.ZERO;
        return StringTag.valueOf(word);
    }

    private String readUnquoted() {
        int start = pos;
        while (pos < text.length()) {
            char c = text.charAt(pos);
            if (!(c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == '_' || c == '-'
                    || c == '.' || c == '+')) break;
            pos++;
        }
        return text.substring(start, pos);
    }

    private String readQuoted() throws CommandSyntaxException {
        char quote = text.charAt(pos++);
        StringBuilder out = new StringBuilder();
        while (pos < text.length()) {
            char c = text.charAt(pos++);
            if (c == '\\') {
                if (pos >= text.length()) break;
                // Any escaped character is taken as it is. Minecraft's reader allows only the
                // closing quote mark or a backslash after a backslash and fails on any other.
                out.append(text.charAt(pos++));
            } else if (c == quote) {
                return out.toString();
            } else {
                out.append(c);
            }
        }
        throw error("Unclosed quoted string");
    }

    private String readKey() throws CommandSyntaxException {
        skipWhitespace();
        if (pos < text.length() && (text.charAt(pos) == '"' || text.charAt(pos) == '\'')) return readQuoted();
        String key = readUnquoted();
        if (key.isEmpty()) throw error("Expected key");
        return key;
    }

    private CompoundTag readCompound() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        skipWhitespace();
        while (!peek('}')) {
            String key = readKey();
            expect(':');
            tag.put(key, readValue());
            if (!peek(',')) break;
            pos++;
        }
        expect('}');
        return tag;
    }

    private Tag readListOrArray() throws CommandSyntaxException {
        expect('[');
        if (pos + 1 < text.length() && text.charAt(pos + 1) == ';') {
            char kind = text.charAt(pos);
            pos += 2;
            return readArray(kind);
        }
        ListTag list = new ListTag();
        while (!peek(']')) {
            Tag value = readValue();
            try {
                list.add(value);
            } catch (UnsupportedOperationException mixed) {
                throw error("Can't insert " + value.getType().getName() + " into list");
            }
            if (!peek(',')) break;
            pos++;
        }
        expect(']');
        return list;
    }

    private Tag readArray(char kind) throws CommandSyntaxException {
        List<Number> values = new ArrayList<>();
        while (!peek(']')) {
            // Any number is accepted and narrowed, so [I;1L,2.5d] gives [1,2]. Minecraft requires
            // each element to be of the array's own type and fails on a mixed array.
            if (!(readValue() instanceof NumericTag number)) throw error("Expected number in array");
            values.add(number.getAsNumber());
            if (!peek(',')) break;
            pos++;
        }
        expect(']');
        switch (kind) {
            case 'B': {
                byte[] data = new byte[values.size()];
                for (int i = 0; i < data.length; i++) data[i] = values.get(i).byteValue();
                return new ByteArrayTag(data);
            }
            case 'I': {
                int[] data = new int[values.size()];
                for (int i = 0; i < data.length; i++) data[i] = values.get(i).intValue();
                return new IntArrayTag(data);
            }
            case 'L': {
                long[] data = new long[values.size()];
                for (int i = 0; i < data.length; i++) data[i] = values.get(i).longValue();
                return new LongArrayTag(data);
            }
            default:
                throw error("Invalid array type '" + kind + "'");
        }
    }
}
