// Stand-in for net.minecraft.client.gui.components.Tooltip (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** Holds the tooltip text. */
public class Tooltip {
    private final Component message;

    private Tooltip(Component message) {
        this.message = message;
    }

    public static Tooltip create(Component message) {
        return new Tooltip(message);
    }

    public Component message() {
        return message;
    }
}
