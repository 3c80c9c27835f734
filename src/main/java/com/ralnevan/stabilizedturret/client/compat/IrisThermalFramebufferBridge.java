/*
 * Holds one static slot for a framebuffer object plus a color texture id and a framebuffer id,
 * each set and read separately; clear resets all three together.
 */
package com.ralnevan.stabilizedturret.client.compat;

public final class IrisThermalFramebufferBridge {
    private static Object framebuffer;
    private static int colorTexture;
    private static int framebufferId;

    public static void set(Object nextFramebuffer) {
        framebuffer = nextFramebuffer;
    }

    public static void setColorTexture(int texture) {
        colorTexture = texture;
    }

    public static void setFramebufferId(int id) {
        framebufferId = id;
    }

    public static int getFramebufferId() {
        return framebufferId;
    }

    public static int getColorTexture() {
        return colorTexture;
    }

    public static Object get() {
        return framebuffer;
    }

    /**
     * Resetting the id to 0 makes QModelingThermalRenderBridge.render skip the thermal route,
     * because it treats a zero framebuffer id as no target.
     */
    public static void clear() {
        framebuffer = null;
        colorTexture = 0;
        framebufferId = 0;
    }

    private IrisThermalFramebufferBridge() {
    }
}
