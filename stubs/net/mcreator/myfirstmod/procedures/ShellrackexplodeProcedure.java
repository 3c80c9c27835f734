// Stand-in for the missile mod's (mianbaos_modernwarfare) ShellrackexplodeProcedure (not served by any registry): the shell-rack detonation this mod calls by reflection.
package net.mcreator.myfirstmod.procedures;

import net.minecraft.world.level.LevelAccessor;

public class ShellrackexplodeProcedure {
    /** The explosion is the missile mod's effect; the stand-in sets off nothing. */
    public static void execute(LevelAccessor world, double x, double y, double z) {
    }
}
