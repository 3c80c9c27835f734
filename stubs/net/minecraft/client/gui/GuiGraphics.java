// Stand-in for net.minecraft.client.gui.GuiGraphics (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client.gui;

import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/** Drawing context for screens: keeps the pose stack and GUI size; draws nothing. */
public class GuiGraphics {
    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    private final MultiBufferSource.BufferSource bufferSource;

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    public int guiWidth() {
        return minecraft.getWindow().getGuiScaledWidth();
    }

    public int guiHeight() {
        return minecraft.getWindow().getGuiScaledHeight();
    }

    public PoseStack pose() {
        return pose;
    }

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }

    public void flush() {
        bufferSource.endBatch();
    }

    /**
     * Does nothing in this stub, unlike Minecraft, which clips later drawing to this rectangle
     * until disableScissor is called.
     */
    public void enableScissor(int minX, int minY, int maxX, int maxY) {
    }

    public void disableScissor() {
    }

    /**
     * Paints nothing here, as do the other draw calls in this stub, whose drawString overloads
     * only return an end position; Minecraft fills the rectangle with the ARGB color.
     */
    public void fill(int minX, int minY, int maxX, int maxY, int color) {
    }

    public void fillGradient(int minX, int minY, int maxX, int maxY, int colorFrom, int colorTo) {
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        return x + font.width(text) + (dropShadow ? 1 : 0);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return x + font.width(text) + (dropShadow ? 1 : 0);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        return x + font.width(text) + (dropShadow ? 1 : 0);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
    }

    public void drawCenteredString(Font font, FormattedCharSequence text, int x, int y, int color) {
    }

    public void drawWordWrap(Font font, FormattedText text, int x, int y, int width, int color) {
    }

    public void blit(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {
    }

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
            int textureWidth, int textureHeight) {
    }

    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
            int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
    }

    public void renderItem(ItemStack stack, int x, int y) {
    }

    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
    }

    /**
     * Shows nothing in this stub, whereas Minecraft draws the tooltip at the given position.
     */
    public void renderTooltip(Font font, Component text, int x, int y) {
    }

    public void renderTooltip(Font font, ItemStack stack, int x, int y) {
    }

    public void renderTooltip(Font font, List<? extends FormattedCharSequence> lines, int x, int y) {
    }
}
