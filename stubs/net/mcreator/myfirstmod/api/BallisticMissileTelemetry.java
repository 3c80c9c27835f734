// Stand-in for the missile mod's (mianbaos_modernwarfare) BallisticMissileTelemetry (not served by any registry): the flight report this mod reads by reflection.
package net.mcreator.myfirstmod.api;

import net.minecraft.world.phys.Vec3;

/** World position, nose heading and velocity (blocks per tick) of a missile, and whether it is lit and still docked. */
public record BallisticMissileTelemetry(Vec3 position, Vec3 warheadDirection, Vec3 velocity, boolean ignited, boolean docked) {
}
