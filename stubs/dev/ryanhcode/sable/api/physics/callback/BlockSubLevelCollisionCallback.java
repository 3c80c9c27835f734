// Stand-in for Sable's BlockSubLevelCollisionCallback (not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.api.physics.callback;

import net.minecraft.core.BlockPos;
import org.joml.Vector3d;

/** Called when a block of a sub-level collides with something. */
public interface BlockSubLevelCollisionCallback {
    CollisionResult sable$onCollision(BlockPos projectilePos, BlockPos contactedPos, Vector3d impactPoint, double normalImpulse);

    /** What the collision should do next. */
    record CollisionResult(boolean cancel) {
        public static final CollisionResult NONE = new CollisionResult(false);
    }
}
