// Stand-in for Sable's EntityMovementExtension (not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision;

import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.entity_collision.SubLevelEntityCollision;
import org.jetbrains.annotations.Nullable;

/** What Sable adds to entities: the sub-level they move with and their last collisions with sub-levels. */
public interface EntityMovementExtension {
    @Nullable SubLevel sable$getTrackingSubLevel();

    void sable$setTrackingSubLevel(@Nullable SubLevel subLevel);

    @Nullable SubLevelEntityCollision.CollisionInfo sable$getCollisionInfo();
}
