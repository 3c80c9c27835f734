/*
 * Provides the base for the controller screens: a centred, brass-framed paper panel over a dimmed
 * world, plus helpers for sizing it and for adding styled buttons labelled from translation keys.
 * Subclasses call panel to set left, top, panelWidth and panelHeight before placing widgets near
 * them. render paints the frame first and then calls super, so widgets draw on top. These screens
 * do not pause the game.
 */
package com.ralnevan.stabilizedturret.client.remote;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

abstract class ControllerPanelScreen extends Screen {
    protected static final int BRASS = 0xffb8903d, PAPER = 0xffe2d2ac, INK = 0xff3d382f;
    protected int left, top, panelWidth, panelHeight;
    ControllerPanelScreen(Component title) { super(title); }
    protected void panel(int wantedHeight) { panel(432, wantedHeight); }
    protected void panel(int wantedWidth, int wantedHeight) {
        // Each side keeps at least an 8 px margin; for example, screen width 400 with 432 wanted
        // gives width 384 and left 8.
        panelWidth = Math.min(wantedWidth, width - 16); panelHeight = Math.min(wantedHeight, height - 16);
        left = (width - panelWidth) / 2; top = (height - panelHeight) / 2;
    }
    protected BrassButton button(int x, int y, int w, String suffix, Button.OnPress action) {
        return addRenderableWidget(new BrassButton(x, y, w, 16, text(suffix), action));
    }
    /**
     * The width is the text plus 4 px of padding on each side.
     */
    protected int buttonWidth(String suffix) { return font.width(text(suffix)) + 8; }
    protected BrassButton button(int x, int y, String suffix, Button.OnPress action) {
        return button(x, y, buttonWidth(suffix), suffix, action);
    }
    static Component text(String suffix) { return Component.translatable("remote.create_fire_control." + suffix); }
    /**
     * Left empty so the default background is skipped; render draws its own dimming fill.
     */
    @Override public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { }
    @Override public boolean isPauseScreen() { return false; }
    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0x88000000);
        graphics.fill(left, top, left + panelWidth, top + panelHeight, 0xff342f28);
        graphics.fill(left + 2, top + 2, left + panelWidth - 2, top + panelHeight - 2, BRASS);
        graphics.fill(left + 5, top + 5, left + panelWidth - 5, top + panelHeight - 5, PAPER);
        // A dark title strip 18 px tall sits just inside the paper border.
        graphics.fill(left + 5, top + 5, left + panelWidth - 5, top + 23, 0xff4b4438);
        graphics.drawCenteredString(font, title, width / 2, top + 10, 0xfff4ebd5);
        super.render(graphics, mouseX, mouseY, partialTick);
    }
    static final class BrassButton extends Button {
        BrassButton(int x, int y, int width, int height, Component message, OnPress press) {
            super(x, y, width, height, message, press, DEFAULT_NARRATION);
        }
        @Override protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // The inner fill lightens when hovered or focused and is darkest when inactive.
            int shadow = active ? (isHoveredOrFocused() ? 0xff777064 : 0xff5f5a50) : 0xff4a4842;
            graphics.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), BRASS);
            graphics.fill(getX() + 1, getY() + 1, getX() + getWidth() - 1, getY() + getHeight() - 1, shadow);
            // The scrolling string keeps a 3 px margin so long labels stay inside the button.
            renderScrollingString(graphics, font(), 3, active ? 0xfff4ebd5 : 0xff9a958a);
        }
        private Font font() { return Minecraft.getInstance().font; }
    }
}
