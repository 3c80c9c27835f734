// Stand-in for rbasamoyai.createbigcannons.compat.sable.SableCompat (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.createbigcannons.compat.sable;

import dev.ryanhcode.sable.api.physics.force.ForceGroup;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public final class SableCompat {
    public static void enqueueForce(ServerLevel level, Vec3 point, Vec3 force, int ticks, ForceGroup group) {
    }

    private SableCompat() {
    }
}
