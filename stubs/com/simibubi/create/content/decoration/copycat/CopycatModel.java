// Stand-in for Create's CopycatModel (not served by any registry): only the members this mod calls.
package com.simibubi.create.content.decoration.copycat;

import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

/** The baked model of copycats; reads the material from the model data. */
public class CopycatModel {
    public static final ModelProperty<BlockState> MATERIAL_PROPERTY = new ModelProperty<>();

    public static BlockState getMaterial(ModelData data) {
        return data == null ? null : data.get(MATERIAL_PROPERTY);
    }
}
