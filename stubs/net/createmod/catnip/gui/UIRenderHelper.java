// Stand-in for catnip's UIRenderHelper (not served by any registry): only the members this mod calls.
package net.createmod.catnip.gui;

import net.createmod.catnip.data.Couple;
import net.createmod.catnip.theme.Color;
import net.minecraft.client.gui.GuiGraphics;

public final class UIRenderHelper {
    public static final Couple<Color> COLOR_TEXT_STRONG_ACCENT =
            Couple.create(new Color(0xFF_8F_E6_E4), new Color(0xFF_5A_B0_AE));

    private UIRenderHelper() {
    }

    /** Draws nothing in the stand-in. */
    public static void angledGradient(GuiGraphics graphics, float angle, int x, int y, int breadth, int length,
            Color color1, Color color2) {
    }
}
