// Stand-in for the missile mod's (mianbaos_modernwarfare) AntitankmissilelaunchersanxingworkProcedure (not served by any registry): the fire of its type-3 launchers (antitankmissilelaunchersanxing, antitank_missile_launcher_type_3) that this mod calls by reflection. The missile per round is a plain choice of the stand-in.
package net.mcreator.myfirstmod.procedures;

import net.minecraft.world.level.LevelAccessor;

public class AntitankmissilelaunchersanxingworkProcedure {
    /** Takes one round from the launcher and launches antitankmissile_6tanshe for either round from the muzzle along its facing (AntitankLauncherFire). */
    public static void execute(LevelAccessor world, double x, double y, double z) {
        AntitankLauncherFire.fire(world, x, y, z, 2.6, false, "antitankmissile_6tanshe", "antitankmissile_6tanshe");
    }
}
