// Stand-in for the missile mod's (mianbaos_modernwarfare) Countermeasurelauncher2goProcedure (not served by any registry): the second countermeasure launcher's fire this mod calls by reflection.
package net.mcreator.myfirstmod.procedures;

import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

public class Countermeasurelauncher2goProcedure {
    /** Fires as the first countermeasure launcher does (Countermeasure_launcher_goProcedure). */
    public static void execute(LevelAccessor world, double x, double y, double z, BlockState blockstate) {
        Countermeasure_launcher_goProcedure.execute(world, x, y, z, blockstate);
    }
}
