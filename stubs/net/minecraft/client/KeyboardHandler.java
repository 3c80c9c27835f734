// Stand-in for net.minecraft.client.KeyboardHandler (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client;

/** Holds the clipboard text in memory. */
public class KeyboardHandler {
    private String clipboard = "";

    public String getClipboard() {
        return clipboard;
    }

    public void setClipboard(String text) {
        clipboard = text;
    }
}
