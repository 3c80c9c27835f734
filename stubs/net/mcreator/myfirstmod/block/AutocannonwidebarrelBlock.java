// Stand-in for the missile mod's (mianbaos_modernwarfare) AutocannonwidebarrelBlock (not served by any registry): a block class this mod's mixins name as a target.
package net.mcreator.myfirstmod.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class AutocannonwidebarrelBlock extends Block {
    public AutocannonwidebarrelBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
