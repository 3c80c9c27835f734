// Stand-in for rbasamoyai.createbigcannons.munitions.big_cannon.propellant.BigCannonPropellantBlock (host code not served by any registry): a powder charge loaded into a big cannon.
package rbasamoyai.createbigcannons.munitions.big_cannon.propellant;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public class BigCannonPropellantBlock extends Block {
    private final float chargePower;

    public BigCannonPropellantBlock(BlockBehaviour.Properties properties, float chargePower) {
        super(properties);
        this.chargePower = chargePower;
    }

    /** What this loaded charge adds to the shot's speed, in blocks a tick. */
    public float getChargePower(StructureTemplate.StructureBlockInfo loaded) {
        return this.chargePower;
    }
}
