// Stand-in for net.createmod.catnip.gui.UIRenderHelper (host/library code not served by any registry): only the members this mod calls.
package net.createmod.catnip.gui;

public class UIRenderHelper {
}
