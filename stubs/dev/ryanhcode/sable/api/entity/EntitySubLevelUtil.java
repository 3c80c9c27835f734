// Stand-in for Sable's EntitySubLevelUtil (not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.api.entity;

import net.minecraft.world.entity.Entity;

/** Helpers for entities moving with sub-levels. */
public final class EntitySubLevelUtil {
    private EntitySubLevelUtil() {
    }

    /** Makes the entity's previous position its current one, so the last move counts as no movement. */
    public static void setOldPosNoMovement(Entity entity) {
        entity.setOldPosAndRot();
    }
}
