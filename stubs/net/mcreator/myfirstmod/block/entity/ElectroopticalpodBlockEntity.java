// Stand-in for the missile mod's (mianbaos_modernwarfare) ElectroopticalpodBlockEntity (not served by any registry): the standard pod whose optical head this mod turns by reflection and whose renderer its mixin targets.
package net.mcreator.myfirstmod.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A pod facing north on its block, its optical head turning at the block centre. Yaw is relative to the base facing
 * (positive turns it from north toward west), pitch is positive upward, from straight down to straight up.
 */
public class ElectroopticalpodBlockEntity extends BlockEntity {
    private float yawDegrees;
    private float pitchDegrees;

    public ElectroopticalpodBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public Direction getBaseFacing() {
        return Direction.NORTH;
    }

    public float getYawDegrees() {
        return yawDegrees;
    }

    public float getPitchDegrees() {
        return pitchDegrees;
    }

    public void setRotationDegrees(float yawDegrees, float pitchDegrees) {
        this.yawDegrees = Mth.wrapDegrees(yawDegrees);
        setPitchDegrees(pitchDegrees);
    }

    public void setPitchDegrees(float pitchDegrees) {
        this.pitchDegrees = Mth.clamp(pitchDegrees, -90.0F, 90.0F);
        setChanged();
    }
}
