/*
 * Wraps a radar-targetable missile that is either a live entity or a virtual missile; find and
 * findVirtual fill exactly one of the two. find resolves a UUID to an entity through several
 * registries and accepts it only if it is alive and recognised as a radar missile, otherwise it
 * falls back to a virtual missile that is neither dead nor impacting. bounds gives a world-space
 * box for either form. discard removes the target: it cancels a virtual missile, or flags an
 * entity as intercepted and discards it.
 */
package com.ralnevan.stabilizedturret.content.controller;

import com.ralnevan.stabilizedturret.content.iff.FireControlMissileOwnership;
import com.ralnevan.stabilizedturret.content.missile.MissileManager;
import com.ralnevan.stabilizedturret.content.missile.VirtualMissile;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

record RadarMissileTarget(@Nullable Entity entity, @Nullable VirtualMissile virtual) {
    @Nullable
    static RadarMissileTarget find(ServerLevel root, UUID id) {
        Entity entity = findEntity(root, id);
        if (isRadarMissile(entity)) return new RadarMissileTarget(entity, null);
        return findVirtual(root, id);
    }

    @Nullable
    static RadarMissileTarget findVirtual(ServerLevel root, UUID id) {
        VirtualMissile missile = MissileManager.find(root, id);
        // Dead and impacting virtual missiles are treated as not found, so radar stops tracking
        // them.
        return missile == null || missile.phase() == VirtualMissile.Phase.DEAD
                || missile.phase() == VirtualMissile.Phase.IMPACT
                ? null : new RadarMissileTarget(null, missile);
    }

    static boolean isRadarMissile(@Nullable Entity entity) {
        return entity != null && entity.isAlive()
                && (FireControlMissileOwnership.isManaged(entity)
                || MianbaoCruiseMissileCompat.isRadarMissile(entity)
                || MianbaoAircraftCompat.isAirToGroundMissile(entity));
    }

    @Nullable
    static Entity findEntity(ServerLevel root, UUID id) {
        // The lookup order is the mathematical missile manager, then the root level, then each
        // live sub-level with its own distinct ServerLevel, then the RWR-managed list; the first
        // hit wins.
        Entity found = MathematicalMissileManager.find(root, id);
        if (found != null) return found;
        found = root.getEntity(id);
        if (found != null) return found;
        for (ServerSubLevel subLevel : SubLevelContainer.getContainer(root).getAllSubLevels()) {
            // The root level is skipped because it was already searched above.
            if (subLevel.isRemoved() || !(subLevel.getLevel() instanceof ServerLevel source) || source == root) continue;
            found = source.getEntity(id);
            if (found != null) return found;
        }
        return RwrManagedMissiles.missiles(root).stream()
                .filter(missile -> missile.getUUID().equals(id))
                .findFirst()
                .orElse(null);
    }

    AABB bounds() {
        // A virtual missile has no size, so its box collapses to its current position.
        return entity == null
                ? new AABB(virtual.position(), virtual.position())
                : worldBounds(entity);
    }

    /**
     * Maps the eight corners of the entity's local box into world space and merges them into one
     * axis-aligned box enclosing all of them. Missiles from the mathematical manager are already
     * in world space and are returned unchanged.
     */
    static AABB worldBounds(Entity entity) {
        AABB local = entity.getBoundingBox();
        if (MathematicalMissileManager.contains(entity)) return local;
        AABB result = null;
        for (int i = 0; i < 8; i++) {
            // The bits of i pick min or max per axis; for example, i=5 (binary 101) gives maxX,
            // minY and maxZ.
            Vec3 point = MianbaoMissileCompat.getWorldPosition(entity, new Vec3(
                    (i & 1) == 0 ? local.minX : local.maxX,
                    (i & 2) == 0 ? local.minY : local.maxY,
                    (i & 4) == 0 ? local.minZ : local.maxZ));
            AABB single = new AABB(point, point);
            result = result == null ? single : result.minmax(single);
        }
        return result;
    }

    void discard(ServerLevel root) {
        if (entity == null) MissileManager.cancel(root, virtual.id());
        else {
            // The entity is flagged in its persistent data before it is discarded, so the flag is
            // set before it leaves the world.
            entity.getPersistentData().putBoolean("CreateFireControlIntercepted", true);
            discardFlight(entity);
        }
    }

    static void discardFlight(Entity entity) {
        // Remote sync removal applies only to entities that the mathematical missile manager does
        // not own.
        if (!MathematicalMissileManager.contains(entity)) MianbaoMissileRemoteSync.remove(entity);
        entity.discard();
    }
}
