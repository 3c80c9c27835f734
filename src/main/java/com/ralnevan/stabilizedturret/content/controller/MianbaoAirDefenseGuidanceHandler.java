/*
 * Steers air-defense missiles on the server from launch to detonation against a radar-locked
 * target sub-level. onEntityJoin picks up a missile as it enters a server level, finds its
 * controller either fresh or from tags saved on the missile, builds a GuidanceState and stores it
 * in GUIDED. Each post server tick then recovers pending missiles, runs lifetime and fuzes, and
 * writes a new world velocity. GuidanceState owns the seeker track, speed profile, chunk tickets
 * and flare diversion, while the static queries read GUIDED for flare decoys, radar-warning
 * threats and proximity checks. Both maps are identity-keyed by entity and are only touched while
 * holding their own monitor.
 */
package com.ralnevan.stabilizedturret.content.controller;

import com.ralnevan.stabilizedturret.content.display.AutoDefenseMissileGuidance;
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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "create_fire_control")
public final class MianbaoAirDefenseGuidanceHandler {
    /**
     * Chunk ticket type keyed by UUID; every MissileChunkTickets below is built with it, and
     * UUID::compareTo supplies the ordering that tickets of one type need.
     */
    private static final TicketType<UUID> MISSILE_TICKET =
            TicketType.create("create_fire_control_air_defense_missile", UUID::compareTo);
    /**
     * Active guidance per missile entity. IdentityHashMap compares entity objects by reference, so
     * a rejoined missile that is a new object gets its own entry even if it shares a UUID.
     */
    private static final Map<Entity, GuidanceState> GUIDED = new IdentityHashMap<>();
    /**
     * Missiles waiting for their controller to be loaded again; drained by recoverPending at the
     * start of each post server tick.
     */
    private static final Map<Entity, PendingRecovery> RECOVERING = new IdentityHashMap<>();
    /**
     * Persistent-data keys that let guidance survive the missile rejoining a level: controller
     * position as a packed long, its sub-level id and whether that id was recorded, target id,
     * age, launch speed and fuse range.
     */
    private static final String CONTROLLER_POS_TAG = "CreateFireControlAaController";
    private static final String CONTROLLER_SUBLEVEL_TAG = "CreateFireControlAaControllerSubLevel";
    private static final String CONTROLLER_SUBLEVEL_KNOWN_TAG = "CreateFireControlAaControllerSubLevelKnown";
    private static final String TARGET_TAG = "CreateFireControlAaTarget";
    private static final String AGE_TAG = "CreateFireControlAaAge";
    private static final String INITIAL_SPEED_TAG = "CreateFireControlAaInitialSpeed";
    private static final String FUSE_TAG = "CreateFireControlAaFuse";

    private MianbaoAirDefenseGuidanceHandler() {
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Client copies never enter GUIDED; only server-side entities that pass the compat missile
        // check are handled.
        if (event.getLevel().isClientSide() || !MianbaoAirDefenseCompat.isMissile(event.getEntity())) return;
        Entity missile = event.getEntity();
        // Missiles already driven by the ordinary guidance, the display guidance, or still waiting
        // on the auto-defense launch are left to those systems, so two handlers never write
        // velocity to one entity.
        if (OrdinaryAirDefenseGuidance.isManaged(missile)) return;
        CompoundTag data = missile.getPersistentData();
        if (data.getBoolean("CreateFireControlDisplayGuided")
                || AutoDefenseMissileGuidance.isPendingLaunch(missile)) return;

        // A missile counts as restored only when all three saved pieces are present: the guided
        // flag, the controller position and the target UUID; anything less is treated as a fresh
        // launch.
        boolean restored = data.getBoolean("CreateFireControlAaGuided")
                && data.contains(CONTROLLER_POS_TAG)
                && data.hasUUID(TARGET_TAG);
        StabilizerControllerBlockEntity controller;
        if (restored) {
            // The known flag becomes an exact-match requirement for the lookup, and a missing id
            // tag yields null.
            boolean exactControllerSubLevel = data.getBoolean(CONTROLLER_SUBLEVEL_KNOWN_TAG);
            UUID subLevelId = data.hasUUID(CONTROLLER_SUBLEVEL_TAG)
                    ? data.getUUID(CONTROLLER_SUBLEVEL_TAG) : null;
            // This lookup only searches loaded controllers and may return null; guidance then
            // still starts, with a null controller.
            controller = ControllerTracker.findLoadedForMissile(missile,
                    BlockPos.of(data.getLong(CONTROLLER_POS_TAG)), subLevelId,
                    exactControllerSubLevel);
        } else {
            controller = ControllerTracker.findForMianbaoAaMissile(missile);
        }
        // A restored missile keeps its saved target; a fresh one takes whatever sub-level its
        // controller currently has radar-locked.
        UUID targetSubLevelId = restored
                ? data.getUUID(TARGET_TAG)
                : (controller == null ? null : controller.getRadarLockedSubLevelId());
        // Parsed as (fresh and no controller) or no target: a fresh missile needs a controller and
        // every missile needs a target. A restored missile with a null controller gets past here,
        // which is why the fuse expression below only calls the controller on the fresh branch.
        if (!restored && controller == null || targetSubLevelId == null) {
            return;
        }
        GuidanceState state = new GuidanceState(missile, controller, targetSubLevelId,
                MianbaoMissileCompat.getWorldVelocity(missile), launchSpeed(missile),
                restored ? data.getDouble(FUSE_TAG) : controller.getAaProximityFuseRange(),
                MianbaoMissileCompat.getWorldPosition(missile));
        // A saved age is clamped at zero so a negative tag cannot lengthen the flight; fresh
        // missiles start at 0, inside the straight-flight delay.
        state.ageTicks = restored ? Math.max(0, data.getInt(AGE_TAG)) : 0;
        // Tickets are taken before the state is published, so the missile's chunks are held from
        // its first guided tick.
        state.updateTickets(missile);
        synchronized (GUIDED) {
            GUIDED.put(missile, state);
        }
        // Remember the controller and target so chunk unload/reload does not
        // turn an active interceptor into a passive missile.
        data.putBoolean("CreateFireControlAaGuided", true);
        // Controller tags are only rewritten when a controller was found; a restored missile with
        // no loaded controller keeps the tags it already had.
        if (controller != null) data.putLong(CONTROLLER_POS_TAG, controller.getBlockPos().asLong());
        if (controller != null) saveControllerOwner(missile, controller);
        if (controller != null) FireControlMissileOwnership.markController(missile, controller);
        data.putUUID(TARGET_TAG, targetSubLevelId);
        // Saves the clamped fuse range and the profile's initial speed, so a later restore reuses
        // exactly these values instead of rereading the controller or the current velocity.
        data.putDouble(FUSE_TAG, state.proximityFuseRange);
        data.putDouble(INITIAL_SPEED_TAG, state.speedProfile.initialSpeed());
    }

    /** Whether any missile is currently under guidance. */
    public static boolean hasAnyGuidedMissile() {
        synchronized (GUIDED) {
            return !GUIDED.isEmpty();
        }
    }

    /**
     * Gives every high-speed guided missile aimed at one of the flare's carriers a
     * single chance to be decoyed by this flare; returns how many were decoyed.
     */
    public static int tryCountermeasureDecoy(MianbaoCountermeasureManager.TrackedFlare flare) {
        // A flare with no entity or no carriers can decoy nothing.
        if (flare == null || flare.entity() == null || flare.carrierIds().isEmpty()) return 0;
        MianbaoCountermeasureManager.TrackedFlare interceptorFlare = flare;
        Set<UUID> protectedCarrierIds = interceptorFlare.carrierIds();
        Entity interceptorFlareEntity = interceptorFlare.entity();
        int acceptedDivert = 0;
        synchronized (GUIDED) {
            for (Map.Entry<Entity, GuidanceState> entry : GUIDED.entrySet()) {
                Entity missile = entry.getKey();
                GuidanceState state = entry.getValue();
                // A missile is skipped unless it is live, not yet decoyed, high-speed, and its
                // current track includes one of the flare's carriers; targetsAny also refreshes
                // that track.
                if (missile == null || missile.isRemoved() || !missile.isAlive()
                        || state.countermeasureDecoyed
                        || !MianbaoAirDefenseCompat.isHighSpeedMissile(missile)
                        || !state.targetsAny(protectedCarrierIds)) continue;
                // Set.add returns false for a flare UUID already seen, so each flare gets at most
                // one roll per missile however often this is called.
                if (!state.countermeasureAttempts.add(interceptorFlareEntity.getUUID())) continue;
                // targetsAny only returns true with a non-null lastTargetCenter, so
                // targetPositionAt cannot be null here.
                double approachError = MianbaoCountermeasureManager.approachSpeedMismatchMetersPerSecond(
                        MianbaoMissileCompat.getWorldPosition(missile),
                        MianbaoMissileCompat.getWorldVelocity(missile),
                        state.targetPositionAt(missile.level().getGameTime()), state.lastTargetVelocity);
                // Only a mismatch within 30 m/s lets the missile be decoyed, e.g. 12.5 passes and
                // -31 fails; NaN or infinite results are rejected first.
                if (!Double.isFinite(approachError) || Math.abs(approachError) > 30.0) continue;
                // Then a 35% roll from the flare's random source: a draw of 0.20 decoys, 0.35 or
                // above does not.
                if (interceptorFlareEntity.getRandom().nextDouble() >= 0.35) continue;
                state.applyCountermeasureDecoy(missile, interceptorFlareEntity);
                acceptedDivert++;
            }
        }
        return acceptedDivert;
    }

    @SubscribeEvent
    public static void onServerTickPost(ServerTickEvent.Post event) {
        // Recoveries run first, so a missile moved into GUIDED this tick is also steered by the
        // loop below.
        recoverPending();
        synchronized (GUIDED) {
            Iterator<Map.Entry<Entity, GuidanceState>> iterator = GUIDED.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Entity, GuidanceState> entry = iterator.next();
                Entity missile = entry.getKey();
                GuidanceState state = entry.getValue();
                // Dead or removed missiles drop their chunk tickets before their entry leaves the
                // map.
                if (missile == null || missile.isRemoved() || !missile.isAlive()) {
                    state.releaseTickets();
                    iterator.remove();
                    continue;
                }
                // The compat step may remove the missile; such a missile stays in the map this
                // tick and is cleaned up by the check above on the next one.
                MianbaoMissileCompat.advanceIfNativeTickMissed(missile);
                if (missile.isRemoved()) continue;
                state.updateTickets(missile);
                // Keep the missile's "fadongji1" value capped at 100.
                if (missile.getPersistentData().getDouble("fadongji1") > 100.0) {
                    missile.getPersistentData().putDouble("fadongji1", 100.0);
                }
                // Age is pre-incremented, so with a lifetime of 200 ticks the missile detonates at
                // its current position on the tick its age reaches 200.
                if (++state.ageTicks >= MianbaoAirDefenseCompat.getLifetimeTicks(missile)) {
                    selfDestruct(missile);
                    state.releaseTickets();
                    iterator.remove();
                    continue;
                }
                // Age is written back every tick so a missile that unloads mid-flight rejoins with
                // its real age.
                missile.getPersistentData().putInt(AGE_TAG, state.ageTicks);
                Vec3 fusePos = MianbaoMissileCompat.getWorldPosition(missile);
                // Fuzes arm on the tick age equals the guidance delay, one tick before steering
                // starts.
                if (state.ageTicks >= MianbaoAirDefenseCompat.guidanceDelayTicks()) {
                    // Impact fuze along the last tick's path first, then the proximity fuze.
                    ServerLevel fuzeLevel = MianbaoMissileCompat.getRootServerLevel(missile);
                    // Sweeping from previousPosition to fusePos catches block hits a fast missile
                    // would pass through within one tick; detonation is placed at the contact
                    // point.
                    SableMissileFuze.Contact blockContact = SableMissileFuze.firstBlockContact(
                            fuzeLevel, state.previousPosition, fusePos);
                    if (blockContact != null) {
                        selfDestruct(missile, blockContact.position());
                        state.releaseTickets();
                        iterator.remove();
                        continue;
                    }
                    // Decoyed missiles skip the proximity fuze and a range of 0 disables it;
                    // otherwise it fires at the current position when any centre of mass comes
                    // within range of this tick's path.
                    if (!state.countermeasureDecoyed && state.proximityFuseRange > 0.0
                            && SableMissileFuze.anyCenterOfMassWithinRange(fuzeLevel,
                                state.previousPosition, fusePos, state.proximityFuseRange)) {
                        selfDestruct(missile, fusePos);
                        state.releaseTickets();
                        iterator.remove();
                        continue;
                    }
                }
                // Updated only after both fuzes, so the next sweep starts where this tick ended,
                // and before the steering branches, which all end in continue.
                state.previousPosition = fusePos;
                // A decoyed missile flies at profile speed toward the flare and never returns to
                // the radar target.
                if (state.countermeasureDecoyed
                        && state.ageTicks > MianbaoAirDefenseCompat.guidanceDelayTicks()) {
                    missile.setNoGravity(true);
                    MianbaoMissileCompat.setWorldVelocity(missile, state.guideCountermeasure(
                            missile, state.countermeasureDirection.scale(state.speedAtAge())));
                    continue;
                }
                // Through the delay the missile holds its launch direction with gravity off,
                // speeding up along the profile.
                if (state.ageTicks <= MianbaoAirDefenseCompat.guidanceDelayTicks()) {
                    missile.setNoGravity(true);
                    MianbaoMissileCompat.setWorldVelocity(missile,
                            state.initialDirection.scale(state.speedAtAge()));
                    continue;
                }
                // With no track yet, the missile keeps the velocity set on an earlier tick.
                state.refreshTarget();
                if (state.lastTargetCenter == null) continue;
                Vec3 missilePos = MianbaoMissileCompat.getWorldPosition(missile);
                double speed = state.speedAtAge();
                // The new heading uses the extrapolated target position, the speed profile, the
                // ticks left before lifetime expiry and a turn limit from the current speed; it is
                // kept in flightDirection so the next tick turns from it.
                state.flightDirection = AcceleratingMissileIntercept.guide(missilePos,
                        state.flightDirection, state.targetPositionAt(missile.level().getGameTime()),
                        state.lastTargetVelocity, state.speedProfile, state.ageTicks,
                        MianbaoAirDefenseCompat.getLifetimeTicks(missile) - state.ageTicks,
                        MianbaoAirDefenseCompat.maxTurnRadians(speed));
                missile.setNoGravity(true);
                MianbaoMissileCompat.setWorldVelocity(missile, state.flightDirection.scale(speed));
            }
        }
    }

    /**
     * Prefers the saved launch speed so a rejoined missile keeps its original profile; a missing,
     * zero, negative, NaN or infinite tag falls back to the current speed, e.g. velocity (3, 0, 4)
     * gives 5.
     */
    private static double launchSpeed(Entity missile) {
        CompoundTag data = missile.getPersistentData();
        double saved = data.getDouble(INITIAL_SPEED_TAG);
        return data.contains(INITIAL_SPEED_TAG) && Double.isFinite(saved) && saved > 0.0
                ? saved : MianbaoMissileCompat.getWorldVelocity(missile).length();
    }

    /**
     * Detonates wherever the missile currently is; used for lifetime expiry.
     */
    private static void selfDestruct(Entity missile) {
        selfDestruct(missile, MianbaoMissileCompat.getWorldPosition(missile));
    }

    private static void selfDestruct(Entity missile, Vec3 detonationPos) {
        MianbaoMissileDetonation.detonate(missile, detonationPos);
    }

    /** Persist the identity of the sub-level containing the controller. */
    private static void saveControllerOwner(Entity missile,
                                            StabilizerControllerBlockEntity controller) {
        // The known flag is set even when the id is null and the old id tag is removed, so a
        // restore can tell a recorded null apart from no record at all.
        UUID subLevelId = ControllerTracker.controllerSubLevelId(controller);
        CompoundTag data = missile.getPersistentData();
        data.putBoolean(CONTROLLER_SUBLEVEL_KNOWN_TAG, true);
        if (subLevelId != null) {
            data.putUUID(CONTROLLER_SUBLEVEL_TAG, subLevelId);
        } else {
            data.remove(CONTROLLER_SUBLEVEL_TAG);
        }
    }

    /** Rebuild active guidance as soon as the owner controller is loaded again. */
    private static void recoverPending() {
        // Holds RECOVERING and then takes GUIDED inside it; code needing both locks must take them
        // in this order.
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
                // A waiting missile still advances, keeps its chunks held and ages, so time spent
                // waiting counts against its lifetime.
                MianbaoMissileCompat.advanceIfNativeTickMissed(missile);
                recovery.updateTickets(missile);
                // Pre-incremented before saving: age 199 is stored and checked as 200.
                missile.getPersistentData().putInt(AGE_TAG, ++recovery.ageTicks);
                if (recovery.ageTicks >= MianbaoAirDefenseCompat.getLifetimeTicks(missile)) {
                    selfDestruct(missile);
                    recovery.releaseTickets();
                    iterator.remove();
                    continue;
                }
                StabilizerControllerBlockEntity controller = ControllerTracker.findLoadedForMissile(
                        missile, recovery.controllerPos, recovery.subLevelId,
                        recovery.exactSubLevel);
                // Keeps waiting until the saved position, sub-level and exactness find a loaded
                // controller.
                if (controller == null) continue;
                GuidanceState state = new GuidanceState(missile, controller, recovery.targetSubLevelId,
                        MianbaoMissileCompat.getWorldVelocity(missile), launchSpeed(missile),
                        recovery.proximityFuseRange, MianbaoMissileCompat.getWorldPosition(missile));
                state.ageTicks = recovery.ageTicks;
                missile.getPersistentData().putDouble(INITIAL_SPEED_TAG, state.speedProfile.initialSpeed());
                state.updateTickets(missile);
                // The new state takes its tickets before the pending ones are released, so the
                // chunks are never left unheld in between.
                recovery.releaseTickets();
                synchronized (GUIDED) { GUIDED.put(missile, state); }
                FireControlMissileOwnership.markController(missile, controller);
                iterator.remove();
            }
        }
    }

    /** State of a missile waiting for its controller to become available again. */
    private static final class PendingRecovery {
        /**
         * Lookup inputs for findLoadedForMissile plus the target and fuse range to rebuild
         * guidance with.
         */
        final BlockPos controllerPos;
        final UUID subLevelId;
        final boolean exactSubLevel;
        final UUID targetSubLevelId;
        final double proximityFuseRange;
        final MissileChunkTickets chunkTickets = new MissileChunkTickets(MISSILE_TICKET);
        int ageTicks;

        PendingRecovery(BlockPos controllerPos, UUID subLevelId, boolean exactSubLevel,
                        UUID targetSubLevelId, int ageTicks, double proximityFuseRange) {
            this.controllerPos = controllerPos; this.subLevelId = subLevelId;
            this.exactSubLevel = exactSubLevel; this.targetSubLevelId = targetSubLevelId;
            this.ageTicks = ageTicks; this.proximityFuseRange = proximityFuseRange;
        }
        void updateTickets(Entity missile) { chunkTickets.update(missile, null); }
        void releaseTickets() { chunkTickets.release(); }
    }

    /**
     * Guidance for one GUIDED entry: seeker track, speed profile, heading, fuze sweep start and
     * flare diversion; once published it is only used while GUIDED is locked.
     */
    private static final class GuidanceState {
        private final Entity missile;
        /**
         * Radar seeker aimed at the target's bounds and given the missile's persistent data; its
         * memory is the track every targeting method reads.
         */
        private final ActiveRadarSeeker seeker;
        private final StabilizerControllerBlockEntity controller;
        private final UUID targetSubLevelId;
        private final MissileChunkTickets chunkTickets = new MissileChunkTickets(MISSILE_TICKET);
        private int ageTicks;
        private Vec3 lastTargetCenter;
        /**
         * Zero until a track exists, so extrapolation holds the target still.
         */
        private Vec3 lastTargetVelocity = Vec3.ZERO;
        /**
         * Tick the track was sampled at, used to extrapolate its centre to the current game time.
         */
        private long lastTargetSampleTick = Long.MIN_VALUE;
        private final Vec3 initialDirection;
        private Vec3 flightDirection;
        private final AcceleratingMissileIntercept.SpeedProfile speedProfile;
        private final double proximityFuseRange;
        private Vec3 previousPosition;
        /**
         * Sub-level ids in the current track, matched against flare carrier and radar-warning
         * receiver sets.
         */
        private Set<UUID> targetSubLevelIds = Set.of();
        private Set<UUID> decoyedTargetIds = Set.of();
        private Vec3 countermeasureDirection = Vec3.ZERO;
        private boolean countermeasureDecoyed;
        /**
         * Flare UUIDs this missile has already rolled against.
         */
        private final Set<UUID> countermeasureAttempts = new HashSet<>();
        private net.minecraft.world.entity.Entity countermeasureTarget;
        /**
         * Once set it is never cleared; the missile then flies straight along its last
         * countermeasureDirection.
         */
        private boolean countermeasureMissed;

        private GuidanceState(Entity missile, StabilizerControllerBlockEntity controller,
                              UUID targetSubLevelId, Vec3 initialVelocity, double launchSpeed,
                              double proximityFuseRange, Vec3 initialPosition) {
            this.missile = missile;
            this.seeker = new ActiveRadarSeeker(targetSubLevelId,
                    ActiveRadarSeeker.AimPoint.BOUNDS, missile.getPersistentData());
            this.controller = controller;
            this.targetSubLevelId = targetSubLevelId;
            this.speedProfile = MianbaoAirDefenseCompat.speedProfile(launchSpeed);
            // Range is clamped to 0..10, e.g. 15 becomes 10 and -3 becomes 0, which turns the
            // proximity fuze off.
            this.proximityFuseRange = Math.max(0.0, Math.min(10.0, proximityFuseRange));
            this.previousPosition = initialPosition;
            // A velocity shorter than 1e-4 has no usable direction, so +Z is used instead.
            this.initialDirection = initialVelocity.lengthSqr() < 1.0E-8
                    ? new Vec3(0.0, 0.0, 1.0) : initialVelocity.normalize();
            this.flightDirection = initialDirection;
            // Tries for a track at once so the first guided tick can already have a target.
            refreshTarget();
        }

        private void updateTickets(Entity missile) {
            chunkTickets.update(missile, null);
        }

        private double speedAtAge() {
            return speedProfile.speedAt(ageTicks);
        }

        private void releaseTickets() { chunkTickets.release(); }

        /**
         * True when the refreshed track exists and shares any id with carrierIds; an empty set
         * gives false.
         */
        private boolean targetsAny(Set<UUID> carrierIds) {
            refreshTarget();
            if (lastTargetCenter == null) return false;
            for (UUID carrierId : carrierIds) {
                if (targetSubLevelIds.contains(carrierId)) return true;
            }
            return false;
        }

        private void refreshTarget() {
            // A decoyed missile freezes its last track, so its target data stops changing.
            if (countermeasureDecoyed) return;
            // The controller's radar contact only seeds an empty seeker; after that the seeker
            // tracks on its own. A controller sample tick of Long.MIN_VALUE means none was
            // recorded, so the current game time is used.
            if (seeker.memory() == null && controller != null && !controller.isRemoved()) {
                StabilizerControllerBlockEntity.RadarContact cue = controller.getRadarContact(targetSubLevelId);
                if (cue != null) {
                    seeker.seed(cue.center(), cue.velocity(), cue.bounds(), cue.memberIds(),
                            controller.getRadarContactSampleTick() == Long.MIN_VALUE
                                    ? missile.level().getGameTime()
                                    : controller.getRadarContactSampleTick());
                }
            }
            seeker.update(missile);
            ActiveRadarSeeker.Snapshot track = seeker.memory();
            // With no track the previous values are kept, so a brief loss does not clear the
            // target.
            if (track != null) {
                lastTargetCenter = track.center();
                lastTargetVelocity = track.velocity();
                lastTargetSampleTick = track.tick();
                targetSubLevelIds = track.members();
            }
        }

        /**
         * Null before any track; otherwise the track centre extrapolated from its sample tick to
         * gameTime.
         */
        private Vec3 targetPositionAt(long gameTime) {
            return lastTargetCenter == null ? null : AcceleratingMissileIntercept.targetPositionAt(
                    lastTargetCenter, lastTargetVelocity, lastTargetSampleTick, gameTime);
        }

        /**
         * Diverts the missile along its current heading at profile speed, freezes the target group
         * and marks it as chasing the flare; a flare behind the missile or on top of it marks it
         * missed from the start, so it just keeps that heading.
         */
        private void applyCountermeasureDecoy(Entity missile,
                                              net.minecraft.world.entity.Entity entity) {
            Vec3 missilePosition = MianbaoMissileCompat.getWorldPosition(missile);
            Vec3 currentVelocity = MianbaoMissileCompat.getWorldVelocity(missile);
            Vec3 flarePosition = MianbaoMissileCompat.getWorldPosition(entity);
            Vec3 toFlare = flarePosition.subtract(missilePosition);
            boolean canTurnTowardFlare = toFlare.lengthSqr() >= 1.0E-8
                    && currentVelocity.dot(toFlare.normalize()) > 0.0;
            Vec3 diverted = flightDirection.scale(speedAtAge());
            decoyedTargetIds = Set.copyOf(targetSubLevelIds);
            countermeasureDecoyed = true;
            countermeasureTarget = entity;
            countermeasureMissed = !canTurnTowardFlare;
            countermeasureDirection = diverted.normalize();
            // Resets the fuze sweep start so the next tick's segment begins at the diversion
            // point.
            previousPosition = missilePosition;
            missile.getPersistentData()
                    .putBoolean("CreateFireControlCountermeasureDecoyed", true);
            // Grace mark set 5 ticks past the missile's own tick counter.
            missile.getPersistentData().putInt("CreateFireControlCountermeasureGraceUntil",
                    missile.tickCount + 5);
            missile.setNoGravity(true);
            MianbaoMissileCompat.setWorldVelocity(missile, diverted);
        }

        /**
         * Turns toward the flare while it is alive and ahead; once it dies or falls behind, the
         * missed flag sticks and velocity passes through unchanged. Speeds below 0.1 count as 0.1
         * so the time-to-go divisor and output speed never reach zero.
         */
        private Vec3 guideCountermeasure(Entity missile, Vec3 velocity) {
            if (countermeasureMissed || countermeasureTarget == null
                    || countermeasureTarget.isRemoved() || !countermeasureTarget.isAlive()) {
                countermeasureMissed = true; return velocity;
            }
            Vec3 position = MianbaoMissileCompat.getWorldPosition(missile);
            Vec3 toFlare = MianbaoMissileCompat.getWorldPosition(countermeasureTarget).subtract(position);
            if (toFlare.lengthSqr() < 1.0E-8 || velocity.dot(toFlare.normalize()) <= 0.0) {
                countermeasureMissed = true; return velocity;
            }
            countermeasureDirection = AcceleratingMissileIntercept.acquire(velocity,
                    toFlare, toFlare.length() / Math.max(0.1, velocity.length()),
                    MianbaoAirDefenseCompat.maxTurnRadians(velocity.length()));
            return countermeasureDirection.scale(Math.max(0.1, velocity.length()));
        }

        private boolean ignoresCountermeasureContact(UUID subLevelId) {
            // Only members of the target group tracked when the decoy happened are ignored.
            return countermeasureDecoyed && subLevelId != null
                    && decoyedTargetIds.contains(subLevelId);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Every ticket is released before clearing, so no chunk stays held after the server stops.
        synchronized (RECOVERING) {
            for (PendingRecovery recovery : RECOVERING.values()) recovery.releaseTickets();
            RECOVERING.clear();
        }
        synchronized (GUIDED) {
            for (GuidanceState state : GUIDED.values()) state.releaseTickets();
            GUIDED.clear();
        }
    }

    /**
     * Guided, non-decoyed missiles in range of the receiver whose target includes
     * any member of {@code receiverStructure}.
     */
    public static List<RwrThreat> collectRwrMissileThreats(Level receiverLevel,
                                                           Set<UUID> receiverStructure,
                                                           Vec3 receiverOrigin, double range) {
        // A null level or empty structure gives no threats.
        if (receiverLevel == null || receiverStructure == null || receiverStructure.isEmpty()) return List.of();
        // Compared as squared distance, e.g. range 200 gives 40000.
        double radiusSqr = range * range;
        List<RwrThreat> threats = new ArrayList<>();
        synchronized (GUIDED) {
            for (Map.Entry<Entity, GuidanceState> entry : GUIDED.entrySet()) {
                Entity missile = entry.getKey();
                GuidanceState state = entry.getValue();
                if (missile == null || missile.isRemoved() || !missile.isAlive()
                        || state.countermeasureDecoyed) continue;
                // Only missiles in the receiver's own server and dimension count.
                if (missile.level().getServer() != receiverLevel.getServer()
                        || !missile.level().dimension().equals(receiverLevel.dimension())) continue;
                if (!state.targetsAny(receiverStructure)) continue;
                Vec3 pos = MianbaoMissileCompat.getWorldPosition(missile);
                if (pos.distanceToSqr(receiverOrigin) > radiusSqr) continue;
                threats.add(new RwrThreat(missile.getUUID(), RwrThreat.Type.MSL, pos, true));
            }
        }
        // Returned as an unmodifiable copy built while GUIDED was locked.
        return List.copyOf(threats);
    }

    /**
     * True when a guided missile in the same root server level is within 0.5 blocks of pos
     * (squared distance under 0.25), checked against both its local and its world position.
     */
    public static boolean hasGuidedMissileNear(ServerLevel level, Vec3 pos) {
        synchronized (GUIDED) {
            for (Entity missile : GUIDED.keySet()) {
                if (missile == null) continue;
                ServerLevel missileLevel = MianbaoMissileCompat.getRootServerLevel(missile);
                if (missileLevel != level) continue;
                if (missile.position().distanceToSqr(pos) < 0.25
                        || MianbaoMissileCompat.getWorldPosition(missile).distanceToSqr(pos) < 0.25) return true;
            }
            return false;
        }
    }

}
