// Stand-in for net.createmod.catnip.gui.element.DelegatedStencilElement (host/library code not served by any registry): only the members this mod calls.
package net.createmod.catnip.gui.element;

public class DelegatedStencilElement {
}
