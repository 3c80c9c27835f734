// Stand-in for riftyboi.cbcmodernwarfare.cannons.medium_cannon.MediumcannonBlockEntity (host/library code not served by any registry): only the members this mod calls.
package riftyboi.cbcmodernwarfare.cannons.medium_cannon;

import java.util.List;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import rbasamoyai.createbigcannons.cannons.ItemCannonBehavior;

public class MediumcannonBlockEntity extends SmartBlockEntity implements IMediumcannonBlockEntity {
    private ItemCannonBehavior cannonBehavior;

    public MediumcannonBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        this.cannonBehavior = new ItemCannonBehavior(this);
        behaviours.add(this.cannonBehavior);
    }

    @Override
    public ItemCannonBehavior cannonBehavior() {
        return this.cannonBehavior;
    }
}
