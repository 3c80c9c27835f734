// Stand-in for Sable's Rapier3D (not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.physics.impl.rapier;

import dev.ryanhcode.sable.api.physics.callback.BlockSubLevelCollisionCallback;
import dev.ryanhcode.sable.physics.impl.rapier.collider.RapierVoxelColliderData;
import org.jetbrains.annotations.Nullable;

/** Entry points of the native physics library; the stand-in has no native side. */
public final class Rapier3D {
    private Rapier3D() {
    }

    /** Advances the native world {@code handle} by {@code timeStep} seconds; nothing to do here. */
    public static void step(long handle, double timeStep) {
    }

    public static RapierVoxelColliderData createVoxelColliderEntry(double friction, double volume, double restitution,
            boolean dynamic, @Nullable BlockSubLevelCollisionCallback callback) {
        return new RapierVoxelColliderData(friction, volume, restitution);
    }
}
