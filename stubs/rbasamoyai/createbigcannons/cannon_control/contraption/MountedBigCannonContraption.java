// Stand-in for Create Big Cannons' mounted big cannon (host code not served by any registry): a straight cannon of big-cannon blocks that fires the shell loaded in it.
package rbasamoyai.createbigcannons.cannon_control.contraption;

import java.util.ArrayList;
import java.util.List;

import com.simibubi.create.api.contraption.ContraptionType;
import com.simibubi.create.content.contraptions.AssemblyException;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import rbasamoyai.createbigcannons.cannons.big_cannons.BigCannonBlock;
import rbasamoyai.createbigcannons.cannons.big_cannons.BigCannonBlockEntity;
import rbasamoyai.createbigcannons.munitions.big_cannon.ProjectileBlock;
import rbasamoyai.createbigcannons.munitions.big_cannon.propellant.BigCannonPropellantBlock;

public class MountedBigCannonContraption extends AbstractMountedCannonContraption {
    /**
     * Takes the run of big-cannon blocks from pos (the breech end) along that block's facing. Each
     * block keeps a block entity of its own holding what is loaded in it.
     */
    @Override
    public boolean assemble(Level level, BlockPos pos) throws AssemblyException {
        BlockState breech = level.getBlockState(pos);
        if (!(breech.getBlock() instanceof BigCannonBlock)) return false;
        this.initialOrientation = breech.getValue(BigCannonBlock.FACING);
        this.anchor = pos;
        this.startPos = BlockPos.ZERO;
        for (BlockPos at = pos; level.getBlockEntity(at) instanceof BigCannonBlockEntity cannon; at = at.relative(this.initialOrientation)) {
            if (this.blocks.size() >= getMaxCannonLength()) throw cannonTooLarge();
            BlockPos local = at.subtract(pos);
            BlockState state = level.getBlockState(at);
            this.blocks.put(local, new StructureTemplate.StructureBlockInfo(local, state, null));
            BigCannonBlockEntity moved = new BigCannonBlockEntity(cannon.getType(), local, state);
            moved.cannonBehavior().loadBlock(cannon.cannonBehavior().block());
            this.presentBlockEntities.put(local, moved);
        }
        this.frontExtensionLength = this.blocks.size() - 1;
        this.bounds = createBoundsFromExtensionLengths();
        return true;
    }

    /**
     * Fires when a shell and powder are loaded: the shell leaves the centre of the last cannon
     * block along the bore at the summed charge power, and every loaded block is used up.
     */
    @Override
    public void fireShot(ServerLevel level, PitchOrientedContraptionEntity entity) {
        List<StructureTemplate.StructureBlockInfo> shell = new ArrayList<>();
        ProjectileBlock shellBlock = null;
        float charge = 0;
        BlockPos muzzle = this.startPos;
        for (BlockPos at = this.startPos; this.blocks.containsKey(at); at = at.relative(this.initialOrientation)) {
            muzzle = at;
            if (!(this.presentBlockEntities.get(at) instanceof BigCannonBlockEntity cannon)) continue;
            StructureTemplate.StructureBlockInfo loaded = cannon.cannonBehavior().block();
            if (loaded.state().getBlock() instanceof ProjectileBlock projectile) {
                shellBlock = projectile;
                shell.add(loaded);
            } else if (loaded.state().getBlock() instanceof BigCannonPropellantBlock propellant) {
                charge += propellant.getChargePower(loaded);
            }
        }
        if (shellBlock == null || charge <= 0) return;
        for (BlockEntity blockEntity : this.presentBlockEntities.values())
            if (blockEntity instanceof BigCannonBlockEntity cannon) cannon.cannonBehavior().removeBlock();
        launch(level, entity, shellBlock.getProjectile(level, shell), muzzle, charge);
    }

    @Override
    public ContraptionType getType() {
        return null;
    }
}
