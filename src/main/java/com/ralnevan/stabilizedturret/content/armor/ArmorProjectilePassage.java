/*
 * Remembers armor cells a projectile was just admitted to, stamped with game time, so ignores can
 * let it through them briefly.
 */
package com.ralnevan.stabilizedturret.content.armor;

import com.google.common.collect.MapMaker;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

/// Short-lived memory of armor cells that a live projectile has already been allowed to enter.
public final class ArmorProjectilePassage {

    /**
     * Weak keys drop an entity's record once it is garbage collected, and they compare keys by
     * identity.
     */
    private static final Map<Entity, Map<BlockPos, Long>> CONTACTS = new MapMaker().weakKeys().makeMap();

    public static void allow(Entity projectile, BlockPos pos) {
        CONTACTS.computeIfAbsent(projectile, p -> new ConcurrentHashMap<>())
            .put(pos.immutable(), projectile.level().getGameTime());
    }

    public static boolean ignores(Entity projectile, BlockPos pos) {
        if (projectile == null) return false;
        Map<BlockPos, Long> positions = CONTACTS.get(projectile);
        if (positions == null) return false;
        // Stamps more than one tick old are pruned first, so a cell allowed at tick T is ignored
        // at T and T+1 only.
        positions.values().removeIf(t -> projectile.level().getGameTime() - t > 1);
        return positions.containsKey(pos);
    }

    private ArmorProjectilePassage() {}
}
