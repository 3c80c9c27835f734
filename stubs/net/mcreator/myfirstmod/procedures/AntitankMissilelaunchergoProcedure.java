// Stand-in for the missile mod's (mianbaos_modernwarfare) AntitankMissilelaunchergoProcedure (not served by any registry): the fire of its type-1 launchers (antitankemissilelauncher, antitankemissilelauncherh_2, antitank_missile_launcher_type_1) that this mod calls by reflection. The missile per round is a plain choice of the stand-in.
package net.mcreator.myfirstmod.procedures;

import net.minecraft.world.level.LevelAccessor;

public class AntitankMissilelaunchergoProcedure {
    /** Takes one round from the launcher and launches antitankmissile_1tanshe for an antitankmissile_1 round, antitankmissile_2tanshe for an antitankmissile_2 round, from the muzzle along its facing (AntitankLauncherFire). */
    public static void execute(LevelAccessor world, double x, double y, double z) {
        AntitankLauncherFire.fire(world, x, y, z, 3.6, false, "antitankmissile_1tanshe", "antitankmissile_2tanshe");
    }
}
