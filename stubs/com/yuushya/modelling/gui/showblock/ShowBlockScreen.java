// Stand-in for com.yuushya.modelling.gui.showblock.ShowBlockScreen (host/library code not served by any registry): only the members this mod calls.
package com.yuushya.modelling.gui.showblock;

public class ShowBlockScreen {
}
