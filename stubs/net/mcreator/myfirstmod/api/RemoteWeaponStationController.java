// Stand-in for the missile mod's (mianbaos_modernwarfare) RemoteWeaponStationController (not served by any registry): the station members this mod calls by reflection.
package net.mcreator.myfirstmod.api;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/** A remote weapon station as its API hands it out; positions and directions are in the station's own block space. */
public interface RemoteWeaponStationController {
    Vec3 getMuzzlePosition();

    Vec3 getMuzzleDirection();

    Direction getBaseFacing();

    float getYawDegrees();

    float getPitchDegrees();

    boolean setRotationDegrees(float yawDegrees, float pitchDegrees);
}
