// Stand-in for rbasamoyai.createbigcannons.compat.sable.SableCompat (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.createbigcannons.compat.sable;

import dev.ryanhcode.sable.api.physics.force.ForceGroup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public final class SableCompat {
    private static final List<QueuedForce> QUEUED = new CopyOnWriteArrayList<>();

    /** A force queued on the body at a world point; the stand-in holds it and moves nothing. */
    public record QueuedForce(ServerLevel level, Vec3 point, Vec3 force, int ticks, ForceGroup group) {
    }

    public static void enqueueForce(ServerLevel level, Vec3 point, Vec3 force, int ticks, ForceGroup group) {
        QUEUED.add(new QueuedForce(level, point, force, ticks, group));
    }

    /** The forces queued so far, oldest first. */
    public static List<QueuedForce> queued() {
        return List.copyOf(QUEUED);
    }

    private SableCompat() {
    }
}
