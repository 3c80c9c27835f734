/*
 * Keeps a saved set of UUIDs for non-player entities that survived an annihilation hit and were
 * then erased outright. hit applies the damage, and when the target survives it records the UUID,
 * marks the data dirty and erases the entity. AnnihilationLifecycle checks contains when any
 * entity joins a level, so a recorded entity is cancelled and erased again if it returns. One
 * instance lives in the overworld's data storage, so every dimension shares the same set.
 */
package com.ralnevan.stabilizedturret.content.cannon.munition;

import com.ralnevan.stabilizedturret.StabilizedTurret;
import com.ralnevan.stabilizedturret.mixin.AnnihilationLivingEntityAccessor;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.saveddata.SavedData;

public final class AnnihilationEntityRemoval extends SavedData {

    /**
     * A new empty instance is created when nothing is stored, and load is used when saved data
     * exists; no data-fixer type is given.
     */
    private static final Factory<AnnihilationEntityRemoval> FACTORY = new Factory<>(
            AnnihilationEntityRemoval::new,
            AnnihilationEntityRemoval::load,
            null);

    /**
     * Entries are only added here; nothing in this code removes them.
     */
    private final Set<UUID> erased = new HashSet<>();

    public static AnnihilationEntityRemoval get(final ServerLevel level) {
        // Always uses the overworld's storage, whichever level is passed in, so every dimension
        // shares one set under this file key.
        return level.getServer().overworld().getDataStorage()
                .computeIfAbsent(FACTORY, "create_fire_control_annihilated_entities");
    }

    public boolean contains(final UUID uuid) {
        return this.erased.contains(uuid);
    }

    public static void hit(final ServerLevel level, final Entity target, final DamageSource damage) {
        // Players only take the damage. Any other target that survives it is remembered
        // and erased directly, so it cannot rejoin a level later.
        if (hasDied(target)) {
            return;
        }
        if (target instanceof ServerPlayer) {
            // Players get the damage but are never recorded or erased, even when they survive it.
            target.hurt(damage, 2.1E09F);
            return;
        }
        // A failure while applying damage is logged and swallowed, so erasure still goes ahead.
        try {
            target.hurt(damage, 2.1E09F);
        } catch (final RuntimeException error) {
            StabilizedTurret.LOGGER.debug("Damage failed for {}; applying forced removal",
                    target.getType(), error);
        }
        // Death is checked again after the damage; only targets that are still alive get recorded
        // and erased.
        if (hasDied(target)) {
            return;
        }
        final AnnihilationEntityRemoval data = get(level);
        data.erased.add(target.getUUID());
        // Marking the data dirty makes the new UUID part of the next world save.
        data.setDirty();
        ((AnnihilationErasure) target).stabilizedTurret$erase();
    }

    private static boolean hasDied(final Entity target) {
        // Because && binds tighter than ||, the test reads "removed, or (living, health at or
        // below zero, and either the death flag or a started death animation)". A non-living
        // entity that has not been removed counts as alive.
        return target.isRemoved() || target instanceof LivingEntity living
                && living.getHealth() <= 0.0F
                && (((AnnihilationLivingEntityAccessor) living).stabilizedTurret$hasDied()
                        || living.deathTime > 0);
    }

    private static AnnihilationEntityRemoval load(final CompoundTag tag, final HolderLookup.Provider registries) {
        final AnnihilationEntityRemoval data = new AnnihilationEntityRemoval();
        // UUIDs are stored as int-array tags, so the list is read with that element type; a
        // missing list yields an empty set.
        for (final Tag uuid : tag.getList("Erased", Tag.TAG_INT_ARRAY)) {
            data.erased.add(NbtUtils.loadUUID(uuid));
        }
        return data;
    }

    @Override
    public CompoundTag save(final CompoundTag tag, final HolderLookup.Provider registries) {
        // Writes the same "Erased" int-array list that load reads back.
        final ListTag list = new ListTag();
        for (final UUID uuid : this.erased) {
            list.add(NbtUtils.createUUID(uuid));
        }
        tag.put("Erased", list);
        return tag;
    }
}
