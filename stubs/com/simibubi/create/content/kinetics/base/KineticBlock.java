// Stand-in for Create's KineticBlock (not served by any registry): only the members this mod calls.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** A block with a kinetic block entity. */
public abstract class KineticBlock extends Block implements IRotate {
    public KineticBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
