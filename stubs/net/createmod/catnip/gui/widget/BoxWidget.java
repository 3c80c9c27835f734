// Stand-in for net.createmod.catnip.gui.widget.BoxWidget (host/library code not served by any registry): only the members this mod calls.
package net.createmod.catnip.gui.widget;

public class BoxWidget {
}
