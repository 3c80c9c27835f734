// Stand-in for com.yuushya.modelling.blockentity.showblock.ShowBlockEntity (host/library code not served by any registry): only the members this mod calls.
package com.yuushya.modelling.blockentity.showblock;

public class ShowBlockEntity {
}
