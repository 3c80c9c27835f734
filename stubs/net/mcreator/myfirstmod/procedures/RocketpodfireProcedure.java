// Stand-in for the missile mod's (mianbaos_modernwarfare) RocketpodfireProcedure (not served by any registry): the rocket pod fire this mod calls by reflection.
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

public class RocketpodfireProcedure {
    /**
     * Fires one rocket (entity rocketstanshewu) from a pod whose block id carries its rounds (rocketpod_N):
     * it leaves 2.6 blocks ahead of the pod's centre along its facing (north without one) at 10 blocks a
     * tick, and the pod becomes rocketpod_(N-1), or rocketpod when empty. Nothing happens when the pod is
     * empty or that entity type or block is not registered.
     */
    public static void execute(LevelAccessor world, double x, double y, double z) {
        BlockPos pos = BlockPos.containing(x, y, z);
        BlockState pod = world.getBlockState(pos);
        String path = BuiltInRegistries.BLOCK.getKey(pod.getBlock()).getPath();
        if (!(world instanceof Level level) || !path.startsWith("rocketpod_")) return;
        int rounds;
        try {
            rounds = Integer.parseInt(path.substring("rocketpod_".length()));
        } catch (NumberFormatException notLoaded) {
            return;
        }
        ResourceLocation rocketId = ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare", "rocketstanshewu");
        ResourceLocation spentId = ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare",
                rounds > 1 ? "rocketpod_" + (rounds - 1) : "rocketpod");
        if (rounds < 1 || !BuiltInRegistries.ENTITY_TYPE.containsKey(rocketId) || !BuiltInRegistries.BLOCK.containsKey(spentId)) return;
        Entity rocket = BuiltInRegistries.ENTITY_TYPE.get(rocketId).create(level);
        if (rocket == null) return;
        Direction facing = pod.hasProperty(BlockStateProperties.FACING) ? pod.getValue(BlockStateProperties.FACING)
                : pod.hasProperty(BlockStateProperties.HORIZONTAL_FACING) ? pod.getValue(BlockStateProperties.HORIZONTAL_FACING)
                : Direction.NORTH;
        Vec3 axis = new Vec3(facing.getStepX(), facing.getStepY(), facing.getStepZ());
        Vec3 muzzle = Vec3.atCenterOf(pos).add(axis.scale(2.6));
        rocket.setPos(muzzle.x, muzzle.y, muzzle.z);
        rocket.setDeltaMovement(axis.scale(10.0));
        level.addFreshEntity(rocket);
        level.setBlock(pos, BuiltInRegistries.BLOCK.get(spentId).defaultBlockState(), Block.UPDATE_ALL);
    }
}
