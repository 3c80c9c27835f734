/*
 * Server event hooks that keep erased entities out of the world and cap the lifetime of
 * annihilation projectiles. On join, an entity whose UUID is in the removal set is cancelled and
 * erased. A projectile that is already past its expiry is rejected, and any other projectile is
 * tracked in a static map. After each server tick, every tracked projectile whose level time has
 * reached its expiry is discarded. register hooks the three listeners, and stopping the server
 * clears the map.
 */
package com.ralnevan.stabilizedturret.content.cannon.munition;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class AnnihilationLifecycle {

    /**
     * Maps each tracked projectile to its expiry game time. The map is static, so it is shared by
     * every level on the server.
     */
    private static final Map<AnnihilationProjectile, Long> ACTIVE = new HashMap<>();

    public static void register() {
        // HIGHEST priority lets the cancellation happen before normal-priority listeners handle
        // the join.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, AnnihilationLifecycle::onJoin);
        NeoForge.EVENT_BUS.addListener(AnnihilationLifecycle::onTick);
        NeoForge.EVENT_BUS.addListener(AnnihilationLifecycle::onStop);
    }

    public static void onJoin(final EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // The erased-entity check runs before the projectile check, so a recorded UUID is kept out
        // even if it belongs to a projectile.
        if (AnnihilationEntityRemoval.get(level).contains(event.getEntity().getUUID())) {
            event.setCanceled(true);
            ((AnnihilationErasure) event.getEntity()).stabilizedTurret$erase();
            return;
        }
        if (event.getEntity() instanceof AnnihilationProjectile projectile) {
            // If no expiry was loaded, expiryTick() sets it to the current time plus 200 ticks, so
            // a newly spawned shell always passes this check.
            if (level.getGameTime() >= projectile.expiryTick()) {
                // Shells that expired while stored are not allowed back in.
                event.setCanceled(true);
                projectile.discard();
            } else {
                // put replaces any existing entry, so a projectile that joins again is tracked
                // only once.
                ACTIVE.put(projectile, projectile.expiryTick());
            }
        }
    }

    public static void onTick(final ServerTickEvent.Post event) {
        final Iterator<Map.Entry<AnnihilationProjectile, Long>> iterator = ACTIVE.entrySet().iterator();
        while (iterator.hasNext()) {
            final Map.Entry<AnnihilationProjectile, Long> entry = iterator.next();
            final AnnihilationProjectile projectile = entry.getKey();
            // Projectiles that were already removed some other way are dropped from the map
            // without another discard.
            if (projectile.isRemoved()) {
                iterator.remove();
                continue;
            }
            // Compares against the projectile's own level time, because tracked shells can come
            // from different levels.
            if (projectile.level().getGameTime() >= entry.getValue()) {
                iterator.remove();
                projectile.discard();
            }
        }
    }

    public static void onStop(final ServerStoppingEvent event) {
        // Clearing the map stops projectile references from being held after the server stops.
        ACTIVE.clear();
    }

    private AnnihilationLifecycle() {
    }
}
