/*
 * Answers occlusion queries with the LOD raycaster backed by the vanilla ray, caching each answer
 * per 16-block cell for one game tick. LOD casts are capped per tick, and beyond the cap only the
 * vanilla ray runs.
 */
package com.ralnevan.stabilizedturret.content.missile.client.depth;

import com.ralnevan.stabilizedturret.client.compat.VoxyLodRaycaster;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

/** Per-tick-cached Voxy LOD occlusion query (see VoxyLodRaycaster), falling back to vanilla. */
public final class VoxyDepthProvider implements SceneDepthProvider {
    private static final int MAX_QUERIES_PER_TICK = 64;
    private final VanillaSceneDepthProvider vanilla = new VanillaSceneDepthProvider();
    /**
     * Keyed by the packed 16-block cell position, and cleared whenever the level's game time
     * changes.
     */
    private final Map<Long, Boolean> cache = new HashMap<>();
    private long cacheTick = Long.MIN_VALUE;
    private int queries;

    @Override
    public boolean isAvailable() {
        return ModList.get().isLoaded("voxy");
    }

    @Override
    public boolean isOccluded(Vec3 point) {
        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) return false;
        final long now = minecraft.level.getGameTime();
        if (now != cacheTick) { cacheTick = now; cache.clear(); queries = 0; }
        // Coordinates are divided by 16, so points at x = 40 and x = 47 both land in cell 2 and
        // share one cached answer.
        final BlockPos cell = BlockPos.containing(point.x / 16.0, point.y / 16.0, point.z / 16.0);
        final long key = cell.asLong();
        final Boolean cached = cache.get(key);
        if (cached != null) return cached;

        final Vec3 camera = minecraft.gameRenderer.getMainCamera().getPosition();
        final Vec3 end = point.subtract(camera);
        final double distance = end.length();
        // Points within 2 blocks of the camera return visible without touching the cache or the
        // query count.
        if (distance <= 2.0) return false;
        final boolean occluded;
        // The count rises on every uncached query, so the 65th uncached cell in a tick and all
        // later ones use only the vanilla ray.
        if (queries++ >= MAX_QUERIES_PER_TICK) {
            occluded = vanilla.isOccluded(point);
        } else {
            final Vec3 hit = VoxyLodRaycaster.clip(minecraft.level, camera, end, distance);
            // An LOD hit must lie more than one block short of the point to count, so a hit on the
            // point's own surface does not hide it. A blocker reported by either backend is
            // enough.
            occluded = (hit != null && camera.distanceTo(hit) < distance - 1.0)
                    || vanilla.isOccluded(point);
        }
        cache.put(key, occluded);
        return occluded;
    }
}
