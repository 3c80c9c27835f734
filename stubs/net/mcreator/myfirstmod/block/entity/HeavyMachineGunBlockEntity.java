// Stand-in for the missile mod's (mianbaos_modernwarfare) HeavyMachineGunBlockEntity (not served by any registry): the placed heavy machine gun, whose fire interval this mod reads by reflection.
package net.mcreator.myfirstmod.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class HeavyMachineGunBlockEntity extends BlockEntity {
    /** Ticks between two rounds of a powered gun. */
    private static final int FIRE_INTERVAL_TICKS = 3;

    public HeavyMachineGunBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
