/*
 * Intercepts supported rocket entities as they join a server level, cancels the real entity, and
 * simulates each rocket instead as a VirtualRocketFlight in a static map keyed by the entity's
 * UUID. On each post server tick, every flight advances at most once per game tick of its level.
 * The swept segment is checked against structures and pickable entities and then queued. The queue
 * is resolved in order against a per-level terrain cache, which can stall until a chunk is
 * decoded. The nearest contact found triggers a deferred detonation and removal. Removed IDs are
 * buffered per level and sent to nearby players by sync, together with changed states.
 */
package com.ralnevan.stabilizedturret.content.controller;

import com.ralnevan.stabilizedturret.network.RocketSalvoPayload;

import dev.ryanhcode.sable.Sable;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Replaces rocket rounds from supported pods with virtual flight and syncs their
 * state to clients within view range.
 */
@EventBusSubscriber(modid = "create_fire_control")
public final class MianbaoRocketPodProjectileHandler {
    /**
     * Extra ticks beyond the 300-tick flight limit, counted from bornAt, that a state with
     * unresolved sweeps may wait for its terrain chunks before it is dropped without detonating.
     */
    private static final int MAX_TERRAIN_WAIT_TICKS = 40;

    /**
     * Cap on simultaneously simulated rockets. When the cap is reached, onEntityJoin still cancels
     * the joining entity but does not register it, so that rocket is discarded.
     */
    private static final int MAX_ACTIVE_ROCKETS = 192;

    public static boolean hasLaunchCapacity() {
        return ACTIVE.size() < MAX_ACTIVE_ROCKETS;
    }

    public static boolean hasAnyActiveRocket() {
        return !ACTIVE.isEmpty();
    }

    public static int activeRocketCount() {
        return ACTIVE.size();
    }

    /**
     * One tick's path segment plus the nearer of the structure and entity hits found when it was
     * advanced, held until the terrain check for the same segment can run.
     */
    private record Sweep(VirtualRocketFlight.Segment segment, Vec3 liveHit) {}

    /**
     * Per-rocket simulation bound to the rocket's root server level. pending keeps sweeps oldest
     * first. lastAdvanced starts at the birth tick, so a new rocket does not advance until its
     * level's game time moves on. unsent forces the state into the next sync.
     */
    private final static class State {
        final ServerLevel level;
        final UUID id;
        final Set<UUID> carrierBodies;
        final UUID owner;
        final ResourceLocation type;
        final VirtualRocketFlight flight;
        final byte profile;
        final long bornAt;
        final boolean guided;
        final ArrayDeque<Sweep> pending = new ArrayDeque<>();
        long lastAdvanced;
        boolean unsent = true;

        State(ServerLevel level, UUID id, ResourceLocation type, Set<UUID> carrierBodies,
              VirtualRocketFlight flight, byte profile, long now, UUID owner) { this.level=level; this.id=id;
              this.type=type; this.carrierBodies=carrierBodies; this.flight=flight; this.profile=profile; bornAt=now;
              this.lastAdvanced=now; this.owner=owner;
              // guided is fixed at construction: true for the type path
              // "heavyrocketlaserguidedtanshe" or for any type the compat check reports as
              // visually guided.
              guided = type.getPath().equals("heavyrocketlaserguidedtanshe") || MianbaoRocketPodCompat.isVisualGuidedRocket(type); }

        /**
         * Returns null for unguided rockets or when no target is available, and that null is
         * passed straight to flight.advance.
         */
        Vec3 guidanceTarget() {
            if (!guided) return null;

            // Visually guided rockets follow the shooter's line of sight; others home on the nearest laser point.
            if (MianbaoRocketPodCompat.isVisualGuidedRocket(type)) {
                Entity shooter = owner == null ? null : level.getEntity(owner);
                if (shooter == null || !shooter.isAlive()) return null;

                // Both the eye and a point one unit along the look vector are converted to world
                // coordinates before subtracting, so the direction follows whatever transform
                // getWorldPosition applies to the shooter.
                Vec3 eye = MianbaoMissileCompat.getWorldPosition(shooter, shooter.getEyePosition());
                Vec3 look = MianbaoMissileCompat.getWorldPosition(shooter,
                        shooter.getEyePosition().add(shooter.getLookAngle()))
                        .subtract(eye).normalize();
                Vec3 nextPoint = flight.position().add(flight.velocity());
                // The aim point lies on the line of sight at the eye's distance to the rocket's
                // next position plus 5 blocks. For example, a rocket 40 blocks out aims at a point
                // 45 blocks along the ray.
                return eye.add(look.scale(eye.distanceTo(nextPoint) + 5.0));
            }

            Entity target = null;
            double bestDistance = Double.POSITIVE_INFINITY;
            // Scans a cube extending 200 blocks each way from the rocket for entities of type path
            // "laserpoint_4" and keeps the one with the smallest squared distance. On ties the
            // first one found wins.
            for (Entity candidate : level.getEntities((Entity) null,
                    new AABB(flight.position(), flight.position()).inflate(200.0),
                    entity -> BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).getPath()
                            .equals("laserpoint_4"))) {
                double distance = candidate.position().distanceToSqr(flight.position());
                if (distance < bestDistance) {
                    target = candidate;
                    bestDistance = distance;
                }
            }
            return target == null ? null : target.position();
        }

        RocketSalvoPayload.State snapshot() {
            return new RocketSalvoPayload.State(id, type, flight.position(), flight.velocity(), flight.age(),
                    flight.firstDrag(), flight.drop());
        }
    }

    /**
     * At most 8 queued sweeps per rocket are resolved each tick, so a backlog drains over several
     * ticks.
     */
    private static final int MAX_COLLISION_CATCHUP = 8;
    /**
     * Every 20 game ticks all states in a level are sent; between those frames only new states and
     * guided states, every 5 ticks, are sent.
     */
    private static final int SYNC_INTERVAL = 20;
    /**
     * Keyed by the cancelled entity's UUID, which also serves as the rocket ID sent to clients.
     */
    private static final Map<UUID, State> ACTIVE = new HashMap<>();
    private static final Map<ServerLevel, RocketTerrainCache> TERRAIN = new IdentityHashMap<>();
    /**
     * IDs removed since the last sync, per level; sync drains each list.
     */
    private static final Map<ServerLevel, List<UUID>> REMOVED = new IdentityHashMap<>();

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        Entity entity = event.getEntity();
        if (event.getLevel().isClientSide() || !MianbaoRocketPodCompat.isRocket(entity)) return;
        // A rocket that re-joins with "CreateFireControlRocket" set is taken over without launch
        // context. Otherwise it is taken over only while the launch guard is active.
        boolean restoring = entity.getPersistentData().getBoolean("CreateFireControlRocket");
        if (!restoring && !FireControlMissileCommandGuard.isLaunching()) return;

        ControllerTracker.MianbaoRocketLaunch launch = restoring ? null
                : ControllerTracker.findMianbaoRocketLaunch(entity);
        if (!restoring && (launch == null || launch.controller().getLevel() == null)) return;
        ServerLevel root = MianbaoMissileCompat.getRootServerLevel(entity);
        if (root == null) return;
        // The entity is cancelled before the duplicate, capacity and finiteness checks, so a
        // rocket rejected by those checks is simply gone.
        event.setCanceled(true);
        if (ACTIVE.containsKey(entity.getUUID()) || !hasLaunchCapacity()) return;

        Vec3 position = MianbaoMissileCompat.getWorldPosition(entity);
        Vec3 velocity = MianbaoMissileCompat.getWorldVelocity(entity);
        // Carrier velocity at the muzzle is added when the entity has not had carrier motion
        // applied, or when Sable still reports a containing body for it.
        if (!restoring && (!entity.getPersistentData().getBoolean("MianbaoCarrierMotionApplied")
                || Sable.HELPER.getContaining(entity) != null)) {
            velocity = velocity.add(MianbaoRocketPodCompat.carrierVelocityAtMuzzle(
                    launch.controller().getLevel(), launch.pod()));
        }
        // Rejects non-finite vectors and speeds above 512 blocks per tick. Squared lengths are
        // compared, so no square root is needed.
        if (!finite(position) || !finite(velocity) || velocity.lengthSqr() > 512.0 * 512.0) return;

        // Restored rockets resume from their saved age, clamped to at least 0; new launches start
        // at 0.
        int startingAge = restoring ? Math.max(0, entity.getPersistentData().getInt("CreateFireControlRocketAge")) : 0;
        // These carrier bodies are passed to both hit checks and excluded by them, whether
        // restored from the entity or captured from the launch pod.
        Set<UUID> carrierBodies = launch == null ? com.ralnevan.stabilizedturret.content.controller.AircraftCarrierCollision.bodies(entity)
                : com.ralnevan.stabilizedturret.content.controller.AircraftCarrierCollision.capture(entity, root, launch.pod());
        double firstDrag = launch == null
                ? MianbaoRocketPodCompat.AIR_DRAG
                : MianbaoRocketPodCompat.firstTickDrag(launch.controller().getLevel(), launch.pod());
        ResourceLocation type = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        UUID shooter = entity instanceof Projectile projectile && projectile.getOwner() != null
                ? projectile.getOwner().getUUID() : null;
        // Gravity is 0.05 per tick unless the entity has no gravity.
        ACTIVE.put(entity.getUUID(), new State(root, entity.getUUID(), type, carrierBodies,
                new VirtualRocketFlight(position, velocity, startingAge, firstDrag,
                        MianbaoRocketPodCompat.flightDrop(entity),
                        entity.isNoGravity() ? 0.0 : 0.05,
                        MianbaoRocketPodCompat.isVisualGuidedRocket(type)),
                MianbaoRocketPodCompat.detonationProfile(entity), root.getGameTime(), shooter));

        if (launch != null) {
            // The pose supplier reads the live state on each call and returns null once the rocket
            // has left ACTIVE.
            AirborneWeaponViewHandler.launched(launch.controller(), entity.getUUID(), () -> {
                State state = ACTIVE.get(entity.getUUID());
                return state == null ? null : new AirborneWeaponViewHandler.Pose(
                        state.type, state.flight.position(), state.flight.velocity());
            });
        }
    }

    @SubscribeEvent
    public static void onServerTickPost(ServerTickEvent.Post event) {
        // Both maps are checked so that pending removals still reach clients after the last rocket
        // is gone.
        if (ACTIVE.isEmpty() && REMOVED.isEmpty()) return;
        Iterator<State> iterator = ACTIVE.values().iterator();
        while (iterator.hasNext()) {
            State state = iterator.next();
            long now = state.level.getGameTime();
            // New segments stop at age 300; after that only already queued sweeps are resolved.
            if (now > state.lastAdvanced && state.flight.age() < 300) {
                VirtualRocketFlight.Segment segment = state.flight.advance(state.guidanceTarget());
                SableMissileFuze.Contact structure = SableMissileFuze.firstBlockContact(
                        state.level, segment.from(), segment.to(), state.carrierBodies);
                Vec3 block = structure == null ? null : structure.position();
                // Entity hits use the segment's bounding box inflated by 0.30 and skip
                // non-pickable or carrier-ignored entities.
                EntityHitResult entity = ProjectileUtil.getEntityHitResult(state.level, null,
                        segment.from(), segment.to(), new AABB(segment.from(), segment.to()).inflate(0.30),
                        candidate -> candidate.isPickable()
                                && !com.ralnevan.stabilizedturret.content.controller.AircraftCarrierCollision
                                .ignoresEntity(candidate, state.carrierBodies));
                state.pending.add(new Sweep(segment, nearest(segment.from(), block,
                        entity == null ? null : entity.getLocation())));
                state.lastAdvanced = now;
            }

            // Terrain caches are created lazily, one per level, and live until server stop.
            RocketTerrainCache terrain = TERRAIN.computeIfAbsent(state.level, RocketTerrainCache::new);
            Vec3 impact = null;
            // Sweeps are consumed oldest first. A sweep whose chunk is not ready stops the loop so
            // order is kept. For example, a terrain hit 5 blocks from the segment start loses to a
            // live hit at 3 blocks.
            for (int i = 0; i < MAX_COLLISION_CATCHUP && !state.pending.isEmpty(); i++) {
                Sweep sweep = state.pending.peek();
                RocketTerrainCache.Contact contact = terrain.sweep(sweep.segment.from(), sweep.segment.to());
                if (!contact.ready()) break; // Preserve path and retry once this chunk has been decoded.
                state.pending.remove();
                impact = nearest(sweep.segment.from(), contact.hit(), sweep.liveHit);
                if (impact != null) break;
            }
            if (impact != null) {
                MianbaoDeferredDetonation.detonateVirtualRocket(state.level, state.id, impact, state.profile);
                // The cache is invalidated at the impact point so later sweeps re-read terrain
                // there instead of using cached data.
                terrain.invalidate(impact);
                remove(state, iterator);
            } else if (state.flight.age() >= 300
                    && (state.pending.isEmpty() || now - state.bornAt >= 300 + MAX_TERRAIN_WAIT_TICKS)) {
                // After normal flight expiry, pending sweeps get only a bounded wait for their chunks,
                // so a missing or very slow chunk cannot pin the state forever.
                remove(state, iterator);
            }
        }
        // Every level is synced, including levels without states, so buffered removals are
        // flushed.
        for (ServerLevel level : event.getServer().getAllLevels()) sync(level);
    }

    /**
     * The ID is recorded for clients before the entry is dropped. Removal goes through the
     * caller's iterator so the loop over ACTIVE can continue.
     */
    private static void remove(State state, Iterator<State> iterator) {
        REMOVED.computeIfAbsent(state.level, ignored -> new ArrayList<>()).add(state.id);
        iterator.remove();
    }

    /**
     * A level is skipped only if no rocket is active anywhere and it has no pending removals.
     */
    private static void sync(ServerLevel level) {
        if (ACTIVE.isEmpty() && !REMOVED.containsKey(level)) return;
        long gameTime = level.getGameTime();
        boolean fullFrame = Math.floorMod(gameTime, SYNC_INTERVAL) == 0;
        List<State> changed = ACTIVE.values().stream()
                .filter(state -> state.level == level && (fullFrame || state.unsent
                        || state.guided && gameTime % 5L == 0L))
                .toList();
        // The removal list is taken out here whether or not any player ends up receiving it.
        List<UUID> removed = REMOVED.remove(level);
        if (removed == null) removed = List.of();
        if (changed.isEmpty() && removed.isEmpty()) return;

        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            if (MianbaoMissileCompat.getRootServerLevel(player) != level) continue;
            Vec3 eye = MianbaoMissileCompat.getWorldPosition(player);
            // 4E08 is a squared distance, which is a 20,000-block radius around the player's world
            // position.
            List<RocketSalvoPayload.State> nearby = changed.stream()
                    .filter(state -> state.flight.position().distanceToSqr(eye)
                            <= 4E08)
                    .map(State::snapshot)
                    .toList();
            if (!nearby.isEmpty() || !removed.isEmpty()) {
                PacketDistributor.sendToPlayer(player, new RocketSalvoPayload(level.dimension().location(),
                        gameTime, nearby, removed));
            }
        }
        // States are marked sent after this pass even if no player was in range.
        changed.forEach(state -> state.unsent = false);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        ACTIVE.clear();
        TERRAIN.clear();
        REMOVED.clear();
    }

    /**
     * Returns the non-null point nearer to origin, with ties going to first. For example, with
     * first 3 blocks away and second 5 blocks away, first is returned. Returns null only when both
     * are null.
     */
    static Vec3 nearest(Vec3 origin, Vec3 first, Vec3 second) {
        return first == null ? second : second == null || origin.distanceToSqr(first) <= origin.distanceToSqr(second)
                ? first : second;
    }

    private static boolean finite(Vec3 vector) {
        return Double.isFinite(vector.x) && Double.isFinite(vector.y) && Double.isFinite(vector.z);
    }

    private MianbaoRocketPodProjectileHandler() {}
}
