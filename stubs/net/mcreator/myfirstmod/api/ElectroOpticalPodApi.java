// Stand-in for the missile mod's (mianbaos_modernwarfare) ElectroOpticalPodApi (not served by any registry): the pod finder this mod calls by reflection.
package net.mcreator.myfirstmod.api;

import java.util.Optional;

import net.mcreator.myfirstmod.block.entity.ElectroopticalpodBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

public final class ElectroOpticalPodApi {
    private ElectroOpticalPodApi() {
    }

    /** The pod whose block entity stands at pos, if any; it turns its own optical head. */
    public static Optional<ElectroopticalpodBlockEntity> findController(BlockGetter level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof ElectroopticalpodBlockEntity pod ? Optional.of(pod) : Optional.empty();
    }
}
