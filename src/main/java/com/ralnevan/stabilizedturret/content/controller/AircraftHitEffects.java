package com.ralnevan.stabilizedturret.content.controller;

import com.ralnevan.stabilizedturret.config.FireControlSettings;
import com.ralnevan.stabilizedturret.network.AircraftHitEffectPayload;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3d;

/** Server-authored aircraft hit effect sent to nearby observers and tracked while the wreck moves. */
@EventBusSubscriber(modid = "create_fire_control")
public final class AircraftHitEffects {
    private static final String SENT_TAG = "CreateFireControlAircraftHitEffect";
    /**
     * 4.0E8 is 20000 squared. This radius applies only to clients that accept motion updates.
     * Others use 512 blocks.
     */
    private static final double VIEW_DISTANCE_SQR = 4.0E8;
    /**
     * Per-level cap. When it is full, the oldest-inserted track is evicted first.
     */
    private static final int MAX_TRACKS_PER_LEVEL = 64;
    /**
     * Tracks are kept per level and ordered by insertion. They are cleared when the server stops.
     */
    private static final Map<ServerLevel, LinkedHashMap<UUID, Track>> TRACKS = new LinkedHashMap<>();
    private static final Set<String> NATIVE_MISSILES = Set.of("antitankmissile_3tanshe",
            "antitankmissile_4tanshe", "laserguidedmissiletanshe", "lasermissilelaunchertanshe",
            "portableantiairsystemmissiletanshe", "portableantimissilemissiletanshe",
            "ciws_missiletanshe", "missileturret_missiletanshe");

    private static final class Track {
        final AircraftHitEffectPayload start;
        final long startedAt;
        final long expiresAt;
        final List<ServerPlayer> viewers;
        Vec3 lastCenter;

        Track(AircraftHitEffectPayload start, long startedAt, long expiresAt, List<ServerPlayer> viewers) {
            this.start = start;
            this.startedAt = startedAt;
            this.expiresAt = expiresAt;
            this.viewers = viewers;
            lastCenter = start.worldCenter();
        }
    }

    public static boolean supportsMissile(Entity missile) {
        if (missile == null) return false;
        // Rockets are excluded even though they count as fire-control missiles.
        if (MianbaoAirDefenseCompat.isAnyFireControlMissile(missile))
            return !MianbaoRocketPodCompat.isRocket(missile);
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(missile.getType());
        // Otherwise, only the listed entity types in that namespace qualify.
        return id.getNamespace().equals("mianbaos_modernwarfare") && NATIVE_MISSILES.contains(id.getPath());
    }

    /** Sub-level struck by the missile, or null when the effect does not apply. */
    public static UUID targetBody(Entity missile, HitResult hit) {
        if (!FireControlSettings.airToAirHitEffectEnabled() || !supportsMissile(missile)) return null;
        if (hit instanceof SableMissileFuze.StructureHit structure) return structure.subLevelId();
        if (hit instanceof BlockHitResult block && hit.getType() == HitResult.Type.BLOCK) {
            SubLevel body = Sable.HELPER.getContaining(missile.level(), block.getBlockPos());
            return body == null || body.isRemoved() ? null : body.getUniqueId();
        }
        return null;
    }

    /** Sends the hit effect at most once per missile, before it explodes. */
    public static void beforeExplosion(ServerLevel level, Entity missile, UUID hitBody) {
        if (hitBody == null || !supportsMissile(missile)
                || missile.getPersistentData().getBoolean(SENT_TAG)) return;
        // The flag is set only after a successful send, so a failed attempt can be retried on a
        // later call.
        if (beforeExplosion(level, hitBody)) missile.getPersistentData().putBoolean(SENT_TAG, true);
    }

    /** Sends the effect for the struck structure; false when no part of it has an active aircraft radar. */
    public static boolean beforeExplosion(ServerLevel level, UUID hitBody) {
        if (level == null || hitBody == null || !FireControlSettings.airToAirHitEffectEnabled()) return false;
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        SubLevel struck = container.getSubLevel(hitBody);
        if (struck == null || struck.isRemoved()) return false;
        Set<UUID> members = AircraftCarrierCollision.connectedBodies(level, hitBody);
        // The anchor is the struck body if it has an active radar. Otherwise it is the
        // radar-bearing member with the smallest UUID, so repeat hits on one structure pick the
        // same anchor.
        SubLevel anchor = hasBoundRadar(struck) ? struck : null;
        if (anchor == null) for (UUID member : members) {
            if (!member.equals(hitBody) && (anchor == null || member.compareTo(anchor.getUniqueId()) < 0)) {
                SubLevel part = container.getSubLevel(member);
                if (part != null && !part.isRemoved() && hasBoundRadar(part)) anchor = part;
            }
        }
        if (anchor == null) return false;

        AABB bounds = null;
        for (UUID member : members) {
            SubLevel part = container.getSubLevel(member);
            if (part == null || part.isRemoved()) continue;
            BoundingBox3ic plot = part.getPlot().getBoundingBox();
            // Skips parts whose plot box is inverted, meaning it holds no blocks.
            if (plot.minX() > plot.maxX() || plot.minY() > plot.maxY() || plot.minZ() > plot.maxZ()) continue;
            AABB partBounds = StabilizerControllerBlockEntity.subLevelWorldBounds(part);
            // If any size is NaN or infinite, the sum is non-finite, so one check covers all three
            // axes.
            if (!Double.isFinite(partBounds.getXsize() + partBounds.getYsize() + partBounds.getZsize())) continue;
            bounds = bounds == null ? partBounds : bounds.minmax(partBounds);
        }
        if (bounds == null) return false;
        Vec3 center = bounds.getCenter();
        // The center is stored in anchor-local coordinates so the tick can re-project it as the
        // wreck moves.
        Vector3d local = anchor.logicalPose().transformPositionInverse(
                new Vector3d(center.x, center.y, center.z));
        if (!local.isFinite()) return false;

        float scale = visualScale(bounds);
        AircraftHitEffectPayload payload = new AircraftHitEffectPayload(level.dimension().location(),
                anchor.getUniqueId(), new Vec3(local.x, local.y, local.z), center, scale);
        List<ServerPlayer> viewers = new ArrayList<>();
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            if (MianbaoMissileCompat.getRootServerLevel(player) != level
                    || !player.connection.hasChannel(AircraftHitEffectPayload.TYPE)) continue;
            boolean supportsMotion = player.connection.hasChannel(AircraftHitEffectPayload.Motion.TYPE);
            if (MianbaoMissileCompat.getWorldPosition(player).distanceToSqr(center)
                    > (supportsMotion ? VIEW_DISTANCE_SQR : 512.0 * 512.0)) continue;
            PacketDistributor.sendToPlayer(player, payload);
            // Only motion-capable viewers are tracked for later position updates.
            if (supportsMotion) viewers.add(player);
        }
        if (!viewers.isEmpty()) {
            LinkedHashMap<UUID, Track> tracks = TRACKS.computeIfAbsent(level, ignored -> new LinkedHashMap<>());
            // The old track is removed before it is re-inserted, which moves a re-hit body to the
            // end of the eviction order.
            Track previous = tracks.remove(payload.body());
            long now = level.getGameTime();
            // 600 ticks is 30 seconds at 20 ticks per second.
            long expiresAt = now + 600L;
            // Viewers of a track that has not expired yet are carried over, so they keep receiving
            // motion updates.
            if (previous != null && previous.expiresAt > now) {
                for (ServerPlayer viewer : previous.viewers)
                    if (!viewers.contains(viewer)) viewers.add(viewer);
            }
            if (tracks.size() >= MAX_TRACKS_PER_LEVEL) tracks.pollFirstEntry();
            tracks.put(payload.body(), new Track(payload, now, expiresAt, viewers));
        }
        return true;
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        if (TRACKS.isEmpty()) return;
        TRACKS.entrySet().removeIf(entry -> {
            ServerLevel level = entry.getKey();
            long now = level.getGameTime();
            ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
            entry.getValue().entrySet().removeIf(tracked -> {
                Track track = tracked.getValue();
                long age = now - track.startedAt;
                if (now >= track.expiresAt) return true;
                // Updates run every second tick. A track is skipped on the tick it started.
                if (age <= 0 || age % 2 != 0) return false;
                // Drops viewers who left or moved to another root level. A track with no viewers
                // left is removed.
                track.viewers.removeIf(viewer -> viewer.isRemoved()
                        || MianbaoMissileCompat.getRootServerLevel(viewer) != level);
                if (track.viewers.isEmpty()) return true;

                SubLevel body = container.getSubLevel(tracked.getKey());
                if (body == null || body.isRemoved()) return true;
                Vec3 local = track.start.localCenter();
                Vector3d world = body.logicalPose().transformPosition(new Vector3d(local.x, local.y, local.z));
                // A non-finite pose skips this update but keeps the track.
                if (!world.isFinite()) return false;
                Vec3 center = new Vec3(world.x, world.y, world.z);
                // Movement under 0.001 blocks (1.0e-6 squared) sends nothing.
                if (center.distanceToSqr(track.lastCenter) < 1.0e-6) return false;
                track.lastCenter = center;
                AircraftHitEffectPayload.Motion payload = new AircraftHitEffectPayload.Motion(
                        track.start.dimension(), tracked.getKey(), center);
                for (ServerPlayer player : track.viewers)
                    if (MianbaoMissileCompat.getWorldPosition(player).distanceToSqr(center)
                            <= VIEW_DISTANCE_SQR)
                        PacketDistributor.sendToPlayer(player, payload);
                return false;
            });
            // A level entry is removed once all of its tracks have ended.
            return entry.getValue().isEmpty();
        });
    }

    @SubscribeEvent
    public static void onStop(ServerStoppingEvent event) {
        TRACKS.clear();
    }

    private static boolean hasBoundRadar(SubLevel body) {
        for (BlockEntitySubLevelActor actor : body.getPlot().getBlockEntityActors()) {
            if (actor instanceof StabilizerControllerBlockEntity controller
                    && !controller.isRemoved() && controller.isAircraftRadarActive()) return true;
        }
        return false;
    }

    static float visualScale(AABB bounds) {
        // Cube root of the volume divided by 6, clamped to 0.65–5. Example: a 12×6×3 box gives
        // volume 216, cube root 6, scale 1.0. A 60×60×60 box gives 10, which clamps to 5.
        double size = Math.cbrt(bounds.getXsize() * bounds.getYsize() * bounds.getZsize());
        return (float) Mth.clamp(size / 6.0, 0.65, 5.0);
    }

    private AircraftHitEffects() {}
}
