// Stand-in for the missile mod's (mianbaos_modernwarfare) RemoteWeaponStationBlockEntity (not served by any registry): the station this mod aims by reflection and its mixins target.
package net.mcreator.myfirstmod.block.entity;

import net.mcreator.myfirstmod.api.RemoteWeaponStationController;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * A station facing north on its block, its weapon pivoting on the block's top face. Yaw is relative to the base
 * facing (positive turns toward east), pitch is positive upward.
 */
public class RemoteWeaponStationBlockEntity extends BlockEntity implements RemoteWeaponStationController {
    private static final float MIN_PITCH_DEGREES = -10.0F;
    private static final float MAX_PITCH_DEGREES = 45.0F;

    private float yawDegrees;
    private float pitchDegrees;

    public RemoteWeaponStationBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public Vec3 getMuzzlePosition() {
        return Vec3.atCenterOf(getBlockPos()).add(0.0D, 0.5D, 0.0D);
    }

    @Override
    public Vec3 getMuzzleDirection() {
        double heading = Math.toRadians(yawDegrees);
        double pitch = Math.toRadians(pitchDegrees);
        return new Vec3(Math.sin(heading) * Math.cos(pitch), Math.sin(pitch), -Math.cos(heading) * Math.cos(pitch));
    }

    @Override
    public Direction getBaseFacing() {
        return Direction.NORTH;
    }

    @Override
    public float getYawDegrees() {
        return yawDegrees;
    }

    @Override
    public float getPitchDegrees() {
        return pitchDegrees;
    }

    @Override
    public boolean setRotationDegrees(float yawDegrees, float pitchDegrees) {
        this.yawDegrees = Mth.wrapDegrees(yawDegrees);
        this.pitchDegrees = Mth.clamp(pitchDegrees, MIN_PITCH_DEGREES, MAX_PITCH_DEGREES);
        setChanged();
        return true;
    }
}
