// Stand-in for catnip's FadableScreenElement (not served by any registry): only the members this mod calls.
package net.createmod.catnip.gui.element;

import net.minecraft.client.gui.GuiGraphics;

@FunctionalInterface
public interface FadableScreenElement {
    void render(GuiGraphics graphics, int width, int height, float alpha);
}
