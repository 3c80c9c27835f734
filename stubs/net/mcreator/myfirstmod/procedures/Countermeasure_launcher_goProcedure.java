// Stand-in for the missile mod's (mianbaos_modernwarfare) Countermeasure_launcher_goProcedure (not served by any registry): the countermeasure launcher fire this mod calls by reflection.
package net.mcreator.myfirstmod.procedures;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class Countermeasure_launcher_goProcedure {
    /**
     * Throws one flare (entity countermeasure) from the launcher's centre, falling at half a block a tick,
     * and takes one from the launcher block entity's "ammo". Nothing happens without ammo or without that
     * entity type.
     */
    public static void execute(LevelAccessor world, double x, double y, double z, BlockState blockstate) {
        ResourceLocation flareId = ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare", "countermeasure");
        BlockEntity launcher = world.getBlockEntity(BlockPos.containing(x, y, z));
        if (!(world instanceof Level level) || launcher == null || launcher.getPersistentData().getDouble("ammo") < 1
                || !BuiltInRegistries.ENTITY_TYPE.containsKey(flareId)) return;
        Entity flare = BuiltInRegistries.ENTITY_TYPE.get(flareId).create(level);
        if (flare == null) return;
        flare.setPos(x + 0.5, y + 0.5, z + 0.5);
        flare.setDeltaMovement(0, -0.5, 0);
        level.addFreshEntity(flare);
        launcher.getPersistentData().putDouble("ammo", launcher.getPersistentData().getDouble("ammo") - 1);
    }
}
