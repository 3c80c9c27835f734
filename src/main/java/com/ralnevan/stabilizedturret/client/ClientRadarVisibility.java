/*
 * Hides radar contacts whose line of sight from the radar origin is blocked in VoxyLodRaycaster
 * LOD data. It serves three consumers: controller contacts, RWR threats, and each connected
 * display. Every owner key gets its own Cache in a WeakHashMap, so a display's cache entry can be
 * dropped once the display object is no longer reachable. All owners share one per-game-tick
 * budget of voxel tests and section acquisitions. Ray samples are reused while the endpoints
 * barely move. A round-robin cursor makes contacts skipped when the budget runs out go first next
 * time.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.client.compat.VoxyLodRaycaster;
import com.ralnevan.stabilizedturret.config.FireControlSettings;
import com.ralnevan.stabilizedturret.content.display.ConnectedDisplayBlockEntity;
import com.ralnevan.stabilizedturret.network.RadarSessionPayload;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

public final class ClientRadarVisibility {
    private static final Object CONTROLLER = new Object();
    private static final Object RWR = new Object();
    /**
     * Missile threats skip the visibility test and always pass the filter; only emitters are
     * raycast.
     */
    private static final Predicate<ClientRadarState.Threat> RWR_EMITTER =
            threat -> threat.type() != RadarSessionPayload.ThreatType.MSL;
    private static final Map<Object, Cache> CACHES = new WeakHashMap<>();
    private static WeakReference<ClientLevel> world = new WeakReference<>(null);
    /**
     * Game tick the current budget belongs to; Long.MIN_VALUE forces a refill on the next call.
     */
    private static long budgetTick = Long.MIN_VALUE;
    private static int voxels;
    private static int sections;

    public static List<ClientRadarState.Contact> controller(Vec3 origin, List<ClientRadarState.Contact> contacts) {
        return filter(CONTROLLER, origin, contacts, ClientRadarState.Contact::id, ClientRadarState.Contact::center);
    }

    public static List<ClientRadarState.Threat> rwr(Vec3 origin, List<ClientRadarState.Threat> threats) {
        return filter(RWR, origin, threats, ClientRadarState.Threat::id, ClientRadarState.Threat::position,
                RWR_EMITTER);
    }

    public static List<ConnectedDisplayBlockEntity.Contact> display(
            ConnectedDisplayBlockEntity display, List<ConnectedDisplayBlockEntity.Contact> contacts) {
        return filter(display, display.getRadarWorldOrigin(), contacts,
                contact -> contact.key().id(), ConnectedDisplayBlockEntity.Contact::center);
    }

    private static <T> List<T> filter(Object owner, Vec3 origin, List<T> contacts,
            Function<T, UUID> id, Function<T, Vec3> center) {
        return filter(owner, origin, contacts, id, center, contact -> true);
    }

    private static <T> List<T> filter(Object owner, Vec3 origin, List<T> contacts,
            Function<T, UUID> id, Function<T, Vec3> center, Predicate<T> requiresVisibility) {
        // With raycasting off everything passes unfiltered, and caches are dropped so stale
        // samples are not reused when it is turned back on.
        if (!FireControlSettings.radarRaycastEnabled()) {
            CACHES.clear();
            budgetTick = Long.MIN_VALUE;
            return contacts;
        }
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || contacts.isEmpty()) return contacts;
        // Samples hold coordinates from the previous level, so a level change discards every cache
        // and refills the budget.
        if (world.get() != level) {
            world = new WeakReference<>(level);
            CACHES.clear();
            budgetTick = Long.MIN_VALUE;
        }
        long now = level.getGameTime();
        if (budgetTick != now) {
            budgetTick = now;
            // The budget is refilled once per tick and shared by all owners, so owners filtered
            // earlier in a tick can leave less for later ones.
            voxels = 16_384;
            sections = 384;
        }
        Cache cache = CACHES.computeIfAbsent(owner, ignored -> new Cache());
        // Same tick, the very same list instance and an equal origin return the stored output
        // without any raycasting.
        if (cache.tick == now && cache.input == contacts && origin.equals(cache.origin))
            return (List<T>) cache.output;
        Set<UUID> present = new HashSet<>();
        double estimatedSteps = 0;
        for (T contact : contacts) {
            if (!requiresVisibility.test(contact)) continue;
            present.add(id.apply(contact));
            // Rough ray cost: summed distance divided by 16.
            estimatedSteps += origin.distanceTo(center.apply(contact)) / 16;
        }
        // Sample lifetime in ticks is ceil(steps / 8192) clamped to 4..20. For example, 100
        // contacts at 2000 blocks give 12500 steps, ceil(1.53) = 2, clamped to 4.
        int ttl = Math.min(20, Math.max(4, (int) Math.ceil(estimatedSteps / 8_192)));
        // Forget samples for ids no longer listed so the map cannot grow without bound.
        cache.samples.keySet().retainAll(present);
        if (present.isEmpty()) return contacts;
        List<T> result;
        try (VoxyLodRaycaster.RadarBatch batch = VoxyLodRaycaster.radarBatch(
                level, ClientAimState.lodView(Minecraft.getInstance()),
                Math.max(0, voxels), Math.max(0, sections))) {
            // Without a batch nothing can be tested; the unfiltered list is cached as this tick's
            // output.
            if (batch == null) {
                cache.tick = now;
                cache.input = contacts;
                cache.origin = origin;
                cache.output = contacts;
                return contacts;
            }
            result = visibleInBatch(cache, origin, contacts, id, center, requiresVisibility, now, ttl, batch);
            // Charge this batch's work against the shared budget for later owners in the same
            // tick.
            voxels -= batch.voxelTests();
            sections -= batch.sectionAcquisitions();
        }
        cache.tick = now;
        cache.input = contacts;
        cache.origin = origin;
        cache.output = result;
        return result;
    }

    /**
     * The first pass walks contacts starting at the cursor and raycasts only those without a
     * still-matching sample. If batch.clear returns null the budget is spent: the cursor steps
     * back so that contact leads next time, and the pass stops. The second pass drops a contact
     * only if its sample says blocked and the sample is still fresh or its obstruction still lies
     * on the new ray. Contacts never sampled stay visible.
     */
    private static <T> List<T> visibleInBatch(Cache cache, Vec3 origin, List<T> contacts,
            Function<T, UUID> id, Function<T, Vec3> center, Predicate<T> requiresVisibility, long now, int ttl,
            VoxyLodRaycaster.RadarBatch batch) {
        int count = contacts.size();
        // Re-clamps the cursor when the list has shrunk since the last call; count is at least 1
        // because some contact needed visibility.
        cache.cursor = Math.floorMod(cache.cursor, count);
        for (int i = 0; i < count; i++) {
            T contact = contacts.get(cache.cursor);
            cache.cursor = (cache.cursor + 1) % count;
            if (!requiresVisibility.test(contact)) continue;
            UUID key = id.apply(contact);
            Vec3 point = center.apply(contact);
            Sample old = cache.samples.get(key);
            if (old == null || !old.matches(origin, point, now, ttl)) {
                Boolean clear = batch.clear(origin, point);
                if (clear == null) {
                    cache.cursor = Math.floorMod(cache.cursor - 1, count);
                    break;
                }
                cache.samples.put(key, new Sample(origin, point, now, clear, batch.obstruction()));
            }
        }
        List<T> result = new ArrayList<>();
        for (T contact : contacts) {
            if (!requiresVisibility.test(contact)) {
                result.add(contact);
                continue;
            }
            Sample sample = cache.samples.get(id.apply(contact));
            Vec3 point = center.apply(contact);
            boolean blocked = sample != null && !sample.visible
                    && (sample.matches(origin, point, now, ttl) || sample.stillBlocks(origin, point, now));
            if (!blocked) result.add(contact);
        }
        return List.copyOf(result);
    }

    private record Sample(Vec3 origin, Vec3 center, long tick, boolean visible,
            VoxyLodRaycaster.RayHit obstruction) {
        /**
         * Reusable for up to ttl ticks while both the origin and the target have moved less than
         * 0.25 blocks (0.0625 squared).
         */
        boolean matches(Vec3 from, Vec3 target, long now, int ttl) {
            return now >= tick && now - tick < ttl
                    && this.origin.distanceToSqr(from) < .0625 && this.center.distanceToSqr(target) < .0625;
        }

        /**
         * For up to 12 ticks a blocked contact stays hidden if the ray to its new position,
         * stopping 0.2 short of the target, still hits the stored obstruction.
         */
        boolean stillBlocks(Vec3 from, Vec3 target, long now) {
            Vec3 delta = target.subtract(from);
            return this.obstruction != null && now >= tick && now - tick <= 12
                    && this.obstruction.ray(from, delta, delta.length() - .2) != null;
        }
    }

    /**
     * input is compared by reference, so only the identical list instance counts as unchanged.
     */
    private static final class Cache {
        private final Map<UUID, Sample> samples = new HashMap<>();
        private int cursor;
        private long tick = Long.MIN_VALUE;
        private Object input;
        private Vec3 origin;
        private List<?> output;
    }

    private ClientRadarVisibility() {
    }
}
