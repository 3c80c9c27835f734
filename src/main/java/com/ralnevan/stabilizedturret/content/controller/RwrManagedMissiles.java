/*
 * Records missiles launched on the server together with the structure IDs of the launcher that
 * fired them, and turns them into RWR threats for a receiving controller. Entries are keyed weakly
 * by entity, removed entities are purged on each collect call, and the whole registry is cleared
 * when the server stops.
 */
package com.ralnevan.stabilizedturret.content.controller;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/** Registry of launched missiles and their launcher structures, used for RWR threat detection. */
@EventBusSubscriber(modid = "create_fire_control")
public final class RwrManagedMissiles {
    private static final Map<Entity, Set<UUID>> MANAGED = new WeakHashMap<>();

    public static void track(Entity missile, Set<UUID> launcherStructure) {
        // Client-side entities are ignored, and the launcher set is stored as an immutable copy.
        if (missile != null && !missile.level().isClientSide)
            MANAGED.put(missile, Set.copyOf(launcherStructure));
    }

    static List<Entity> missiles(ServerLevel root) {
        return MANAGED.keySet().stream()
                .filter(missile -> missile.isAlive()
                        && MianbaoMissileCompat.getRootServerLevel(missile) == root)
                .toList();
    }

    public static Set<UUID> launcherStructure(Entity missile) {
        // A missile that was never tracked, or whose entry has been dropped, gives an empty set.
        return MANAGED.getOrDefault(missile, Set.of());
    }

    public static List<RwrThreat> collect(
            StabilizerControllerBlockEntity receiver, Set<UUID> structure, AABB bounds) {
        List<RwrThreat> found = new ArrayList<>();
        Vec3 origin = receiver.getRadarOrigin();
        double rangeSqr = receiver.getRwrRange() * receiver.getRwrRange();
        // Purges missiles whose entities have been removed before scanning.
        MANAGED.entrySet().removeIf(entry -> entry.getKey().isRemoved());
        for (var entry : MANAGED.entrySet()) {
            Entity missile = entry.getKey();
            // A missile counts only if it is alive, in the same root level as the receiver, not
            // launched from a structure sharing any UUID with the receiver's, and not flagged as
            // decoyed in its persistent data.
            if (missile.isAlive() && MianbaoMissileCompat.getRootServerLevel(missile)
                    == SubLevelContainer.getContainer(receiver.getLevel()).getLevel()
                    && !entry.getValue().stream().anyMatch(structure::contains)
                    && !missile.getPersistentData().getBoolean("CreateFireControlCountermeasureDecoyed")) {
                Vec3 position = MianbaoMissileCompat.getWorldPosition(missile);
                // Range is compared squared, so an RWR range of 500 accepts missiles within 250000
                // squared blocks. The missile must also be judged incoming against the receiver
                // bounds and the aircraft's velocity.
                if (position.distanceToSqr(origin) <= rangeSqr
                        && RwrMissileApproach.isIncoming(position, MianbaoMissileCompat.getWorldVelocity(missile),
                                bounds, receiver.getAircraftVelocity()))
                    found.add(new RwrThreat(missile.getUUID(), RwrThreat.Type.MSL, position, true));
            }
        }
        return found;
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) { MANAGED.clear(); }

    private RwrManagedMissiles() {}
}
