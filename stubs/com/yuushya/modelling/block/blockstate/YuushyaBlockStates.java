// Stand-in for com.yuushya.modelling.block.blockstate.YuushyaBlockStates (host/library code not served by any registry): only the members this mod calls.
package com.yuushya.modelling.block.blockstate;

import net.minecraft.world.level.block.state.properties.IntegerProperty;

public final class YuushyaBlockStates {
    public static final IntegerProperty LIT = IntegerProperty.create("lit", 0, 15);

    private YuushyaBlockStates() {
    }
}
