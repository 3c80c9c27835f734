// Stand-in for Create's SeatEntity (not served by any registry): only the members this mod calls.
package com.simibubi.create.content.contraptions.actors.seat;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;

/** The invisible entity a rider sits on while on a seat block. */
public class SeatEntity extends Entity {
    private static EntityType<SeatEntity> type;

    public SeatEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public SeatEntity(Level level) {
        this(seatType(), level);
    }

    private static synchronized EntityType<SeatEntity> seatType() {
        if (type == null) {
            type = EntityType.Builder.<SeatEntity>of(SeatEntity::new, MobCategory.MISC).sized(0.25f, 0.35f).build("seat");
            // Registered under Create's id, as Create registers its seat entity.
            net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.register(
                    net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("create", "seat"), type);
        }
        return type;
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    protected void readAdditionalSaveData(CompoundTag compound) {
    }

    protected void addAdditionalSaveData(CompoundTag compound) {
    }
}
