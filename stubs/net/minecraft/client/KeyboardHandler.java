// Stand-in for net.minecraft.client.KeyboardHandler (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

/** Holds the clipboard text in memory and passes key events from the window to the key mappings. */
public class KeyboardHandler {
    private String clipboard = "";

    public String getClipboard() {
        return clipboard;
    }

    public void setClipboard(String text) {
        clipboard = text;
    }

    /** A key event of the window: a press (or repeat) holds the key and its mappings down, a release (action 0) lets them go. */
    public void keyPress(long window, int key, int scanCode, int action, int modifiers) {
        if (action != 0) InputConstants.HELD.add(key); else InputConstants.HELD.remove(key);
        KeyMapping.set(InputConstants.getKey(key, scanCode), action != 0);
    }
}
