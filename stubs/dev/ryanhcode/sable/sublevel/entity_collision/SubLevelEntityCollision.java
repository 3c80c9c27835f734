// Stand-in for Sable's SubLevelEntityCollision (not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.sublevel.entity_collision;

import java.util.HashMap;
import java.util.Map;

import dev.ryanhcode.sable.sublevel.SubLevel;
import org.jetbrains.annotations.Nullable;

/** Collisions of entities with sub-levels. */
public final class SubLevelEntityCollision {
    private SubLevelEntityCollision() {
    }

    /** The collisions of one entity move. */
    public static class CollisionInfo {
        /** The first contact with each sub-level touched during the move. */
        public @Nullable Map<SubLevel, Contact> firstCollisions = new HashMap<>();
        /** The sub-level the entity moved with before the move. */
        public @Nullable SubLevel preTrackingSubLevel;
    }

    /** One contact; {@code horizontal} when it blocked sideways motion. */
    public record Contact(boolean horizontal) {
    }
}
