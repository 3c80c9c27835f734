// Stand-in for com.mojang.blaze3d.platform.Window (host/library code not served by any registry): only the members this mod calls.
package com.mojang.blaze3d.platform;

/** A window size and GUI scale; no native window is opened. */
public class Window {
    private int width;
    private int height;
    private double guiScale;

    public Window(int width, int height, double guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    /**
     * A non-null handle with no window behind it: GLFW is never initialised here, so its queries on
     * the handle answer their defaults (released keys and buttons) without reading it.
     */
    public long getWindow() {
        return 1L;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getScreenWidth() {
        return width;
    }

    public int getScreenHeight() {
        return height;
    }

    public double getGuiScale() {
        return guiScale;
    }

    public int getGuiScaledWidth() {
        int scaled = (int) (width / guiScale);
        return width / guiScale > scaled ? scaled + 1 : scaled;
    }

    public int getGuiScaledHeight() {
        int scaled = (int) (height / guiScale);
        return height / guiScale > scaled ? scaled + 1 : scaled;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
