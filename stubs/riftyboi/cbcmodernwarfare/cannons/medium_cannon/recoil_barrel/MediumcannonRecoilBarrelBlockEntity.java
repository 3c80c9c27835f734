// Stand-in for riftyboi.cbcmodernwarfare.cannons.medium_cannon.recoil_barrel.MediumcannonRecoilBarrelBlockEntity (host/library code not served by any registry): only the members this mod calls.
package riftyboi.cbcmodernwarfare.cannons.medium_cannon.recoil_barrel;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;
import riftyboi.cbcmodernwarfare.cannons.medium_cannon.MediumcannonBlockEntity;

/** A barrel that recoils on each shot: pushed fully back, then sliding forward to rest over the following ticks. */
public class MediumcannonRecoilBarrelBlockEntity extends MediumcannonBlockEntity {
    private static final int RETURN_TICKS = 10;

    /** Offsets, from this barrel, of the blocks that move with its recoil. */
    public final Set<BlockPos> toAnimate = new HashSet<>();
    private int recoilTicks = RETURN_TICKS;

    public MediumcannonRecoilBarrelBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public void startRecoil() {
        this.recoilTicks = 0;
    }

    @Override
    public void tickFromContraption(Level level, PitchOrientedContraptionEntity entity, BlockPos localPos) {
        if (this.recoilTicks < RETURN_TICKS) this.recoilTicks++;
    }

    /** How far forward the barrel is: 0 pushed fully back, 1 at rest. */
    public float getAnimateOffset(float partialTicks) {
        return Math.min(1.0F, (this.recoilTicks + partialTicks) / RETURN_TICKS);
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putInt("RecoilTicks", this.recoilTicks);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        this.recoilTicks = tag.contains("RecoilTicks") ? tag.getInt("RecoilTicks") : RETURN_TICKS;
    }
}
