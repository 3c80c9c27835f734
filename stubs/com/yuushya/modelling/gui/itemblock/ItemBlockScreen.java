// Stand-in for com.yuushya.modelling.gui.itemblock.ItemBlockScreen (host/library code not served by any registry): only the members this mod calls.
package com.yuushya.modelling.gui.itemblock;

public class ItemBlockScreen {
}
