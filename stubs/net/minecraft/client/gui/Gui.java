// Stand-in for net.minecraft.client.gui.Gui (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

/** No overlay message is shown, so none is held. */
public class Gui {
    private Component overlayMessageString;
    private int overlayMessageTime;
}
