// Stand-in for Minecraft's EntityCollisionContext (not served by any registry): a collision context carrying its entity.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public class EntityCollisionContext implements CollisionContext {
    protected static final CollisionContext EMPTY = new EntityCollisionContext(null);

    private final Entity entity;

    protected EntityCollisionContext(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }

    @Override
    public boolean isDescending() {
        return entity != null && entity.isDescending();
    }
}
