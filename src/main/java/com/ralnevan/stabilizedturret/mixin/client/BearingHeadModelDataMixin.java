/*
 * Publishes the swivel bearing plate's hidden flag to its baked model through NeoForge model data,
 * under the property key defined by the client model class. A model that reads that key can then
 * pick its geometry for each block.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.client.BearingHeadClientModels;
import com.ralnevan.stabilizedturret.content.bearing.BearingHeadVisibility;

import dev.simulated_team.simulated.content.blocks.swivel_bearing.link_block.SwivelBearingPlateBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = SwivelBearingPlateBlockEntity.class, remap = false)
public abstract class BearingHeadModelDataMixin extends BlockEntity {
    /**
     * Exists only because Java requires a call to the BlockEntity constructor; the override below
     * is what the mixin merges into the plate.
     */
    protected BearingHeadModelDataMixin(BlockEntityType<?> type, BlockPos pos, BlockState state) { super((BlockEntityType)type, pos, state); }
    /**
     * The cast requires the plate to implement the visibility interface at runtime, and a
     * ClassCastException results otherwise.
     */
    @Override public ModelData getModelData() { return ModelData.of(BearingHeadClientModels.BEARING_HEAD_HIDDEN,
            ((BearingHeadVisibility)this).stabilizedTurret$isBearingHeadHidden()); }
}
