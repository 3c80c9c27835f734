// Stand-in for catnip's FontHelper (not served by any registry): only the members this mod calls.
package net.createmod.catnip.lang;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public final class FontHelper {
    private FontHelper() {
    }

    /** Tooltip lines of the text; the stand-in keeps it as one line. */
    public static List<Component> cutTextComponent(Component text, Palette palette) {
        List<Component> lines = new ArrayList<>();
        lines.add(text);
        return lines;
    }

    public static final class Palette {
        public static final Palette ALL_GRAY = new Palette();

        private Palette() {
        }
    }
}
