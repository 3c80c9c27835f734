/*
 * Runs dropped bombs as server-side simulations instead of letting the bomb entities enter the
 * world. Bomb entities that appear during a bomb launch, or while a tracked bomb's effect is
 * running, are canceled on join and kept in ACTIVE, each with a VirtualBombFlight. Each server
 * tick moves every flight one step, records block and entity contacts along that step, then checks
 * the step against a per-level terrain cache before calling the bomb's own hit or in-flight
 * procedures through reflection. Removals and periodic flight snapshots are sent to players in the
 * same root level as BombFlightPayload packets.
 */
package com.ralnevan.stabilizedturret.content.controller;

import com.ralnevan.stabilizedturret.StabilizedTurret;
import com.ralnevan.stabilizedturret.network.BombFlightPayload;

import dev.ryanhcode.sable.Sable;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "create_fire_control")
public final class MianbaoBombProjectileHandler {
    /**
     * Tracked bombs by entity UUID, in the order they were added; capped at 256 entries by join
     * and by the slot count in hasLaunchCapacity.
     */
    private static final Map<UUID, State> ACTIVE = new LinkedHashMap<>();
    /**
     * One terrain cache per level, created on first use in tick and kept until the server stops.
     */
    private static final Map<ServerLevel, RocketTerrainCache> TERRAIN = new IdentityHashMap<>();
    /**
     * UUIDs removed since the last sync, grouped by level; sync takes each list out of the map
     * once it has sent it.
     */
    private static final Map<ServerLevel, List<UUID>> REMOVED = new IdentityHashMap<>();
    /**
     * Reflected procedure methods, keyed by procedure name, so each class is looked up only once.
     */
    private static final Map<String, Method> EFFECTS = new HashMap<>();
    /**
     * Holds the bomb whose procedure is running on this thread, so join can adopt entities that
     * procedure spawns; each caller restores the previous value afterwards.
     */
    private static final ThreadLocal<State> EFFECT_SOURCE = new ThreadLocal<>();

    /**
     * One flight step waiting for terrain confirmation: liveHit is the nearer of the block and
     * entity contacts found when the step was made, and entity is set only when that nearer
     * contact was the entity.
     */
    private record Sweep(VirtualBombFlight.Segment segment, Vec3 liveHit, Entity entity) {
    }

    private MianbaoBombProjectileHandler() {
    }

    public static int activeBombCount() {
        return ACTIVE.size();
    }

    /**
     * Tracks an already-spawned entity as a bomb with no carrier, tagging its persistent data;
     * returns false when the type is not a known bomb weapon or the 256 slots would overflow. The
     * join is not canceled here.
     */
    static boolean adoptMathematicalCruiseChild(ServerLevel root, Entity bomb) {
        var id = BuiltInRegistries.ENTITY_TYPE.getKey(bomb.getType());
        var type = MianbaoBombCompat.entityWeapon(id);
        if (type == null || !hasLaunchCapacity(type)) return false;
        bomb.getPersistentData().putBoolean("CreateFireControlCruiseClusterWarhead", true);
        ACTIVE.put(bomb.getUUID(), new State(
                root, bomb, id, type, null, bomb.position(), bomb.getDeltaMovement()));
        return true;
    }

    /**
     * Returns null for an id that is not tracked.
     */
    static BombFlightPayload.State snapshot(UUID id) {
        var state = ACTIVE.get(id);
        return state == null ? null : state.snapshot();
    }

    /**
     * Counts one slot per tracked bomb plus the child slots it still holds. Example: 10 plain
     * bombs in flight plus a new cluster bomb gives 10 + 21 = 31, which fits under 256.
     */
    public static boolean hasLaunchCapacity(MianbaoAircraftCompat.WeaponType type) {
        // Bombs that split into submunitions reserve slots for their children up front.
        int needed = 1 + (type == MianbaoAircraftCompat.WeaponType.CLUSTER_BOMB ? 20
                : type == MianbaoAircraftCompat.WeaponType.WHITE_PHOSPHORUS_BOMB ? 12 : 0);
        int reserved = ACTIVE.values().stream().mapToInt(value -> 1 + value.reserved).sum();
        return reserved + needed <= 256;
    }

    /**
     * Runs at LOWEST priority so it sees the join after other handlers.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void join(EntityJoinLevelEvent event) {
        // Chunk loads bring back saved entities; only newly spawned ones are taken over.
        if (event.getLevel().isClientSide() || event.loadedFromDisk()) return;
        var entity = event.getEntity();
        var id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        var type = MianbaoBombCompat.entityWeapon(id);
        if (type == null) return;
        var launch = MianbaoBombCompat.currentLaunch();
        var parent = EFFECT_SOURCE.get();
        // Only bombs spawned during a launch or by a tracked bomb's procedure are handled; any
        // other bomb joins the world as normal.
        if (launch == null && parent == null) return;
        var root = MianbaoMissileCompat.getRootServerLevel(entity);
        if (root == null) return;
        // From here on the entity never enters the level, so a bomb rejected by the checks below
        // is simply dropped.
        event.setCanceled(true);
        if (ACTIVE.containsKey(entity.getUUID()) || ACTIVE.size() >= 256) return;

        var position = MianbaoMissileCompat.getWorldPosition(entity);
        var velocity = MianbaoMissileCompat.getWorldVelocity(entity);
        // Children of a tracked bomb inherit its carrier; a launched bomb takes the sub-level id
        // of the launch binding.
        UUID carrier = parent == null ? launch.binding().subLevelId() : parent.carrier;
        if (parent == null) {
            // Carrier motion is added only when it has not already been applied to the entity, or
            // when the entity still sits inside a sub-level.
            boolean relative = entity.getPersistentData().getBoolean("MianbaoCarrierMotionApplied")
                    && Sable.HELPER.getContaining(entity) == null;
            if (!relative) {
                var localPoint = MianbaoBombCompat.localReleasePoint(
                        launch.pos(), launch.level().getBlockState(launch.pos()));
                velocity = velocity.add(MianbaoAircraftCompat.carrierVelocityAtPoint(
                        launch.level(), launch.binding(), localPoint));
            }
            // Copies the launch settings into the bomb's persistent data, where target() and
            // coordinates() later read them.
            entity.getPersistentData().merge(launch.settings().copy());
        }
        // 262,144 is 512 squared, so a bomb faster than 512 blocks per tick is dropped.
        if (!MianbaoBombBallistics.finite(position) || !MianbaoBombBallistics.finite(velocity)
                || velocity.lengthSqr() > 262_144.0) return;

        entity.setPos(position);
        entity.setDeltaMovement(velocity);
        ACTIVE.put(entity.getUUID(), new State(root, entity, id, type, carrier, position, velocity));
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        var laserCache = new IdentityHashMap<ServerLevel, List<Vec3>>();
        // Iterates over a copy because remove changes ACTIVE while the loop runs.
        for (var state : List.copyOf(ACTIVE.values())) {
            if (state.source.isRemoved()) {
                remove(state);
                continue;
            }
            long now = state.level.getGameTime();
            var terrain = TERRAIN.computeIfAbsent(state.level, RocketTerrainCache::new);
            // Advances at most once per game tick per bomb; State sets lastAdvanced to the
            // creation tick, so the first step comes on the next tick.
            if (now > state.lastAdvanced && !expired(state)) {
                // The laser and water checks use the predicted end of this step, not the current
                // position.
                var nextPosition = state.flight.position().add(state.flight.velocity());
                state.lasers = selectLaser(state, nextPosition, laserCache);
                boolean water = terrain.inWater(nextPosition);
                // A change between water and air marks the bomb for sending at the next sync.
                if (water != state.water) state.unsent = true;
                state.water = water;
                var segment = state.flight.advance(
                        state.coordinates(), state.target(), state.lasers, water);
                // Ignore the carrier's own structure for the first ticks after release.
                var block = SableMissileFuze.firstBlockContact(state.level, segment.from(), segment.to(),
                        state.carrier != null && segment.age() <= 10
                                ? Set.of(state.carrier) : Set.of());
                // Ray against pickable, living entities in the step's box grown by 0.3, skipping
                // the projectile's owner.
                var raw = ProjectileUtil.getEntityHitResult(
                        state.level, null, segment.from(), segment.to(),
                        new AABB(segment.from(), segment.to()).inflate(0.3),
                        candidate -> candidate.isPickable() && candidate.isAlive()
                                && !(state.source instanceof Projectile projectile
                                && candidate == projectile.getOwner()));
                var blockPoint = block == null ? null : block.position();
                var entityPoint = raw == null ? null : raw.getLocation();
                var liveHit = MianbaoRocketPodProjectileHandler.nearest(
                        segment.from(), blockPoint, entityPoint);
                // Contacts found now are only queued; terrain confirmation below decides which one
                // counts.
                state.pending.add(new Sweep(segment, liveHit,
                        liveHit != null && liveHit == entityPoint ? raw.getEntity() : null));
                state.lastAdvanced = now;
            }
            boolean terrainContact = false;
            // Works through at most 8 queued steps per tick and stops at the first one the terrain
            // cache cannot answer yet, so steps are always handled in order.
            for (int processed = 0; processed < 8 && !state.pending.isEmpty(); processed++) {
                var pending = state.pending.peek();
                var contact = terrain.sweep(pending.segment.from(), pending.segment.to());
                if (!contact.ready()) break;
                state.pending.remove();
                var selected = MianbaoRocketPodProjectileHandler.nearest(
                        pending.segment.from(), contact.hit(), pending.liveHit);
                // Identity check: the entity hit counts only when nearest returned the live
                // contact itself rather than the terrain hit.
                boolean entityHit = selected != null && selected == pending.liveHit;
                try {
                    if (selected != null) {
                        nativeImpact(state, selected, entityHit ? pending.entity : null, pending.segment);
                        terrain.invalidate(selected);
                        terrainContact = true;
                        break;
                    }
                    // False means the effect needs terrain that is not ready; the step goes back
                    // to the front of the queue and is retried next tick.
                    if (!nativeFlightEffects(state, pending.segment, terrain)) {
                        state.pending.addFirst(pending);
                        break;
                    }
                    // A procedure may discard the bomb itself, which ends tracking.
                    if (state.source.isRemoved()) {
                        terrainContact = true;
                        break;
                    }
                } catch (ReflectiveOperationException | RuntimeException exception) {
                    StabilizedTurret.LOGGER.error(
                            "Unable to apply native bomb effect for {}", state.entityType, exception);
                    terrainContact = true;
                    break;
                }
            }
            // Reads as terrainContact or (expired and ...): an expired bomb is kept until its
            // queue drains, but no later than 1,240 ticks after it was tracked.
            if (terrainContact || expired(state)
                    && (state.pending.isEmpty() || now - state.bornAt > 1_240L)) {
                remove(state);
            }
        }
        // Every level is synced each tick, including levels with no bombs, so that queued removals
        // are still sent.
        for (var level : event.getServer().getAllLevels()) sync(level);
    }

    /**
     * Returns at most one point: the nearest live laser point within 300 blocks on each axis. Only
     * laser bombs, and JDAM bombs not in coordinate mode, use lasers.
     */
    private static List<Vec3> selectLaser(
            State state, Vec3 position, Map<ServerLevel, List<Vec3>> cache) {
        if (state.type != MianbaoAircraftCompat.WeaponType.LASER_BOMB
                && (state.type != MianbaoAircraftCompat.WeaponType.JDAM_BOMB
                || state.coordinates())) return List.of();
        // The per-level list of laser points is built once per tick and shared by all bombs in
        // that level.
        var lasers = cache.computeIfAbsent(state.level, level -> {
            var values = new ArrayList<Vec3>();
            for (var entity : level.getAllEntities()) {
                if (entity.isAlive() && BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType())
                        .equals(ResourceLocation.fromNamespaceAndPath(
                                "mianbaos_modernwarfare", "laserpoint_4"))) {
                    values.add(entity.position());
                }
            }
            return values;
        });
        Vec3 nearest = null;
        double nearestDistance = Double.POSITIVE_INFINITY;
        for (var target : lasers) {
            var delta = target.subtract(position);
            if (Math.abs(delta.x) > 300.0 || Math.abs(delta.y) > 300.0
                    || Math.abs(delta.z) > 300.0) continue;
            double distance = delta.lengthSqr();
            if (distance < nearestDistance) {
                nearest = target;
                nearestDistance = distance;
            }
        }
        return nearest == null ? List.of() : List.of(nearest);
    }

    /**
     * Runs the bomb's scripted mid-flight procedure for this step, if any. Returns false only when
     * an earth penetrator's look-ahead terrain is not ready.
     */
    private static boolean nativeFlightEffects(
            State state, VirtualBombFlight.Segment segment, RocketTerrainCache terrain)
            throws ReflectiveOperationException {
        String path = state.entityType.getPath();
        String procedure = null;
        // At age 30 the cluster bomb releases its children, which take their own slots, so its 20
        // reserved slots are freed.
        if (path.equals("clusterbombtanshe") && segment.age() == 30) {
            state.reserved = 0;
            procedure = "Cluster_bomb_change";
        }
        // The trail procedure runs at ages 30 and 31, and 6 of the 12 reserved slots are freed at
        // age 30.
        if (path.equals("white_phosphorusbombtanshe")
                && (segment.age() == 30 || segment.age() == 31)) {
            if (segment.age() == 30) state.reserved -= 6;
            procedure = "White_phosphorus_bomb_tanshe_trail";
        }
        // The penetrator keeps digging after age 20 while the first of the two persistent doubles
        // read here is below the second.
        if (state.type == MianbaoAircraftCompat.WeaponType.EARTH_PENETRATOR_BOMB
                && segment.age() > 20
                && state.source.getPersistentData().getDouble("钻地")
                < state.source.getPersistentData().getDouble("深度")) {
            // Looks one step ahead, using the same drag factor as positionSource.
            var ahead = segment.to().add(segment.incoming().scale(segment.water() ? 0.6f : 0.99f));
            var hit = terrain.sweep(segment.to(), ahead);
            if (!hit.ready()) return false;
            // Chunks within 4 blocks of the look-ahead are loaded before the procedure runs there.
            if (hit.hit() != null && !loadedAround(state.level, segment.to(), ahead, 4)) {
                forEachChunk(segment.to(), ahead, 4,
                        (x, z) -> state.level.getChunk(x, z));
            }
            if (hit.hit() != null) procedure = "Earthpenetratorbombtrail";
        }
        if (procedure == null) return true;
        positionSource(state, segment.to(), segment);
        // The procedure sees age minus 1 in both counters.
        state.source.getPersistentData().putDouble("time", segment.age() - 1);
        state.source.getPersistentData().putDouble("gotime", segment.age() - 1);
        var previous = EFFECT_SOURCE.get();
        EFFECT_SOURCE.set(state);
        // The static execute method is invoked with the level, the step's end point and the bomb
        // entity.
        try (var ignored = FireControlMissileCommandGuard.enter()) {
            var method = EFFECTS.get(procedure);
            if (method == null) {
                method = Class.forName("net.mcreator.myfirstmod.procedures."
                        + procedure + "Procedure").getMethod(
                        "execute", LevelAccessor.class, double.class, double.class,
                        double.class, Entity.class);
                EFFECTS.put(procedure, method);
            }
            var point = segment.to();
            method.invoke(null, state.level, point.x, point.y, point.z, state.source);
            // The penetrator procedure can change blocks at the point, so cached terrain there is
            // dropped.
            if (state.type == MianbaoAircraftCompat.WeaponType.EARTH_PENETRATOR_BOMB) {
                terrain.invalidate(point);
            }
            return true;
        } finally {
            // Restores any outer bomb's context so nested procedures do not clear it.
            if (previous == null) EFFECT_SOURCE.remove();
            else EFFECT_SOURCE.set(previous);
        }
    }

    /**
     * Calls the bomb entity's own hit handler at the chosen point and frees all of its reserved
     * slots.
     */
    private static void nativeImpact(
            State state, Vec3 point, Entity entity, VirtualBombFlight.Segment segment)
            throws ReflectiveOperationException {
        positionSource(state, point, segment);
        // Overrides the drag-scaled velocity set by positionSource with the full incoming
        // velocity.
        state.source.setDeltaMovement(segment.incoming());
        state.reserved = 0;
        var previous = EFFECT_SOURCE.get();
        EFFECT_SOURCE.set(state);
        try (var ignored = FireControlMissileCommandGuard.enter()) {
            if (entity != null) {
                state.source.getClass().getMethod(
                        "onHitEntity", EntityHitResult.class)
                        .invoke(state.source, new EntityHitResult(entity, point));
            } else {
                // The face is the axis most opposite to the flight direction, and the block
                // position is nudged 1e-5 along that direction so a point on a block boundary
                // falls inside the struck block. Example: incoming (0, -2, 0) at y = 64.0 gives
                // face UP and block y 63.
                state.source.getClass().getMethod(
                        "onHitBlock", BlockHitResult.class)
                        .invoke(state.source, new BlockHitResult(point,
                                Direction.getNearest(-segment.incoming().x,
                                        -segment.incoming().y, -segment.incoming().z),
                                BlockPos.containing(point.add(segment.incoming().normalize()
                                        .scale(1.0E-5))), false));
            }
        } finally {
            if (previous == null) EFFECT_SOURCE.remove();
            else EFFECT_SOURCE.set(previous);
        }
    }

    /**
     * Moves the bomb entity to the simulated point before a procedure reads it; velocity is scaled
     * by 0.6 in water and 0.99 otherwise.
     */
    private static void positionSource(State state, Vec3 point, VirtualBombFlight.Segment segment) {
        state.source.setPos(point);
        state.source.setDeltaMovement(
                segment.incoming().scale(segment.water() ? 0.6f : 0.99f));
        // Procedures that read tickCount see the flight age.
        state.source.tickCount = segment.age();
    }

    /**
     * True only when every chunk in the box is already loaded; getChunkNow does not load chunks.
     * The one-element array lets the lambda change the result.
     */
    private static boolean loadedAround(ServerLevel level, Vec3 a, Vec3 b, int margin) {
        boolean[] ready = {true};
        forEachChunk(a, b, margin, (x, z) -> {
            if (level.getChunkSource().getChunkNow(x, z) == null) ready[0] = false;
        });
        return ready[0];
    }

    /**
     * Visits every chunk column touched by the box around a and b grown by margin blocks. Example:
     * x from 10 to 40 with margin 4 floors to 6 and 44, which gives chunk x 0 to 2.
     */
    private static void forEachChunk(Vec3 a, Vec3 b, int margin,
                                     BiConsumer<Integer, Integer> action) {
        int minX = Mth.floor(Math.min(a.x, b.x) - margin) >> 4;
        int maxX = Mth.floor(Math.max(a.x, b.x) + margin) >> 4;
        int minZ = Mth.floor(Math.min(a.z, b.z) - margin) >> 4;
        int maxZ = Mth.floor(Math.max(a.z, b.z) + margin) >> 4;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) action.accept(x, z);
        }
    }

    /**
     * 16,777,216 is 4,096 squared, so flights over 4,096 blocks from their origin expire, as do
     * flights past 1,200 ticks, below the build floor by 64, or outside the world border.
     */
    private static boolean expired(State state) {
        return state.flight.age() >= 1_200
                || !MianbaoBombBallistics.finite(state.flight.position())
                || state.flight.position().distanceToSqr(state.origin) > 16_777_216.0
                || state.flight.position().y < state.level.getMinBuildHeight() - 64
                || !state.level.getWorldBorder().isWithinBounds(state.flight.position());
    }

    private static void remove(State state) {
        ACTIVE.remove(state.source.getUUID());
        // The entity is discarded even though it never joined, which also ends any tracking done
        // by other code that checks isRemoved.
        state.source.discard();
        REMOVED.computeIfAbsent(state.level, ignored -> new ArrayList<>())
                .add(state.source.getUUID());
    }

    /**
     * Sends a level's changed bombs, its regular refresh snapshots and its queued removals to
     * players whose root level is this level.
     */
    private static void sync(ServerLevel level) {
        long now = level.getGameTime();
        // A bomb is sent when marked unsent, on every 20th tick, or on every 5th tick for guided
        // types.
        var states = ACTIVE.values().stream()
                .filter(state -> state.level == level && (state.unsent || now % 20 == 0
                        || (MianbaoBombBallistics.guided(state.type) && now % 5 == 0)))
                .toList();
        var removed = REMOVED.remove(level);
        if (removed == null) removed = List.of();
        if (states.isEmpty() && removed.isEmpty()) return;
        for (var player : level.getServer().getPlayerList().getPlayers()) {
            if (MianbaoMissileCompat.getRootServerLevel(player) != level) continue;
            var viewer = MianbaoMissileCompat.getWorldPosition(player);
            // 400,000,000 is 20,000 squared, so each player gets bombs within 20,000 blocks.
            var visible = states.stream()
                    .filter(state -> state.flight.position().distanceToSqr(viewer) < 400_000_000.0)
                    .map(State::snapshot)
                    .toList();
            // Removed ids go out in batches of 256; visible states only ride with the first batch.
            for (int offset = 0; offset < Math.max(1, removed.size()); offset += 256) {
                // The loop runs once even with no removals so that visible states still go out.
                // Example: 300 removals send 256 ids with the states, then 44 ids.
                var chunk = removed.subList(offset, Math.min(removed.size(), offset + 256));
                if (offset == 0 && !visible.isEmpty() || !chunk.isEmpty()) {
                    PacketDistributor.sendToPlayer(player, new BombFlightPayload(
                            level.dimension().location(), now,
                            offset == 0 ? visible : List.of(), chunk));
                }
            }
        }
        // The flags are cleared for all selected bombs, including ones no player was close enough
        // to receive.
        states.forEach(state -> state.unsent = false);
    }

    /**
     * Clears all static tracking so a later server in the same process starts empty.
     */
    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        ACTIVE.clear();
        TERRAIN.clear();
        REMOVED.clear();
        EFFECT_SOURCE.remove();
    }

    /**
     * Per-bomb simulation state; the entity is kept off the level and is only moved into place
     * when a procedure or hit handler runs.
     */
    private static final class State {
        final ServerLevel level;
        final Entity source;
        final ResourceLocation entityType;
        final MianbaoAircraftCompat.WeaponType type;
        final UUID carrier;
        final Vec3 origin;
        final VirtualBombFlight flight;
        final long bornAt;
        final ArrayDeque<Sweep> pending = new ArrayDeque<>();
        List<Vec3> lasers = List.of();
        long lastAdvanced;
        /**
         * Child slots still held, counted by hasLaunchCapacity; starts at 20 or 12 for the
         * splitting bombs and drops as they release children.
         */
        int reserved;
        /**
         * Starts true so a new bomb is sent at the first sync.
         */
        boolean unsent = true;
        boolean water;

        State(ServerLevel level, Entity source, ResourceLocation entityType,
              MianbaoAircraftCompat.WeaponType type, UUID carrier, Vec3 position,
              Vec3 velocity) {
            this.level = level;
            this.source = source;
            this.entityType = entityType;
            this.type = type;
            this.carrier = carrier;
            this.origin = position;
            this.flight = new VirtualBombFlight(type, position, velocity, 0);
            bornAt = lastAdvanced = level.getGameTime();
            reserved = entityType.getPath().equals("clusterbombtanshe") ? 20
                    : entityType.getPath().equals("white_phosphorusbombtanshe") ? 12 : 0;
        }

        /**
         * Reads a flag from the bomb's persistent data; when true, guidance uses the stored target
         * and lasers are not searched.
         */
        boolean coordinates() {
            return source.getPersistentData().getBoolean("坐标模式");
        }

        /**
         * Missing keys read as 0.0, so an unset target is the world origin.
         */
        Vec3 target() {
            var data = source.getPersistentData();
            return new Vec3(data.getDouble("target_x"), data.getDouble("target_y"),
                    data.getDouble("target_z"));
        }

        /**
         * Copies the current flight into the packet form sent to clients and returned by the
         * static snapshot.
         */
        BombFlightPayload.State snapshot() {
            return new BombFlightPayload.State(
                    source.getUUID(), entityType, flight.position(), flight.velocity(), flight.age(),
                    coordinates(), target(), lasers, water);
        }
    }
}
