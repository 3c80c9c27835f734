// Stand-in for Create's MechanicalBearingBlockEntity (not served by any registry): only the members this mod calls.
package com.simibubi.create.content.contraptions.bearing;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.ControlledContraptionEntity;
import com.simibubi.create.content.contraptions.IControlContraption;
import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A bearing turning the contraption attached to it. The stand-in holds the attached contraption;
 * it runs while one is attached, at the angular speed of its own rotation.
 */
public class MechanicalBearingBlockEntity extends GeneratingKineticBlockEntity implements IControlContraption {
    protected ControlledContraptionEntity movedContraption;
    protected boolean running;

    public MechanicalBearingBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public boolean isRunning() {
        return running;
    }

    public ControlledContraptionEntity getMovedContraption() {
        return movedContraption;
    }

    /** Degrees per tick. */
    public float getAngularSpeed() {
        return KineticBlockEntity.convertToAngular(getSpeed());
    }

    @Override
    public boolean isAttachedTo(AbstractContraptionEntity contraption) {
        return movedContraption == contraption;
    }

    @Override
    public void attach(ControlledContraptionEntity contraption) {
        movedContraption = contraption;
        running = contraption != null;
    }

    @Override
    public void onStall() {
    }

    @Override
    public boolean isValid() {
        return !isRemoved();
    }

    @Override
    public BlockPos getBlockPosition() {
        return worldPosition;
    }
}
