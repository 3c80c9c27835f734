// Stand-in for the missile mod's (mianbaos_modernwarfare) Antitankmissilelauncher_sixing_fireProcedure (not served by any registry): the fire of its type-4 launchers (antitankmissilelaunchersixing, antitank_missile_launcher_type_4) that this mod calls by reflection. The missile per round is a plain choice of the stand-in.
package net.mcreator.myfirstmod.procedures;

import net.minecraft.world.level.LevelAccessor;

public class Antitankmissilelauncher_sixing_fireProcedure {
    /** Takes one antitankmissile_1 round, the only one it takes, from the launcher and launches antitankmissile_7tanshe from the muzzle along its facing (AntitankLauncherFire). */
    public static void execute(LevelAccessor world, double x, double y, double z) {
        AntitankLauncherFire.fire(world, x, y, z, 2.6, true, "antitankmissile_7tanshe", "antitankmissile_7tanshe");
    }
}
