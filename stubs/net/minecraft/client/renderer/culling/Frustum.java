// Stand-in for net.minecraft.client.renderer.culling.Frustum (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

/** Culls nothing. */
public class Frustum {
    public boolean isVisible(AABB box) {
        return true;
    }
}
