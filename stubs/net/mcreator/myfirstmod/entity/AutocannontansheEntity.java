// Stand-in for the missile mod's (mianbaos_modernwarfare) AutocannontansheEntity (not served by any registry): the autocannon and machine gun round its fire procedures shoot.
package net.mcreator.myfirstmod.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

/** The round's flight is the missile mod's and does not run here. */
public class AutocannontansheEntity extends Projectile {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare", "autocannontanshe");

    public AutocannontansheEntity(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    /** The round's entity type, registered under its id when the missile mod first needs it. */
    @SuppressWarnings("unchecked")
    public static EntityType<? extends Projectile> type() {
        if (BuiltInRegistries.ENTITY_TYPE.containsKey(ID))
            return (EntityType<? extends Projectile>) BuiltInRegistries.ENTITY_TYPE.get(ID);
        return BuiltInRegistries.ENTITY_TYPE.register(ID, EntityType.Builder
                .<AutocannontansheEntity>of(AutocannontansheEntity::new, MobCategory.MISC).sized(0.25F, 0.25F).build(ID.getPath()));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }
}
