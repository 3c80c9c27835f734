/*
 * Steers ballistic missiles fired from launchers bound to a connected display, driven by server
 * ticks. armNext queues a Pending request. Each tick, adoptPending matches the request to the
 * launcher's missile within ten game ticks and registers a State for it in GUIDED. onTick then
 * flies every guided missile: it holds while docked, takes over on the first free tick and flies
 * straight briefly. After that it follows a BallisticTrajectory through the climb, cruise and
 * terminal phases, and detonates when the warhead's sweep passes the target. Each State owns chunk
 * tickets along the flight path and an impact area around the target, and release either closes
 * that area or keeps it in RETAINED_IMPACTS until terrain work there ends.
 */
package com.ralnevan.stabilizedturret.content.display;

import com.ralnevan.stabilizedturret.StabilizedTurret;
import com.ralnevan.stabilizedturret.content.controller.BindingRef;
import com.ralnevan.stabilizedturret.content.controller.MianbaoBallisticMissileCompat;
import com.ralnevan.stabilizedturret.content.controller.MianbaoCountermeasureCompat;
import com.ralnevan.stabilizedturret.content.controller.MianbaoMissileCompat;
import com.ralnevan.stabilizedturret.content.controller.MianbaoMissileRemoteSync;
import com.ralnevan.stabilizedturret.content.controller.MissileChunkTickets;
import com.ralnevan.stabilizedturret.content.iff.FireControlMissileOwnership;
import com.ralnevan.stabilizedturret.content.missile.MissilePhysicsConfig;
import com.ralnevan.stabilizedturret.content.missile.impact.BallisticImpact;
import com.ralnevan.stabilizedturret.content.missile.impact.ImpactAreaManager;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * All guidance state sits in static collections that are not synchronized and are shared by every
 * level; onServerStopping empties them.
 */
@EventBusSubscriber(modid = "create_fire_control")
public final class BallisticMissileGuidance {
    /**
     * Written into the missile's persistent data when it is adopted, so code outside this class
     * can recognise a guided missile.
     */
    public static final String GUIDED_TAG = "CreateFireControlBallisticGuided";
    private static final String OWNER_TAG = "CreateFireControlBallisticOwner";
    /**
     * maxLifetimeTicks starts at the absolute maximum and is lowered only once beginTrajectory has
     * estimated the flight time, clamped between these two bounds.
     */
    private static final int MIN_LIFETIME_TICKS = 800;
    private static final int ABSOLUTE_MAX_LIFETIME_TICKS = 2_300;
    private static final int LIFETIME_GRACE_TICKS = 300;
    /**
     * Steered ticks flown along the takeover heading before a trajectory is built, counted by
     * detachedTicks.
     */
    private static final int POST_DETACH_STRAIGHT_TICKS = 6;
    /**
     * Compared against the missile's own launch age, not detachedTicks, so the DF-26 hold overlaps
     * the takeover ticks.
     */
    private static final int DF26_STRAIGHT_LAUNCH_TICKS = 160;
    /**
     * In the terminal phase a burst of FLARES_PER_BURST flares is spawned on terminal ticks 0, 20,
     * 40 and so on.
     */
    private static final int FLARE_INTERVAL_TICKS = 20;
    private static final int FLARES_PER_BURST = 5;
    private static final double MACH_1_BLOCKS_PER_TICK = 17.015;
    /**
     * Target speeds in blocks per tick for each phase; state.speed moves toward the current one by
     * that phase's acceleration each tick, so going from 0 to cruise speed at 0.12 per tick takes
     * about 284 ticks.
     */
    private static final double CLIMB_SPEED = 11.059750000000001;
    private static final double CRUISE_SPEED = 34.03;
    private static final double TERMINAL_SPEED = 51.045;
    private static final double CLIMB_ACCELERATION = 0.045;
    private static final double CRUISE_ACCELERATION = 0.12;
    private static final double TERMINAL_ACCELERATION = 0.22;
    /**
     * Used as the climb limit only while no trajectory exists; afterwards the trajectory's apex
     * parameter replaces it.
     */
    private static final double CLIMB_END_PROGRESS = 0.30;
    /**
     * Floor for the terminal distance, which is otherwise 100 ticks of flight: at cruise speed
     * 34.03 × 100 = 3403 gives 3500, and at terminal speed it is 5104.5.
     */
    private static final double MIN_TERMINAL_DISTANCE = 3_500.0;
    private static final double FLIGHT_CHUNK_LOOKAHEAD_BLOCKS = 384.0;
    private static final double MIN_TERMINAL_START_PROGRESS = 0.65;
    private static final double MAX_TERMINAL_START_PROGRESS = 0.86;
    /**
     * Maximum heading change per tick while following the trajectory; the DF-26 turns more slowly.
     */
    private static final double DF26_PATH_TURN_DEGREES_PER_TICK = 1.25;
    private static final double BALLISTIC_PATH_TURN_DEGREES_PER_TICK = 2.0;
    /**
     * Minimum hit radius; the radius grows with speed as speed × 0.30, so at terminal speed it is
     * 15.3 blocks.
     */
    private static final double TARGET_SWEEP_RADIUS = 10.0;
    /**
     * Flight chunk tickets are keyed by the missile UUID.
     */
    private static final TicketType<UUID> FLIGHT_TICKET = TicketType.create(
            "create_fire_control_ballistic_missile", UUID::compareTo);

    private enum Phase { CLIMB, CRUISE, TERMINAL }

    /**
     * Keyed by entity object identity, so only the exact entity instance that was adopted is
     * found; a reloaded copy of the same missile would not match.
     */
    private static final Map<Entity, State> GUIDED = new IdentityHashMap<>();
    /**
     * Armed launches waiting for their missile, kept in the order they were armed.
     */
    private static final ArrayDeque<Pending> PENDING = new ArrayDeque<>();
    /**
     * Impact areas handed over by released missiles, kept alive until BallisticImpact reports no
     * terrain work at their position.
     */
    private static final ArrayList<RetainedImpact> RETAINED_IMPACTS = new ArrayList<>();

    private BallisticMissileGuidance() {
    }

    /**
     * Records the request only; the missile is matched later by adoptPending, which drops the
     * request after ten game ticks. Calls with a missing display or launcher, or a non-finite
     * target, are ignored.
     */
    public static void armNext(
            ConnectedDisplayBlockEntity display,
            BindingRef launcher,
            @Nullable ConnectedDisplayBlockEntity.TargetKey targetKey,
            @Nullable Vec3 fixedPoint,
            Vec3 initialTarget
    ) {
        if (display == null || launcher == null || !finite(initialTarget)) {
            return;
        }
        PENDING.addLast(new Pending(
                display,
                launcher,
                targetKey,
                fixedPoint,
                initialTarget,
                display.getLevel() == null ? Long.MIN_VALUE : display.getLevel().getGameTime()
        ));
        StabilizedTurret.LOGGER.info("Armed fire-control ballistic launcher at {}", launcher.pos());
    }

    /**
     * Matches by reference and affects only requests not yet adopted; missiles already in GUIDED
     * keep flying.
     */
    public static void cancelPending(ConnectedDisplayBlockEntity display) {
        PENDING.removeIf(pending -> pending.display() == display);
    }

    public static boolean hasGuided(Entity entity) {
        return entity != null && GUIDED.containsKey(entity);
    }

    /**
     * Moves the remembered last position to where the missile hit by itself, so release anchors
     * any retained impact area there. Missiles that are not guided are ignored.
     */
    public static void noteNativeImpact(Entity missile, Vec3 worldImpact) {
        if (missile == null || !finite(worldImpact)) {
            return;
        }
        State state = GUIDED.get(missile);
        if (state != null) {
            state.lastPosition = worldImpact;
        }
    }

    /**
     * Retained areas are ticked first, then pending launches are adopted, so a missile adopted
     * this tick is already handled in the loop below. Entries are removed through the iterator so
     * the map can shrink during the loop.
     */
    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post event) {
        tickRetainedImpacts();
        adoptPending();
        Iterator<Map.Entry<Entity, State>> iterator = GUIDED.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Entity, State> entry = iterator.next();
            Entity missile = entry.getKey();
            State state = entry.getValue();
            // A dead missile or a removed display still releases with retainImpact true, so
            // terrain work near the last position keeps its area.
            if (missile == null || missile.isRemoved() || !missile.isAlive() || state.display.isRemoved()) {
                state.release(missile == null ? null : missile.getUUID(), true);
                iterator.remove();
                continue;
            }
            // The age is counted before the check, so with the default limit of 2300 the missile
            // is discarded on its 2300th guided tick, even on ticks that are later skipped for
            // lack of telemetry.
            if (++state.ageTicks >= state.maxLifetimeTicks) {
                StabilizedTurret.LOGGER.info("Removed timed-out ballistic missile {} after {} ticks",
                        missile.getUUID(), state.ageTicks);
                missile.discard();
                state.release(missile.getUUID(), false);
                iterator.remove();
                continue;
            }

            MianbaoBallisticMissileCompat.Telemetry telemetry =
                    MianbaoBallisticMissileCompat.telemetry(missile);
            // Without usable telemetry the missile is neither steered nor checked for a hit this
            // tick, but it stays guided.
            if (telemetry == null
                    || !finite(telemetry.position())
                    || !finite(telemetry.velocity())
                    || !finite(telemetry.warheadDirection())) {
                continue;
            }
            ServerLevel root = MianbaoMissileCompat.getRootServerLevel(missile);
            if (root == null) {
                missile.discard();
                state.release(missile.getUUID(), false);
                iterator.remove();
                continue;
            }

            Vec3 current = telemetry.position();
            // When the target cannot be resolved this tick, the last finite target is reused.
            Vec3 target = state.resolveTarget(root);
            if (finite(target)) {
                state.lastTarget = target;
            } else {
                target = state.lastTarget;
            }
            if (!finite(target)) {
                continue;
            }
            // The display gets telemetry every tick, including while docked and on the takeover
            // tick.
            state.display.updateBallisticTelemetry(
                    new ConnectedDisplayBlockEntity.BallisticTelemetry(
                            missile.getUUID(), current, telemetry.velocity(), target, state.ageTicks));

            // While docked, previousPosition keeps following the missile, so the first hit sweep
            // after launch starts from its real position.
            if (telemetry.docked()) {
                state.previousPosition = current;
                MianbaoMissileRemoteSync.broadcast(missile);
                continue;
            }

            // On the first free tick the current speed and heading are only captured; steering
            // starts on the next tick.
            if (!state.flightStarted) {
                state.beginFlight(root, current, telemetry.velocity(), telemetry.warheadDirection(), target);
                state.flightTickets.update(missile, telemetry.velocity(), FLIGHT_CHUNK_LOOKAHEAD_BLOCKS);
                MianbaoMissileRemoteSync.broadcast(missile);
                StabilizedTurret.LOGGER.info("Fire-control took over ballistic missile {} at speed {}",
                        missile.getUUID(), state.speed);
                continue;
            }

            state.impactArea.tick();
            Vec3 previousWarhead = state.previousPosition;
            Vec3 currentWarhead = current;
            // DF-26 sweeps from a point shifted forward along its heading
            if (MianbaoBallisticMissileCompat.isDf26(missile)) {
                previousWarhead = previousWarhead.add(state.direction.scale(MianbaoBallisticMissileCompat.DF26_NOSE_OFFSET));
                currentWarhead = currentWarhead.add(telemetry.warheadDirection().normalize().scale(MianbaoBallisticMissileCompat.DF26_NOSE_OFFSET));
            }
            // Tests the segment the warhead travelled this tick, so a fast missile cannot jump
            // past the target between two ticks.
            if (crossedTarget(
                    previousWarhead,
                    currentWarhead,
                    target,
                    Math.max(TARGET_SWEEP_RADIUS, state.speed * 0.30))) {
                // Detonates at the target point rather than at the missile. lastPosition is set to
                // the target, so a retained impact area is centred on the hit.
                MianbaoBallisticMissileCompat.detonateAt(missile, target);
                state.lastPosition = target;
                state.release(missile.getUUID(), true);
                iterator.remove();
                continue;
            }
            state.previousPosition = current;
            state.lastPosition = current;

            boolean df26StraightLaunch = MianbaoBallisticMissileCompat.isDf26(missile)
                    && MianbaoBallisticMissileCompat.launchAge(missile) < DF26_STRAIGHT_LAUNCH_TICKS;
            // The value before the increment is used: steered ticks 0 to 5 fly straight and the
            // trajectory is built on tick 6, unless the DF-26 launch hold is still running.
            int detachedTicks = state.detachedTicks++;
            if (state.trajectory == null
                    && !df26StraightLaunch
                    && detachedTicks >= POST_DETACH_STRAIGHT_TICKS) {
                state.beginTrajectory(current, target);
            }

            // Before a trajectory exists, progress is 0 and the climb limit is 0.30, so the phase
            // is CLIMB.
            double progress = state.trajectory == null ? 0.0 : state.pathProgress;
            double targetDistance = current.distanceTo(target);
            double terminalDistance = Math.max(MIN_TERMINAL_DISTANCE,
                    Math.max(state.speed, CRUISE_SPEED) * 100.0);
            double terminalStartProgress = state.terminalStartProgress(terminalDistance);
            double climbEndProgress = state.climbEndProgress(target);
            // The phase follows progress along the path, not the distance left. If the apex
            // parameter is at or below 0.0001, the climb limit is 0 and the climb phase is
            // skipped.
            state.phase = progress < climbEndProgress
                    ? Phase.CLIMB
                    : progress < terminalStartProgress ? Phase.CRUISE : Phase.TERMINAL;
            // The impact area is prepared once the target is within the terminal distance or
            // within 120 ticks of flight at the current speed.
            if (targetDistance <= terminalDistance || targetDistance <= state.speed * 120.0) {
                state.impactArea.prepare(missile.getUUID(), target, state.requiredImpactChunkRadius());
            }

            double targetSpeed = switch (state.phase) {
                case CLIMB -> CLIMB_SPEED;
                case CRUISE -> CRUISE_SPEED;
                case TERMINAL -> TERMINAL_SPEED;
            };
            double acceleration = switch (state.phase) {
                case CLIMB -> CLIMB_ACCELERATION;
                case CRUISE -> CRUISE_ACCELERATION;
                case TERMINAL -> TERMINAL_ACCELERATION;
            };
            // approach never overshoots the target speed; in a held state the speed was zeroed, so
            // the missile accelerates again from 0.
            state.speed = approach(state.speed, targetSpeed, acceleration);
            Vec3 command;
            double nextPathProgress = state.pathProgress;
            // During the launch hold, the straight ticks and before a trajectory exists, the
            // missile keeps the heading captured at takeover.
            if (df26StraightLaunch || detachedTicks < POST_DETACH_STRAIGHT_TICKS || state.trajectory == null) {
                command = state.direction.scale(state.speed);
            } else {
                // Progress is advanced by one tick of travel along the path, and the missile aims
                // at that point. If the point coincides with the missile, the path tangent at the
                // current progress is used as the heading.
                nextPathProgress = state.trajectory.advance(state.pathProgress, state.speed, target);
                Vec3 nextPoint = state.trajectory.point(nextPathProgress, target);
                Vec3 desiredDirection = normalized(nextPoint.subtract(current),
                        state.trajectory.tangent(state.pathProgress, target));
                double turnRate = MianbaoBallisticMissileCompat.isDf26(missile)
                        ? DF26_PATH_TURN_DEGREES_PER_TICK
                        : BALLISTIC_PATH_TURN_DEGREES_PER_TICK;
                state.direction = rotateTowards(
                        state.direction, desiredDirection, Math.toRadians(turnRate));
                command = state.direction.scale(state.speed);
            }
            Vec3 next = current.add(command);
            // Tickets are requested along the commanded motion before checking whether that
            // stretch is loaded.
            state.flightTickets.update(missile, command, FLIGHT_CHUNK_LOOKAHEAD_BLOCKS);
            boolean movementPathLoaded = state.flightTickets.movementPathLoaded(missile, command);
            // When the path chunks are not loaded, the missile stops and loses its speed. Only the
            // first held tick and the resume are logged.
            if (!movementPathLoaded) {
                if (!state.chunkLoadHold) {
                    StabilizedTurret.LOGGER.info(
                            "Holding ballistic missile {} for flight chunk loading at {}",
                            missile.getUUID(), current);
                }
                state.chunkLoadHold = true;
                state.speed = 0.0;
                command = Vec3.ZERO;
            } else if (state.chunkLoadHold) {
                state.chunkLoadHold = false;
                StabilizedTurret.LOGGER.info("Resumed ballistic missile {} after flight chunks loaded",
                        missile.getUUID());
            }
            // Entering an impact area that is not ready also stops the missile, but its speed is
            // kept for when the area becomes ready.
            if (state.impactArea.contains(missile.getUUID(), next) && !state.impactArea.ready(missile.getUUID())) {
                command = Vec3.ZERO;
            }
            // Progress is stored only when the missile actually moves, so the path point cannot
            // run ahead of a held missile.
            if (command.lengthSqr() > 1.0e-12) {
                state.pathProgress = nextPathProgress;
            }
            // If direct flight control can no longer be applied, the missile is discarded rather
            // than left unguided.
            if (!MianbaoBallisticMissileCompat.setUnrestrictedFlightControl(
                    missile, state.direction, command.length())) {
                StabilizedTurret.LOGGER.warn("Lost ballistic flight control for missile {}", missile.getUUID());
                missile.discard();
                state.release(missile.getUUID(), false);
                iterator.remove();
                continue;
            }
            MianbaoMissileRemoteSync.broadcast(missile);

            if (state.phase == Phase.TERMINAL) {
                // Post-increment, so the first terminal tick fires a burst; flares appear 2.5
                // blocks behind along the heading.
                if (state.terminalTicks++ % FLARE_INTERVAL_TICKS == 0) {
                    MianbaoCountermeasureCompat.spawnBurst(
                            root, current.subtract(state.direction.scale(2.5)), FLARES_PER_BURST);
                }
            }
        }
    }

    /**
     * Each guided state is released with retainImpact false and every retained area is closed, so
     * no tickets or areas survive the server.
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        for (Map.Entry<Entity, State> entry : GUIDED.entrySet()) {
            entry.getValue().release(entry.getKey().getUUID(), false);
        }
        GUIDED.clear();
        PENDING.clear();
        for (RetainedImpact retained : RETAINED_IMPACTS) {
            retained.area.close();
        }
        RETAINED_IMPACTS.clear();
    }

    /**
     * Each pending request is timed out, matched to its launcher's missile, or left for the next
     * tick. A missile already guided is skipped, so a later request from the same launcher waits
     * for a fresh missile. A missing root level also retries on the next tick.
     */
    private static void adoptPending() {
        Iterator<Pending> iterator = PENDING.iterator();
        while (iterator.hasNext()) {
            Pending pending = iterator.next();
            ConnectedDisplayBlockEntity display = pending.display();
            if (display.isRemoved()
                    || display.getLevel() == null
                    || display.getLevel().getGameTime() - pending.armedAt() > 10) {
                StabilizedTurret.LOGGER.warn("Timed out adopting fire-control ballistic missile from launcher {}",
                        pending.launcher().pos());
                iterator.remove();
                continue;
            }
            Entity missile = MianbaoBallisticMissileCompat.findMissile(
                    display.getLevel(), pending.launcher());
            if (missile == null || GUIDED.containsKey(missile)) {
                continue;
            }
            ServerLevel root = MianbaoMissileCompat.getRootServerLevel(missile);
            if (root == null) {
                continue;
            }
            // The adoption position seeds the previous, last and launch positions until
            // beginFlight replaces them.
            State state = new State(
                    root,
                    display,
                    pending.targetKey(),
                    pending.fixedPoint(),
                    pending.initialTarget(),
                    MianbaoMissileCompat.getWorldPosition(missile));
            GUIDED.put(missile, state);
            // Tags and ownership marks let code outside this class see that the missile is
            // fire-control guided and which display owns it.
            missile.getPersistentData().putBoolean(GUIDED_TAG, true);
            missile.getPersistentData().putBoolean(OWNER_TAG, true);
            missile.getPersistentData().putString(
                    "CreateFireControlCruiseOwner",
                    display.cruiseOwnershipToken());
            FireControlMissileOwnership.markDisplay(missile, display);
            iterator.remove();
            StabilizedTurret.LOGGER.info("Adopted fire-control ballistic missile entity={}", missile.getUUID());
        }
    }

    /**
     * Retained areas keep ticking until terrain work at their position ends; then the missile's
     * claim is released and the area closed.
     */
    private static void tickRetainedImpacts() {
        Iterator<RetainedImpact> iterator = RETAINED_IMPACTS.iterator();
        while (iterator.hasNext()) {
            RetainedImpact retained = iterator.next();
            retained.area.tick();
            if (!BallisticImpact.isTerrainWorkActive(retained.level, retained.position)) {
                retained.area.release(retained.id);
                retained.area.close();
                iterator.remove();
            }
        }
    }

    /**
     * Moves at most one step toward the target without passing it; for example 33.95 toward 34.03
     * with step 0.12 gives 34.03.
     */
    private static double approach(double current, double target, double acceleration) {
        return current < target
                ? Math.min(target, current + acceleration)
                : Math.max(target, current - acceleration);
    }

    /**
     * Finds the point on the segment closest to the target. For example, previous (0,0,0), current
     * (40,0,0), target (20,5,0): the fraction is 0.5, the closest point is (20,0,0) at distance 5,
     * a hit for radius 10. A near-zero segment falls back to a point check.
     */
    private static boolean crossedTarget(Vec3 previous, Vec3 current, Vec3 target, double radius) {
        if (!finite(previous) || !finite(current) || !finite(target)) {
            return false;
        }
        Vec3 segment = current.subtract(previous);
        double lengthSqr = segment.lengthSqr();
        if (lengthSqr < 1.0e-8) {
            return current.distanceToSqr(target) <= radius * radius;
        }
        double fraction = Mth.clamp(target.subtract(previous).dot(segment) / lengthSqr, 0.0, 1.0);
        return previous.add(segment.scale(fraction)).distanceToSqr(target) <= radius * radius;
    }

    /**
     * Returns the fallback for non-finite or near-zero vectors instead of normalizing them.
     */
    private static Vec3 normalized(Vec3 vector, Vec3 fallback) {
        return finite(vector) && vector.lengthSqr() >= 1.0e-12 ? vector.normalize() : fallback;
    }

    /**
     * Each direction falls back to the other if it cannot be normalized. Beyond the limit, the
     * result is a normalized linear blend weighted by maxAngle/angle; for example, 10° off with a
     * 2° limit blends 20% toward the desired direction.
     */
    private static Vec3 rotateTowards(Vec3 current, Vec3 desired, double maxAngle) {
        current = normalized(current, desired);
        desired = normalized(desired, current);
        double angle = Math.acos(Mth.clamp(current.dot(desired), -1.0, 1.0));
        if (angle <= maxAngle || angle < 1.0e-8) {
            return desired;
        }
        double blend = maxAngle / angle;
        return normalized(current.scale(1.0 - blend).add(desired.scale(blend)), desired);
    }

    /**
     * Uses only x and z, so height differences do not count toward range.
     */
    private static double horizontalDistance(Vec3 first, Vec3 second) {
        return Math.hypot(second.x - first.x, second.z - first.z);
    }

    private static boolean finite(@Nullable Vec3 value) {
        return value != null
                && Double.isFinite(value.x)
                && Double.isFinite(value.y)
                && Double.isFinite(value.z);
    }

    /**
     * armedAt is the display level's game time when armed, and adoptPending measures the ten-tick
     * timeout from it.
     */
    private record Pending(
            ConnectedDisplayBlockEntity display,
            BindingRef launcher,
            @Nullable ConnectedDisplayBlockEntity.TargetKey targetKey,
            @Nullable Vec3 fixedPoint,
            Vec3 initialTarget,
            long armedAt
    ) {}

    /**
     * Holds an impact area taken over from a released State, together with the UUID it was
     * prepared under and the position checked for terrain work.
     */
    private record RetainedImpact(
            ServerLevel level,
            ImpactAreaManager area,
            UUID id,
            Vec3 position
    ) {}

    /**
     * Guidance state for one missile, created at adoption and alive until release.
     */
    private static final class State {
        private final ServerLevel root;
        private final ConnectedDisplayBlockEntity display;
        @Nullable
        private final ConnectedDisplayBlockEntity.TargetKey targetKey;
        @Nullable
        private final Vec3 fixedPoint;
        private final Vec3 initialTarget;
        private final MissileChunkTickets flightTickets = new MissileChunkTickets(FLIGHT_TICKET, true);
        /**
         * Owned by this state until release, which either closes it or hands it to
         * RETAINED_IMPACTS.
         */
        private final ImpactAreaManager impactArea;
        private Vec3 lastTarget;
        private Vec3 previousPosition;
        private Vec3 lastPosition;
        private Vec3 launchPosition;
        private Vec3 direction = new Vec3(0.0, 1.0, 0.0);
        private double speed;
        /**
         * Starts at 1 so terminalStartProgress can divide before a trajectory exists; with 1 block
         * the result clamps to 0.65.
         */
        private double initialHorizontalDistance = 1.0;
        @Nullable
        private BallisticTrajectory trajectory;
        private double pathProgress;
        private int ageTicks;
        /**
         * Stays at the absolute maximum until beginTrajectory computes a flight-based limit.
         */
        private int maxLifetimeTicks = ABSOLUTE_MAX_LIFETIME_TICKS;
        private int detachedTicks;
        private int terminalTicks;
        private boolean flightStarted;
        private boolean chunkLoadHold;
        private Phase phase = Phase.CLIMB;

        private State(
                ServerLevel root,
                ConnectedDisplayBlockEntity display,
                @Nullable ConnectedDisplayBlockEntity.TargetKey targetKey,
                @Nullable Vec3 fixedPoint,
                Vec3 initialTarget,
                Vec3 previousPosition
        ) {
            this.root = root;
            this.display = display;
            this.targetKey = targetKey;
            this.fixedPoint = fixedPoint;
            this.initialTarget = initialTarget;
            this.lastTarget = initialTarget;
            this.previousPosition = previousPosition;
            this.lastPosition = previousPosition;
            this.launchPosition = previousPosition;
            this.impactArea = new ImpactAreaManager(root);
        }

        /**
         * The heading comes from the warhead direction, then the velocity, then straight up,
         * whichever can be normalized first.
         */
        private void beginFlight(ServerLevel root, Vec3 position, Vec3 velocity, Vec3 warheadDirection, Vec3 target) {
            this.flightStarted = true;
            this.launchPosition = position;
            this.previousPosition = position;
            this.lastPosition = position;
            this.speed = Math.max(0.0, velocity.length());
            this.direction = normalized(warheadDirection, normalized(velocity, new Vec3(0.0, 1.0, 0.0)));
        }

        /**
         * Arc height is a floor plus range times a factor, then clamped. For example, with config
         * values at or below the built-in floors (220, 0.10, 3600), a range of 10000 blocks gives
         * 220 + 1000 = 1220. Flight time is estimated per segment, with the terminal stretch
         * counted at cruise speed. It is then doubled, the grace is added and the result is
         * clamped: 400 estimated ticks at age 20 give 20 + 800 + 300 = 1120.
         */
        private void beginTrajectory(Vec3 position, Vec3 target) {
            this.launchPosition = position;
            this.initialHorizontalDistance = Math.max(1.0, horizontalDistance(position, target));
            double requestedArcHeight = Mth.clamp(
                    Math.max(220.0, MissilePhysicsConfig.MIN_APOGEE.get())
                            + this.initialHorizontalDistance
                            * Math.max(0.10, MissilePhysicsConfig.APOGEE_DISTANCE_FACTOR.get()),
                    64.0,
                    Math.max(3_600.0, MissilePhysicsConfig.MAX_APOGEE.get()));
            this.trajectory = BallisticTrajectory.fromArc(position, target, requestedArcHeight);
            this.pathProgress = 0.0;
            double terminalDistance = Math.max(MIN_TERMINAL_DISTANCE,
                    Math.max(this.speed, CRUISE_SPEED) * 100.0);
            double terminalStart = this.terminalStartProgress(terminalDistance);
            double climbEnd = this.climbEndProgress(target);
            double estimatedTicks = this.trajectory.approximateLength(0.0, climbEnd, target) / CLIMB_SPEED
                    + this.trajectory.approximateLength(climbEnd, terminalStart, target) / CRUISE_SPEED
                    + this.trajectory.approximateLength(terminalStart, 1.0, target) / CRUISE_SPEED;
            this.maxLifetimeTicks = Mth.clamp(
                    this.ageTicks + Mth.ceil(estimatedTicks * 2.0) + LIFETIME_GRACE_TICKS,
                    MIN_LIFETIME_TICKS,
                    ABSOLUTE_MAX_LIFETIME_TICKS);
            StabilizedTurret.LOGGER.info("Ballistic missile trajectory range={} blocks lifetime={} ticks",
                    Mth.floor(this.initialHorizontalDistance), this.maxLifetimeTicks);
        }

        /**
         * For example, a range of 20000 with terminal distance 3500 gives 1 − 0.175 = 0.825. A
         * range of 5000 gives 0.3, which clamps to 0.65.
         */
        private double terminalStartProgress(double terminalDistance) {
            return Mth.clamp(
                    1.0 - terminalDistance / this.initialHorizontalDistance,
                    MIN_TERMINAL_START_PROGRESS,
                    MAX_TERMINAL_START_PROGRESS);
        }

        private double climbEndProgress(Vec3 target) {
            if (this.trajectory == null) {
                return CLIMB_END_PROGRESS;
            }
            double apex = this.trajectory.apexParameter(target);
            return apex > 0.0001 ? apex : 0.0;
        }

        /**
         * The configured chunk radius is held between 6 and 8.
         */
        private int requiredImpactChunkRadius() {
            return Math.min(8, Math.max(MissilePhysicsConfig.IMPACT_CHUNK_RADIUS.get(), 6));
        }

        /**
         * A fixed point or initial target is snapped to the terrain surface when its chunk is
         * loaded. A display contact gives its centre. A living target is looked up in the root
         * level, then in each sub-level. Otherwise the last target is kept.
         */
        @Nullable
        private Vec3 resolveTarget(ServerLevel root) {
            if (this.targetKey == null) {
                Vec3 point = this.fixedPoint == null ? this.initialTarget : this.fixedPoint;
                int x = Mth.floor(point.x);
                int z = Mth.floor(point.z);
                if (root.getChunkSource().getChunkNow(x >> 4, z >> 4) == null) {
                    return point;
                }
                // The heightmap gives the first free y above the top block, so subtracting 0.5
                // aims at the middle of that block.
                int terrainY = root.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                return new Vec3(point.x, terrainY - 0.5, point.z);
            }
            ConnectedDisplayBlockEntity.Contact contact = this.display.getContact(this.targetKey);
            if (contact != null) {
                return contact.center();
            }
            if (!this.targetKey.living()) {
                return this.lastTarget;
            }
            Entity entity = root.getEntity(this.targetKey.id());
            if (entity == null) {
                for (SubLevel sub : SubLevelContainer.getContainer(root).getAllSubLevels()) {
                    if (sub == null || sub.isRemoved() || !(sub.getLevel() instanceof ServerLevel server)) {
                        continue;
                    }
                    entity = server.getEntity(this.targetKey.id());
                    if (entity != null) {
                        break;
                    }
                }
            }
            return entity instanceof LivingEntity living && living.isAlive()
                    ? MianbaoMissileCompat.getWorldPosition(living) : this.lastTarget;
        }

        /**
         * Tickets and display telemetry are always cleared. The impact area is handed to
         * RETAINED_IMPACTS only when a UUID is known, retention was requested, the last position
         * is finite and terrain work is active there; otherwise it is closed.
         */
        private void release(@Nullable UUID id, boolean retainImpact) {
            this.flightTickets.release();
            if (id != null) {
                this.display.removeBallisticTelemetry(id);
            }
            if (id != null
                    && retainImpact
                    && finite(this.lastPosition)
                    && BallisticImpact.isTerrainWorkActive(this.root, this.lastPosition)) {
                RETAINED_IMPACTS.add(new RetainedImpact(this.root, this.impactArea, id, this.lastPosition));
            } else {
                this.impactArea.close();
            }
        }
    }
}
