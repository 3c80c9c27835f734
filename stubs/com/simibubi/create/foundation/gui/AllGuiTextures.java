// Stand-in for Create's AllGuiTextures (not served by any registry): only the members this mod calls.
package com.simibubi.create.foundation.gui;

import net.minecraft.client.gui.GuiGraphics;

/** GUI texture regions by size; the stand-in draws nothing. */
public enum AllGuiTextures {
    PLAYER_INVENTORY(176, 108);

    private final int width;
    private final int height;

    AllGuiTextures(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void render(GuiGraphics graphics, int x, int y) {
    }
}
