/*
 * Declares a medium cannon breech block on the NETHERSTEEL medium cannon material. Its block
 * entity type comes from ModCbcContent's MZ_CANNON_BREECH_BLOCK_ENTITY entry, the same type the
 * matching recoil-animated breech entity is constructed with.
 */
package com.ralnevan.stabilizedturret.content.cannon;

import com.ralnevan.stabilizedturret.registry.ModCbcContent;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

import riftyboi.cbcmodernwarfare.cannons.medium_cannon.breech.MediumcannonBreechBlock;
import riftyboi.cbcmodernwarfare.cannons.medium_cannon.breech.MediumcannonBreechBlockEntity;
import riftyboi.cbcmodernwarfare.index.CBCModernWarfareMediumcannonMaterials;

public final class MzCannonBreechBlock extends MediumcannonBreechBlock {
    public MzCannonBreechBlock(BlockBehaviour.Properties properties) {
        super(properties, CBCModernWarfareMediumcannonMaterials.NETHERSTEEL);
    }

    @Override
    public BlockEntityType<? extends MediumcannonBreechBlockEntity> getBlockEntityType() {
        // The type is looked up through the registry entry on every call instead of being kept as
        // a field.
        return ModCbcContent.MZ_CANNON_BREECH_BLOCK_ENTITY.get();
    }
}
