// Stand-in for Minecraft's Style (not served by any registry): only the members this mod calls.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** Colour and decorations of text; immutable. */
public final class Style {
    public static final Style EMPTY = new Style(null, false, false, false, false, false);

    private final Integer color;
    private final boolean bold;
    private final boolean italic;
    private final boolean underlined;
    private final boolean strikethrough;
    private final boolean obfuscated;

    private Style(Integer color, boolean bold, boolean italic, boolean underlined, boolean strikethrough,
            boolean obfuscated) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
    }

    /** The RGB colour, or null when none is set. */
    public Integer getColor() {
        // Minecraft's Style gives a TextColor here, not an Integer. Its decorations can also be
        // left unset, which the primitive flags of this stub cannot express.
        return color;
    }

    public boolean isBold() { return bold; }

    public boolean isItalic() { return italic; }

    public boolean isUnderlined() { return underlined; }

    public boolean isStrikethrough() { return strikethrough; }

    public boolean isObfuscated() { return obfuscated; }

    public Style withColor(int rgb) {
        return new Style(rgb, bold, italic, underlined, strikethrough, obfuscated);
    }

    public Style withColor(ChatFormatting formatting) {
        // Minecraft clears the colour when given null or a format that is not a colour. This stub
        // returns the style unchanged in both cases.
        return formatting == null || !formatting.isColor() ? this : withColor(formatting.getColor());
    }

    /** A colour sets the colour; a decoration turns it on; RESET gives the empty style. */
    public Style applyFormat(ChatFormatting formatting) {
        return switch (formatting) {
            case BOLD -> new Style(color, true, italic, underlined, strikethrough, obfuscated);
            case ITALIC -> new Style(color, bold, true, underlined, strikethrough, obfuscated);
            case UNDERLINE -> new Style(color, bold, italic, true, strikethrough, obfuscated);
            case STRIKETHROUGH -> new Style(color, bold, italic, underlined, true, obfuscated);
            case OBFUSCATED -> new Style(color, bold, italic, underlined, strikethrough, true);
            case RESET -> EMPTY;
            default -> withColor(formatting);
        };
    }

    public Style applyFormats(ChatFormatting... formats) {
        Style style = this;
        for (ChatFormatting format : formats) style = style.applyFormat(format);
        return style;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof Style s && java.util.Objects.equals(color, s.color) && bold == s.bold
                && italic == s.italic && underlined == s.underlined && strikethrough == s.strikethrough
                && obfuscated == s.obfuscated;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated);
    }
}
