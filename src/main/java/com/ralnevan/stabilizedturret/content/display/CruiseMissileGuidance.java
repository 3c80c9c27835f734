/*
 * Steers server-side cruise missiles launched through a connected display and holds chunks for
 * their flight and impact. armNext stores one pending request, and the next matching missile that
 * spawns within two ticks is adopted into GUIDED with its own State. Each Pre tick repairs
 * non-finite motion. Each Post tick ages every missile, resolves its target, detonates it when it
 * crosses the target, and otherwise blends native flight with bounded steering along a planned arc
 * or a low-altitude profile, moving chunk tickets along the path. Each impact reservation holds a
 * chunk ring around the target and announces it to distant players. External calls then begin the
 * impact lifecycle, report changed chunks and mark destruction complete; the changed chunks are
 * resent under a per-tick budget, and the ring is released once the visual deadline passes.
 */
package com.ralnevan.stabilizedturret.content.display;

import com.ralnevan.stabilizedturret.StabilizedTurret;
import com.ralnevan.stabilizedturret.content.controller.BindingRef;
import com.ralnevan.stabilizedturret.content.controller.GuidedMissileMode;
import com.ralnevan.stabilizedturret.content.controller.MathematicalMissileManager;
import com.ralnevan.stabilizedturret.content.controller.MianbaoCruiseMissileCompat;
import com.ralnevan.stabilizedturret.content.controller.MianbaoCruiseMissileCompat.Type;
import com.ralnevan.stabilizedturret.content.controller.MianbaoMissileCompat;
import com.ralnevan.stabilizedturret.content.controller.MianbaoMissileEffects;
import com.ralnevan.stabilizedturret.content.controller.MianbaoMissileRemoteSync;
import com.ralnevan.stabilizedturret.content.iff.FireControlMissileOwnership;
import com.ralnevan.stabilizedturret.network.MissileImpactRegionPayload;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

@EventBusSubscriber(modid = "create_fire_control")
public final class CruiseMissileGuidance {
    /**
     * At 20 ticks per second this is 60 seconds; onTick detonates any guided missile that reaches
     * this age, retaining its impact chunks.
     */
    private static final int MAX_LIFETIME_TICKS = 1200;
    /**
     * Nuclear types may neither detonate by crossing the target nor count a discard as a native
     * detonation until they have flown this many ticks.
     */
    private static final int MIN_NUCLEAR_IMPACT_FLIGHT_TICKS = 20;
    /**
     * speedAtAge returns the launch speed unchanged up to and including this age.
     */
    private static final int ENGINE_IGNITION_TICK = 10;
    /**
     * Vertically launched ground types begin steering exactly at this age; other vertical launches
     * begin at this age at the latest.
     */
    private static final int GUIDANCE_START_TICK = 50;
    /**
     * A vertical launch that is not a ground type may turn early once it is this many blocks above
     * its launch height, or at target height if that is higher.
     */
    private static final double MIN_VERTICAL_TURN_CLIMB = 32.0;
    /**
     * Thrust ramps linearly over this many ticks after ignition, so full speed is reached at age
     * 210.
     */
    private static final int ACCELERATION_TICKS = 200;
    /**
     * Speed cap in blocks per tick for types that are not ground-launch types; the ground-launch
     * cap below is exactly twice this value.
     */
    private static final double MACH_1_SPEED = 17.015;
    private static final double GROUND_VLS_MAX_SPEED = 34.03;
    /**
     * Added above the higher of launch and target height to form the arc ceiling, which
     * flightCeiling then caps at build height plus 48.
     */
    private static final double MAX_ARC_HEIGHT = 200.0;
    /**
     * Per-tick turn limit while following the mid-course arc, 2.25 degrees; terminal guidance may
     * turn 3.5 degrees per tick.
     */
    private static final double MAX_STEER = Math.toRadians(4.5 / 2.0);
    private static final double TERMINAL_MAX_STEER = Math.toRadians(3.5);
    /**
     * Terminal guidance also starts when the target is within 40 ticks of flight at the scheduled
     * speed, whichever distance is larger.
     */
    private static final double TERMINAL_GUIDANCE_DISTANCE = 1_200.0;
    /**
     * Lower bound of the crossing radius; the radius actually used is max(12, 0.9 × speed), so at
     * 34.03 blocks per tick it is about 30.6 blocks.
     */
    private static final double TERMINAL_TARGET_RADIUS = 12.0;
    /**
     * Both ticket types are keyed by missile UUID, so the tickets of different missiles stay
     * separate and each one can be removed by its owner.
     */
    private static final TicketType<UUID> TICKET =
            TicketType.create("create_fire_control_cruise_missile", UUID::compareTo);
    private static final TicketType<UUID> IMPACT_TICKET =
            TicketType.create("create_fire_control_cruise_impact", UUID::compareTo);
    /**
     * With the extra ring below, a held impact area is 27 × 27 = 729 chunks centred on the impact
     * chunk.
     */
    private static final int IMPACT_CHUNK_RADIUS = 12;
    /** Chunk radius of the ring held and announced around an impact. */
    private static final int IMPACT_LOAD_RADIUS = IMPACT_CHUNK_RADIUS + 1;
    /**
     * At three new tickets per call, ticketing a full 729-chunk ring takes 243 calls to
     * issueTickets.
     */
    private static final int IMPACT_TICKETS_PER_TICK = 3;
    /** Final chunk packets sent across all retained impacts per Post tick. */
    private static final int IMPACT_FINAL_CHUNKS_PER_TICK = 2;
    /**
     * Block radius around the impact block within which completeNativeNuclearImpactDestruction
     * marks ring chunks dirty.
     */
    private static final int NATIVE_NUCLEAR_TERRAIN_RADIUS = 170;
    /**
     * Squared horizontal distance of 20,000 blocks; players farther from the impact centre get no
     * region announcement.
     */
    private static final double IMPACT_VIEWER_DISTANCE_SQR = 20_000.0 * 20_000.0;
    /** Impact chunks are preloaded once the target is within this many ticks of flight. */
    private static final int IMPACT_PRELOAD_TICKS = 60;
    /** Strong identity map: a loaded guided missile is never reclaimed by GC. */
    private static final Map<Entity, State> GUIDED = new IdentityHashMap<>();
    /**
     * Reservations serviced on each Post tick by tickRetainedImpactChunks, compared by identity,
     * until finished or released.
     */
    private static final Set<ImpactChunkReservation> RETAINED_IMPACTS =
            Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Lets the public impact callbacks find a reservation by missile UUID after the missile itself
     * has left GUIDED.
     */
    private static final Map<UUID, ImpactChunkReservation> IMPACTS_BY_MISSILE = new HashMap<>();
    /**
     * A single slot: a second armNext before adoption replaces the first request, and adoption or
     * onStop clears it.
     */
    @Nullable
    private static Pending pending;

    /**
     * Arms the next valid Mianbao cruise missile spawned by {@code display}.
     */
    public static void armNext(
            ConnectedDisplayBlockEntity display,
            BindingRef launcher,
            Type type,
            @Nullable ConnectedDisplayBlockEntity.TargetKey targetKey,
            @Nullable Vec3 fixedPoint,
            Vec3 initialTarget) {
        // The launcher's direction becomes the missile's initial heading; a non-finite or
        // near-zero vector (length squared below 1e-8) falls back to straight up.
        Vec3 launchDirection = MianbaoCruiseMissileCompat.getLaunchDirection(
                display.getLevel(), launcher
        );
        if (!isFinite(launchDirection) || launchDirection.lengthSqr() < 0.000_000_01) {
            launchDirection = new Vec3(0.0, 1.0, 0.0);
        }
        // armedAt is Long.MIN_VALUE when the display has no level; adoptPending then never accepts
        // the request, because levelTime reports an invalid clock for the same case.
        pending = new Pending(
                display,
                launcher,
                type,
                targetKey,
                fixedPoint,
                initialTarget,
                launchDirection.normalize(),
                display.getLevel() == null ? Long.MIN_VALUE : display.getLevel().getGameTime()
        );
    }

    /**
     * Compares the display by reference, so one display cannot cancel a request armed by another.
     */
    public static void cancelNext(ConnectedDisplayBlockEntity display) {
        if (pending != null && pending.display == display) {
            pending = null;
        }
    }

    public static boolean hasAnyGuidedMissile() {
        return !GUIDED.isEmpty();
    }

    /**
     * Claims a cluster warhead that appears near a live guided cluster cruise missile.
     */
    public static boolean adoptClusterWarhead(Entity warhead) {
        // Only tags the warhead and returns true; the warhead is not added to GUIDED. A match
        // needs a live GROUND_CLUSTER guided missile within 16 blocks (256 is 16 squared), and the
        // first match in map order wins.
        if (warhead == null || warhead.level().isClientSide()) {
            return false;
        }
        Vec3 position = MianbaoMissileCompat.getWorldPosition(warhead);
        for (Map.Entry<Entity, State> entry : GUIDED.entrySet()) {
            Entity missile = entry.getKey();
            State state = entry.getValue();
            if (state.type != Type.GROUND_CLUSTER
                    || missile.isRemoved()
                    || !missile.isAlive()
                    || MianbaoMissileCompat.getWorldPosition(missile)
                    .distanceToSqr(position) > 256.0) {
                continue;
            }
            warhead.getPersistentData().putBoolean("CreateFireControlCruiseClusterWarhead", true);
            return true;
        }
        return false;
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Spawns seen through the join event must also pass the spawn-distance check against the
        // launcher.
        if (event.getLevel().isClientSide()) {
            return;
        }
        adoptPending(event.getEntity(), true);
    }

    /** Immediate ownership for a direct native-method cruise launch. */
    public static void adoptSpawnedMissile(Entity missile) {
        // The direct launch path skips the spawn-distance check, because the caller hands over the
        // exact missile.
        if (missile == null || missile.level().isClientSide()) {
            return;
        }
        adoptPending(missile, false);
    }

    private static void adoptPending(Entity missile, boolean verifySpawnDistance) {
        Pending armed = pending;
        // Rejects the missile when nothing is armed, when the arming display has been removed, or
        // when the missile's type differs from the armed type.
        if (armed == null || armed.display.isRemoved()
                || MianbaoCruiseMissileCompat.missileType(missile) != armed.type) {
            return;
        }
        LevelTime time = levelTime(armed.display);
        // Accepts only within two game ticks of arming; for example, armed at tick 1000 means
        // adoption at tick 1000, 1001 or 1002. The join path also needs the spawn within 24 blocks
        // of the launcher (576 squared).
        if (!time.valid
                || time.gameTime - armed.armedAt > 2L
                || verifySpawnDistance
                && MianbaoCruiseMissileCompat.spawnDistanceSqr(
                        armed.display.getLevel(), armed.launcher, missile) > 24.0 * 24.0) {
            return;
        }
        Vec3 launch = MianbaoMissileCompat.getWorldPosition(missile);
        Vec3 initialVelocity = MianbaoMissileCompat.getWorldVelocity(missile);
        ServerLevel root = MianbaoMissileCompat.getRootServerLevel(missile);
        Vec3 resolvedInitialTarget = armed.initialTarget;
        // For a fixed-point aim with no tracked target, the point is moved to the loaded surface
        // at adoption; an unresolved or non-finite result keeps the armed initial target.
        if (root != null && armed.targetKey == null) {
            Vec3 surfaceTarget = State.resolveGroundAim(root, armed.fixedPoint);
            if (isFinite(surfaceTarget)) {
                resolvedInitialTarget = surfaceTarget;
            }
        }
        State state = new State(
                armed.display,
                armed.type,
                armed.targetKey,
                armed.fixedPoint,
                resolvedInitialTarget,
                launch,
                initialVelocity,
                armed.launchDirection,
                flightCeiling(missile, launch, resolvedInitialTarget)
        );
        // From here on, the Pre and Post tick handlers drive this missile through its State.
        GUIDED.put(missile, state);
        // The persistent tags mark the missile as fire-control guided and record the display's
        // ownership token, with 10 safety ticks.
        missile.getPersistentData().putBoolean("CreateFireControlCruiseGuided", true);
        missile.getPersistentData().putString("CreateFireControlCruiseOwner", state.display.cruiseOwnershipToken());
        FireControlMissileOwnership.markDisplay(missile, state.display);
        missile.getPersistentData().putInt("CreateFireControlSafetyTicks", 10);
        // Nuclear missiles fly without block collision, and no guided missile uses gravity; onTick
        // reasserts both flags every tick.
        if (armed.type.nuclear()) {
            missile.noPhysics = true;
        }
        missile.setNoGravity(true);
        // Low-altitude missiles that are not mathematical get their flight chunks ticketed at
        // once, before the first Post tick.
        if (root != null && state.lowFlight != null && !GuidedMissileMode.mathematical(missile)) {
            state.chunkLoader.update(root, missile.getUUID(), launch, initialVelocity, state.lowFlight);
        }
        StabilizedTurret.LOGGER.info(
                "Adopted fire-control cruise missile type={} entity={}",
                armed.type.key(),
                missile.getUUID()
        );
        // Clearing the slot makes each armNext adopt at most one missile.
        pending = null;
    }

    /**
     * Restores non-finite positions and velocities of guided missiles before the server tick.
     */
    @SubscribeEvent
    public static void onTickPre(ServerTickEvent.Pre event) {
        // Runs before the server tick so the native movement of this tick starts from finite
        // values. A position is restored to the last accepted one; if that restore fails, the
        // velocity check is skipped for this missile.
        for (Map.Entry<Entity, State> entry : GUIDED.entrySet()) {
            Entity missile = entry.getKey();
            State state = entry.getValue();
            if (missile.isRemoved() || !missile.isAlive()) {
                continue;
            }
            Vec3 position = MianbaoMissileCompat.getWorldPosition(missile);
            if (!isFinite(position)) {
                noteNonFiniteRecovery(state, missile, "position");
                if (!MianbaoMissileCompat.setWorldPosition(missile, state.previousPosition)) {
                    continue;
                }
            }
            Vec3 velocity = MianbaoMissileCompat.getWorldVelocity(missile);
            if (!isFinite(velocity)) {
                noteNonFiniteRecovery(state, missile, "velocity");
                MianbaoMissileCompat.setWorldVelocity(missile, state.lastSafeVelocity);
            }
        }
    }

    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post event) {
        // Retained impacts are serviced first, using the overworld game time as their clock.
        tickRetainedImpactChunks(event.getServer().overworld());
        // An explicit iterator is used so that entries can be removed while the map is being
        // walked.
        Iterator<Map.Entry<Entity, State>> iterator = GUIDED.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Entity, State> entry = iterator.next();
            Entity missile = entry.getKey();
            State state = entry.getValue();
            // The missile was removed by something outside this loop; decide whether that removal
            // was a detonation before dropping its state.
            if (missile.isRemoved() || !missile.isAlive()) {
                boolean nativeDetonation = false;
                if (!MianbaoCruiseMissileCompat.wasDetonated(missile)) {
                    // Removed within 2 blocks of the last target (4 is 2 squared), by discard, not
                    // a cluster type, and for nuclear types after the minimum flight time.
                    Vec3 removedAt = MianbaoMissileCompat.getWorldPosition(missile);
                    // A discard close to the target after the minimum flight time
                    // counts as the native missile's own detonation.
                    nativeDetonation = (!state.type.nuclear() || state.ageTicks >= MIN_NUCLEAR_IMPACT_FLIGHT_TICKS)
                            && missile.getRemovalReason() == Entity.RemovalReason.DISCARDED
                            && state.type != Type.GROUND_CLUSTER
                            && state.lastKnownTarget != null
                            && removedAt.distanceToSqr(state.lastKnownTarget) <= 4.0;
                    if (nativeDetonation) {
                        MianbaoMissileEffects.broadcastExplosion(
                                missile, removedAt,
                                MianbaoCruiseMissileCompat.visualStrength(missile),
                                false);
                        StabilizedTurret.LOGGER.info(
                                "Relayed native cruise missile explosion type={} entity={} at {}",
                                state.type.key(), missile.getUUID(), removedAt);
                    } else {
                        StabilizedTurret.LOGGER.warn(
                                "Fire-control cruise missile removed before detonation type={} entity={} reason={} age={} position={} target={}",
                                state.type.key(), missile.getUUID(), missile.getRemovalReason(),
                                state.ageTicks, removedAt, state.lastKnownTarget);
                    }
                }
                // Mathematical missiles are skipped; for the rest, a detonation re-arms the impact
                // ring at the last known target, because the preload may never have happened.
                ServerLevel root = MianbaoMissileCompat.getRootServerLevel(missile);
                if (!GuidedMissileMode.mathematical(missile)
                        && root != null && state.lastKnownTarget != null
                        && (nativeDetonation || MianbaoCruiseMissileCompat.wasDetonated(missile))) {
                    state.impactChunks.arm(root, missile.getUUID(), state.lastKnownTarget);
                }
                // Keep the impact chunks held while a detonation may still be playing out.
                state.release(missile.getUUID(), nativeDetonation
                        || MianbaoCruiseMissileCompat.wasDetonated(missile)
                        || state.impactChunks.isArmed());
                iterator.remove();
                continue;
            }
            // The native tick may be run here if it was missed, and it may remove the missile,
            // which is why removal is checked again right after.
            boolean nativeTickMissed = MianbaoMissileCompat.advanceIfNativeTickMissed(missile);
            if (missile.isRemoved()) {
                continue;
            }
            // Age counts only the Post ticks in which the missile was alive and guided.
            state.ageTicks++;
            if (state.ageTicks >= MAX_LIFETIME_TICKS) {
                MianbaoCruiseMissileCompat.detonate(missile);
                state.release(missile.getUUID(), true);
                iterator.remove();
                continue;
            }

            ServerLevel root = MianbaoMissileCompat.getRootServerLevel(missile);
            // Without a root server level there is nothing to aim against, so the missile is
            // discarded and its chunks are freed without retention.
            if (root == null) {
                state.release(missile.getUUID(), false);
                missile.discard();
                iterator.remove();
                continue;
            }

            Vec3 position = MianbaoMissileCompat.getWorldPosition(missile);
            // A non-finite position that cannot be restored ends the flight; a restored one is
            // used as this tick's position.
            if (!isFinite(position)) {
                noteNonFiniteRecovery(state, missile, "position");
                if (!MianbaoMissileCompat.setWorldPosition(missile, state.previousPosition)) {
                    state.release(missile.getUUID(), false);
                    missile.discard();
                    iterator.remove();
                    continue;
                }
                position = state.previousPosition;
            }
            // Falls back to the last finite target when resolution fails; lastKnownTarget only
            // ever receives finite values or keeps its old one.
            Vec3 target = state.resolveTarget(root);
            if (!isFinite(target)) {
                target = isFinite(state.lastKnownTarget) ? state.lastKnownTarget : null;
            }
            if (target != null) {
                state.lastKnownTarget = target;
            }
            // With no target the distance is infinite, so neither the impact preload nor the
            // crossing test can trigger.
            double targetDistance = target == null ? Double.POSITIVE_INFINITY : position.distanceTo(target);
            Vec3 measuredVelocity = MianbaoMissileCompat.getWorldVelocity(missile);
            if (!isFinite(measuredVelocity)) {
                noteNonFiniteRecovery(state, missile, "velocity");
                measuredVelocity = state.lastSafeVelocity;
                MianbaoMissileCompat.setWorldVelocity(missile, measuredVelocity);
            }
            // Floored at 0.5 blocks per tick. For example, at 17.015 the preload starts 1,020.9
            // blocks out and the crossing radius is max(12, 15.3) = 15.3 blocks.
            double currentSpeed = Math.max(0.5, measuredVelocity.length());
            // Preload the impact ring once the target is close or within the preload flight time.
            if (!MathematicalMissileManager.contains(missile)
                    && target != null
                    && (targetDistance <= 192.0
                    || targetDistance <= currentSpeed * IMPACT_PRELOAD_TICKS)) {
                state.impactChunks.arm(root, missile.getUUID(), target);
            }
            Vec3 previous = state.previousPosition;
            // Tests the whole segment travelled this tick, so a fast missile that passes the
            // target between two ticks still detonates at it.
            if ((!state.type.nuclear() || state.ageTicks >= MIN_NUCLEAR_IMPACT_FLIGHT_TICKS)
                    && target != null && crossedTarget(previous, position, target, Math.max(
                    TERMINAL_TARGET_RADIUS,
                    currentSpeed * 0.9
            ))) {
                MianbaoCruiseMissileCompat.detonate(missile, target);
                state.release(missile.getUUID(), true);
                iterator.remove();
                continue;
            }
            // previousPosition is advanced only after the crossing test, so that test sees the
            // segment from last tick to now; the horizontal distance feeds arc progress.
            state.travelledHorizontal += horizontalDistance(previous, position);
            state.previousPosition = position;

            // The native logic receives the current target every tick; flight age is synchronised
            // only for types that are not low-altitude.
            MianbaoCruiseMissileCompat.writeNativeTarget(missile, state.type, target);
            if (!state.type.lowAltitude()) {
                MianbaoCruiseMissileCompat.synchronizeNativeFlightAge(
                        missile, state.type, state.ageTicks
                );
            }
            // When the native tick or the native trail was missed, native flight is run once more
            // here so its velocity exists before it is overridden.
            boolean trailMissed = MianbaoMissileCompat.consumeCruiseTrailMissed(missile);
            if (nativeTickMissed || trailMissed) {
                MianbaoCruiseMissileCompat.runNativeFlight(missile, state.type);
            }
            // The native flight run just above may have removed the missile.
            if (missile.isRemoved() || !missile.isAlive()) {
                state.release(missile.getUUID(), true);
                iterator.remove();
                continue;
            }
            missile.setNoGravity(true);
            if (state.type.nuclear()) {
                missile.noPhysics = true;
            }

            // nativeDirection is the fallback heading; it becomes initialDirection when the native
            // velocity is near zero.
            Vec3 nativeVelocity = MianbaoMissileCompat.getWorldVelocity(missile);
            if (!isFinite(nativeVelocity)) {
                noteNonFiniteRecovery(state, missile, "native flight output");
                nativeVelocity = state.lastSafeVelocity;
                MianbaoMissileCompat.setWorldVelocity(missile, nativeVelocity);
            }
            Vec3 nativeDirection = nativeVelocity.lengthSqr() < 0.000_000_01
                    ? state.initialDirection : nativeVelocity.normalize();
            double speed = state.speedAtAge();
            // Only types that are not low-altitude are steered here, and only once guidanceStarted
            // has latched.
            if (!state.type.lowAltitude() && target != null && state.guidanceStarted(position, target)) {
                // The height at the first guided tick becomes the floor of the arc's cruise
                // height.
                state.captureMinimumTurnHeight(position);
                boolean terminal = position.distanceTo(target) <= TERMINAL_GUIDANCE_DISTANCE
                        || position.distanceTo(target) <= speed * 40.0;
                Vec3 guidancePoint = target;
                double steeringLimit = TERMINAL_MAX_STEER;
                // Example: initialRange 2,000, travelled 500, speed 34.03 gives progress 0.25 and
                // look-ahead max(24, 408.36) / 2000 = 0.204, clamped to 0.20, so the aim point
                // lies at t = 0.45 on the arc.
                if (!terminal && state.initialRange > 0.000_000_01) {
                    // Outside terminal range, steer toward a point a little ahead on the planned arc.
                    double progress = Mth.clamp(state.travelledHorizontal / state.initialRange, 0.0, 1.0);
                    double lookAhead = Mth.clamp(Math.max(24.0, speed * 12.0)
                            / state.initialRange, 0.02, 0.20);
                    guidancePoint = state.curvePoint(Math.min(1.0, progress + lookAhead), target);
                    steeringLimit = MAX_STEER;
                }
                Vec3 desiredPath = guidancePoint.subtract(position);
                if (desiredPath.lengthSqr() > 0.000_000_01) {
                    // Turns start from the last commanded heading rather than the native velocity,
                    // so the per-tick turn limit applies to this handler's own command sequence.
                    Vec3 previousCommand = state.lastSafeVelocity;
                    Vec3 steeringDirection = isFinite(previousCommand)
                            && previousCommand.lengthSqr() >= 0.000_000_01
                            ? previousCommand.normalize() : nativeDirection;
                    nativeDirection = rotateTowards(steeringDirection, desiredPath.normalize(), steeringLimit);
                }
            }
            // The magnitude follows the speed schedule, capped at the type's maximum speed.
            Vec3 commandedVelocity = nativeDirection.scale(Math.min(state.maxSpeed, speed));
            // Low-altitude flight replaces the command. With no target it aims 1,000 ticks ahead
            // along the last command, and it reads ground height from the mathematical manager or
            // from loaded chunks only (NaN when the chunk is unloaded).
            if (state.lowFlight != null) {
                Vec3 lowTarget = target != null ? target
                        : position.add(state.lastSafeVelocity.scale(1_000.0));
                commandedVelocity = state.lowFlight.step(
                        position, state.lastSafeVelocity, lowTarget,
                        Math.min(state.maxSpeed, speed), state.ageTicks,
                        (x, z) -> MathematicalMissileManager.contains(missile)
                                ? MathematicalMissileManager.groundHeight(root, x, z)
                                : loadedGroundHeight(root, x, z));
            }
            // The command is also kept as lastSafeVelocity, which serves both as the repair value
            // for non-finite velocity and as the steering base on the next tick.
            MianbaoMissileCompat.setWorldVelocity(missile, commandedVelocity);
            state.lastSafeVelocity = commandedVelocity;
            // Mathematical missiles hold no flight chunk tickets.
            if (!MathematicalMissileManager.contains(missile)) {
                state.chunkLoader.update(
                        root, missile.getUUID(), position, commandedVelocity,
                        state.lowFlight);
            }
            if (state.lowFlight != null) {
                // Low-altitude flights are synced to tracking clients every tick.
                MianbaoMissileRemoteSync.broadcast(missile);
            }
            // The native flight origin is refreshed after the velocity is written, and the display
            // receives this tick's telemetry, which is removed again in State.release.
            MianbaoCruiseMissileCompat.refreshNativeFlightOrigin(missile);
            state.display.updateCruiseTelemetry(new ConnectedDisplayBlockEntity.CruiseTelemetry(
                    missile.getUUID(), state.type.key(), position, commandedVelocity, target, state.ageTicks));
        }
    }

    /** Ground height from loaded chunks only; NaN when the chunk is not loaded. */
    public static double loadedGroundHeight(ServerLevel root, double x, double z) {
        // Uses getChunkNow, which never loads a chunk, and local column coordinates taken with &
        // 15; the result is the column's top height plus one.
        int blockX = Mth.floor(x);
        int blockZ = Mth.floor(z);
        LevelChunk chunk = root.getChunkSource().getChunkNow(blockX >> 4, blockZ >> 4);
        return chunk == null
                ? Double.NaN
                : chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, blockX & 15, blockZ & 15) + 1.0;
    }

    /**
     * Rotates current toward desired by at most maxRadians using the Rodrigues rotation about
     * current × desired. Example: current (1,0,0), desired (0,0,1), limit 3.5° gives about (0.998,
     * 0, 0.061).
     */
    private static Vec3 rotateTowards(Vec3 current, Vec3 desired, double maxRadians) {
        if (!isFinite(current)) {
            return isFinite(desired) ? desired : new Vec3(0.0, 1.0, 0.0);
        }
        if (!isFinite(desired)) {
            return current;
        }
        current = current.normalize();
        desired = desired.normalize();
        double dot = Math.max(-1.0, Math.min(1.0, current.dot(desired)));
        double angle = Math.acos(dot);
        // Within the limit, or when the angle is practically zero, the rotation snaps straight to
        // the desired heading.
        if (angle <= maxRadians || angle < 1.0e-7) {
            return desired;
        }
        Vec3 axis = current.cross(desired);
        // Opposite vectors give no cross-product axis, so a perpendicular axis is built from a
        // reference that is not parallel to current.
        if (axis.lengthSqr() < 1.0e-10) {
            Vec3 reference = Math.abs(current.y) < 0.9 ? new Vec3(0.0, 1.0, 0.0) : new Vec3(1.0, 0.0, 0.0);
            axis = current.cross(reference);
        }
        axis = axis.normalize();
        double cosine = Math.cos(maxRadians);
        double sine = Math.sin(maxRadians);
        Vec3 result = current.scale(cosine)
                .add(axis.cross(current).scale(sine))
                .add(axis.scale(axis.dot(current) * (1.0 - cosine)));
        return result.lengthSqr() < 1.0e-8 ? current : result.normalize();
    }

    private static double horizontalDistance(Vec3 first, Vec3 second) {
        // Non-finite inputs add nothing, so travelledHorizontal never absorbs NaN.
        if (!isFinite(first) || !isFinite(second)) {
            return 0.0;
        }
        double x = second.x - first.x;
        double z = second.z - first.z;
        return Math.sqrt(x * x + z * z);
    }

    /**
     * Clamps the target's projection onto the previous-to-current segment. Example: previous
     * (0,100,0), current (30,100,0), target (15,105,0) gives fraction 0.5 and closest point
     * (15,100,0), at distance squared 25, which is within 144 for radius 12.
     */
    private static boolean crossedTarget(Vec3 previous, Vec3 current, Vec3 target, double radius) {
        if (!isFinite(previous) || !isFinite(current) || !isFinite(target) || !Double.isFinite(radius)) {
            return false;
        }
        Vec3 segment = current.subtract(previous);
        double lengthSqr = segment.lengthSqr();
        // A near-zero movement reduces the test to a plain distance check from the current
        // position.
        if (lengthSqr < 1.0e-8) {
            return current.distanceToSqr(target) <= radius * radius;
        }
        double fraction = target.subtract(previous).dot(segment) / lengthSqr;
        fraction = Mth.clamp(fraction, 0.0, 1.0);
        Vec3 closest = previous.add(segment.scale(fraction));
        return closest.distanceToSqr(target) <= radius * radius;
    }

    /**
     * Example: launch y 64 and target y 70 give a desired ceiling of 270; with a build height of
     * 320 the cap is 368, so 270 is kept. The result is never below target height.
     */
    private static double flightCeiling(Entity missile, Vec3 launch, @Nullable Vec3 target) {
        ServerLevel root = MianbaoMissileCompat.getRootServerLevel(missile);
        double targetY = isFinite(target) ? target.y : launch.y;
        double desiredCeiling = Math.max(launch.y, targetY) + MAX_ARC_HEIGHT;
        if (root == null) {
            return desiredCeiling;
        }
        return Math.max(targetY, Math.min(desiredCeiling, root.getMaxBuildHeight() + 48));
    }

    /**
     * Reports an invalid clock when the display has no level, so adoptPending can reject the
     * request.
     */
    private static LevelTime levelTime(ConnectedDisplayBlockEntity display) {
        return display.getLevel() == null
                ? new LevelTime(false, Long.MIN_VALUE)
                : new LevelTime(true, display.getLevel().getGameTime());
    }

    private static boolean isFinite(@Nullable Vec3 vector) {
        return vector != null
                && Double.isFinite(vector.x)
                && Double.isFinite(vector.y)
                && Double.isFinite(vector.z);
    }

    /**
     * Logs only the first recovery of each missile; every later recovery is applied silently.
     */
    private static void noteNonFiniteRecovery(State state, Entity missile, String component) {
        if (state.nonFiniteRecoveryLogged) {
            return;
        }
        state.nonFiniteRecoveryLogged = true;
        StabilizedTurret.LOGGER.warn(
                "Recovering fire-control cruise missile from non-finite {} type={} entity={} age={}",
                component,
                state.type.key(),
                missile.getUUID(),
                state.ageTicks
        );
    }

    /**
     * A launch request waiting for its missile; armedAt is the game time used for the two-tick
     * adoption window.
     */
    private record Pending(
            ConnectedDisplayBlockEntity display,
            BindingRef launcher,
            Type type,
            @Nullable
            ConnectedDisplayBlockEntity.TargetKey targetKey,
            @Nullable
            Vec3 fixedPoint,
            Vec3 initialTarget,
            Vec3 launchDirection,
            long armedAt
    ) {
    }

    private record LevelTime(boolean valid, long gameTime) {
    }

    /**
     * Per-missile guidance state; created once in adoptPending and dropped from GUIDED when the
     * flight ends.
     */
    private static final class State {
        final ConnectedDisplayBlockEntity display;
        final Type type;
        @Nullable
        final ConnectedDisplayBlockEntity.TargetKey targetKey;
        @Nullable
        final Vec3 fixedPoint;
        final Vec3 launch;
        final Vec3 initialDirection;
        /**
         * True when the initial heading is at least 0.75 vertical, which is about 48.6 degrees of
         * elevation or steeper.
         */
        final boolean verticalLaunch;
        final double initialSpeed;
        final double maxSpeed;
        final double initialRange;
        final double flightCeiling;
        /**
         * Each missile owns its own flight ticket set and impact reservation, and State.release
         * frees them.
         */
        final CruiseChunkLoader chunkLoader = new CruiseChunkLoader();
        @Nullable
        final LowAltitudeCruiseFlight lowFlight;
        final ImpactChunkReservation impactChunks = new ImpactChunkReservation();
        Vec3 lastKnownTarget;
        Vec3 previousPosition;
        Vec3 lastSafeVelocity;
        boolean nonFiniteRecoveryLogged;
        boolean guidanceEngaged;
        double minimumTurnHeight = Double.NaN;
        double travelledHorizontal;
        int ageTicks;

        State(
                ConnectedDisplayBlockEntity display,
                Type type,
                @Nullable
                ConnectedDisplayBlockEntity.TargetKey targetKey,
                @Nullable
                Vec3 fixedPoint,
                Vec3 initialTarget,
                Vec3 launch,
                Vec3 initialVelocity,
                Vec3 launchDirection,
                double flightCeiling
        ) {
            this.display = display;
            this.type = type;
            this.targetKey = targetKey;
            this.fixedPoint = fixedPoint;
            this.launch = launch;
            // A non-finite initial target leaves lastKnownTarget null. initialRange is then 24,
            // because horizontalDistance returns 0 for a null point.
            lastKnownTarget = isFinite(initialTarget) ? initialTarget : null;
            previousPosition = launch;
            initialRange = Math.max(24.0, horizontalDistance(launch, lastKnownTarget));
            this.flightCeiling = flightCeiling;
            Vec3 safeLaunchDirection = isFinite(launchDirection)
                    && launchDirection.lengthSqr() >= 0.000_000_01 ? launchDirection.normalize() : null;
            Vec3 safeInitialVelocity = isFinite(initialVelocity)
                    && initialVelocity.lengthSqr() >= 0.000_000_01 ? initialVelocity : Vec3.ZERO;
            // The heading prefers the launcher direction, then the spawn velocity, then straight
            // up.
            initialDirection = safeLaunchDirection != null ? safeLaunchDirection
                    : safeInitialVelocity.lengthSqr() < 0.000_000_01
                    ? new Vec3(0.0, 1.0, 0.0)
                    : safeInitialVelocity.normalize();
            maxSpeed = type.isGroundLaunchType() ? GROUND_VLS_MAX_SPEED : MACH_1_SPEED;
            verticalLaunch = Math.abs(initialDirection.y) >= 0.75;
            // Clamped to [0.2, maxSpeed]; a missile spawned at rest starts at 0.2 blocks per tick
            // along initialDirection.
            initialSpeed = Math.min(maxSpeed, Math.max(0.2, safeInitialVelocity.length()));
            lastSafeVelocity = initialDirection.scale(initialSpeed);
            // Only low-altitude types get a terrain-following flight model, built from the launch,
            // the heading and the initial target.
            lowFlight = type.lowAltitude() ? new LowAltitudeCruiseFlight(
                    launch, initialDirection, initialTarget) : null;
        }

        /**
         * Example: initial speed 1 and maximum 34.03 at age 110 give progress (110 − 10) / 200 =
         * 0.5 and a speed of 17.015; the result never drops below the launch speed.
         */
        double speedAtAge() {
            if (ageTicks <= ENGINE_IGNITION_TICK) {
                return initialSpeed;
            }
            double engineProgress = Math.min(1.0, (ageTicks - ENGINE_IGNITION_TICK) / (double) ACCELERATION_TICKS);
            return Math.max(initialSpeed, maxSpeed * engineProgress);
        }

        /**
         * Latches: once true, it stays true for the rest of the flight.
         */
        boolean guidanceStarted(Vec3 position, Vec3 target) {
            if (guidanceEngaged) {
                return true;
            }
            if (!verticalLaunch) {
                // Non-vertical launches steer from the first tick on.
                guidanceEngaged = ageTicks >= 1;
                return guidanceEngaged;
            }
            // An exhaustive switch over every Type, so adding a type without handling it here
            // fails to compile.
            boolean nativeGroundVerticalMissile = switch (type) {
                case GROUND_NUCLEAR, GROUND_HIGH_EXPLOSIVE, GROUND_CLUSTER,
                     GROUND_CRUISE, GROUND_LOW_ALTITUDE -> true;
                case CRUISE, LOW_ALTITUDE_CRUISE, NUCLEAR_CRUISE -> false;
            };
            if (nativeGroundVerticalMissile) {
                // Vertically launched ground missiles are left to their native ascent for a fixed time.
                guidanceEngaged = ageTicks >= GUIDANCE_START_TICK;
                return guidanceEngaged;
            }
            // Example: launch y 64 and target y 70 give a turn height of 96.
            double turnHeight = Math.max(launch.y + MIN_VERTICAL_TURN_CLIMB, target.y);
            guidanceEngaged = position.y >= turnHeight || ageTicks >= GUIDANCE_START_TICK;
            return guidanceEngaged;
        }

        /**
         * Records only the first guided height; later calls leave it unchanged.
         */
        void captureMinimumTurnHeight(Vec3 position) {
            if (Double.isNaN(minimumTurnHeight) && isFinite(position)) {
                minimumTurnHeight = position.y;
            }
        }

        /**
         * Horizontal position interpolates linearly from launch to the current target at fraction
         * t. The height is the turn height clamped to the ceiling; for example, at t = 0.8 the
         * descent is 0.5, which smoothstep maps to 0.5, so y lies midway between the turn height
         * and the target height.
         */
        Vec3 curvePoint(double t, Vec3 target) {
            double x = launch.x + (target.x - launch.x) * t;
            double z = launch.z + (target.z - launch.z) * t;
            double turnFloor = Double.isFinite(minimumTurnHeight) ? minimumTurnHeight : launch.y;
            double turnHeight = Math.min(flightCeiling, Math.max(turnFloor, target.y));
            // Hold the turn height over the first 60% of the path, then ease
            // down to the target height with a smoothstep.
            double descent = Mth.clamp((t - 0.6) / 0.4, 0.0, 1.0);
            descent = descent * descent * (3.0 - 2.0 * descent);
            double y = Mth.lerp(descent, turnHeight, target.y);
            return new Vec3(x, y, z);
        }

        @Nullable
        Vec3 resolveTarget(ServerLevel root) {
            // Resolution order: a fixed ground aim, then the display's contact centre, then the
            // last target for non-living keys, then a living entity in the root level or any live
            // sub-level.
            if (targetKey == null) {
                return resolveGroundAim(root, fixedPoint);
            }
            ConnectedDisplayBlockEntity.Contact contact = display.getContact(targetKey);
            if (contact != null) {
                return contact.center();
            }
            if (!targetKey.living()) {
                return lastKnownTarget;
            }
            Entity entity = root.getEntity(targetKey.id());
            if (entity == null) {
                for (SubLevel sub : SubLevelContainer.getContainer(root).getAllSubLevels()) {
                    if (sub != null && !sub.isRemoved() && sub.getLevel() instanceof ServerLevel server) {
                        entity = server.getEntity(targetKey.id());
                        if (entity != null) {
                            break;
                        }
                    }
                }
            }
            // A dead or missing entity keeps the missile flying at its last known target.
            return entity instanceof LivingEntity living && living.isAlive()
                    ? MianbaoMissileCompat.getWorldPosition(living) : lastKnownTarget;
        }

        @Nullable
        private static Vec3 resolveGroundAim(ServerLevel root, @Nullable Vec3 point) {
            if (point == null) {
                return null;
            }
            int blockX = Mth.floor(point.x);
            int blockZ = Mth.floor(point.z);
            // An unloaded column keeps the raw point, since its height cannot be read without
            // loading the chunk.
            if (root.getChunkSource().getChunkNow(blockX >> 4, blockZ >> 4) == null) {
                return point;
            }
            int surfaceY = root.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, blockX, blockZ);
            // Aim half a block below the surface height of a loaded column.
            return new Vec3(point.x, surfaceY - 0.5, point.z);
        }

        void release(UUID missileId) {
            release(missileId, false);
        }

        /**
         * Always frees the flight tickets and removes the display telemetry; impact chunks are
         * either handed to deferRelease, which still releases at once unless an impact lifecycle
         * has begun, or freed immediately.
         */
        void release(UUID missileId, boolean retainImpactChunks) {
            chunkLoader.release();
            if (retainImpactChunks) {
                impactChunks.deferRelease(display.getLevel() == null ? Long.MIN_VALUE : display.getLevel().getGameTime());
            } else {
                impactChunks.release();
            }
            display.removeCruiseTelemetry(missileId);
        }
    }

    /**
     * Keeps range-0 tickets on the chunks under the next tick's path, plus range-2 tickets on that
     * segment for low-altitude flights, updating only the difference each tick.
     */
    private static final class CruiseChunkLoader {
        private ServerLevel level;
        private UUID owner;
        private Set<ChunkPos> chunks = Set.of();
        private Set<ChunkPos> tickingChunks = Set.of();

        void update(
                ServerLevel nextLevel,
                UUID nextOwner,
                Vec3 position,
                Vec3 velocity,
                @Nullable LowAltitudeCruiseFlight lowFlight
        ) {
            // Covers the chunks from the current position to one tick of travel ahead.
            Set<ChunkPos> wanted = new HashSet<>();
            addFlightSegment(wanted, position, velocity);
            Set<ChunkPos> nextTicking = lowFlight == null ? Set.of() : Set.copyOf(wanted);
            if (lowFlight != null) {
                // Low-altitude flights also load chunks along their predicted path ahead.
                for (double ahead = 0.0; ahead <= 256.0; ahead += 8.0) {
                    Vec3 probe = position.add(lowFlight.prefetchOffset(ahead));
                    int cx = Mth.floor(probe.x) >> 4;
                    int cz = Mth.floor(probe.z) >> 4;
                    for (int dx = -1; dx <= 1; dx++) {
                        for (int dz = -1; dz <= 1; dz++) {
                            wanted.add(new ChunkPos(cx + dx, cz + dz));
                        }
                    }
                }
            }
            // A change of level or owner drops every old ticket first, so no ticket is left under
            // a stale owner or level.
            if (level != nextLevel || !nextOwner.equals(owner)) {
                release();
            }
            level = nextLevel;
            owner = nextOwner;
            // New tickets are added before old ones are removed in each tier, so a chunk that
            // stays wanted never loses its ticket between ticks.
            for (ChunkPos chunk : nextTicking) {
                if (!tickingChunks.contains(chunk)) {
                    level.getChunkSource().addRegionTicket(TICKET, chunk, 2, owner, true);
                }
            }
            for (ChunkPos chunk : tickingChunks) {
                if (!nextTicking.contains(chunk)) {
                    level.getChunkSource().removeRegionTicket(TICKET, chunk, 2, owner, true);
                }
            }
            tickingChunks = nextTicking;
            for (ChunkPos chunk : chunks) {
                if (!wanted.contains(chunk)) {
                    level.getChunkSource().removeRegionTicket(TICKET, chunk, 0, owner, true);
                }
            }
            for (ChunkPos chunk : wanted) {
                if (!chunks.contains(chunk)) {
                    level.getChunkSource().addRegionTicket(TICKET, chunk, 0, owner, true);
                }
            }
            chunks = Set.copyOf(wanted);
        }

        /**
         * Takes one sample every 8 blocks of the larger horizontal component, at least one; for
         * example, a velocity of (34, 0, 10) gives ceil(34 / 8) = 5 steps and 6 sample points.
         */
        private static void addFlightSegment(Set<ChunkPos> destination, Vec3 start, Vec3 movement) {
            int samples = Math.max(1, (int) Math.ceil(Math.max(
                    Math.abs(movement.x), Math.abs(movement.z)) / 8.0));
            for (int i = 0; i <= samples; i++) {
                double fraction = (double) i / samples;
                int blockX = (int) Math.floor(start.x + movement.x * fraction);
                int blockZ = (int) Math.floor(start.z + movement.z * fraction);
                destination.add(new ChunkPos(blockX >> 4, blockZ >> 4));
            }
        }

        /**
         * Removes both tiers under the stored owner and clears the state, so calling it again does
         * nothing.
         */
        void release() {
            if (level != null && owner != null) {
                for (ChunkPos chunk : tickingChunks) {
                    level.getChunkSource().removeRegionTicket(TICKET, chunk, 2, owner, true);
                }
                for (ChunkPos chunk : chunks) {
                    level.getChunkSource().removeRegionTicket(TICKET, chunk, 0, owner, true);
                }
            }
            level = null;
            owner = null;
            chunks = Set.of();
            tickingChunks = Set.of();
        }
    }

    /**
     * Holds a chunk ring around an impact point for one missile, announces it to distant players,
     * and resends the changed chunks once destruction completes.
     */
    private static final class ImpactChunkReservation {
        private ServerLevel level;
        private UUID owner;
        private Set<ChunkPos> chunks = Set.of();
        private final Set<ChunkPos> ticketedChunks = new HashSet<>();
        private List<ChunkPos> orderedChunks = List.of();
        private int nextTicketIndex;
        @Nullable
        private ChunkPos center;
        @Nullable
        private BlockPos impactBlock;
        /**
         * The region centre last announced to each player, keyed by player UUID; removing an entry
         * is paired with a closing announcement.
         */
        private final java.util.Map<UUID, ChunkPos> announcedCenters = new HashMap<>();
        /** Chunks inside the ring reported as changed by the impact. */
        private final Set<ChunkPos> dirtyChunks = new LinkedHashSet<>();
        /** Snapshot of the dirty chunks taken when destruction completes. */
        private List<ChunkPos> finalSyncChunks = List.of();
        /**
         * Position in finalSyncChunks; it only moves forward until release.
         */
        private int nextFinalSyncIndex;
        private boolean finalSyncScheduled;
        private boolean finalSyncLogged;
        /** Server-tick deadline independent of whether anyone is in render range. */
        private long effectsCompleteAt = Long.MIN_VALUE;
        private boolean lifecycleStarted;
        private boolean destructionComplete;

        void arm(ServerLevel nextLevel, UUID nextOwner, @Nullable Vec3 impact) {
            if (impact == null) {
                return;
            }
            // Another level or missile resets the whole reservation; re-arming for the same
            // missile keeps ticket progress and lifecycle flags.
            boolean newOwner = level != nextLevel || !nextOwner.equals(owner);
            if (newOwner) {
                release();
            }
            level = nextLevel;
            owner = nextOwner;
            int centerX = Mth.floor(impact.x) >> 4;
            int centerZ = Mth.floor(impact.z) >> 4;
            ChunkPos nextCenter = new ChunkPos(centerX, centerZ);
            Set<ChunkPos> wanted = new HashSet<>();
            // Square ring of radius IMPACT_LOAD_RADIUS around the impact chunk, 27 × 27 chunks.
            for (int x = centerX - IMPACT_LOAD_RADIUS; x <= centerX + IMPACT_LOAD_RADIUS; x++) {
                for (int z = centerZ - IMPACT_LOAD_RADIUS; z <= centerZ + IMPACT_LOAD_RADIUS; z++) {
                    wanted.add(new ChunkPos(x, z));
                }
            }
            if (!wanted.equals(chunks)) {
                // The impact point moved: drop tickets outside the new ring
                // and restart ticketing from the new center.
                for (ChunkPos chunk : Set.copyOf(ticketedChunks)) {
                    if (!wanted.contains(chunk)) {
                        level.getChunkSource().removeRegionTicket(
                                IMPACT_TICKET, chunk, 0, owner, true);
                        ticketedChunks.remove(chunk);
                    }
                }
                chunks = Set.copyOf(wanted);
                // Sorted by Chebyshev distance from the centre, so tickets spread outward ring by
                // ring.
                orderedChunks = new ArrayList<>(chunks);
                orderedChunks.sort(Comparator.comparingInt(chunk -> Math.max(
                        Math.abs(chunk.x - nextCenter.x),
                        Math.abs(chunk.z - nextCenter.z))));
                nextTicketIndex = 0;
            }
            center = nextCenter;
            impactBlock = BlockPos.containing(impact);
            // Registering here lets the public impact callbacks reach this reservation by missile
            // UUID.
            IMPACTS_BY_MISSILE.put(owner, this);
            // Dirty sets and lifecycle flags are cleared only for a new owner, so a re-arm during
            // an impact keeps its progress.
            if (newOwner) {
                dirtyChunks.clear();
                finalSyncChunks = List.of();
                nextFinalSyncIndex = 0;
                finalSyncScheduled = false;
                finalSyncLogged = false;
                effectsCompleteAt = Long.MIN_VALUE;
                lifecycleStarted = false;
                destructionComplete = false;
            }
            issueTickets();
            streamChunks();
        }

        /**
         * The deadline is at least one tick after now; adding to RETAINED_IMPACTS makes the Post
         * tick service this reservation even while the missile still flies.
         */
        void beginLifecycle(long now, int visualDurationTicks) {
            if (level == null || owner == null) {
                return;
            }
            lifecycleStarted = true;
            destructionComplete = false;
            effectsCompleteAt = now + Math.max(1, visualDurationTicks);
            RETAINED_IMPACTS.add(this);
        }

        /**
         * The native nuclear area is marked dirty before the snapshot is taken, so those chunks
         * are part of the final sync.
         */
        void completeDestruction(boolean nativeNuclearTerrain) {
            if (nativeNuclearTerrain) {
                markNativeNuclearTerrainDirty();
            }
            scheduleFinalSync();
            destructionComplete = true;
        }

        /**
         * Keeps the reservation only when it holds chunks, has a clock, and has begun its
         * lifecycle; in every other case it is released at once.
         */
        void deferRelease(long now) {
            if (level == null || owner == null || chunks.isEmpty()) {
                release();
                return;
            }
            if (now == Long.MIN_VALUE) {
                // Without a game clock there is no trustworthy safety window.
                release();
                return;
            }
            if (!lifecycleStarted) {
                // No impact lifecycle began, so there is nothing to wait for.
                release();
                return;
            }
            RETAINED_IMPACTS.add(this);
            issueTickets();
            streamChunks();
        }

        /**
         * Done only when the lifecycle began, destruction completed, every final sync chunk was
         * processed, and the visual deadline has passed.
         */
        boolean finished(long now) {
            return lifecycleStarted
                    && destructionComplete && finalSyncComplete()
                    && effectsCompleteAt != Long.MIN_VALUE && now >= effectsCompleteAt;
        }

        boolean isArmed() {
            return !chunks.isEmpty();
        }

        void markDirty(Set<ChunkPos> dirtyChunks) {
            // Reports after destruction completed are ignored.
            if (destructionComplete || dirtyChunks == null || dirtyChunks.isEmpty()) {
                return;
            }
            // Chunks outside the held ring are ignored.
            for (ChunkPos chunk : dirtyChunks) {
                if (chunks.contains(chunk)) {
                    this.dirtyChunks.add(chunk);
                }
            }
        }

        private void markNativeNuclearTerrainDirty() {
            if (impactBlock == null) {
                return;
            }
            // Example: impact x 1000 gives chunk columns (830 >> 4) = 51 through (1170 >> 4) = 73,
            // all inside a ring of 49 to 75 centred on chunk 62.
            int minX = (impactBlock.getX() - NATIVE_NUCLEAR_TERRAIN_RADIUS) >> 4;
            int maxX = (impactBlock.getX() + NATIVE_NUCLEAR_TERRAIN_RADIUS) >> 4;
            int minZ = (impactBlock.getZ() - NATIVE_NUCLEAR_TERRAIN_RADIUS) >> 4;
            int maxZ = (impactBlock.getZ() + NATIVE_NUCLEAR_TERRAIN_RADIUS) >> 4;
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    ChunkPos chunk = new ChunkPos(x, z);
                    if (chunks.contains(chunk)) {
                        dirtyChunks.add(chunk);
                    }
                }
            }
        }

        /**
         * Runs once per reservation: it snapshots the dirty chunks sorted outward from the centre,
         * then clears the dirty set.
         */
        private void scheduleFinalSync() {
            if (finalSyncScheduled) {
                return;
            }
            finalSyncScheduled = true;
            finalSyncChunks = new ArrayList<>(dirtyChunks);
            if (center != null) {
                finalSyncChunks.sort(Comparator.comparingInt(chunk -> Math.max(
                        Math.abs(chunk.x - center.x),
                        Math.abs(chunk.z - center.z))));
            }
            dirtyChunks.clear();
            StabilizedTurret.LOGGER.info(
                    "Scheduled final impact chunk sync missile={} chunks={}",
                    owner, finalSyncChunks.size());
        }

        private boolean finalSyncComplete() {
            // Also true when no sync was scheduled, which finished still guards with
            // destructionComplete.
            return !finalSyncScheduled || nextFinalSyncIndex >= finalSyncChunks.size();
        }

        /**
         * Returns the number of chunks actually packed and sent. Unloaded chunks, and chunks
         * nobody could receive, advance the index without using the budget.
         */
        int flushFinalChunkSync(int budget) {
            if (budget <= 0 || level == null || !finalSyncScheduled || finalSyncComplete()) {
                return 0;
            }
            int sentChunks = 0;
            while (sentChunks < budget && nextFinalSyncIndex < finalSyncChunks.size()) {
                ChunkPos chunkPos = finalSyncChunks.get(nextFinalSyncIndex++);
                LevelChunk chunk = level.getChunkSource().getChunkNow(chunkPos.x, chunkPos.z);
                if (chunk == null) {
                    continue;
                }
                List<ServerPlayer> tracked = level.getChunkSource().chunkMap.getPlayers(chunkPos, false);
                // With no tracking player and no announced viewer, nobody could receive the
                // packet, so it is not built.
                if (tracked.isEmpty() && announcedCenters.isEmpty()) {
                    continue;
                }
                // Resend the whole chunk with light to players tracking it or
                // viewing the announced impact region.
                ClientboundLevelChunkWithLightPacket packet =
                        new ClientboundLevelChunkWithLightPacket(
                                chunk, level.getChunkSource().getLightEngine(), null, null);
                // Sends to players in this root level who either track the chunk normally or hold
                // an announced impact region.
                for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
                    if (MianbaoMissileCompat.getRootServerLevel(player) != level) {
                        continue;
                    }
                    boolean vanillaTracked = tracked.contains(player);
                    boolean remoteViewer = announcedCenters.containsKey(player.getUUID());
                    if (!vanillaTracked && !remoteViewer) {
                        continue;
                    }
                    player.connection.send(packet);
                }
                sentChunks++;
            }
            if (finalSyncComplete() && !finalSyncLogged) {
                finalSyncLogged = true;
                StabilizedTurret.LOGGER.info(
                        "Completed final impact chunk sync missile={} chunks={}",
                        owner, finalSyncChunks.size());
            }
            return sentChunks;
        }

        /**
         * Chunks that already hold a ticket, which happens after re-centring, are skipped without
         * using the per-call budget.
         */
        private void issueTickets() {
            if (level == null || owner == null || orderedChunks.isEmpty()) {
                return;
            }
            int budget = IMPACT_TICKETS_PER_TICK;
            while (budget > 0 && nextTicketIndex < orderedChunks.size()) {
                ChunkPos chunk = orderedChunks.get(nextTicketIndex++);
                if (!ticketedChunks.add(chunk)) {
                    continue;
                }
                level.getChunkSource().addRegionTicket(IMPACT_TICKET, chunk, 0, owner, true);
                budget--;
            }
        }

        /**
         * Players within 20,000 blocks of the centre who do not already track the centre chunk
         * receive an opening region payload, once per centre. Anyone who stops qualifying receives
         * a closing payload and loses their entry.
         */
        void streamChunks() {
            if (level == null || owner == null || center == null || ticketedChunks.isEmpty()) {
                return;
            }
            // Block coordinates of the middle of the centre chunk (chunk × 16 + 8); y is unused.
            Vec3 impactCenter = new Vec3(
                    SectionPos.sectionToBlockCoord(center.x, 8), 0.0,
                    SectionPos.sectionToBlockCoord(center.z, 8));
            Set<UUID> currentViewers = new HashSet<>();
            for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
                if (MianbaoMissileCompat.getRootServerLevel(player) != level) {
                    continue;
                }
                Vec3 playerPosition = MianbaoMissileCompat.getWorldPosition(player);
                double dx = playerPosition.x - impactCenter.x;
                double dz = playerPosition.z - impactCenter.z;
                if (dx * dx + dz * dz > IMPACT_VIEWER_DISTANCE_SQR
                        || level.getChunkSource().chunkMap.getPlayers(center, false).contains(player)) {
                    continue;
                }
                currentViewers.add(player.getUUID());
                ChunkPos announced = announcedCenters.get(player.getUUID());
                if (!center.equals(announced)) {
                    PacketDistributor.sendToPlayer(player,
                            new MissileImpactRegionPayload(
                                    owner, center.x, center.z, IMPACT_LOAD_RADIUS, true));
                    announcedCenters.put(player.getUUID(), center);
                }
            }
            for (UUID playerId : Set.copyOf(announcedCenters.keySet())) {
                if (currentViewers.contains(playerId)) {
                    continue;
                }
                ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
                if (player != null) {
                    PacketDistributor.sendToPlayer(player,
                            new MissileImpactRegionPayload(
                                    owner, center.x, center.z, IMPACT_LOAD_RADIUS, false));
                }
                announcedCenters.remove(playerId);
            }
        }

        /**
         * Closes every announced region and removes every ticket under the stored owner. The
         * missile mapping is dropped only if it still points to this reservation, and then every
         * field is reset, so the object can be armed again.
         */
        void release() {
            if (level != null && owner != null) {
                if (center != null) {
                    for (UUID playerId : announcedCenters.keySet()) {
                        ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
                        if (player != null) {
                            PacketDistributor.sendToPlayer(player,
                                    new MissileImpactRegionPayload(
                                            owner, center.x, center.z, IMPACT_LOAD_RADIUS, false));
                        }
                    }
                }
                for (ChunkPos chunk : ticketedChunks) {
                    level.getChunkSource().removeRegionTicket(IMPACT_TICKET, chunk, 0, owner, true);
                }
            }
            RETAINED_IMPACTS.remove(this);
            if (owner != null) {
                IMPACTS_BY_MISSILE.remove(owner, this);
            }
            level = null;
            owner = null;
            chunks = Set.of();
            ticketedChunks.clear();
            orderedChunks = List.of();
            nextTicketIndex = 0;
            center = null;
            impactBlock = null;
            announcedCenters.clear();
            dirtyChunks.clear();
            finalSyncChunks = List.of();
            nextFinalSyncIndex = 0;
            finalSyncScheduled = false;
            finalSyncLogged = false;
            effectsCompleteAt = Long.MIN_VALUE;
            lifecycleStarted = false;
            destructionComplete = false;
        }
    }

    /**
     * Copies the set because release removes from it. The two-chunk final sync budget is shared
     * across all reservations, so earlier ones in iteration order may use it up.
     */
    private static void tickRetainedImpactChunks(@Nullable ServerLevel clockLevel) {
        if (clockLevel == null || RETAINED_IMPACTS.isEmpty()) {
            return;
        }
        long now = clockLevel.getGameTime();
        int finalSyncBudget = IMPACT_FINAL_CHUNKS_PER_TICK;
        for (ImpactChunkReservation reservation : Set.copyOf(RETAINED_IMPACTS)) {
            reservation.issueTickets();
            reservation.streamChunks();
            int used = reservation.flushFinalChunkSync(finalSyncBudget);
            finalSyncBudget -= used;
            if (reservation.finished(now)) {
                reservation.release();
            }
        }
    }

    /** Records chunks changed by the impact of the given missile. */
    public static void markImpactChunksDirty(UUID missileId, Set<ChunkPos> dirtyChunks) {
        ImpactChunkReservation reservation = IMPACTS_BY_MISSILE.get(missileId);
        if (reservation != null) {
            reservation.markDirty(dirtyChunks);
        }
    }

    /** Starts the impact lifecycle; its chunks stay held at least for the visual duration. */
    public static void beginImpactLifecycle(UUID missileId, long now, int visualDurationTicks) {
        ImpactChunkReservation reservation = IMPACTS_BY_MISSILE.get(missileId);
        if (reservation != null) {
            reservation.beginLifecycle(now, visualDurationTicks);
        }
    }

    /** Marks the impact destruction complete and schedules the final chunk sync. */
    public static void completeImpactDestruction(UUID missileId) {
        ImpactChunkReservation reservation = IMPACTS_BY_MISSILE.get(missileId);
        if (reservation != null) {
            reservation.completeDestruction(false);
        }
    }

    /** As above, also marking every ring chunk within the native nuclear terrain radius dirty. */
    public static void completeNativeNuclearImpactDestruction(UUID missileId) {
        ImpactChunkReservation reservation = IMPACTS_BY_MISSILE.get(missileId);
        if (reservation != null) {
            reservation.completeDestruction(true);
        }
    }

    @SubscribeEvent
    public static void onStop(ServerStoppingEvent event) {
        for (Map.Entry<Entity, State> entry : GUIDED.entrySet()) {
            entry.getValue().release(entry.getKey().getUUID(), false);
        }
        GUIDED.clear();
        for (ImpactChunkReservation reservation : Set.copyOf(RETAINED_IMPACTS)) {
            reservation.release();
        }
        RETAINED_IMPACTS.clear();
        IMPACTS_BY_MISSILE.clear();
        pending = null;
    }

    /**
     * Not instantiable; all state is static.
     */
    private CruiseMissileGuidance() {
    }
}
