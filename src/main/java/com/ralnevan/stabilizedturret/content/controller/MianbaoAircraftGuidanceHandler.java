/*
 * Takes over guided aircraft missiles on the server when they join a level, steers them every
 * server tick, runs their fuzes and keeps enough state in each entity's persistent data to resume
 * after a reload. onJoin either restores a saved missile (at once, or through a PendingRecovery
 * that waits for its controller to load) or adopts a fresh launch by finding the firing controller
 * and rack, picking a target for the guidance mode, setting the launch velocity and writing the
 * tags. Live State and PendingRecovery objects sit in two identity-keyed maps, and every access to
 * either map synchronizes on that map. Each server tick, beforeTick aligns ignition headings and
 * snapshots missile-on-missile fuze positions. The default-priority tick then finishes pending
 * recoveries and runs lifetime, block and proximity fuzes, thrust, guidance and turn limiting, and
 * the low-priority onMissileFuzes sweeps for missile intercepts.
 */
package com.ralnevan.stabilizedturret.content.controller;

import com.ralnevan.stabilizedturret.StabilizedTurret;
import com.ralnevan.stabilizedturret.config.MissileSettings;
import com.ralnevan.stabilizedturret.content.display.MovingMissileFuze;
import com.ralnevan.stabilizedturret.content.iff.FireControlMissileOwnership;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Adopts Mianbao aircraft missiles and handles the common fuze, motor and
 * terminal-steering lifecycle.
 */
@EventBusSubscriber(modid = "create_fire_control")
public final class MianbaoAircraftGuidanceHandler {
    /**
     * Navigation gain passed to proportionalNavigation for the ground modes that reach the final
     * branch of guide; laser guidance uses 3.0 instead and top attack uses no gain.
     */
    private static final double GROUND_NAVIGATION_CONSTANT = 4.0;
    /**
     * Speed added along the launch axis on top of the carrier's velocity for air-to-air launches
     * only; other types keep their native velocity.
     */
    private static final double AIR_TO_AIR_LAUNCH_MOTOR_SPEED = 2.5;
    /**
     * Horizontal distance at or below which topAttackWaypoint returns the target itself instead of
     * a raised waypoint.
     */
    private static final double TOP_ATTACK_TERMINAL_RANGE = 100.0;
    /**
     * One ticket type, keyed by UUID, shared by the MissileChunkTickets of every State and
     * PendingRecovery.
     */
    private static final TicketType<UUID> TICKET = TicketType.create(
            "create_fire_control_aircraft_missile", UUID::compareTo);
    /**
     * Missiles under active steering, keyed by entity reference; the tick handlers, fuze handlers
     * and query methods all read this map while holding its lock.
     */
    private static final Map<Entity, State> GUIDED = new IdentityHashMap<>();
    /**
     * Restored missiles whose recorded controller was not loaded at join time; recoverPending
     * drains this map once the controller appears or the lifetime runs out.
     */
    private static final Map<Entity, PendingRecovery> RECOVERING = new IdentityHashMap<>();
    /**
     * Persistent-data keys below let restoreGuidance rebuild a State after the missile entity is
     * saved and loaded again.
     */
    private static final String CONTROLLER_POS_TAG = "CreateFireControlAircraftController";
    private static final String CONTROLLER_SUBLEVEL_TAG = "CreateFireControlAircraftControllerSubLevel";
    /**
     * Set whenever saveControllerOwner runs, so an absent sub-level UUID then means the controller
     * was in no sub-level, and the lookup can be exact.
     */
    private static final String CONTROLLER_SUBLEVEL_KNOWN_TAG = "CreateFireControlAircraftControllerSubLevelKnown";
    /**
     * Age in ticks, written every tick by both tick and recoverPending so the lifetime countdown
     * continues across reloads.
     */
    private static final String AGE_TAG = "CreateFireControlAircraftAge";
    private static final String RADAR_TARGET_TAG = "CreateFireControlAircraftRadarTarget";
    private static final String GROUND_TARGET_TAG = "CreateFireControlAircraftGroundTarget";
    private static final String GROUND_MEMBERS_TAG = "CreateFireControlAircraftGroundMembers";
    private static final String LASER_X_TAG = "CreateFireControlAircraftLaserX";
    private static final String LASER_Y_TAG = "CreateFireControlAircraftLaserY";
    private static final String LASER_Z_TAG = "CreateFireControlAircraftLaserZ";
    private static final String HAS_LASER_TAG = "CreateFireControlAircraftHasLaser";
    private static final String FUSE_TAG = "CreateFireControlAircraftFuse";
    private static final String SAFETY_TAG = "CreateFireControlAircraftSafetySeconds";
    private static final String INITIAL_SPEED_TAG = "CreateFireControlAircraftInitialSpeed";
    /**
     * Compound holding X, Y and Z of the flight heading, written by State.saveHeading and
     * preferred over the velocity direction on restore.
     */
    private static final String FLIGHT_HEADING_TAG = "CreateFireControlAircraftHeading";
    private static final String ANTI_RADIATION_TARGET_TAG =
            "CreateFireControlAntiRadiationTarget";

    /**
     * Server-side join hook: an entity already marked as guided is restored, and an unmarked one
     * is adopted only if a launching controller and a target for its mode are found.
     */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        Entity missile = event.getEntity();
        MianbaoAircraftCompat.WeaponType type = MianbaoAircraftCompat.typeOf(missile);
        // Entities that are not recognised aircraft weapons, and optical-guided types, are left to
        // other code.
        if (type == null || MianbaoAircraftCompat.isOpticalGuided(type)) return;

        CompoundTag data = missile.getPersistentData();
        // Both the guided flag and the controller position must be present; a missile missing
        // either goes down the fresh-launch path, which needs a live launch to match.
        boolean restoring = data.getBoolean("CreateFireControlAircraftGuided")
                && data.contains(CONTROLLER_POS_TAG);
        if (restoring) {
            // True only when saveControllerOwner recorded the sub-level, so an absent sub-level
            // UUID is meaningful rather than unknown.
            boolean exact = data.getBoolean(CONTROLLER_SUBLEVEL_KNOWN_TAG);
            UUID subLevelId = data.hasUUID(CONTROLLER_SUBLEVEL_TAG)
                    ? data.getUUID(CONTROLLER_SUBLEVEL_TAG) : null;
            // Carrier collision data is restored before any guidance path, so it is in place
            // whether guidance resumes now or later.
            AircraftCarrierCollision.restore(missile, subLevelId);
            StabilizerControllerBlockEntity controller = ControllerTracker.findLoadedForMissile(missile,
                    BlockPos.of(data.getLong(CONTROLLER_POS_TAG)), subLevelId, exact);
            // Air-to-air missiles restore at once; other modes wait for their
            // recorded controller to load.
            if (controller != null || MianbaoAircraftCompat.isAirToAir(type)) {
                restoreGuidance(missile, controller, type);
            } else {
                // The wait starts from the saved age, clamped at zero, so time spent waiting still
                // counts toward the missile's lifetime.
                PendingRecovery recovery = new PendingRecovery(
                        BlockPos.of(data.getLong(CONTROLLER_POS_TAG)), subLevelId, exact, type,
                        Math.max(0, data.getInt(AGE_TAG)));
                // Tickets are taken before the entry is queued, so the missile keeps its ticket
                // while it waits for the controller.
                recovery.updateTickets(missile);
                synchronized (RECOVERING) {
                    RECOVERING.put(missile, recovery);
                }
            }
            // Restored missiles never go through launch adoption below.
            return;
        }

        // A missile with no matching launch, or whose controller has no level, gets no guidance
        // and is left untouched.
        ControllerTracker.MianbaoAircraftLaunch launch =
                ControllerTracker.findMianbaoAircraftLaunch(missile);
        if (launch == null || launch.controller().getLevel() == null) return;
        StabilizerControllerBlockEntity controller = launch.controller();

        // Target acquisition per mode, checked in this order with the first match winning; any
        // mode that finds no target returns before anything is written, so the missile flies
        // unguided.
        UUID radarTarget = null;
        UUID groundTarget = null;
        Set<UUID> groundMembers = Set.of();
        Vec3 laserTarget = null;
        if (MianbaoAircraftCompat.isInfrared(type)) {
            InfraredSeeker.Track infrared = InfraredTargeting.launchTarget(controller);
            if (infrared == null) return;
            groundTarget = infrared.id();
            groundMembers = infrared.members();
            // The infrared track is written into the missile's data here, before State is built,
            // because State's constructor creates its InfraredSeeker from that same data.
            InfraredSeeker.assign(data, infrared, InfraredTargeting.seekerTangent(controller));
        } else if (MianbaoAircraftCompat.isRadarGuided(type)) {
            radarTarget = controller.getAircraftGuidanceTargetId();
            if (radarTarget == null) return;
        } else if (MianbaoAircraftCompat.isAirToGround(type)) {
            StabilizerControllerBlockEntity.GroundTargetSnapshot snapshot =
                    controller.getAirToGroundLaunchTargetSnapshot();
            if (snapshot == null) return;
            groundTarget = snapshot.id();
            groundMembers = snapshot.memberIds();
        } else if (MianbaoAircraftCompat.isAntiRadiation(type)) {
            BindingRef radar = AntiRadiationTargeting.target(controller);
            if (radar == null) return;
            // The emitter position travels in laserTarget so it becomes State's first target
            // centre; the binding itself is saved so State's constructor can load it from the
            // missile's data.
            laserTarget = GroundRadarEmitters.boundPosition(controller.getLevel(), radar);
            if (laserTarget == null) return;
            data.put(ANTI_RADIATION_TARGET_TAG, radar.save());
        } else if (MianbaoAircraftCompat.isLaserGuided(type)) {
            laserTarget = controller.getPodGuidanceTarget();
            if (laserTarget == null) return;
        }

        // The native velocity may already include carrier motion; the rack compat check below
        // decides whether the carrier velocity is added again.
        Vec3 nativeVelocity = MianbaoMissileCompat.getWorldVelocity(missile);
        MianbaoAircraftRackCompat.Launch mixedLaunch = MianbaoAircraftRackCompat.currentLaunch(missile);
        // Carrier velocity is sampled at the rack muzzle, or at the mixed launch's local muzzle
        // point when a rack launch is in progress.
        Vec3 inheritedVelocity = mixedLaunch == null
                ? MianbaoAircraftCompat.carrierVelocityAtMuzzle(controller.getLevel(), launch.rack())
                : MianbaoAircraftCompat.carrierVelocityAtPoint(controller.getLevel(), launch.rack(),
                        mixedLaunch.localMuzzle());
        Vec3 launchDirection = MianbaoAircraftCompat.launchDirection(controller.getLevel(), launch.rack());
        // A missing or near-zero rack axis (squared length under 1e-8) falls back to
        // findLaunchDirection.
        if (launchDirection == null || launchDirection.lengthSqr() < 1.0E-8) {
            launchDirection = findLaunchDirection(controller, missile, nativeVelocity, inheritedVelocity);
        }

        // Air-to-air missiles get a fixed motor kick along the launch axis; the rest
        // keep their native velocity, adding the carrier's motion unless the rack already did.
        Vec3 launchVelocity = MianbaoAircraftCompat.isAirToAir(type)
                ? inheritedVelocity.add(launchDirection.scale(AIR_TO_AIR_LAUNCH_MOTOR_SPEED))
                : MianbaoAircraftRackCompat.hasInheritedRackMotion(missile)
                        ? nativeVelocity
                        : nativeVelocity.add(inheritedVelocity);
        // If the combined velocity is near zero, the missile is given the type's maximum speed
        // along the launch axis so thrust and guidance have a direction to work from.
        if (launchVelocity.lengthSqr() < 1.0E-8) {
            launchVelocity = launchDirection.scale(MianbaoAircraftCompat.maximumSpeedBlocksPerTick(type));
        }
        MianbaoMissileCompat.setWorldVelocity(missile, launchVelocity);
        // In mathematical mode the launch origin is aligned to the pure launch axis; otherwise to
        // the actual launch velocity, which may include carrier motion.
        boolean mathematical = GuidedMissileMode.mathematical(missile);
        MianbaoAircraftRackCompat.alignLaunchOrigin(missile, mathematical ? launchDirection : launchVelocity);
        StabilizedTurret.LOGGER.debug("Adopted aircraft missile {} from rack {} in Sable sublevel {}: "
                        + "native velocity={}, carrier muzzle velocity={}, final velocity={}",
                missile.getUUID(), launch.rack().pos(), launch.rack().subLevelId(), nativeVelocity,
                inheritedVelocity, MianbaoMissileCompat.getWorldVelocity(missile));

        // From here on the missile counts as adopted: the guided flag and controller position are
        // what onJoin checks on a later reload.
        missile.getPersistentData().putBoolean("CreateFireControlAircraftGuided", true);
        missile.getPersistentData().putLong(CONTROLLER_POS_TAG, controller.getBlockPos().asLong());
        saveControllerOwner(missile, controller);
        AircraftCarrierCollision.capture(missile,
                MianbaoMissileCompat.getRootServerLevel(missile), launch.rack());
        FireControlMissileOwnership.markController(missile, controller);
        AirborneWeaponViewHandler.launched(controller, missile);
        // Three native data flags are set to fixed values at adoption.
        missile.getPersistentData().putBoolean("锁定模式", false);
        missile.getPersistentData().putBoolean("坐标模式", false);
        missile.getPersistentData().putBoolean("jamed", true);
        // Only air-to-air uses the controller's configured safety delay; every other type gets one
        // second.
        double safetySeconds =
                MianbaoAircraftCompat.isAirToAir(type) ? controller.getAircraftFuseSafetySeconds() : 1.0;
        // Seconds become ticks at 20 per second, rounded and clamped to 0..200; for example 1.5 s
        // gives 30 ticks and 12 s is capped at 200.
        missile.getPersistentData().putInt("CreateFireControlSafetyTicks",
                Mth.clamp((int) Math.round(safetySeconds * 20.0), 0, 200));
        MissileFuseSafety.launched(missile);

        // Only air-to-air gets a proximity fuse range; everything else gets 0, which also keeps
        // the proximity branch in tick from running for it.
        State state = new State(missile, controller, radarTarget, groundTarget, groundMembers,
                laserTarget, type, launchDirection, launchVelocity,
                MianbaoAircraftCompat.isAirToAir(type)
                        ? controller.getAircraftProximityFuseRange() : 0.0, safetySeconds,
                MianbaoMissileCompat.getWorldPosition(missile));
        // acquisitionTick is maneuverDelayTicks + 1, the same age at which tick logs the first
        // steered turn.
        StabilizedTurret.LOGGER.info("Adopted guided aircraft missile type={} entity={} route={} rack={} "
                        + "axis={} launchVelocity={} acquisitionTick={} safetyTicks={} fuseLaunchTick={}",
                type, missile.getUUID(), mathematical ? "math" : "entity", launch.rack().pos(),
                launchDirection, launchVelocity,
                MianbaoAircraftCompat.maneuverDelayTicks(type) + 1,
                missile.getPersistentData().getInt("CreateFireControlSafetyTicks"),
                missile.getPersistentData().getLong("CreateFireControlFuseLaunchTick"));
        // Targets are stored so restoreGuidance can rebuild the same State; ground members are
        // saved only alongside a ground target.
        if (radarTarget != null) missile.getPersistentData().putUUID(RADAR_TARGET_TAG, radarTarget);
        if (groundTarget != null) {
            missile.getPersistentData().putUUID(GROUND_TARGET_TAG, groundTarget);
            saveUuidSet(missile.getPersistentData(), GROUND_MEMBERS_TAG, groundMembers);
        }
        if (laserTarget != null) {
            missile.getPersistentData().putBoolean(HAS_LASER_TAG, true);
            missile.getPersistentData().putDouble(LASER_X_TAG, laserTarget.x);
            missile.getPersistentData().putDouble(LASER_Y_TAG, laserTarget.y);
            missile.getPersistentData().putDouble(LASER_Z_TAG, laserTarget.z);
        }
        // state.fuse is already clamped to 0..10 by the constructor, so the saved value is the
        // clamped one.
        missile.getPersistentData().putDouble(FUSE_TAG, state.fuse);
        missile.getPersistentData().putDouble(SAFETY_TAG, safetySeconds);
        missile.getPersistentData().putDouble(INITIAL_SPEED_TAG, state.initialSpeed);
        // Order matters here: the heading is saved first, refreshTarget then seeds the seeker and
        // sets the first target centre, and updateTickets uses the launch velocity held in State.
        state.saveHeading();
        state.refreshTarget();
        state.updateTickets(missile);
        synchronized (GUIDED) {
            GUIDED.put(missile, state);
        }
        // The controller's infrared lock is reset only after the missile is registered with its
        // own track.
        if (MianbaoAircraftCompat.isInfrared(type)) {
            controller.resetInfraredLockAfterLaunch();
        }
    }

    /**
     * Fallback chain for the launch axis: the direction of the controller's rack closest to the
     * missile's spawn, then the native motor velocity, then the controller's radar forward. Racks
     * with no direction are skipped even if closer.
     */
    private static Vec3 findLaunchDirection(StabilizerControllerBlockEntity controller, Entity missile,
                                            Vec3 nativeVelocity, Vec3 inheritedVelocity) {
        Vec3 launchDirection = null;
        double closestRackDistance = Double.POSITIVE_INFINITY;
        for (BindingRef rack : controller.getAircraftMissileRacks()) {
            double distance = MianbaoAircraftCompat.spawnDistanceSqr(controller.getLevel(), rack, missile);
            Vec3 rackDirection = MianbaoAircraftCompat.launchDirection(controller.getLevel(), rack);
            if (rackDirection != null && distance < closestRackDistance) {
                closestRackDistance = distance;
                launchDirection = rackDirection;
            }
        }
        if (launchDirection != null) return launchDirection;
        // Removing carrier motion leaves the missile's own motor velocity; for example native
        // (0,0,3) minus inherited (0,0,1) gives (0,0,2), which normalizes to (0,0,1).
        Vec3 nativeMotorVelocity = nativeVelocity.subtract(inheritedVelocity);
        if (nativeMotorVelocity.lengthSqr() > 1.0E-8) {
            return nativeMotorVelocity.normalize();
        }
        return controller.getAircraftRadarForward();
    }

    /**
     * Current flight heading of a guided missile, or null when it is not in GUIDED.
     */
    static Vec3 flightHeading(Entity missile) {
        synchronized (GUIDED) {
            State state = GUIDED.get(missile);
            return state == null ? null : state.flightDirection;
        }
    }

    public static boolean hasAnyGuidedMissile() {
        synchronized (GUIDED) {
            return !GUIDED.isEmpty();
        }
    }

    /**
     * Snapshot of one radar-guided missile as seen by its controller, with the seeker's lock flag
     * at the time of the call.
     */
    public record RadarMissileTrack(UUID id, UUID target, Vec3 position,
                                    Vec3 velocity, boolean seekerLocked) {
    }

    /**
     * Lists live, non-decoyed missiles of this controller that carry an active radar seeker,
     * within range of the origin. The loop stops when the list size equals limit, so a limit of
     * zero or less sets no cap. The result is an immutable copy.
     */
    public static List<RadarMissileTrack> radarMissileTracks(
            StabilizerControllerBlockEntity controller, Vec3 origin, double range, int limit) {
        List<RadarMissileTrack> tracks = new ArrayList<>();
        synchronized (GUIDED) {
            for (State state : GUIDED.values()) {
                if (state.controller != controller || state.seeker == null
                        || state.countermeasureDecoyed || !state.missile.isAlive()) {
                    continue;
                }
                Vec3 position = MianbaoMissileCompat.getWorldPosition(state.missile);
                // Written as a negated comparison so a NaN distance is also skipped.
                if (!(position.distanceToSqr(origin) <= range * range)) continue;
                tracks.add(new RadarMissileTrack(state.missile.getUUID(), state.radarTarget, position,
                        MianbaoMissileCompat.getWorldVelocity(state.missile), state.seeker.locked()));
                if (tracks.size() == limit) break;
            }
        }
        return List.copyOf(tracks);
    }

    /**
     * Collects guided missiles in the receiver's dimension and range whose target
     * is part of the receiving structure.
     */
    public static List<RwrThreat> collectRwrMissileThreats(Level receiverLevel,
                                                           Set<UUID> receiverStructure,
                                                           Vec3 receiverOrigin,
                                                           double range) {
        // A null level or an empty structure cannot be targeted, so no threats are reported.
        if (receiverLevel == null || receiverStructure == null
                || receiverStructure.isEmpty()) {
            return List.of();
        }
        // Range is compared squared to avoid square roots; a negative range squares to a positive
        // value.
        double rangeSqr = range * range;
        List<RwrThreat> result = new ArrayList<>();
        synchronized (GUIDED) {
            for (Map.Entry<Entity, State> entry : GUIDED.entrySet()) {
                Entity missile = entry.getKey();
                State state = entry.getValue();
                // Removed, dead and decoyed missiles, missiles on another server and missiles in
                // another dimension are skipped.
                if (missile == null || missile.isRemoved() || !missile.isAlive()
                        || state.countermeasureDecoyed
                        || missile.level().getServer() != receiverLevel.getServer()
                        || !missile.level().dimension().equals(receiverLevel.dimension())) {
                    continue;
                }

                // The target is refreshed before matching so current sub-level ids are used; this
                // also advances the missile's seeker.
                state.refreshTarget();
                // A missile is a threat if any tracked sub-level, its radar target, its ground
                // target or any ground member belongs to the receiving structure.
                boolean target = state.targetsAny(receiverStructure)
                        || state.radarTarget != null && receiverStructure.contains(state.radarTarget)
                        || state.groundTarget != null && receiverStructure.contains(state.groundTarget)
                        || state.groundMembers.stream().anyMatch(receiverStructure::contains);
                if (!target) continue;

                Vec3 position = MianbaoMissileCompat.getWorldPosition(missile);
                if (position.distanceToSqr(receiverOrigin) > rangeSqr) continue;
                result.add(new RwrThreat(
                        missile.getUUID(), RwrThreat.Type.MSL, position, true));
            }
        }
        return List.copyOf(result);
    }

    /**
     * Gives one flare a chance to decoy each eligible air-to-air missile that is tracking one of
     * the flare's carriers, and returns how many missiles were decoyed.
     */
    public static int tryCountermeasureDecoy(
            MianbaoCountermeasureManager.TrackedFlare flare) {
        // Without a flare entity or any carrier ids nothing can be decoyed, so the count is zero.
        if (flare == null || flare.entity() == null || flare.carrierIds().isEmpty()) {
            return 0;
        }
        Entity countermeasure = flare.entity();
        Set<UUID> carrierIds = flare.carrierIds();
        int decoyed = 0;
        synchronized (GUIDED) {
            for (Map.Entry<Entity, State> entry : GUIDED.entrySet()) {
                Entity missile = entry.getKey();
                State state = entry.getValue();
                if (missile == null || missile.isRemoved() || !missile.isAlive()
                        || state.countermeasureDecoyed
                        || !MianbaoAircraftCompat.isAirToAir(state.type)) {
                    continue;
                }
                state.refreshTarget();
                // A missile with no target centre, or one not tracking these carriers, is skipped;
                // a flare whose UUID is already in countermeasureAttempts is skipped too, so each
                // flare gets at most one attempt per missile.
                if (state.targetCenter == null || !state.targetsAny(carrierIds)
                        || !state.countermeasureAttempts.add(countermeasure.getUUID())) {
                    continue;
                }
                Vec3 missilePosition = MianbaoMissileCompat.getWorldPosition(missile);
                // Compares the missile's closing geometry against the target's predicted position
                // at the current game time and its estimated velocity.
                double approachMismatch =
                        MianbaoCountermeasureManager.approachSpeedMismatchMetersPerSecond(
                                missilePosition, state.worldVelocity,
                                state.targetPositionAt(missile.level().getGameTime()),
                                state.targetVelocity);
                // A non-finite mismatch, or one whose magnitude exceeds 30, leaves the missile on
                // its target.
                if (!Double.isFinite(approachMismatch) || Math.abs(approachMismatch) > 30.0) {
                    continue;
                }
                // Each flare gets a single 35% chance against each missile.
                if (countermeasure.getRandom().nextDouble() >= 0.35) continue;

                state.applyCountermeasureDecoy(missile, countermeasure);
                decoyed++;
            }
        }
        return decoyed;
    }

    /**
     * True when any guided missile in the same root level is within 0.5 blocks of the position
     * (squared distance under 0.25).
     */
    public static boolean hasGuidedMissileNear(ServerLevel level, Vec3 position) {
        synchronized (GUIDED) {
            for (Entity missile : GUIDED.keySet()) {
                if (missile != null && MianbaoMissileCompat.getRootServerLevel(missile) == level
                        && MianbaoMissileCompat.getWorldPosition(missile)
                        .distanceToSqr(position) < 0.25) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs before entities move, so the fuze start captured here pairs with the post-tick
     * positions used by checkMissileFuze.
     */
    @SubscribeEvent
    public static void beforeTick(ServerTickEvent.Pre event) {
        synchronized (GUIDED) {
            for (State state : GUIDED.values()) {
                // Ignition alignment runs here and again in tick; the saved aligned flag makes any
                // call after the first return early.
                state.alignIgnitionHeading();
                state.captureMissileFuzeStart();
            }
        }
    }

    /**
     * LOW priority puts this after the default-priority tick handler in the same post event, so it
     * sees positions after steering has been applied.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onMissileFuzes(ServerTickEvent.Post event) {
        synchronized (GUIDED) {
            Iterator<State> iterator = GUIDED.values().iterator();
            while (iterator.hasNext()) {
                State state = iterator.next();
                // A true return means the interception already released tickets and discarded both
                // missiles, so only the map entry is left to remove.
                if (state.checkMissileFuze()) iterator.remove();
            }
        }
    }

    /**
     * HIGH priority lets this cancel a guided missile's native impact on its radar-target missile
     * before lower-priority handlers act.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        if (!(event.getRayTraceResult() instanceof EntityHitResult hit)) return;
        Entity interceptor = event.getProjectile();
        Entity target = hit.getEntity();
        synchronized (GUIDED) {
            State state = GUIDED.get(interceptor);
            // Only entity hits where the projectile is a guided missile and the hit entity is its
            // own radar target and a radar missile are handled.
            if (state == null || !target.getUUID().equals(state.radarTarget)
                    || !RadarMissileTarget.isRadarMissile(target)) {
                return;
            }
            // The native impact is cancelled whenever the target matches, even if the interceptor
            // is not yet armed, so an unarmed missile passes through.
            event.setCanceled(true);
            // The State stays in GUIDED here; the main tick removes it once the missile entity is
            // dead or removed.
            if (!state.canInterceptMissile()) return;
            ServerLevel root = MianbaoMissileCompat.getRootServerLevel(interceptor);
            if (root != null) {
                state.interceptMissile(root, new RadarMissileTarget(target, null),
                        MianbaoMissileCompat.getWorldPosition(interceptor, hit.getLocation()),
                        "missile-direct");
            }
        }
    }

    /**
     * Main per-missile update, run in this order: recover pending, liveness, native tick catch-up,
     * tickets, age and lifetime, target refresh, fuzes, then thrust, guidance and turn limit, and
     * finally velocity write-back.
     */
    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        recoverPending();
        synchronized (GUIDED) {
            Iterator<Map.Entry<Entity, State>> iterator = GUIDED.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Entity, State> entry = iterator.next();
                Entity missile = entry.getKey();
                State state = entry.getValue();
                // Dead or removed missiles give up their tickets and are dropped from the map.
                if (missile == null || missile.isRemoved() || !missile.isAlive()) {
                    state.releaseTickets();
                    iterator.remove();
                    continue;
                }
                state.alignIgnitionHeading();
                MianbaoMissileCompat.advanceIfNativeTickMissed(missile, false);
                // The catch-up call can remove the missile; the entry is then left for the next
                // tick's liveness check to clean up.
                if (missile.isRemoved()) continue;
                state.updateTickets(missile);
                // Age is incremented before the lifetime check, so a missile expires on the tick
                // its age first reaches the lifetime.
                state.age++;
                missile.getPersistentData().putInt(AGE_TAG, state.age);
                if (state.age >= MissileSettings.lifetimeTicks(state.missile)) {
                    finishLifetime(missile, state.type,
                            MianbaoMissileCompat.getWorldPosition(missile));
                    state.releaseTickets();
                    iterator.remove();
                    continue;
                }
                state.refreshTarget();

                Vec3 position = MianbaoMissileCompat.getWorldPosition(missile);
                // Fuzes are checked only once armed; until then the missile can pass through
                // blocks and targets.
                if (MissileFuseSafety.armed(missile, state.safetyTicks, state.age)) {
                    ServerLevel root = MianbaoMissileCompat.getRootServerLevel(missile);
                    // Block contact is swept from last tick's position to this one, with the
                    // carrier bodies captured at launch passed along.
                    SableMissileFuze.Contact contact =
                            SableMissileFuze.firstBlockContact(root, state.previousPosition, position,
                                    state.carrierBodies);
                    if (contact != null) {
                        explode(missile, state.type, contact.position(), "block-contact", contact.subLevelId());
                        state.releaseTickets();
                        iterator.remove();
                        continue;
                    }
                    // Proximity fusing applies only to undecoyed air-to-air missiles with a
                    // positive fuse range, and tests only the sub-levels the seeker is tracking.
                    if (!state.countermeasureDecoyed
                            && MianbaoAircraftCompat.isAirToAir(state.type) && state.fuse > 0.0) {
                        UUID reached = SableMissileFuze.closestCenterOfMassWithinRange(root,
                                state.targetSubLevelIds, state.previousPosition, position,
                                state.fuse, state.carrierBodies);
                        if (reached != null) {
                            explode(missile, state.type, position, "proximity", reached);
                            state.releaseTickets();
                            iterator.remove();
                            continue;
                        }
                    }
                }
                // The sweep start moves up every tick that no fuze fires, armed or not, so the
                // next sweep covers only one tick of motion.
                state.previousPosition = position;

                // Thrust goes first so guidance and the turn limit work on the speed the profile
                // gives for this age.
                Vec3 poweredVelocity = applyThrust(state);
                Vec3 worldVelocity = poweredVelocity;
                // Steering starts on the first tick after the maneuver delay; for example with a
                // delay of 5 the missile first steers at age 6.
                boolean maneuvering = state.age > MianbaoAircraftCompat.maneuverDelayTicks(state.type);
                if (maneuvering && poweredVelocity.lengthSqr() > 1.0E-8) {
                    if (state.countermeasureDecoyed) {
                        worldVelocity = state.guideCountermeasure(position, worldVelocity);
                    } else if (state.targetCenter != null) {
                        worldVelocity = guide(state, position, worldVelocity,
                                missile.level().getGameTime());
                    }
                    // Clamp the guided velocity to the turn-rate limit at the powered speed.
                    worldVelocity = AcceleratingMissileIntercept.rotateTowards(poweredVelocity, worldVelocity,
                            MianbaoAircraftCompat.interceptMaxTurnRadians(state.type,
                                    poweredVelocity.length())).scale(poweredVelocity.length());
                    // The heading is turned by the same rotation as the velocity so the next
                    // thrust increment follows the new course.
                    state.followSteering(poweredVelocity, worldVelocity);
                }
                // Logged once, on the first steered tick, comparing last tick's velocity with the
                // steered one.
                if (state.age == MianbaoAircraftCompat.maneuverDelayTicks(state.type) + 1) {
                    double turn = Math.acos(Mth.clamp(state.worldVelocity.normalize()
                            .dot(worldVelocity.normalize()), -1.0, 1.0));
                    StabilizedTurret.LOGGER.info("Aircraft missile acquisition type={} entity={} age={} "
                                    + "speed={} turnDegrees={} limitDegrees={}", state.type,
                            missile.getUUID(), state.age, worldVelocity.length(),
                            Math.toDegrees(turn), Math.toDegrees(
                                    MianbaoAircraftCompat.interceptMaxTurnRadians(
                                            state.type, worldVelocity.length())));
                }
                state.worldVelocity = worldVelocity;

                // Gravity is disabled every tick, so only the velocity computed here moves the
                // missile.
                missile.setNoGravity(true);
                MianbaoMissileCompat.setWorldVelocity(missile, worldVelocity);
                MianbaoMissileRemoteSync.broadcast(missile);
            }
        }
    }

    /**
     * Picks the guidance law for the type. Air-to-air leads the target's predicted position with
     * its velocity over the remaining lifetime; laser uses navigation gain 3 against a stationary
     * point; top attack steers toward a climbing waypoint; all others use
     * GROUND_NAVIGATION_CONSTANT with the target velocity.
     */
    private static Vec3 guide(State state, Vec3 position, Vec3 velocity, long gameTime) {
        if (MianbaoAircraftCompat.isAirToAir(state.type)) {
            AcceleratingMissileIntercept.SpeedProfile profile =
                    MianbaoAircraftCompat.speedProfile(state.type, state.initialSpeed);
            double speed = profile.speedAt(state.age);
            Vec3 direction = AcceleratingMissileIntercept.guide(position, velocity,
                    state.targetPositionAt(gameTime), state.targetVelocity, profile, state.age,
                    MissileSettings.lifetimeTicks(state.missile) - state.age,
                    MianbaoAircraftCompat.interceptMaxTurnRadians(state.type, speed));
            return direction.scale(speed);
        }
        if (MianbaoAircraftCompat.isLaserGuided(state.type)) {
            return proportionalNavigation(state, position, velocity, Vec3.ZERO, 3.0);
        }
        if (state.type == MianbaoAircraftCompat.WeaponType.AIR_TO_GROUND_TOP_ATTACK) {
            Vec3 waypoint = topAttackWaypoint(state, position);
            return steerToward(velocity, waypoint.subtract(position),
                    MianbaoAircraftCompat.interceptMaxTurnRadians(state.type, velocity.length()));
        }
        return proportionalNavigation(state, position, velocity,
                state.targetVelocity, GROUND_NAVIGATION_CONSTANT);
    }

    /**
     * Navigation toward the current target centre without time prediction; the returned direction
     * is scaled to the profile speed for this age.
     */
    private static Vec3 proportionalNavigation(State state, Vec3 position, Vec3 velocity,
                                               Vec3 targetVelocity, double navigationConstant) {
        AcceleratingMissileIntercept.SpeedProfile profile =
                MianbaoAircraftCompat.speedProfile(state.type, state.initialSpeed);
        double speed = profile.speedAt(state.age);
        return AcceleratingMissileIntercept.guide(position, velocity, state.targetCenter,
                targetVelocity, profile, state.age,
                MissileSettings.lifetimeTicks(state.missile) - state.age,
                MianbaoAircraftCompat.interceptMaxTurnRadians(state.type, speed),
                navigationConstant).scale(speed);
    }

    /**
     * Worked example with the stored cruise altitude at 75 and the target at y = 10, 300 blocks
     * away horizontally: 300 × 0.12 = 36 is clamped to 45, giving 55, so the altitude 75 wins. The
     * lead is min(160, max(30, 220)) = 160, so the waypoint sits 160 blocks toward the target at y
     * = 75; at 120 blocks the lead drops to 40.
     */
    private static Vec3 topAttackWaypoint(State state, Vec3 position) {
        Vec3 target = state.targetCenter;
        double dx = target.x - position.x;
        double dz = target.z - position.z;
        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
        if (horizontalDistance <= TOP_ATTACK_TERMINAL_RANGE) return target;
        double cruiseHeight = Math.max(state.topAttackCruiseAltitude,
                target.y + Mth.clamp(horizontalDistance * 0.12, 45.0, 160.0));
        double lead = Math.min(160.0, Math.max(30.0, horizontalDistance - 80.0));
        // The lower bound on the divisor guards against division by zero, although only distances
        // over 100 reach this line.
        double inverse = 1.0 / Math.max(1.0E-6, horizontalDistance);
        return new Vec3(position.x + dx * inverse * lead, cruiseHeight, position.z + dz * inverse * lead);
    }

    /**
     * Turns the velocity toward the desired vector at the given rate, keeping speed; a near-zero
     * velocity or desired vector leaves the velocity unchanged. The third argument is the distance
     * divided by speed, the ticks needed to cover the gap at the current speed.
     */
    private static Vec3 steerToward(Vec3 velocity, Vec3 desiredVector, double maxTurnRadians) {
        if (velocity.lengthSqr() < 1.0E-8 || desiredVector.lengthSqr() < 1.0E-8) return velocity;
        double speed = velocity.length();
        return AcceleratingMissileIntercept.acquire(velocity, desiredVector,
                desiredVector.length() / speed, maxTurnRadians).scale(speed);
    }

    /**
     * Applies the profile's speed change from age - 1 to age. A gain is added along the heading,
     * not along the velocity, so a boost also pulls the velocity toward the heading; a loss scales
     * the whole velocity. For example 2.0 to 2.5 adds 0.5 × heading, and 3.0 to 2.7 scales by 0.9.
     */
    private static Vec3 applyThrust(State state) {
        AcceleratingMissileIntercept.SpeedProfile profile =
                MianbaoAircraftCompat.speedProfile(state.type, state.initialSpeed);
        double speed = profile.speedAt(state.age);
        double previousSpeed = profile.speedAt(state.age - 1);
        double increase = speed - previousSpeed;
        return increase >= 0
                ? state.worldVelocity.add(state.flightDirection.scale(increase))
                : state.worldVelocity.scale(speed / previousSpeed);
    }

    /**
     * Anti-radiation missiles and missiles flagged as protected aircraft vanish quietly at end of
     * life; every other missile detonates with cause "lifetime" and no target body.
     */
    private static void finishLifetime(Entity missile, MianbaoAircraftCompat.WeaponType type, Vec3 position) {
        if (MianbaoAircraftCompat.isAntiRadiation(type)
                || MissileFuseSafety.protectedAircraft(missile)) {
            missile.discard();
        } else {
            explode(missile, type, position, "lifetime", null);
        }
    }

    /**
     * The cause is written into the missile's data before detonation, so it is on record when the
     * detonation runs.
     */
    private static void explode(Entity missile, MianbaoAircraftCompat.WeaponType type,
                                Vec3 position, String cause, UUID targetBody) {
        missile.getPersistentData().putString("CreateFireControlDetonationCause", cause);
        MianbaoMissileDetonation.detonate(missile, position,
                MianbaoMissileDetonation.aircraftStrength(type), targetBody);
    }

    /**
     * Marks the sub-level as known and stores it, or removes any stale value when the controller
     * is in no sub-level.
     */
    private static void saveControllerOwner(Entity missile, StabilizerControllerBlockEntity controller) {
        UUID subLevelId = ControllerTracker.controllerSubLevelId(controller);
        CompoundTag data = missile.getPersistentData();
        data.putBoolean(CONTROLLER_SUBLEVEL_KNOWN_TAG, true);
        if (subLevelId != null) data.putUUID(CONTROLLER_SUBLEVEL_TAG, subLevelId);
        else data.remove(CONTROLLER_SUBLEVEL_TAG);
    }

    /**
     * Sorted before writing so the same set always produces the same list order; a null set writes
     * an empty list.
     */
    private static void saveUuidSet(CompoundTag owner, String key, Set<UUID> values) {
        ListTag list = new ListTag();
        if (values != null) {
            values.stream().sorted().forEach(value -> {
                CompoundTag item = new CompoundTag();
                item.putUUID("Id", value);
                list.add(item);
            });
        }
        owner.put(key, list);
    }

    /**
     * 9 and 10 are the standard NBT type ids for list and compound tags. A missing or wrongly
     * typed key gives an empty set, and entries without an Id are skipped. The result is
     * immutable.
     */
    private static Set<UUID> loadUuidSet(CompoundTag owner, String key) {
        if (!owner.contains(key, 9)) return Set.of();
        HashSet<UUID> values = new HashSet<>();
        ListTag list = owner.getList(key, 10);
        for (int index = 0; index < list.size(); index++) {
            CompoundTag item = list.getCompound(index);
            if (item.hasUUID("Id")) values.add(item.getUUID("Id"));
        }
        return Set.copyOf(values);
    }

    /**
     * Rebuilds a State from saved tags. The controller is null only for air-to-air missiles
     * restored without their controller, so every controller use here is null-guarded.
     */
    private static void restoreGuidance(Entity missile, StabilizerControllerBlockEntity controller,
                                        MianbaoAircraftCompat.WeaponType type) {
        CompoundTag data = missile.getPersistentData();
        UUID radarTarget = data.hasUUID(RADAR_TARGET_TAG)
                ? data.getUUID(RADAR_TARGET_TAG) : null;
        UUID groundTarget = data.hasUUID(GROUND_TARGET_TAG)
                ? data.getUUID(GROUND_TARGET_TAG) : null;
        Set<UUID> groundMembers = loadUuidSet(data, GROUND_MEMBERS_TAG);
        Vec3 laserTarget = data.getBoolean(HAS_LASER_TAG)
                ? new Vec3(data.getDouble(LASER_X_TAG), data.getDouble(LASER_Y_TAG),
                data.getDouble(LASER_Z_TAG))
                : null;
        Vec3 velocity = MianbaoMissileCompat.getWorldVelocity(missile);
        // The direction comes from the current velocity, then the controller's radar forward, then
        // +Z; a finite, non-zero saved heading overrides all of these.
        Vec3 direction = velocity.lengthSqr() < 1.0E-8
                ? controller == null ? new Vec3(0, 0, 1) : controller.getAircraftRadarForward()
                : velocity.normalize();
        if (data.contains(FLIGHT_HEADING_TAG, 10)) {
            CompoundTag heading = data.getCompound(FLIGHT_HEADING_TAG);
            Vec3 savedDirection = new Vec3(heading.getDouble("X"), heading.getDouble("Y"),
                    heading.getDouble("Z"));
            if (Double.isFinite(savedDirection.lengthSqr())
                    && savedDirection.lengthSqr() > 1.0E-8) {
                direction = savedDirection;
            }
        }
        // Missing fuse or safety tags read as 0, which gives a missile with no proximity fuse and
        // no safety delay.
        State state = new State(missile, controller, radarTarget, groundTarget, groundMembers, laserTarget,
                type, direction, velocity, data.getDouble(FUSE_TAG),
                data.getDouble(SAFETY_TAG), MianbaoMissileCompat.getWorldPosition(missile));
        state.age = Math.max(0, data.getInt(AGE_TAG));
        // The fuse safety clock is moved to the restored age so arming continues where it left off
        // rather than starting again.
        MissileFuseSafety.restoreClock(missile, state.age);
        // The saved initial speed replaces the velocity length the constructor took, keeping the
        // speed profile the same as before the reload.
        if (data.contains(INITIAL_SPEED_TAG)) {
            state.initialSpeed = Math.max(0.0, data.getDouble(INITIAL_SPEED_TAG));
        }
        state.refreshTarget();
        state.updateTickets(missile);
        synchronized (GUIDED) {
            GUIDED.put(missile, state);
        }
        if (controller != null) FireControlMissileOwnership.markController(missile, controller);
    }

    /**
     * Each tick, keeps waiting missiles moving and ageing, ends those that reach their lifetime,
     * and hands a missile to restoreGuidance once its controller is loaded.
     */
    private static void recoverPending() {
        synchronized (RECOVERING) {
            Iterator<Map.Entry<Entity, PendingRecovery>> iterator = RECOVERING.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Entity, PendingRecovery> entry = iterator.next();
                Entity missile = entry.getKey();
                PendingRecovery recovery = entry.getValue();
                if (missile == null || missile.isRemoved() || !missile.isAlive()) {
                    recovery.releaseTickets();
                    iterator.remove();
                    continue;
                }
                MianbaoMissileCompat.advanceIfNativeTickMissed(missile);
                recovery.updateTickets(missile);
                // The age is written to the tag before the lookup because restoreGuidance reads
                // its starting age from that tag.
                missile.getPersistentData().putInt(AGE_TAG, ++recovery.age);
                if (recovery.age >= MissileSettings.lifetimeTicks(missile)) {
                    finishLifetime(missile, recovery.type,
                            MianbaoMissileCompat.getWorldPosition(missile));
                    recovery.releaseTickets();
                    iterator.remove();
                    continue;
                }
                StabilizerControllerBlockEntity controller = ControllerTracker.findLoadedForMissile(missile,
                        recovery.controllerPos, recovery.subLevelId, recovery.exactSubLevel);
                if (controller != null) {
                    restoreGuidance(missile, controller, recovery.type);
                    recovery.releaseTickets();
                    iterator.remove();
                }
            }
        }
    }

    /**
     * What a restored missile needs until its controller loads: the saved controller location, its
     * sub-level match mode, the weapon type and a running age.
     */
    private static final class PendingRecovery {
        final BlockPos controllerPos;
        final UUID subLevelId;
        final boolean exactSubLevel;
        final MianbaoAircraftCompat.WeaponType type;
        final MissileChunkTickets chunkTickets = new MissileChunkTickets(TICKET);
        int age;

        PendingRecovery(BlockPos controllerPos, UUID subLevelId, boolean exactSubLevel,
                        MianbaoAircraftCompat.WeaponType type, int age) {
            this.controllerPos = controllerPos;
            this.subLevelId = subLevelId;
            this.exactSubLevel = exactSubLevel;
            this.type = type;
            this.age = age;
        }

        void updateTickets(Entity missile) {
            // No velocity is passed, since a waiting missile has no guided velocity.
            chunkTickets.update(missile, null);
        }

        void releaseTickets() {
            chunkTickets.release();
        }
    }

    /**
     * Releases every ticket and empties both maps so no missile state carries over to the next
     * server start.
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        synchronized (RECOVERING) {
            for (PendingRecovery state : RECOVERING.values()) state.releaseTickets();
            RECOVERING.clear();
        }
        synchronized (GUIDED) {
            for (State state : GUIDED.values()) state.releaseTickets();
            GUIDED.clear();
        }
    }

    /**
     * Per-missile guidance state: target tracking for each mode, the heading thrust is applied
     * along, the velocity guidance last set, fuze settings and countermeasure status. Some fields
     * mirror persistent-data tags and are saved as they change.
     */
    private static final class State {
        final Entity missile;
        final ActiveRadarSeeker seeker;
        final InfraredSeeker infraredSeeker;
        final StabilizerControllerBlockEntity controller;
        final UUID radarTarget;
        final UUID groundTarget;
        final BindingRef antiRadiationTarget;
        final Set<UUID> groundMembers;
        final MianbaoAircraftCompat.WeaponType type;
        final MissileChunkTickets chunkTickets = new MissileChunkTickets(TICKET);
        /**
         * Not final because ignition alignment and restore both replace it; the speed profile is
         * built from it.
         */
        double initialSpeed;
        /**
         * Proximity fuse range, clamped to 0..10 in the constructor.
         */
        final double fuse;
        final int safetyTicks;
        // Carrier bodies captured at launch; passed along to the fuze contact checks.
        final Set<UUID> carrierBodies;
        /**
         * Starts 35 blocks above the launch point and is recalculated in refreshTarget while age
         * is at most 1 for top-attack missiles.
         */
        double topAttackCruiseAltitude;
        int age;
        Vec3 flightDirection;
        Vec3 worldVelocity;
        Vec3 targetCenter;
        Vec3 targetVelocity = Vec3.ZERO;
        /**
         * Long.MIN_VALUE means no target sample has been taken yet.
         */
        long targetSampleTick = Long.MIN_VALUE;
        AABB targetBounds;
        Set<UUID> targetSubLevelIds = Set.of();
        /**
         * The sub-levels tracked at the moment of decoy, kept after the live target set is
         * cleared.
         */
        Set<UUID> decoyedTargetIds = Set.of();
        Vec3 previousPosition;
        /**
         * Set by captureMissileFuzeStart at the start of each tick, and null when no missile
         * target was found then.
         */
        MissileFuzeStart missileFuzeStart;
        boolean countermeasureDecoyed;
        /**
         * UUIDs of flares that have already rolled against this missile.
         */
        final Set<UUID> countermeasureAttempts = new HashSet<>();
        Entity countermeasureTarget;
        /**
         * Once true, guideCountermeasure stops steering toward the flare for good.
         */
        boolean countermeasureMissed;

        /**
         * An active radar seeker is created only for radar-guided types with a target, and an
         * infrared seeker only for infrared types; both read their saved data from the missile's
         * persistent data.
         */
        State(Entity missile, StabilizerControllerBlockEntity controller, UUID radarTarget,
              UUID groundTarget, Set<UUID> groundMembers, Vec3 laserTarget,
              MianbaoAircraftCompat.WeaponType type, Vec3 launchDirection, Vec3 launchVelocity,
              double fuse, double safetySeconds, Vec3 initialPosition) {
            this.missile = missile;
            this.seeker = MianbaoAircraftCompat.isRadarGuided(type) && radarTarget != null
                    ? new ActiveRadarSeeker(radarTarget, ActiveRadarSeeker.AimPoint.BOUNDS,
                    missile.getPersistentData())
                    : null;
            this.infraredSeeker = MianbaoAircraftCompat.isInfrared(type)
                    ? new InfraredSeeker(missile.getPersistentData()) : null;
            this.controller = controller;
            this.radarTarget = radarTarget;
            this.groundTarget = groundTarget;
            // Loaded from the tag for every type; onJoin writes the tag before construction for
            // anti-radiation launches.
            this.antiRadiationTarget =
                    BindingRef.load(missile.getPersistentData(), ANTI_RADIATION_TARGET_TAG);
            this.groundMembers = groundMembers == null ? Set.of() : Set.copyOf(groundMembers);
            this.type = type;
            // A near-zero launch direction falls back to +Z so the heading is always a unit
            // vector.
            this.flightDirection = launchDirection.lengthSqr() < 1.0E-8
                    ? new Vec3(0.0, 0.0, 1.0) : launchDirection.normalize();
            this.carrierBodies = AircraftCarrierCollision.bodies(missile);
            this.worldVelocity = launchVelocity;
            this.previousPosition = initialPosition;
            this.initialSpeed = launchVelocity.length();
            this.fuse = Math.max(0.0, Math.min(10.0, fuse));
            // Same seconds-to-ticks conversion and 0..200 clamp as in onJoin, so restored missiles
            // arm on the same schedule.
            this.safetyTicks = Math.max(0, Math.min(200, (int) Math.round(safetySeconds * 20.0)));
            // Laser and anti-radiation targets start from the launch point position; other modes
            // get their centre from refreshTarget.
            this.targetCenter = laserTarget;
            this.topAttackCruiseAltitude = initialPosition.y + 35.0;
        }

        private record MissileFuzeStart(Vec3 interceptor, Vec3 target) {
        }

        /**
         * An interceptor needs a live missile, a radar target other than itself, no decoy and an
         * armed fuse.
         */
        boolean canInterceptMissile() {
            return missile.isAlive() && radarTarget != null
                    && !radarTarget.equals(missile.getUUID())
                    && !countermeasureDecoyed
                    && MissileFuseSafety.armed(missile, safetyTicks, age);
        }

        /**
         * Recorded every tick before movement; cleared first so an old snapshot is never reused.
         * Targets resolved as sub-levels are left to the proximity fuze in tick.
         */
        void captureMissileFuzeStart() {
            missileFuzeStart = null;
            if (radarTarget == null || countermeasureDecoyed
                    || !missile.isAlive() || !targetSubLevelIds.isEmpty()) {
                return;
            }
            ServerLevel root = MianbaoMissileCompat.getRootServerLevel(missile);
            RadarMissileTarget target =
                    root == null ? null : RadarMissileTarget.find(root, radarTarget);
            if (target == null || target.entity() == missile) return;
            missileFuzeStart = new MissileFuzeStart(
                    RadarMissileTarget.worldBounds(missile).getCenter(),
                    target.bounds().getCenter());
        }

        /**
         * Swept missile-on-missile test from the start-of-tick snapshot to the current bounds;
         * without a snapshot both ends are the current positions. The earlier of box contact and
         * proximity contact wins, a tie goes to direct contact, and true tells the caller to drop
         * this State.
         */
        boolean checkMissileFuze() {
            if (!canInterceptMissile() || !targetSubLevelIds.isEmpty()) {
                return false;
            }
            ServerLevel root = MianbaoMissileCompat.getRootServerLevel(missile);
            RadarMissileTarget target =
                    root == null ? null : RadarMissileTarget.find(root, radarTarget);
            if (target == null) return false;
            AABB interceptorBounds = RadarMissileTarget.worldBounds(missile);
            AABB targetBounds = target.bounds();
            Vec3 interceptorTo = interceptorBounds.getCenter();
            Vec3 targetTo = targetBounds.getCenter();
            Vec3 interceptorFrom = missileFuzeStart == null
                    ? interceptorTo : missileFuzeStart.interceptor();
            Vec3 targetFrom = missileFuzeStart == null
                    ? targetTo : missileFuzeStart.target();
            MovingMissileFuze.Contact direct = MovingMissileFuze.firstBoxContact(
                    interceptorFrom, interceptorBounds, targetFrom, targetBounds);
            MovingMissileFuze.Contact proximity = MovingMissileFuze.firstContact(
                    interceptorFrom, interceptorTo, targetFrom, targetTo, fuse);
            if (direct == null && proximity == null) return false;
            if (proximity != null && (direct == null || proximity.fraction() < direct.fraction())) {
                interceptMissile(root, target, proximity.interceptor(), "missile-proximity");
            } else {
                interceptMissile(root, target, direct.interceptor(), "missile-direct");
            }
            return true;
        }

        /**
         * Plays the explosion effect, discards the target missile and this missile's flight, and
         * releases tickets; callers decide when the map entry is removed.
         */
        void interceptMissile(ServerLevel root, RadarMissileTarget target,
                              Vec3 position, String cause) {
            missile.getPersistentData().putString("CreateFireControlDetonationCause", cause);
            MianbaoMissileEffects.broadcastExplosion(missile, position,
                    MianbaoMissileDetonation.aircraftStrength(type), false);
            target.discard(root);
            RadarMissileTarget.discardFlight(missile);
            releaseTickets();
        }

        /**
         * Updates the target centre, bounds, velocity, sample tick and tracked sub-levels for the
         * guidance mode. A decoyed missile keeps the cleared target. In modes other than infrared
         * and anti-radiation, a failed lookup keeps the previous centre.
         */
        void refreshTarget() {
            if (countermeasureDecoyed) return;
            Vec3 oldCenter = targetCenter;
            Vec3 nextCenter = null;
            AABB nextBounds = null;
            if (infraredSeeker != null) {
                InfraredSeeker.Track track = infraredSeeker.update(missile);
                // A lost infrared track clears the whole target, so tick stops calling guide until
                // the seeker reacquires.
                if (track == null) {
                    targetCenter = null;
                    targetBounds = null;
                    targetVelocity = Vec3.ZERO;
                    targetSubLevelIds = Set.of();
                    return;
                }
                nextCenter = track.center();
                nextBounds = track.bounds();
                targetVelocity = track.velocity();
                targetSampleTick = track.tick();
                targetSubLevelIds = track.members();
            } else if (MianbaoAircraftCompat.isRadarGuided(type)) {
                if (seeker == null) return;
                // The seeker is seeded from the controller's radar contact only while it holds no
                // memory; when the controller has no sample tick, the current game time is used.
                if (seeker.memory() == null && controller != null && !controller.isRemoved()) {
                    StabilizerControllerBlockEntity.RadarContact cue =
                            controller.getRadarContact(radarTarget);
                    if (cue != null) {
                        seeker.seed(cue.center(), cue.velocity(), cue.bounds(), cue.memberIds(),
                                controller.getRadarContactSampleTick() == Long.MIN_VALUE
                                        ? missile.level().getGameTime()
                                        : controller.getRadarContactSampleTick());
                    }
                }
                seeker.update(missile);
                ActiveRadarSeeker.Snapshot track = seeker.memory();
                if (track != null) {
                    nextCenter = track.center();
                    nextBounds = track.bounds();
                    targetVelocity = track.velocity();
                    targetSampleTick = track.tick();
                    targetSubLevelIds = track.members();
                }
            } else if (MianbaoAircraftCompat.isAntiRadiation(type)) {
                nextCenter = GroundRadarEmitters.boundPosition(
                        missile.level(), antiRadiationTarget);
                if (nextCenter == null) {
                    targetCenter = null;
                    targetBounds = null;
                    targetVelocity = Vec3.ZERO;
                    targetSubLevelIds = Set.of();
                    return;
                }
                long now = missile.level().getGameTime();
                // Velocity is the change in emitter position divided by the ticks since the last
                // sample; for example (0,0,0) at tick 100 and (2,0,0) at tick 102 gives (1,0,0).
                // The first sample gives zero velocity.
                if (targetSampleTick != now) {
                    targetVelocity = oldCenter == null || targetSampleTick == Long.MIN_VALUE
                            ? Vec3.ZERO
                            : nextCenter.subtract(oldCenter).scale(
                            1.0 / Math.max(1L, now - targetSampleTick));
                    targetSampleTick = now;
                }
                // The emitter is treated as a one-block box around its position.
                nextBounds = new AABB(nextCenter, nextCenter).inflate(0.5);
                targetSubLevelIds = antiRadiationTarget.subLevelId() == null
                        ? Set.of() : Set.of(antiRadiationTarget.subLevelId());
            } else if (MianbaoAircraftCompat.isAirToGround(type)) {
                StabilizerControllerBlockEntity.GroundTargetSnapshot snapshot =
                        controller == null || controller.isRemoved() ? null
                                : controller.resolveGroundTarget(groundTarget, groundMembers);
                if (snapshot != null) {
                    nextCenter = snapshot.center();
                    nextBounds = snapshot.bounds();
                    // Velocity here is simply the change between refreshes in different game
                    // ticks, sampled at most once per tick, with no division by elapsed ticks.
                    long now = missile.level().getGameTime();
                    if (targetSampleTick != now) {
                        if (oldCenter != null) targetVelocity = nextCenter.subtract(oldCenter);
                        targetSampleTick = now;
                    }
                    // Cruise altitude is recalculated while age is at most 1. For example, launch
                    // y 60 and target y 20 at 400 blocks: 400 × 0.15 = 60 stays within 50..180,
                    // giving 80, so max(95, 80) = 95.
                    if (type == MianbaoAircraftCompat.WeaponType.AIR_TO_GROUND_TOP_ATTACK && age <= 1) {
                        topAttackCruiseAltitude = Math.max(previousPosition.y + 35.0,
                                nextCenter.y + Mth.clamp(horizontalDistance(previousPosition,
                                        nextCenter) * 0.15, 50.0, 180.0));
                    }
                }
            } else if (MianbaoAircraftCompat.isLaserGuided(type)
                    && controller != null && !controller.isRemoved()) {
                // Laser bounds are set straight away, and the final step skips overwriting them
                // for laser types; when the pod has no point, the old centre is kept with zero
                // velocity.
                nextCenter = controller.getPodGuidanceTarget();
                targetVelocity = Vec3.ZERO;
                if (nextCenter != null) {
                    targetBounds = new AABB(nextCenter.x - 0.5, nextCenter.y - 0.5,
                            nextCenter.z - 0.5, nextCenter.x + 0.5, nextCenter.y + 0.5,
                            nextCenter.z + 0.5);
                }
            }
            if (nextCenter != null) {
                targetCenter = nextCenter;
                if (!MianbaoAircraftCompat.isLaserGuided(type)) targetBounds = nextBounds;
            }
        }

        /**
         * One-time heading fix for missiles released from a far rack, at age 0 only. Speed and
         * velocity are kept while the heading becomes the release direction, so later thrust
         * builds along it. The aligned flag stops this from running twice.
         */
        void alignIgnitionHeading() {
            if (age != 0 || missile.isRemoved()) return;
            CompoundTag data = missile.getPersistentData();
            if (data.getBoolean("CreateFireControlIgnitionHeadingAligned")
                    || !data.contains("MianbaoFarRackRelease", 10)) return;
            Vec3 direction = FarMissileIgnitionHeading.direction(
                    data.getCompound("MianbaoFarRackRelease"));
            if (direction == null) return;
            Vec3 velocity = MianbaoMissileCompat.getWorldVelocity(missile);
            double speed = velocity.length();
            // A non-finite speed would poison initialSpeed and the speed profile, so alignment is
            // skipped.
            if (!Double.isFinite(speed)) return;
            // Except for FAR, shift the position so the flight-model offset follows
            // the new heading instead of the native velocity.
            if (type != MianbaoAircraftCompat.WeaponType.FAR) {
                Vec3 nativeOffset = MianbaoAircraftRackCompat.flightModelOffset(
                        missile, velocity);
                Vec3 headingOffset = MianbaoAircraftRackCompat.flightModelOffset(
                        missile, direction);
                if (nativeOffset != null && headingOffset != null) {
                    MianbaoMissileCompat.setWorldPosition(missile,
                            MianbaoMissileCompat.getWorldPosition(missile)
                                    .add(nativeOffset).subtract(headingOffset));
                }
            }
            // Resetting the sweep start here keeps the first block-contact sweep from crossing the
            // position shift just applied.
            previousPosition = MianbaoMissileCompat.getWorldPosition(missile);
            worldVelocity = velocity;
            flightDirection = direction;
            initialSpeed = speed;
            data.putDouble(INITIAL_SPEED_TAG, speed);
            saveHeading();
            // Yaw uses atan2(x, z) and pitch uses the angle above horizontal; the previous-tick
            // rotations are set to the same values so no rotation is interpolated on the first
            // frame.
            float yaw = (float) Math.toDegrees(Math.atan2(direction.x, direction.z));
            float pitch = (float) Math.toDegrees(Math.atan2(direction.y,
                    direction.horizontalDistance()));
            missile.setYRot(yaw);
            missile.yRotO = yaw;
            missile.setXRot(pitch);
            missile.xRotO = pitch;
            data.putBoolean("CreateFireControlIgnitionHeadingAligned", true);
            MianbaoMissileRemoteSync.broadcast(missile);
        }

        /**
         * Applies the rotation that turned the velocity from before to after to the heading as
         * well, keeping any offset between heading and velocity. Rotations with squared distance
         * under 1e-16 are ignored.
         */
        void followSteering(Vec3 before, Vec3 after) {
            Vec3 from = before.normalize();
            Vec3 to = after.normalize();
            if (from.distanceToSqr(to) < 1.0E-16) return;
            Vector3d axis = new Quaterniond().rotationTo(
                    from.x, from.y, from.z, to.x, to.y, to.z)
                    .transform(new Vector3d(
                            flightDirection.x, flightDirection.y, flightDirection.z));
            flightDirection = new Vec3(axis.x, axis.y, axis.z).normalize();
            saveHeading();
        }

        void saveHeading() {
            CompoundTag tag = new CompoundTag();
            tag.putDouble("X", flightDirection.x);
            tag.putDouble("Y", flightDirection.y);
            tag.putDouble("Z", flightDirection.z);
            missile.getPersistentData().put(FLIGHT_HEADING_TAG, tag);
        }

        void updateTickets(Entity missile) {
            chunkTickets.update(missile, worldVelocity);
        }

        /**
         * Only air-to-air extrapolates the target from its last sample tick to the given time;
         * other modes use the stored centre as is.
         */
        Vec3 targetPositionAt(long gameTime) {
            return targetCenter != null && MianbaoAircraftCompat.isAirToAir(type)
                    ? AcceleratingMissileIntercept.targetPositionAt(targetCenter,
                    targetVelocity, targetSampleTick, gameTime)
                    : targetCenter;
        }

        void releaseTickets() {
            chunkTickets.release();
        }

        boolean targetsAny(Set<UUID> carrierIds) {
            for (UUID id : carrierIds) {
                if (targetSubLevelIds.contains(id)) return true;
            }
            return false;
        }

        /**
         * Switches the missile to chase the flare: the target is cleared so tick uses
         * guideCountermeasure, and the tracked ids move to decoyedTargetIds. A grace period of
         * five ticks is stored in the missile's data.
         */
        void applyCountermeasureDecoy(Entity missile, Entity countermeasure) {
            Vec3 missilePosition = MianbaoMissileCompat.getWorldPosition(missile);
            Vec3 flarePosition = MianbaoMissileCompat.getWorldPosition(countermeasure);
            Vec3 toFlare = flarePosition.subtract(missilePosition);
            boolean canTurnTowardFlare = toFlare.lengthSqr() >= 1.0E-8
                    && worldVelocity.dot(toFlare.normalize()) > 0.0;
            // Velocity is kept as is; a flare behind the missile counts as an immediate miss.
            Vec3 diverted = worldVelocity;
            decoyedTargetIds = Set.copyOf(targetSubLevelIds);
            countermeasureDecoyed = true;
            countermeasureTarget = countermeasure;
            countermeasureMissed = !canTurnTowardFlare;
            targetCenter = null;
            targetVelocity = Vec3.ZERO;
            targetBounds = null;
            targetSubLevelIds = Set.of();
            previousPosition = missilePosition;
            worldVelocity = diverted;
            missile.getPersistentData().putBoolean("CreateFireControlCountermeasureDecoyed", true);
            missile.getPersistentData().putInt("CreateFireControlCountermeasureGraceUntil",
                    missile.tickCount + 5);
            missile.setNoGravity(true);
            MianbaoMissileCompat.setWorldVelocity(missile, diverted);
        }

        /**
         * Steers toward the flare at the type's turn rate; a flare that is gone, at the missile's
         * position or behind the velocity marks a permanent miss, and the missile then keeps its
         * velocity.
         */
        Vec3 guideCountermeasure(Vec3 position, Vec3 velocity) {
            if (countermeasureMissed || countermeasureTarget == null
                    || countermeasureTarget.isRemoved() || !countermeasureTarget.isAlive()) {
                countermeasureMissed = true;
                return velocity;
            }
            Vec3 toFlare = MianbaoMissileCompat.getWorldPosition(countermeasureTarget)
                    .subtract(position);
            if (toFlare.lengthSqr() < 1.0E-8 || velocity.dot(toFlare.normalize()) <= 0.0) {
                countermeasureMissed = true;
                return velocity;
            }
            return steerToward(
                    velocity, toFlare, MianbaoAircraftCompat.interceptMaxTurnRadians(type, velocity.length()));
        }

        /**
         * True only for a decoyed missile and a sub-level it was tracking at the moment of decoy.
         */
        boolean ignoresCountermeasureContact(UUID subLevelId) {
            return countermeasureDecoyed && subLevelId != null
                    && decoyedTargetIds.contains(subLevelId);
        }

        private static double horizontalDistance(Vec3 a, Vec3 b) {
            double dx = a.x - b.x;
            double dz = a.z - b.z;
            return Math.sqrt(dx * dx + dz * dz);
        }
    }

    /**
     * Static-only holder; never instantiated.
     */
    private MianbaoAircraftGuidanceHandler() {
    }
}
