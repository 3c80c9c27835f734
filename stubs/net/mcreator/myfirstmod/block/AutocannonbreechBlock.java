// Stand-in for the missile mod's (mianbaos_modernwarfare) AutocannonbreechBlock (not served by any registry): a block class this mod's mixins name as a target.
package net.mcreator.myfirstmod.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class AutocannonbreechBlock extends Block {
    public AutocannonbreechBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
