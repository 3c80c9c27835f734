// Stand-in for Sable's DimensionPhysicsData (not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.physics.config.dimension_physics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Per-dimension physics settings. */
public final class DimensionPhysicsData {
    public static final Vector3dc DEFAULT_GRAVITY = new Vector3d(0.0, -9.81, 0.0);
    private static final Map<ResourceKey<Level>, Vector3d> GRAVITY = new ConcurrentHashMap<>();

    private DimensionPhysicsData() {
    }

    /** Gravity acceleration at {@code position}, blocks per second squared; a new vector. */
    public static Vector3d getGravity(Level level, Vector3dc position) {
        Vector3d gravity = level == null ? null : GRAVITY.get(level.dimension());
        return new Vector3d(gravity == null ? DEFAULT_GRAVITY : gravity);
    }

    public static void setGravity(ResourceKey<Level> dimension, Vector3dc gravity) {
        GRAVITY.put(dimension, new Vector3d(gravity));
    }
}
