// Stand-in for riftyboi.cbcmodernwarfare.cannons.medium_cannon.recoil_barrel.MediumcannonRecoilBarrelBlockEntity (host/library code not served by any registry): only the members this mod calls.
package riftyboi.cbcmodernwarfare.cannons.medium_cannon.recoil_barrel;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import riftyboi.cbcmodernwarfare.cannons.medium_cannon.MediumcannonBlockEntity;

public class MediumcannonRecoilBarrelBlockEntity extends MediumcannonBlockEntity {
    /** Offsets, from this barrel, of the blocks that move with its recoil. */
    public final Set<BlockPos> toAnimate = new HashSet<>();

    public MediumcannonRecoilBarrelBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
