// Stand-in for riftyboi.cbcmodernwarfare.cannons.medium_cannon.MediumcannonBlock (host/library code not served by any registry): only the members this mod calls.
package riftyboi.cbcmodernwarfare.cannons.medium_cannon;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

import riftyboi.cbcmodernwarfare.cannons.medium_cannon.material.MediumcannonMaterial;

public interface MediumcannonBlock {
    Direction getFacing(BlockState state);

    boolean canConnectToSide(BlockState state, Direction side);

    MediumcannonMaterial getMediumcannonMaterialInLevel(LevelAccessor level, BlockState state, BlockPos pos);

    static void onPlace(Level level, BlockPos pos) {
    }
}
