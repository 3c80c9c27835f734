package com.ralnevan.stabilizedturret.content.controller;

import com.ralnevan.stabilizedturret.compat.synaxis.SynaxisWeldCompat;
import com.ralnevan.stabilizedturret.content.iff.IffStructureTopology;
import com.ralnevan.stabilizedturret.network.AircraftCarrierPayload;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Stores the structure a projectile was launched from so it does not collide with it. */
@EventBusSubscriber(modid = "create_fire_control")
public final class AircraftCarrierCollision {
    private static final String CARRIER_TAG = "CreateFireControlLaunchCarrier";

    /**
     * Stores the launcher's connected set on the projectile and returns that same set, so the
     * caller need not read it back.
     */
    static Set<UUID> capture(Entity shot, ServerLevel root, BindingRef launcher) {
        Set<UUID> bodies = connectedBodies(root, launcher.subLevelId());
        setBodies(shot, bodies);
        return bodies;
    }

    /**
     * Recomputes only when no carrier list is stored yet. An existing list, even an empty one, is
     * returned as it is.
     */
    static Set<UUID> restore(Entity shot, UUID controllerBody) {
        if (!shot.getPersistentData().contains(CARRIER_TAG, Tag.TAG_LIST)) {
            ServerLevel root = MianbaoMissileCompat.getRootServerLevel(shot);
            CompoundTag data = shot.getPersistentData();
            UUID body = controllerBody;
            // A recorded quad-rack position takes priority over the controller body as the launch
            // structure.
            if (root != null && data.contains("MianbaoQuadRackSource", Tag.TAG_ANY_NUMERIC)) {
                SubLevel rackBody = Sable.HELPER.getContaining(
                        root, BlockPos.of(data.getLong("MianbaoQuadRackSource")));
                // If no sub-level contains the rack position, the body becomes null and an empty
                // set is stored. It does not fall back to the controller body.
                body = rackBody == null ? null : rackBody.getUniqueId();
            }
            setBodies(shot, connectedBodies(root, body));
        }
        return bodies(shot);
    }

    /**
     * Follow Synaxis welds plus physical connectivity outward from the launcher body.
     */
    static Set<UUID> connectedBodies(ServerLevel root, UUID launcherBody) {
        // With no launcher body there is nothing to exclude.
        if (launcherBody == null) return Set.of();
        // Without a level to search, only the launcher itself is known to belong.
        if (root == null) return Set.of(launcherBody);
        Map<UUID, Set<UUID>> welds = SynaxisWeldCompat.weldedAdjacency(root);
        // With no welds at all, physical connectivity alone gives the full set, so the walk is
        // skipped.
        if (welds.isEmpty()) return IffStructureTopology.physicallyConnected(root, launcherBody);
        Set<UUID> bodies = new HashSet<>();
        ArrayDeque<UUID> pending = new ArrayDeque<>();
        pending.add(launcherBody);
        while (!pending.isEmpty()) {
            UUID next = pending.removeFirst();
            // Each body is expanded once. Only members added for the first time queue their weld
            // partners, so the walk ends even when welds form cycles.
            if (!bodies.contains(next)) {
                for (UUID member : IffStructureTopology.physicallyConnected(root, next)) {
                    if (bodies.add(member)) pending.addAll(welds.getOrDefault(member, Set.of()));
                }
            }
        }
        // Returned as an immutable copy, so callers cannot change the walk's working set.
        return Set.copyOf(bodies);
    }

    public static void setBodies(Entity shot, Set<UUID> bodies) {
        ListTag tag = new ListTag();
        for (UUID id : bodies) tag.add(NbtUtils.createUUID(id));
        shot.getPersistentData().put(CARRIER_TAG, tag);
    }

    public static Set<UUID> bodies(Entity shot) {
        // An empty list counts as no carrier. Entries that are not four-int UUID arrays are
        // skipped.
        if (shot.getPersistentData().get(CARRIER_TAG) instanceof ListTag tag && !tag.isEmpty()) {
            Set<UUID> result = new HashSet<>();
            for (Tag entry : tag) {
                if (entry instanceof IntArrayTag uuid && uuid.size() == 4) result.add(NbtUtils.loadUUID(uuid));
            }
            return Set.copyOf(result);
        }
        return Set.of();
    }

    public static boolean ignoresBlock(Entity shot, BlockPos pos) {
        // Cheap tag check first, so projectiles without a carrier never trigger a sub-level
        // lookup.
        if (!(shot.getPersistentData().get(CARRIER_TAG) instanceof ListTag tag) || tag.isEmpty()) return false;
        SubLevel body = Sable.HELPER.getContaining(shot.level(), pos);
        return body != null && bodies(shot).contains(body.getUniqueId());
    }

    /**
     * Checks the candidate against the projectile's stored connected set rather than a fresh scan.
     */
    public static boolean ignoresEntity(Entity candidate, Set<UUID> bodies) {
        if (bodies.isEmpty()) return false;
        // A candidate counts as part of the carrier if it sits inside a carrier body.
        SubLevel body = Sable.HELPER.getContaining(candidate);
        if (body != null && bodies.contains(body.getUniqueId())) return true;
        // It also counts if getTrackingOrVehicleSubLevel returns a carrier body.
        body = Sable.HELPER.getTrackingOrVehicleSubLevel(candidate);
        return body != null && bodies.contains(body.getUniqueId());
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getTarget() instanceof Projectile shot)
                || !(event.getEntity() instanceof ServerPlayer player)) return;
        // Skips clients that did not register the payload channel.
        if (!player.connection.hasChannel(AircraftCarrierPayload.TYPE)) return;
        Set<UUID> bodies = bodies(shot);
        // Nothing is sent for an empty set; a client with no carrier data treats the projectile as
        // having none.
        if (!bodies.isEmpty())
            PacketDistributor.sendToPlayer(player, new AircraftCarrierPayload(
                    shot.getId(), shot.getUUID(), List.copyOf(bodies)));
    }

    private AircraftCarrierCollision() {}
}
