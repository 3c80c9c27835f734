/*
 * Tracks one held mouse button as the owner of a drag. grab stores the window, its cursor mode and
 * the press position, then disables the cursor. release clears the owner and restores the old mode
 * and pointer position only when nothing else changed the cursor in between. A second grab before
 * release is ignored.
 */
package com.ralnevan.stabilizedturret.copypoly.client;

import com.ralnevan.stabilizedturret.copypoly.mixin.client.EditorMouseHandlerInvoker;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;

/**
 * Hides and locks the cursor while a single mouse button drag is held, then restores the previous
 * cursor mode and puts the cursor back where the drag started.
 */
public final class EditorMouseCapture {
    /**
     * -1 means no drag is held; any other value is the owning button.
     */
    private int button = -1;
    private int previousMode;
    private long window;
    private double anchorX;
    private double anchorY;

    public boolean active() {
        return button >= 0;
    }

    public boolean owns(int button) {
        return active() && this.button == button;
    }

    public void grab(int button, double x, double y) {
        if (active()) {
            return;
        }
        Window display = Minecraft.getInstance().getWindow();
        window = display.getWindow();
        previousMode = GLFW.glfwGetInputMode(window, GLFW.GLFW_CURSOR);
        // Kept as fractions of the GUI-scaled size so release can map them onto window
        // coordinates: 240 on a 480-wide GUI becomes 0.5, then 960 on a 1920-wide window.
        anchorX = x / display.getGuiScaledWidth();
        anchorY = y / display.getGuiScaledHeight();
        this.button = button;
        GLFW.glfwSetInputMode(window, GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_DISABLED);
    }

    public void release() {
        if (!active()) {
            return;
        }
        // Cleared before the checks below so the drag ends even when the restore is skipped.
        button = -1;

        Minecraft mc = Minecraft.getInstance();
        Window display = mc.getWindow();
        // Skip the restore if the window changed, the game grabbed the mouse itself, the cursor
        // was already disabled before the grab, or the mode was changed away from disabled.
        if (window != display.getWindow() || mc.mouseHandler.isMouseGrabbed()
                || previousMode == GLFW.GLFW_CURSOR_DISABLED
                || GLFW.glfwGetInputMode(window, GLFW.GLFW_CURSOR) != GLFW.GLFW_CURSOR_DISABLED) {
            return;
        }

        // The next movement is ignored so the jump from the mode switch and the warp is not read
        // as mouse motion.
        mc.mouseHandler.setIgnoreFirstMove();
        GLFW.glfwSetInputMode(window, GLFW.GLFW_CURSOR, previousMode);
        if (mc.isWindowActive()) {
            double x = anchorX * display.getScreenWidth();
            double y = anchorY * display.getScreenHeight();
            GLFW.glfwSetCursorPos(window, x, y);
            mc.mouseHandler.setIgnoreFirstMove();
            ((EditorMouseHandlerInvoker) mc.mouseHandler).fireControl$polyhedronOnMove(window, x, y);
        }
    }
}
