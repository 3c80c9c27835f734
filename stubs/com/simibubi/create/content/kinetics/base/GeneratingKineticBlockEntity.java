// Stand-in for Create's GeneratingKineticBlockEntity (not served by any registry): only the members this mod calls.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A kinetic block entity that drives its own network. Updating the generated rotation takes the
 * speed from {@link #getGeneratedSpeed()} and, while it is not 0, makes this block the source of a
 * network of its own with the capacity it adds.
 */
public class GeneratingKineticBlockEntity extends KineticBlockEntity {
    protected float lastCapacityProvided;

    public GeneratingKineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public float getGeneratedSpeed() {
        return 0;
    }

    public float calculateAddedStressCapacity() {
        return lastCapacityProvided;
    }

    public Long createNetworkId() {
        return worldPosition.asLong();
    }

    public void updateGeneratedRotation() {
        float generated = getGeneratedSpeed();
        setSpeed(generated);
        if (generated == 0) {
            network = null;
            capacity = 0;
            return;
        }
        source = null;
        network = createNetworkId();
        capacity = calculateAddedStressCapacity();
    }
}
