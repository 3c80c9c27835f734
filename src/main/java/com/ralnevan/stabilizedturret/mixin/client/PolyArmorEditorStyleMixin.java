/*
 * Restyles the PolyScreen polyhedron editor by wrapping its drawing calls and by adjusting widgets
 * after each rebuild. Shadowed layout fields are read at draw time to decide, call by call,
 * whether a color is kept or routed through ArmorEditorTheme. Fill, gradient, string and word-wrap
 * calls inside renderBackground, renderBg and drawWorld are intercepted. Some are replaced by
 * theme drawing, one fill color is skipped, and the rest reach the original call with a changed
 * color and, for strings, shadow off.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.client.armor.ArmorEditorTheme;
import com.ralnevan.stabilizedturret.copypoly.client.PolyScreen;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * remap = false makes Mixin match PolyScreen's member names exactly as written, with no mapping
 * lookup.
 */
@Mixin(value = PolyScreen.class, remap = false)
public abstract class PolyArmorEditorStyleMixin {
    /**
     * These shadows read PolyScreen's current layout, so each wrapper below uses the positions set
     * for the frame being drawn.
     */
    @Shadow private int leftPos;
    @Shadow private int topPos;
    @Shadow private int imageWidth;
    @Shadow private int imageHeight;
    @Shadow private int previewX;
    @Shadow private boolean worldMode;

    @Inject(method = "rebuild", at = @At("RETURN"))
    private void fireControl$fields(CallbackInfo ci) {
        // Runs at each return of rebuild on the children present then; every EditBox gets the
        // theme's field style.
        for (GuiEventListener child : ((Screen) (Object) this).children()) {
            if (child instanceof EditBox field) ArmorEditorTheme.field(field);
            // In world mode, a button exactly 3 pixels below the top moves to 7 below and 3 to the
            // left. The exact-equality test means a moved button, now at topPos + 7, is not
            // shifted again.
            if (worldMode && child instanceof Button button && button.getY() == topPos + 3) {
                button.setY(topPos + 7);
                button.setX(button.getX() - 3);
            }
        }
    }

    @WrapOperation(
        method = "renderBackground",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphics;fillGradient(IIIIII)V")
    )
    private void fireControl$tableBackdrop(GuiGraphics g, int x0, int y0, int x1, int y1, int first, int last, Operation<Void> original) {
        // Each gradient in renderBackground becomes one flat fill over the same rectangle; both
        // gradient colors and the original call are dropped.
        g.fill(x0, y0, x1, y1, 0x68000000);
    }

    @WrapOperation(
        method = "renderBg",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphics;fill(IIIII)V")
    )
    private void fireControl$panel(GuiGraphics g, int x0, int y0, int x1, int y1, int color, Operation<Void> original) {
        // Fill colors are matched by exact int value: one becomes a themed panel, one is not
        // drawn, two are swapped for other fixed values, and any other passes through unchanged.
        if (color == -233298645) ArmorEditorTheme.panel(g, x0, y0, x1, y1);
        else if (color == -14205885) return;
        else original.call(g, x0, y0, x1, y1, color == -7936001 ? -4681667 : color == -15721438 ? -11906995 : color);
    }

    @WrapOperation(
        method = "renderBg",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphics;drawString(Lnet/minecraft/client/gui/Font;Lnet/minecraft/network/chat/Component;IIIZ)I")
    )
    private int fireControl$labels(GuiGraphics g, Font font, Component text, int x, int y, int color, boolean shadow, Operation<Integer> original) {
        // One exact color marks the title label. It is clipped to a strip whose right edge leaves
        // 32 pixels in world mode, or 10 otherwise: with leftPos 100 and imageWidth 200 in world
        // mode, the clip runs from x 108 to 268. It is drawn 2 pixels lower in a fixed color with
        // no shadow.
        if (color == -1838356) {
            int right = leftPos + imageWidth - (worldMode ? 32 : 10);
            g.enableScissor(leftPos + 8, topPos + 5, right, topPos + 25);
            int result = original.call(g, font, text, x, y + 2, -726059, false);
            // Scissor is turned off before returning so later drawing in the frame is not clipped
            // to the title strip.
            g.disableScissor();
            return result;
        }
        // Outside world mode, labels at or right of previewX whose y is more than 64 pixels above
        // the bottom keep their color; all others go through panelText. Shadow is off in both
        // cases.
        return original.call(g, font, text, x, y,
            !worldMode && x >= previewX && y < topPos + imageHeight - 64 ? color : ArmorEditorTheme.panelText(color), false);
    }

    @WrapOperation(
        method = "renderBg",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphics;drawString(Lnet/minecraft/client/gui/Font;Ljava/lang/String;IIIZ)I")
    )
    private int fireControl$axes(GuiGraphics g, Font font, String text, int x, int y, int color, boolean shadow, Operation<Integer> original) {
        // Plain-string labels in renderBg always get panelText colors with no shadow, whatever
        // their position.
        return original.call(g, font, text, x, y, ArmorEditorTheme.panelText(color), false);
    }

    @WrapOperation(
        method = "renderBg",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphics;drawWordWrap(Lnet/minecraft/client/gui/Font;Lnet/minecraft/network/chat/FormattedText;IIII)V")
    )
    private void fireControl$help(GuiGraphics g, Font font, FormattedText text, int x, int y, int width, int color, Operation<Void> original) {
        // Wrapped help text keeps its color only in the preview column outside world mode; word
        // wrap has no shadow flag, so only the color changes.
        original.call(g, font, text, x, y, width, !worldMode && x >= previewX ? color : ArmorEditorTheme.panelText(color));
    }

    @WrapOperation(
        method = "drawWorld",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphics;drawWordWrap(Lnet/minecraft/client/gui/Font;Lnet/minecraft/network/chat/FormattedText;IIII)V")
    )
    private void fireControl$worldHelp(GuiGraphics g, Font font, FormattedText text, int x, int y, int width, int color, Operation<Void> original) {
        // In drawWorld's help text, one exact color passes through and every other color becomes a
        // single fixed value.
        original.call(g, font, text, x, y, width, color == -9077 ? color : -12765137);
    }

    @WrapOperation(
        method = "drawWorld",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphics;fill(IIIII)V")
    )
    private void fireControl$helpPanel(GuiGraphics g, int x0, int y0, int x1, int y1, int color, Operation<Void> original) {
        // Every fill in drawWorld is replaced by a themed inset over the same rectangle; the
        // original color and fill never run.
        ArmorEditorTheme.inset(g, x0, y0, x1, y1);
    }
}
