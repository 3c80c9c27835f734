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
}
