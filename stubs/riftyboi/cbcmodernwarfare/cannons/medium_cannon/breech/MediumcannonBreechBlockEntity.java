// Stand-in for riftyboi.cbcmodernwarfare.cannons.medium_cannon.breech.MediumcannonBreechBlockEntity (host/library code not served by any registry): only the members this mod calls.
package riftyboi.cbcmodernwarfare.cannons.medium_cannon.breech;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import riftyboi.cbcmodernwarfare.cannons.medium_cannon.MediumcannonBlockEntity;

public class MediumcannonBreechBlockEntity extends MediumcannonBlockEntity {
    public MediumcannonBreechBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public void handleFiring() {
    }

    /** How far the breech is open, from 0 (closed) to 1; the stand-in's breech stays closed. */
    public float getOpenProgress(float partialTicks) {
        return 0.0F;
    }
}
