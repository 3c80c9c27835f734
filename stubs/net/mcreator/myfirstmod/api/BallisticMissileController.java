// Stand-in for the missile mod's (mianbaos_modernwarfare) BallisticMissileController (not served by any registry): the flight command this mod calls by reflection.
package net.mcreator.myfirstmod.api;

import net.minecraft.world.phys.Vec3;

/** A ballistic missile as its API hands it out for steering. */
public interface BallisticMissileController {
    /** Points the missile along the world direction and flies it at the speed, in blocks per tick. */
    void setFlightControl(Vec3 direction, double speed);
}
