// Stand-in for rbasamoyai.createbigcannons.cannon_control.cannon_mount.CannonMountBlockEntity (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.createbigcannons.cannon_control.cannon_mount;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import rbasamoyai.createbigcannons.cannon_control.ControlPitchContraption;
import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;

public class CannonMountBlockEntity extends BlockEntity implements ControlPitchContraption {
    private PitchOrientedContraptionEntity mountedContraption;
    /** How far the mount has turned its cannon from the way it was assembled (Minecraft's yaw sense), and raised it, in degrees. */
    protected float cannonYaw;
    protected float cannonPitch;

    public CannonMountBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** The cannon entity on the mount; null while none is assembled. */
    public PitchOrientedContraptionEntity getContraption() {
        return mountedContraption;
    }

    /** Puts an assembled cannon entity on the mount (the stand-in's side of assembling one). */
    public void attach(PitchOrientedContraptionEntity cannon) {
        mountedContraption = cannon;
    }

    public void setYaw(float yaw) {
        cannonYaw = yaw;
    }

    public void setPitch(float pitch) {
        cannonPitch = pitch;
    }

    /** Turns the mounted cannon to the mount's yaw and pitch. */
    protected void applyRotation() {
        if (mountedContraption == null) return;
        mountedContraption.setYRot(cannonYaw);
        mountedContraption.setXRot(-cannonPitch);
    }

    /**
     * The mount's redstone inputs (assembly, then fire, each with its last state, and the fire
     * signal's strength). While the fire input is powered the mount asks its cannon for a shot.
     */
    public void onRedstoneUpdate(boolean assemblyPowered, boolean prevAssemblyPowered, boolean firePowered,
                                 boolean prevFirePowered, int firePower) {
        if (firePowered && mountedContraption != null && this.getLevel() instanceof ServerLevel) mountedContraption.tryFiringShot();
    }

    @Override
    public BlockState getControllerState() {
        return this.getBlockState();
    }
}
