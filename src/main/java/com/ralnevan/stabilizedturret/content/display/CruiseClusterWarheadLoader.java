/*
 * Keeps chunks loaded along the flight path of one entity type from another mod, but only for
 * entities that CruiseMissileGuidance.adoptClusterWarhead accepts. When such an entity joins a
 * server level it gets a Tickets record, and after each server tick every tracked entity either
 * has its tickets moved to cover the chunks between its current position and one tick of velocity
 * ahead, or, if it is removed, dead or has no root server level, loses its tickets and is dropped.
 * Server shutdown releases everything still tracked. The static map is the only state shared
 * between the three event handlers.
 */
package com.ralnevan.stabilizedturret.content.display;

import com.ralnevan.stabilizedturret.content.controller.MianbaoMissileCompat;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "create_fire_control")
public final class CruiseClusterWarheadLoader {
    private static final ResourceLocation LITTLE_BOMB = ResourceLocation.fromNamespaceAndPath(
            "mianbaos_modernwarfare", "littlebomb_2");
    /**
     * Tickets are keyed by the entity's UUID, so each entity's tickets are added and removed
     * independently of the others.
     */
    private static final TicketType<UUID> TICKET =
            TicketType.create("create_fire_control_cluster_warhead", UUID::compareTo);
    /**
     * Identity keys mean entity equality is never consulted.
     */
    private static final Map<Entity, Tickets> TRACKED = new IdentityHashMap<>();

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        Entity entity = event.getEntity();
        // Client-side joins and other entity types are ignored, and tracking starts only when
        // adoptClusterWarhead returns true.
        if (event.getLevel().isClientSide() ||
                !LITTLE_BOMB.equals(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType())) ||
                !CruiseMissileGuidance.adoptClusterWarhead(entity)) return;
        Tickets tickets = new Tickets();
        TRACKED.put(entity, tickets);
        // The path is ticketed at once, before the first tick handler runs.
        if (entity.level() instanceof ServerLevel level) {
            tickets.update(level, entity.getUUID(), MianbaoMissileCompat.getWorldPosition(entity),
                    MianbaoMissileCompat.getWorldVelocity(entity));
        }
    }

    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post event) {
        Iterator<Map.Entry<Entity, Tickets>> iterator = TRACKED.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Entity, Tickets> entry = iterator.next();
            Entity entity = entry.getKey();
            Tickets tickets = entry.getValue();
            // Tickets are released before the entry is removed so they do not outlive the entity.
            if (entity.isRemoved() || !entity.isAlive()) {
                tickets.release();
                iterator.remove();
                continue;
            }
            // The compat helper supplies the server level used; when it gives null the entity is
            // no longer tracked.
            ServerLevel level = MianbaoMissileCompat.getRootServerLevel(entity);
            if (level == null) {
                tickets.release();
                iterator.remove();
                continue;
            }
            Vec3 position = MianbaoMissileCompat.getWorldPosition(entity);
            tickets.update(level, entity.getUUID(), position, MianbaoMissileCompat.getWorldVelocity(entity));
        }
    }

    /**
     * Holds the level, the UUID and the set of chunks that currently carry this entity's tickets,
     * so later calls can remove exactly what was added.
     */
    private static final class Tickets {
        private ServerLevel level;
        private UUID owner;
        private Set<ChunkPos> chunks = Set.of();

        void update(ServerLevel nextLevel, UUID nextOwner, Vec3 current, Vec3 velocity) {
            Set<ChunkPos> wanted = new HashSet<>();
            Vec3 future = current.add(velocity);
            // One sample per roughly 8 blocks of travel, so no 16-block chunk along the path is
            // skipped. Example: moving 20 blocks per tick gives ceil(2.5) = 3 steps and points at
            // 0, 6.7, 13.3 and 20 blocks; a stationary entity still samples its current chunk.
            int samples = Math.max(1, (int) Math.ceil(current.distanceTo(future) / 8.0));
            for (int i = 0; i <= samples; i++) {
                wanted.add(new ChunkPos(BlockPos.containing(current.lerp(future, i / (double) samples))));
            }
            // Removal has to use the same level and owner the tickets were added with, so a change
            // of either releases everything first, which leaves the old set empty.
            if (level != nextLevel || !nextOwner.equals(owner)) release();
            level = nextLevel; owner = nextOwner;
            // Only the difference is applied: chunks that are no longer wanted lose their ticket,
            // new ones gain one, and chunks in both keep theirs.
            for (ChunkPos chunk : chunks) {
                if (!wanted.contains(chunk)) level.getChunkSource()
                        .removeRegionTicket(TICKET, chunk, 0, owner, true);
            }
            for (ChunkPos chunk : wanted) {
                if (!chunks.contains(chunk)) level.getChunkSource()
                        .addRegionTicket(TICKET, chunk, 0, owner, true);
            }
            // The stored set is an immutable copy, taken only after both loops have used the
            // previous one.
            chunks = Set.copyOf(wanted);
        }

        void release() {
            // A null level or owner means no tickets are held.
            if (level != null && owner != null) {
                for (ChunkPos chunk : chunks) level.getChunkSource()
                        .removeRegionTicket(TICKET, chunk, 0, owner, true);
            }
            level = null; owner = null; chunks = Set.of();
        }
    }

    @SubscribeEvent
    public static void onStop(ServerStoppingEvent event) {
        // Tickets are released while the levels still exist, and the static map is emptied so no
        // entities carry over to a later server run in the same process.
        TRACKED.values().forEach(Tickets::release);
        TRACKED.clear();
    }

    private CruiseClusterWarheadLoader() {}
}
