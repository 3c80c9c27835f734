/*
 * Static drawing helpers and ARGB colour constants for editor panels. panel uses the shared brass
 * frame from StabilizerControllerScreen for tall areas and a smaller card for short ones. inset
 * stacks four fills, each later fill covering the centre of the one before. panelText remaps
 * specific text colours to the editor palette.
 */
package com.ralnevan.stabilizedturret.client.armor;

import com.ralnevan.stabilizedturret.client.StabilizerControllerScreen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;

/** Editor-only brass and dark-card styling. */
public final class ArmorEditorTheme {
    public static final int LABEL = 0xFF3D382F;
    public static final int MUTED = 0xFF6E6250;
    public static final int HEADER_TEXT = 0xFFF4EBD5;
    public static final int BRASS = 0xFFB8903D;
    public static final int BACKGROUND = 0xFFE2D2AC;

    public static void panel(GuiGraphics g, int left, int top, int right, int bottom) {
        // The threshold is 40 pixels of height. A 30-pixel-tall panel instead gets the inset card
        // plus a dark fill 4 pixels in from each side.
        if (bottom - top >= 40) {
            StabilizerControllerScreen.renderBrassFrame(g, left, top, right, bottom);
        } else {
            inset(g, left, top, right, bottom);
            g.fill(left + 4, top + 4, right - 4, bottom - 4, 0xFF4B4438);
        }
    }

    public static void inset(GuiGraphics g, int left, int top, int right, int bottom) {
        // The shadow is drawn first, shifted 3 right and 4 down, so only the part past the
        // bottom-right edge stays visible.
        g.fill(left + 3, top + 4, right + 3, bottom + 4, 0x90000000);
        g.fill(left, top, right, bottom, 0xFF342F28);
        g.fill(left + 1, top + 1, right - 1, bottom - 1, BRASS);
        g.fill(left + 3, top + 3, right - 3, bottom - 3, BACKGROUND);
    }

    public static void field(EditBox box) {
        box.setTextShadow(false);
        box.setTextColor(0xFFF4EACF);
        box.setTextColorUneditable(0xFF9D9585);
    }

    /**
     * Only the listed colours are remapped; every other input becomes LABEL.
     */
    public static int panelText(int original) {
        return switch (original) {
            case 0xFF94B5AD, 0xFFA6B4B9, 0xFFAACFC1 -> MUTED;
            case 0xFFCFB7E8, 0xFFD6ADFF -> 0xFF695075;
            case 0xFFE3F2EC -> HEADER_TEXT;
            case 0xFFFFA599 -> 0xFF8B352D;
            case 0xFFFFDC8B -> 0xFF74551F;
            default -> LABEL;
        };
    }

    private ArmorEditorTheme() {}
}
