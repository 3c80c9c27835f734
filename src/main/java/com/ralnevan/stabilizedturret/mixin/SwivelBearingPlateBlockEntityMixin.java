/*
 * Adds a saved, synced "bearing head hidden" flag to the swivel bearing plate block entity and
 * exposes it through BearingHeadVisibility. The setter changes the flag, marks the entity dirty
 * and, on the server, pushes its data to clients with sendData. The injected write stores the flag
 * under one NBT key. The injected read restores it and, only when the value changed, requests a
 * model data refresh and, on the client, a block re-render.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.compat.sable.SableBlockEntitySyncCompat;
import com.ralnevan.stabilizedturret.content.bearing.BearingHeadVisibility;

import dev.simulated_team.simulated.content.blocks.swivel_bearing.link_block.SwivelBearingPlateBlockEntity;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Block;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SwivelBearingPlateBlockEntity.class, remap = false)
public abstract class SwivelBearingPlateBlockEntityMixin implements BearingHeadVisibility {
    @Unique
    private static final String STABILIZED_TURRET_HIDE_HEAD_TAG = "StabilizedTurretHideBearingHead";

    @Unique
    private boolean stabilizedTurret$bearingHeadHidden;

    @Override
    public boolean stabilizedTurret$isBearingHeadHidden() {
        return this.stabilizedTurret$bearingHeadHidden;
    }

    @Override
    public void stabilizedTurret$setBearingHeadHidden(boolean hidden) {
        // Setting the value it already has does nothing, so repeated calls cause no dirty marks or
        // packets.
        if (this.stabilizedTurret$bearingHeadHidden == hidden) {
            return;
        }

        SwivelBearingPlateBlockEntity plate = (SwivelBearingPlateBlockEntity) (Object) this;
        // On the server, if the Sable compat check refuses an update at this position, the change
        // is dropped and the old value is kept rather than stored without a sync; with no level or
        // on the client this check is skipped.
        if (plate.getLevel() != null
                && !plate.getLevel().isClientSide
                && !SableBlockEntitySyncCompat.canSendBlockEntityUpdate(plate.getLevel(), plate.getBlockPos())) {
            return;
        }

        this.stabilizedTurret$bearingHeadHidden = hidden;
        plate.setChanged();
        // Only the server sends data; a client-side set changes the local flag and marks the
        // entity dirty.
        if (plate.getLevel() != null && !plate.getLevel().isClientSide) {
            plate.sendData();
        }
    }

    @Inject(method = "write", at = @At("TAIL"), remap = false)
    private void stabilizedTurret$writeBearingHeadVisibility(CompoundTag tag,
                                                             HolderLookup.Provider registries,
                                                             boolean clientPacket,
                                                             CallbackInfo ci) {
        // Runs at the end of write for both save data and client packets, so the flag is carried
        // in each.
        tag.putBoolean(STABILIZED_TURRET_HIDE_HEAD_TAG, this.stabilizedTurret$bearingHeadHidden);
    }

    @Inject(method = "read", at = @At("TAIL"), remap = false)
    private void stabilizedTurret$readBearingHeadVisibility(CompoundTag tag,
                                                            HolderLookup.Provider registries,
                                                            boolean clientPacket,
                                                            CallbackInfo ci) {
        // A missing key reads as false, so older data without the flag loads as "not hidden".
        boolean changed = this.stabilizedTurret$bearingHeadHidden != tag.getBoolean(STABILIZED_TURRET_HIDE_HEAD_TAG);
        this.stabilizedTurret$bearingHeadHidden = tag.getBoolean(STABILIZED_TURRET_HIDE_HEAD_TAG);
        if (!changed) {
            return;
        }

        SwivelBearingPlateBlockEntity plate = (SwivelBearingPlateBlockEntity) (Object) this;
        // Refreshing the model data and re-rendering only on a real change avoids a chunk
        // re-render for every sync packet.
        plate.requestModelDataUpdate();
        if (plate.getLevel() != null && plate.getLevel().isClientSide) {
            plate.getLevel().sendBlockUpdated(plate.getBlockPos(), plate.getBlockState(), plate.getBlockState(), Block.UPDATE_CLIENTS);
        }
    }
}
