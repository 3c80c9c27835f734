// Stand-in for Create's SuperGlueEntity (not served by any registry): only the members this mod calls.
package com.simibubi.create.content.contraptions.glue;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** A box of glue; two neighbouring blocks are glued when one glue box holds both their centres. */
public class SuperGlueEntity extends Entity {
    private static EntityType<SuperGlueEntity> type;

    public SuperGlueEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public SuperGlueEntity(Level level, AABB bounds) {
        this(glueType(), level);
        setPos(bounds.getCenter().x, bounds.minY, bounds.getCenter().z);
        setBoundingBox(bounds);
    }

    private static synchronized EntityType<SuperGlueEntity> glueType() {
        if (type == null) type = EntityType.Builder.<SuperGlueEntity>of(SuperGlueEntity::new, MobCategory.MISC)
                .build("super_glue");
        return type;
    }

    /**
     * Whether the blocks at pos and its neighbour on that side are glued together. Glue found is
     * added to the cache, which is searched first; the cache may be null.
     */
    public static boolean isGlued(Level level, BlockPos pos, Direction direction, @Nullable Set<SuperGlueEntity> cache) {
        Vec3 first = Vec3.atCenterOf(pos);
        Vec3 second = Vec3.atCenterOf(pos.relative(direction));
        if (cache != null)
            for (SuperGlueEntity glue : cache)
                if (glue.holds(first, second)) return true;
        for (SuperGlueEntity glue : level.getEntitiesOfClass(SuperGlueEntity.class, new AABB(pos).inflate(1),
                glue -> !glue.isRemoved())) {
            if (cache != null) cache.add(glue);
            if (glue.holds(first, second)) return true;
        }
        return false;
    }

    private boolean holds(Vec3 first, Vec3 second) {
        AABB box = getBoundingBox();
        return box.contains(first) && box.contains(second);
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    protected void readAdditionalSaveData(CompoundTag compound) {
    }

    protected void addAdditionalSaveData(CompoundTag compound) {
    }
}
