// Stand-in for the missile mod's (mianbaos_modernwarfare) ShellrackexplodebyexplodeProcedure (not served by any registry): the shell-rack detonation by explosion this mod calls by reflection.
package net.mcreator.myfirstmod.procedures;

import net.minecraft.world.level.LevelAccessor;

public class ShellrackexplodebyexplodeProcedure {
    /** The explosion is the missile mod's effect; the stand-in sets off nothing. */
    public static void execute(LevelAccessor world, double x, double y, double z) {
    }
}
