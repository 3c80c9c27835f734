// Stand-in for the missile mod's (mianbaos_modernwarfare) HeavyCannonWeaponStationBlockEntity (not served by any registry): only the members this mod calls, and unloadAntiTankMissile, which the guidance stand-in calls.
package net.mcreator.myfirstmod.block.entity;

import net.mcreator.myfirstmod.api.RemoteWeaponStationController;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * A heavy weapon station facing north on its block, carrying an anti-tank missile beside its cannon; it fires whichever
 * of the two is selected. Whether the missile tube is loaded is saved with the block entity. Yaw is relative to the
 * base facing (positive turns toward east), pitch is positive upward.
 */
public class HeavyCannonWeaponStationBlockEntity extends BlockEntity implements RemoteWeaponStationController {
    private static final float MIN_PITCH_DEGREES = -5.0F;
    private static final float MAX_PITCH_DEGREES = 30.0F;
    private static final String MISSILE_LOADED_TAG = "AntiTankMissileLoaded";

    private float yawDegrees;
    private float pitchDegrees;
    private boolean antiTankMissileSelected;
    private boolean antiTankMissileLoaded;

    public HeavyCannonWeaponStationBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public boolean isAntiTankMissileSelected() {
        return antiTankMissileSelected;
    }

    public boolean isAntiTankMissileLoaded() {
        return antiTankMissileLoaded;
    }

    /** Empties the missile tube once its missile has left. */
    public void unloadAntiTankMissile() {
        antiTankMissileLoaded = false;
        setChanged();
    }

    /** Steps to the other weapon: with only the cannon and the missile, any step switches between them. */
    public boolean cycleWeapon(int step) {
        antiTankMissileSelected = !antiTankMissileSelected;
        setChanged();
        return true;
    }

    /** The missile tube's mouth, 0.6 blocks to the right of the cannon's pivot as the station is turned. */
    public Vec3 getAntiTankMissileLaunchPosition() {
        double heading = Math.toRadians(yawDegrees);
        return getMuzzlePosition().add(Math.cos(heading) * 0.6D, 0.0D, Math.sin(heading) * 0.6D);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        antiTankMissileLoaded = tag.getBoolean(MISSILE_LOADED_TAG);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putBoolean(MISSILE_LOADED_TAG, antiTankMissileLoaded);
    }

    @Override
    public Vec3 getMuzzlePosition() {
        return Vec3.atCenterOf(getBlockPos()).add(0.0D, 0.75D, 0.0D);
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
