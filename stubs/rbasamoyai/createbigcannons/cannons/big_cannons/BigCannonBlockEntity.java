// Stand-in for Create Big Cannons' big-cannon block entity (host code not served by any registry): a cannon block holding its loaded munition.
package rbasamoyai.createbigcannons.cannons.big_cannons;

import java.util.List;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class BigCannonBlockEntity extends SmartBlockEntity {
    private BigCannonBehavior cannonBehavior;

    public BigCannonBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        this.cannonBehavior = new BigCannonBehavior(this);
        behaviours.add(this.cannonBehavior);
    }

    public BigCannonBehavior cannonBehavior() {
        return this.cannonBehavior;
    }
}
