// Stand-in for net.minecraft.client.MouseHandler (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client;

public class MouseHandler {
    public boolean isMouseGrabbed() {
        return false;
    }

    public void setIgnoreFirstMove() {
    }

    private void onMove(long window, double x, double y) {
    }

    /** GLFW's scroll callback; the stand-in client has no window whose scrolling it passes on. */
    private void onScroll(long window, double horizontal, double vertical) {
    }

    /** GLFW's mouse button callback; the stand-in client has no window whose clicks it passes on. */
    private void onPress(long window, int button, int action, int modifiers) {
    }
}
