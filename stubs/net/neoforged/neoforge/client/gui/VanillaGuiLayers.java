// Stand-in for net.neoforged.neoforge.client.gui.VanillaGuiLayers (host/library code not served by any registry): only the members this mod calls.
package net.neoforged.neoforge.client.gui;

public class VanillaGuiLayers {
}
