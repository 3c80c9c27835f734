// Stand-in for the missile mod's (mianbaos_modernwarfare) HeavyMachineGunRedstoneFireProcedure (not served by any registry): one shot of a powered heavy machine gun, which this mod calls by reflection and hooks with a mixin.
package net.mcreator.myfirstmod.procedures;

import net.mcreator.myfirstmod.entity.AutocannontansheEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

public class HeavyMachineGunRedstoneFireProcedure {
    private static final float ROUND_SPEED = 8.0F;
    private static final float SPREAD = 1.0F;

    /** One round leaves the gun at (x, y, z) 0.95 blocks ahead of its centre, along its facing (north without one). */
    public static void execute(LevelAccessor world, double x, double y, double z, BlockState blockstate) {
        if (!(world instanceof ServerLevel level)) return;
        Direction facing = blockstate.hasProperty(BlockStateProperties.FACING) ? blockstate.getValue(BlockStateProperties.FACING)
                : blockstate.hasProperty(BlockStateProperties.HORIZONTAL_FACING) ? blockstate.getValue(BlockStateProperties.HORIZONTAL_FACING)
                : Direction.NORTH;
        Vec3 muzzle = Vec3.atCenterOf(BlockPos.containing(x, y, z)).add(Vec3.atLowerCornerOf(facing.getNormal()).scale(0.95));
        AutocannontansheEntity round = new AutocannontansheEntity(AutocannontansheEntity.type(), level);
        round.setPos(muzzle.x, muzzle.y, muzzle.z);
        round.shoot(facing.getStepX(), facing.getStepY(), facing.getStepZ(), ROUND_SPEED, SPREAD);
        level.addFreshEntity(round);
    }
}
