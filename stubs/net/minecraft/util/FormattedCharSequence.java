// Stand-in for Minecraft's FormattedCharSequence (not served by any registry): only the members this mod calls.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

/** Styled text laid out in display order. */
public interface FormattedCharSequence {
    /** The text as it reads, in one style. */
    static FormattedCharSequence forward(String text, Style style) {
        return new Forward(text, style);
    }

    record Forward(String text, Style style) implements FormattedCharSequence {
    }
}
