/*
 * Runs a modal yes/no prompt. open stores the callback and makes the prompt active, render lays it
 * out and draws it above the editor, and the mouse and key handlers swallow input while it is
 * active. Either button, Escape or Enter leads to choose, which clears the prompt before invoking
 * the callback once with the answer. Layout is kept until the screen size changes.
 */
package com.ralnevan.stabilizedturret.copypoly.client;

import com.ralnevan.stabilizedturret.client.StabilizerControllerScreen;
import com.ralnevan.stabilizedturret.client.armor.ArmorEditorTheme;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** Modal yes/no question drawn over the editor screen. */
public final class FaceSavePrompt {
    private Consumer<Boolean> answer;
    private List<Button> buttons = List.of();
    private int left;
    private int top;
    private int width;
    private int height;

    /**
     * Index of the focused button, 0 for yes and 1 for no; each new prompt starts on no.
     */
    private int focus = 1;
    private int screenWidth;
    private int screenHeight;

    public boolean active() {
        return answer != null;
    }

    /**
     * Emptying the buttons forces the next render to rebuild them with the new focus.
     */
    public void open(Consumer<Boolean> answer) {
        this.answer = answer;
        buttons = List.of();
        focus = 1;
    }

    /**
     * State is cleared before the callback runs, so the callback may open another prompt.
     */
    private void choose(boolean yes) {
        Consumer<Boolean> callback = answer;
        answer = null;
        buttons = List.of();
        if (callback != null) {
            callback.accept(yes);
        }
    }

    private void layout(int screenWidth, int screenHeight) {
        if (!buttons.isEmpty() && this.screenWidth == screenWidth && this.screenHeight == screenHeight) {
            return;
        }
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        Font font = Minecraft.getInstance().font;
        width = Math.min(270, screenWidth - 20);
        // Height is fixed padding plus one line height per wrapped line of the message.
        height = 36 + 18 + 8 + font.split(message(), width - 28).size() * font.lineHeight;
        left = (screenWidth - width) / 2;
        top = (screenHeight - height) / 2;
        // Two buttons share the width with 12 px side margins and a 10 px gap: at width 270 each
        // is 118 px wide, placed at left+12 and left+140.
        int buttonWidth = (width - 34) / 2;
        buttons = List.of(
                StabilizerControllerScreen.createBrassButton(
                        Component.translatable("gui.yes"), b -> choose(true),
                        left + 12, top + height - 30, buttonWidth, 18, true),
                StabilizerControllerScreen.createBrassButton(
                        Component.translatable("gui.no"), b -> choose(false),
                        left + 22 + buttonWidth, top + height - 30, buttonWidth, 18, false));
        buttons.get(focus).setFocused(true);
    }

    private static Component message() {
        return Component.translatable("screen.create_fire_control.polyhedron.face_save_confirm");
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partial, int width, int height) {
        if (!active()) {
            return;
        }
        layout(width, height);

        // Flushes and lifts the pose by 700 on z so the dimming layer and the box draw over editor
        // content already queued.
        graphics.flush();
        graphics.pose().pushPose();
        graphics.pose().translate(0.0F, 0.0F, 700.0F);
        graphics.fill(0, 0, width, height, 0x88000000);
        ArmorEditorTheme.inset(graphics, left, top, left + this.width, top + this.height);
        graphics.drawWordWrap(Minecraft.getInstance().font, message(),
                left + 14, top + 15, this.width - 28, 0xff3d382f);
        for (Button button : buttons) {
            button.render(graphics, mouseX, mouseY, partial);
        }
        graphics.flush();
        graphics.pose().popPose();
    }

    public boolean mouseClicked(double x, double y, int button) {
        if (!active()) {
            return false;
        }
        for (Button choice : buttons) {
            if (choice.mouseClicked(x, y, button)) {
                break;
            }
        }
        // Returns true even when no button took the click, so nothing reaches the editor beneath
        // while the prompt is open.
        return true;
    }

    public boolean keyPressed(int key, int scan, int modifiers) {
        if (!active()) {
            return false;
        }
        // GLFW keys: Escape answers no; Tab, Left and Right swap focus between the buttons; Enter,
        // keypad Enter and Space answer with the focused button. Every key is consumed.
        if (key == 256) {
            choose(false);
        } else if (key == 258 || key == 263 || key == 262) {
            focus = 1 - focus;
            for (int i = 0; i < buttons.size(); i++) {
                buttons.get(i).setFocused(i == focus);
            }
        } else if (key == 257 || key == 335 || key == 32) {
            choose(focus == 0);
        }
        return true;
    }
}
