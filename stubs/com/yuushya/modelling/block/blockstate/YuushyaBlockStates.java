// Stand-in for com.yuushya.modelling.block.blockstate.YuushyaBlockStates (host/library code not served by any registry): only the members this mod calls.
package com.yuushya.modelling.block.blockstate;

public class YuushyaBlockStates {
}
