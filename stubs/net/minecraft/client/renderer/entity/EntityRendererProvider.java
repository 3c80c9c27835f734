// Stand-in for net.minecraft.client.renderer.entity.EntityRendererProvider (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> create(Context context);

    /** What entity renderers are built with. */
    class Context {
    }
}
