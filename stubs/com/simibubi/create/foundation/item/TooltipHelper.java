// Stand-in for Create's TooltipHelper (not served by any registry): only the members this mod calls.
package com.simibubi.create.foundation.item;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

public final class TooltipHelper {
    private TooltipHelper() {
    }

    public static Style styleFromColor(ChatFormatting color) {
        return Style.EMPTY.withColor(color);
    }

    /**
     * Tooltip lines of the text, in the default style and indented; the stand-in keeps the text on
     * one line.
     */
    public static List<Component> cutStringTextComponent(String text, Style defaultStyle, Style highlightStyle,
            int indent) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal(" ".repeat(Math.max(0, indent)) + text).withStyle(defaultStyle));
        return lines;
    }
}
