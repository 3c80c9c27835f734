// Stand-in for the missile mod's (mianbaos_modernwarfare) BombrackgoProcedure (not served by any registry): the bomb rack release this mod calls by reflection.
package net.mcreator.myfirstmod.procedures;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

public class BombrackgoProcedure {
    /**
     * While the rack is powered, drops the rack's bomb (entity bombtanshe) at rest two blocks below the rack's centre, 0.6 blocks
     * along its facing (north without one), then leaves the empty rack (block rack, or air when that is
     * not registered). Nothing happens when that entity type is not registered.
     */
    public static void execute(LevelAccessor world, double x, double y, double z) {
        ResourceLocation bombId = ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare", "bombtanshe");
        if (!(world instanceof Level level) || !BuiltInRegistries.ENTITY_TYPE.containsKey(bombId)) return;
        BlockPos pos = BlockPos.containing(x, y, z);
        if (!level.hasNeighborSignal(pos)) return;
        Entity bomb = BuiltInRegistries.ENTITY_TYPE.get(bombId).create(level);
        if (bomb == null) return;
        BlockState rack = level.getBlockState(pos);
        Direction facing = rack.hasProperty(BlockStateProperties.FACING) ? rack.getValue(BlockStateProperties.FACING)
                : rack.hasProperty(BlockStateProperties.HORIZONTAL_FACING) ? rack.getValue(BlockStateProperties.HORIZONTAL_FACING)
                : Direction.NORTH;
        bomb.setPos(new Vec3(x + 0.5, y - 2, z + 0.5).add(facing.getStepX() * 0.6, facing.getStepY() * 0.6, facing.getStepZ() * 0.6));
        level.addFreshEntity(bomb);
        BuiltInRegistries.BLOCK.getOptional(ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare", "rack"))
                .ifPresentOrElse(empty -> level.setBlock(pos, empty.defaultBlockState(), Block.UPDATE_ALL),
                        () -> level.removeBlock(pos, false));
    }
}
