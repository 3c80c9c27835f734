// Stand-in for rbasamoyai.createbigcannons.index.CBCEntityTypes (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.createbigcannons.index;

import net.minecraft.world.entity.Entity;

import rbasamoyai.createbigcannons.cannon_control.carriage.CannonCarriageEntity;

public final class CBCEntityTypes {
    public static final Entry CANNON_CARRIAGE = new Entry(CannonCarriageEntity.class);

    private CBCEntityTypes() {
    }

    public static final class Entry {
        private final Class<?> entityClass;

        private Entry(Class<?> entityClass) {
            this.entityClass = entityClass;
        }

        public boolean is(Entity entity) {
            return this.entityClass.isInstance(entity);
        }
    }
}
