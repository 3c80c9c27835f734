// Stand-in for com.yuushya.modelling.client.NeoItemBlockModel (host/library code not served by any registry): only the members this mod calls.
package com.yuushya.modelling.client;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.neoforged.neoforge.client.model.BakedModelWrapper;

public class NeoItemBlockModel extends BakedModelWrapper<BakedModel> {
    private final Direction facing;

    public NeoItemBlockModel(Direction facing, BakedModel original) {
        super(original);
        this.facing = facing;
    }
}
