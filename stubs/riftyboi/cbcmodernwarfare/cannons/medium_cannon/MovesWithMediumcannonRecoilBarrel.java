// Stand-in for riftyboi.cbcmodernwarfare.cannons.medium_cannon.MovesWithMediumcannonRecoilBarrel (host/library code not served by any registry): only the members this mod calls.
package riftyboi.cbcmodernwarfare.cannons.medium_cannon;

import net.minecraft.world.level.block.state.BlockState;

public interface MovesWithMediumcannonRecoilBarrel {
    BlockState getMovingState(BlockState state);
}
