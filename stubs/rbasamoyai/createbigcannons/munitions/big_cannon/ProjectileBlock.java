// Stand-in for rbasamoyai.createbigcannons.munitions.big_cannon.ProjectileBlock (host code not served by any registry): a shell block, loaded into a big cannon, that leaves it as its projectile.
package rbasamoyai.createbigcannons.munitions.big_cannon;

import java.util.List;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public abstract class ProjectileBlock extends Block {
    protected ProjectileBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** The projectile the loaded shell blocks fire as. */
    public abstract AbstractBigCannonProjectile getProjectile(Level level, List<StructureTemplate.StructureBlockInfo> projectileBlocks);
}
