// Stand-in for the missile mod's (mianbaos_modernwarfare) Missile2rackgoProcedure (not served by any registry): the medium-missile rack fire this mod calls by reflection.
package net.mcreator.myfirstmod.procedures;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;

public class Missile2rackgoProcedure {
    /**
     * Drops the rack's missile (entity missile_2tanshe) at rest at the rack's centre, then leaves the
     * empty rack (block rack) in its place. Nothing happens when that entity type is not registered.
     */
    public static void execute(LevelAccessor world, double x, double y, double z) {
        ResourceLocation missileId = ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare", "missile_2tanshe");
        if (!(world instanceof Level level) || !BuiltInRegistries.ENTITY_TYPE.containsKey(missileId)) return;
        Entity missile = BuiltInRegistries.ENTITY_TYPE.get(missileId).create(level);
        if (missile == null) return;
        missile.setPos(x + 0.5, y + 0.5, z + 0.5);
        level.addFreshEntity(missile);
        BlockPos pos = BlockPos.containing(x, y, z);
        BuiltInRegistries.BLOCK.getOptional(ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare", "rack"))
                .ifPresentOrElse(rack -> level.setBlock(pos, rack.defaultBlockState(), Block.UPDATE_ALL),
                        () -> level.removeBlock(pos, false));
    }
}
