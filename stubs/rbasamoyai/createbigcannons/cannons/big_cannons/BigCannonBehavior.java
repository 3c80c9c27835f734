// Stand-in for Create Big Cannons' big-cannon block behaviour (host code not served by any registry): what is loaded in one cannon block.
package rbasamoyai.createbigcannons.cannons.big_cannons;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/** The munition block (shell or propellant) loaded in a cannon block; air when the block is empty. */
public class BigCannonBehavior extends BlockEntityBehaviour {
    private static final StructureTemplate.StructureBlockInfo EMPTY =
            new StructureTemplate.StructureBlockInfo(BlockPos.ZERO, Blocks.AIR.defaultBlockState(), null);

    private StructureTemplate.StructureBlockInfo block = EMPTY;

    public BigCannonBehavior(SmartBlockEntity blockEntity) {
        super(blockEntity);
    }

    public StructureTemplate.StructureBlockInfo block() {
        return this.block;
    }

    public void loadBlock(StructureTemplate.StructureBlockInfo block) {
        this.block = block;
    }

    public void removeBlock() {
        this.block = EMPTY;
    }
}
