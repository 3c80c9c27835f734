// Stand-in for the missile mod's (mianbaos_modernwarfare) Anti_air_missile_launcher_second_fireProcedure (not served by any registry): the left and right air-defense launchers' fire this mod calls by reflection and hooks with a mixin.
package net.mcreator.myfirstmod.procedures;

import net.minecraft.world.level.LevelAccessor;

public class Anti_air_missile_launcher_second_fireProcedure {
    /** Fires as the single launcher does (AntiairmissilelaunchergoProcedure). */
    public static void execute(LevelAccessor world, double x, double y, double z) {
        AntiairmissilelaunchergoProcedure.execute(world, x, y, z);
    }
}
