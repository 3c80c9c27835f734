// Stand-in for net.minecraft.client.gui.Gui (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client.gui;

public class Gui {
}
