/*
 * Steers interceptor missiles launched from a connected display toward the display's chosen
 * contact, from the moment of launch until the missile hits, expires or loses its target. A caller
 * first arms a single pending launch with armNext. onJoin binds the next missile that spawns near
 * the bound launcher within two ticks, writes its state into the entity's persistent data and adds
 * it to the guided map. Each server tick onTick first advances missiles waiting for recovery and
 * prunes stale engagements, then flies every guided missile. onMissileFuzes and onProjectileImpact
 * then handle the kill against missile contacts. Per-display, per-threat engagement records limit
 * each missile threat to one launch per wave.
 */
package com.ralnevan.stabilizedturret.content.display;

import com.ralnevan.stabilizedturret.content.controller.AcceleratingMissileIntercept;
import com.ralnevan.stabilizedturret.content.controller.ActiveRadarSeeker;
import com.ralnevan.stabilizedturret.content.controller.BindingRef;
import com.ralnevan.stabilizedturret.content.controller.MathematicalMissileManager;
import com.ralnevan.stabilizedturret.content.controller.MianbaoAirDefenseCompat;
import com.ralnevan.stabilizedturret.content.controller.MianbaoMissileCompat;
import com.ralnevan.stabilizedturret.content.controller.MianbaoMissileDetonation;
import com.ralnevan.stabilizedturret.content.controller.MianbaoMissileEffects;
import com.ralnevan.stabilizedturret.content.controller.MissileChunkTickets;
import com.ralnevan.stabilizedturret.content.controller.OrdinaryAirDefenseGuidance;
import com.ralnevan.stabilizedturret.content.controller.RwrThreat;
import com.ralnevan.stabilizedturret.content.iff.FireControlMissileOwnership;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@net.neoforged.fml.common.EventBusSubscriber(modid = "create_fire_control")
public final class AutoDefenseMissileGuidance {
    /**
     * Used twice: as the boost phase, during which the missile flies straight along its launch
     * direction, and as the arming delay before any fuze may fire.
     */
    private static final int SAFETY_TICKS = MianbaoAirDefenseCompat.guidanceDelayTicks();
    /**
     * Chunk-ticket type keyed by missile UUID, which keeps the chunks around each guided or
     * recovering missile loaded while it flies.
     */
    private static final net.minecraft.server.level.TicketType<UUID> MISSILE_TICKET = net.minecraft.server.level.TicketType.create(
            "create_fire_control_display_interceptor", UUID::compareTo);

    /**
     * A single slot shared by all displays, so a new arm replaces any earlier one, and it is
     * cleared once a missile binds to it.
     */
    private static Pending pending;
    /**
     * Keyed by entity identity, so only the exact instance seen in onJoin or restored later is
     * steered.
     */
    private static final Map<Entity, Guided> guided = new IdentityHashMap<>();
    /**
     * Missiles reloaded with guidance tags whose state has not yet been rebuilt into the guided
     * map.
     */
    private static final Map<Entity, PendingRecovery> recovering = new IdentityHashMap<>();
    /**
     * Launch and interceptor counters per display, then per threat UUID. An entry exists only
     * after engagement() is first called for that pair.
     */
    private static final Map<ConnectedDisplayBlockEntity, Map<UUID, ThreatEngagement>> engagements = new IdentityHashMap<>();

    /**
     * Only missile contacts are gated here. Friendly fire-control missiles and threats no longer
     * found alive are refused, and so is any threat that already has a launch in the current wave.
     */
    public static boolean canLaunch(ConnectedDisplayBlockEntity display, ConnectedDisplayBlockEntity.Contact contact) {
        if (display == null || contact == null || !contact.missile()
                || display.isFriendlyFireControlMissile(contact)
                || !isThreatAlive(display, contact)) return false;
        // engagement() creates the record on first use, so this check also starts tracking the
        // threat. cleanupEngagements drops the record later if no interceptor joins and the threat
        // dies.
        ThreatEngagement engagement = engagement(display, contact.key().id());
        return engagement.launchesInWave == 0;
    }

    /**
     * Counts the launch so that canLaunch refuses the same threat until its record is pruned.
     */
    public static void noteLaunch(ConnectedDisplayBlockEntity display, ConnectedDisplayBlockEntity.Contact contact) {
        if (display != null && contact != null && contact.missile()) engagement(display, contact.key().id()).launchesInWave++;
    }

    /**
     * A read-only check, unlike canLaunch: a missing record simply means no launch, and no entry
     * is created.
     */
    public static boolean hasLaunched(ConnectedDisplayBlockEntity display,
                                      ConnectedDisplayBlockEntity.Contact contact) {
        if (display == null || contact == null || !contact.missile()) return false;
        Map<UUID, ThreatEngagement> byThreat = engagements.get(display);
        ThreatEngagement engagement = byThreat == null ? null : byThreat.get(contact.key().id());
        return engagement != null && engagement.launchesInWave > 0 && isThreatAlive(display, contact);
    }

    /**
     * The threat is looked up again each call through the display's root level, so a contact held
     * in memory after its entity is gone reads as dead.
     */
    public static boolean isThreatAlive(ConnectedDisplayBlockEntity display, ConnectedDisplayBlockEntity.Contact contact) {
        if (contact == null || !contact.missile()) return false;
        Entity threat = findEntity(display, contact.key().id());
        return threat != null && threat.isAlive() && !threat.isRemoved();
    }

    /**
     * Engagement records are kept while any guided missile still points at this display, so their
     * counters stay valid until those missiles finish.
     */
    public static void releaseDisplay(ConnectedDisplayBlockEntity display) {
        if (display == null) return;
        if (pending != null && pending.display == display) pending = null;
        // This check matches finished states as well, unlike the one in cleanupEngagements.
        boolean active = guided.values().stream().anyMatch(g -> g.display == display);
        if (!active) engagements.remove(display);
    }

    /**
     * Has the same effect as cancelNext.
     */
    public static void cancelPending(ConnectedDisplayBlockEntity display) {
        if (pending != null && pending.display == display) pending = null;
    }

    /**
     * Builds radar-warning entries for a receiver structure, limited to interceptors already in
     * flight against non-missile contacts. An interceptor is included when its contact's key or
     * any contact member belongs to the receiver, when it is on the same server and dimension, and
     * when it is within range of receiverOrigin.
     */
    public static List<RwrThreat> collectRwrMissileThreats(Level receiverLevel,
                                                           Set<UUID> receiverStructure,
                                                           Vec3 receiverOrigin,
                                                           double range) {
        if (receiverLevel == null || receiverStructure == null || receiverStructure.isEmpty()) return List.of();
        double rangeSqr = range * range;
        List<RwrThreat> result = new ArrayList<>();
        for (var entry : guided.entrySet()) {
            Entity missile = entry.getKey();
            ConnectedDisplayBlockEntity.Contact contact = entry.getValue().contact;
            // Interceptors chasing missile contacts are skipped, so only missiles aimed at
            // structures raise a warning.
            if (missile == null || missile.isRemoved() || !missile.isAlive() || contact == null || contact.missile()
                    || missile.level().getServer() != receiverLevel.getServer()
                    || !missile.level().dimension().equals(receiverLevel.dimension())
                    || (!receiverStructure.contains(contact.key().id())
                    && !intersects(contact.members(), receiverStructure))) continue;
            Vec3 position = MianbaoMissileCompat.getWorldPosition(missile);
            if (position.distanceToSqr(receiverOrigin) > rangeSqr) continue;
            // The entry carries the interceptor's own UUID and world position, not the contact's.
            result.add(new RwrThreat(missile.getUUID(), RwrThreat.Type.MSL, position, true));
        }
        return List.copyOf(result);
    }

    /**
     * A null or empty set never intersects.
     */
    private static boolean intersects(Set<UUID> a, Set<UUID> b) {
        if (a == null || b == null || a.isEmpty() || b.isEmpty()) return false;
        // Walking the smaller set and probing the larger one keeps the number of lookups at the
        // smaller size.
        Set<UUID> smaller = a.size() <= b.size() ? a : b;
        Set<UUID> larger = smaller == a ? b : a;
        for (UUID id : smaller) if (larger.contains(id)) return true;
        return false;
    }

    /**
     * Refuses friendly fire-control missiles. Otherwise it replaces whatever launch was pending,
     * even one armed by another display.
     */
    public static void armNext(ConnectedDisplayBlockEntity display, BindingRef launcher,
                               ConnectedDisplayBlockEntity.Contact contact) {
        if (display == null || display.isFriendlyFireControlMissile(contact)) return;
        // The arming time comes from the display's own level. matchesPendingLaunch compares it
        // against that same clock.
        pending = new Pending(display, launcher, contact, display.getLevel() == null
                ? Long.MIN_VALUE : display.getLevel().getGameTime());
    }

    public static void cancelNext(ConnectedDisplayBlockEntity display) {
        if (pending != null && pending.display == display) pending = null;
    }

    public static boolean isPendingLaunch(Entity missile) {
        return matchesPendingLaunch(missile);
    }

    /**
     * Runs for every entity that joins a server level. Only missiles not claimed by the ordinary
     * air-defense guidance are considered.
     */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide() || !MianbaoAirDefenseCompat.isMissile(event.getEntity())) return;
        Entity missile = event.getEntity();
        // A missile managed by OrdinaryAirDefenseGuidance is left alone, so the two guidance paths
        // never steer the same entity.
        if (OrdinaryAirDefenseGuidance.isManaged(missile)) return;
        var data = missile.getPersistentData();
        // The tag marks a missile that was guided before it was unloaded or saved, so it is
        // rebuilt from its tags rather than matched against pending.
        if (data.getBoolean("CreateFireControlDisplayGuided")) {
            // Without the display reference or the contact, the state cannot be rebuilt, and the
            // missile is removed with only a visual effect.
            if (!data.contains(DISPLAY_REF_TAG)
                    || !data.contains(CONTACT_TAG)) {
                discardWithoutTerrain(missile);
                return;
            }
            // The stored initial velocity and age let the rebuilt state resume the same speed
            // profile and lifetime. A negative stored age is clamped to zero.
            PendingRecovery recovery = new PendingRecovery(
                    BindingRef.loadTag(data.getCompound(DISPLAY_REF_TAG)),
                    ConnectedDisplayBlockEntity.Contact.load(data.getCompound(CONTACT_TAG)),
                    new Vec3(data.getDouble(INITIAL_X_TAG),
                            data.getDouble(INITIAL_Y_TAG),
                            data.getDouble(INITIAL_Z_TAG)),
                    Math.max(0, data.getInt(AGE_TAG)));
            // If restoring does not succeed, the missile is parked in recovering with its chunks
            // held, and tickRecovering tries again each tick.
            if (!tryRestore(missile, recovery)) {
                recovery.chunkTickets.update(missile, null);
                recovering.put(missile, recovery);
            }
            return;
        }
        // An untagged missile binds only if a launch is pending, it spawned within the arming
        // window, and it is near the launcher.
        if (!matchesPendingLaunch(missile)) return;

        // Interceptors against non-missile contacts get no engagement record, so they neither
        // count toward nor are limited by waves.
        ThreatEngagement engagement = pending.contact.missile()
                ? engagement(pending.display, pending.contact.key().id()) : null;
        if (engagement != null) engagement.activeInterceptors++;
        Guided state = new Guided(missile, pending.display, pending.contact,
                MianbaoMissileCompat.getWorldVelocity(missile), engagement,
                MianbaoMissileCompat.getWorldPosition(missile));
        guided.put(missile, state);
        state.chunkTickets.update(missile, null);
        // These tags, together with the ones below, are what onJoin reads back when the missile
        // rejoins a level.
        data.putBoolean("CreateFireControlAaGuided", true);
        data.putBoolean("CreateFireControlDisplayGuided", true);
        data.put(DISPLAY_REF_TAG,
                BindingRef.capture(pending.display.getLevel(), pending.display.getBlockPos()).save());
        FireControlMissileOwnership.markDisplay(missile, pending.display);
        data.put(CONTACT_TAG, pending.contact.save());
        data.putLong(CONTACT_SAMPLE_TICK_TAG, state.targetSampleTick);
        // Saves direction times the speed profile's initial speed rather than the raw spawn
        // velocity, so a restore rebuilds the same profile. For example, direction (0,0,1) with
        // initial speed 3 is stored as (0,0,3).
        data.putDouble(INITIAL_X_TAG, state.initialDirection.x * state.initialSpeed);
        data.putDouble(INITIAL_Y_TAG, state.initialDirection.y * state.initialSpeed);
        data.putDouble(INITIAL_Z_TAG, state.initialDirection.z * state.initialSpeed);
        // Clearing the slot ensures one arm binds at most one missile.
        pending = null;
    }

    /**
     * Order matters: recovery runs before the guided loop so restored missiles are steered this
     * same tick, and cleanup runs before it so stale records are gone first.
     */
    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post event) {
        tickRecovering();
        cleanupEngagements();
        for (var entry = guided.entrySet().iterator(); entry.hasNext();) {
            var next = entry.next();
            Entity missile = next.getKey();
            Guided state = next.getValue();
            if (missile.isRemoved() || !missile.isAlive()) {
                finishInterceptor(state);
                entry.remove();
                continue;
            }
            // Catching up a missed native tick can remove the missile. The entry then stays until
            // the removed check at the top of a later tick finishes it.
            MianbaoMissileCompat.advanceIfNativeTickMissed(missile);
            if (missile.isRemoved()) continue;

            state.chunkTickets.update(missile, null);
            // Age counts ticks under this guidance and is compared against a lifetime that can
            // differ per missile.
            if (++state.age >= MianbaoAirDefenseCompat.getLifetimeTicks(missile)) {
                // A missile contact ends with only a visual. Anything else ends in a real
                // detonation.
                if (state.contact.missile()) discardWithoutTerrain(missile);
                else selfDestruct(missile);
                finishInterceptor(state);
                entry.remove();
                continue;
            }

            // Persisting the age lets a reload resume the lifetime countdown instead of restarting
            // it.
            missile.getPersistentData().putInt(AGE_TAG, state.age);
            // The target comes from the missile's own seeker memory, extrapolated to now. Without
            // a track the missile ends the same way as at end of life.
            ResolvedTarget resolved = resolveTarget(missile, state);
            if (resolved == null) {
                if (state.contact.missile()) discardWithoutTerrain(missile);
                else selfDestruct(missile);
                finishInterceptor(state);
                entry.remove();
                continue;
            }
            Vec3 target = resolved.position();
            Vec3 position = MianbaoMissileCompat.getWorldPosition(missile);
            // Against a missile contact, a vanished threat means the interceptor is discarded
            // silently, with no visual and no explosion.
            if (state.contact.missile()) {
                Entity threat = findEntity(null, missile, state.contact.key().id());
                if (threat == null || threat.isRemoved() || !threat.isAlive()) {
                    missile.discard();
                    finishInterceptor(state);
                    entry.remove();
                    continue;
                }
            }
            double proximityRange = state.proximityRange;
            // Swept proximity fuze for non-missile contacts: it fires if the target point lies
            // within range of the segment flown since the last tick. This catches a fast missile
            // that passes the target between samples. For example, with a range of 5 and the
            // target 3 blocks off the segment's middle, 9 <= 25 and the missile detonates.
            if (!state.contact.missile() && state.age >= SAFETY_TICKS
                    && distanceToSegmentSqr(target, state.previousPosition, position)
                    <= proximityRange * proximityRange) {
                selfDestruct(missile);
                finishInterceptor(state);
                entry.remove();
                continue;
            }
            // Stored only after the fuze check, so the next tick's segment starts where this one
            // ended.
            state.previousPosition = position;

            double speed = state.speedAtAge();
            missile.setNoGravity(true);
            // During boost the missile ignores the target and flies at the profile speed along its
            // launch direction. At age equal to SAFETY_TICKS the fuze is already armed while the
            // flight is still straight.
            if (state.age <= SAFETY_TICKS) {
                MianbaoMissileCompat.setWorldVelocity(missile, state.initialDirection.scale(speed));
                continue;
            }
            // The intercept solver receives the remaining lifetime and a turn limit derived from
            // the current speed. It returns the new heading, which carries over as the starting
            // direction for the next tick.
            state.flightDirection = com.ralnevan.stabilizedturret.content.controller
                    .AcceleratingMissileIntercept.guide(
                            position, state.flightDirection, target, resolved.velocity(),
                            state.speedProfile, state.age,
                            MianbaoAirDefenseCompat.getLifetimeTicks(missile) - state.age,
                            MianbaoAirDefenseCompat.maxTurnRadians(speed));
            MianbaoMissileCompat.setWorldVelocity(missile, state.flightDirection.scale(speed));
        }
    }

    /**
     * LOW priority runs this after onTick's normal-priority handler in the same Post event, so
     * positions sampled here already reflect this tick's steering. It fuzes interceptors only
     * against missile contacts.
     */
    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.LOW)
    public static void onMissileFuzes(ServerTickEvent.Post event) {
        for (var entry = guided.entrySet().iterator(); entry.hasNext();) {
            var next = entry.next();
            Entity interceptor = next.getKey();
            Guided state = next.getValue();
            if (!state.contact.missile()) continue;
            if (interceptor.isRemoved() || !interceptor.isAlive()) {
                finishInterceptor(state);
                entry.remove();
                continue;
            }
            Entity threat = findEntity(null, interceptor, state.contact.key().id());
            if (threat == null || threat.isRemoved() || !threat.isAlive()) continue;
            long now = event.getServer().overworld().getGameTime();
            Vec3 position = MianbaoMissileCompat.getWorldPosition(interceptor);
            Vec3 threatPosition = MianbaoMissileCompat.getWorldPosition(threat);
            // When the last sample was exactly the previous tick, both paths are swept over the
            // tick, so two fast missiles crossing between samples still register. Otherwise only
            // the current positions are compared. The overworld game time serves as one clock for
            // all dimensions.
            MovingMissileFuze.Contact contact = state.fuzeSampleTick == now - 1L
                    ? MovingMissileFuze.firstContact(state.fuzePreviousPosition, position,
                    state.fuzePreviousThreatPosition, threatPosition, state.proximityRange)
                    : MovingMissileFuze.firstContact(position, position, threatPosition,
                    threatPosition, state.proximityRange);
            state.fuzePreviousPosition = position;
            state.fuzePreviousThreatPosition = threatPosition;
            state.fuzeSampleTick = now;
            // Samples are recorded even during the safety period, so the first armed tick can
            // already sweep from the previous one.
            if (state.age >= SAFETY_TICKS && contact != null) {
                intercept(interceptor, threat, contact.target(), state);
                entry.remove();
            }
        }
    }

    /**
     * Handles a direct hit on a missile contact, identified by UUID. A hit on anything else is
     * left to normal projectile handling.
     */
    @SubscribeEvent
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        Guided state = guided.get(event.getProjectile());
        if (state == null || !state.contact.missile()
                || !(event.getRayTraceResult() instanceof EntityHitResult entityHit)
                || !entityHit.getEntity().getUUID().equals(state.contact.key().id())) return;
        // Canceling stops normal impact handling, so the kill is resolved only by intercept().
        event.setCanceled(true);
        Entity interceptor = event.getProjectile();
        Entity threat = entityHit.getEntity();
        intercept(interceptor, threat, MianbaoMissileCompat.getWorldPosition(threat), state);
        // The entry stays: the impact may come while onTick walks the map, and the removed checks
        // in onTick and onMissileFuzes drop it.
    }

    private record ResolvedTarget(Vec3 position, Vec3 velocity) {}

    /**
     * Returns null once the seeker has no remembered track. The position is extrapolated from the
     * track's sample tick to the missile's level time using the track velocity.
     */
    private static ResolvedTarget resolveTarget(Entity missile, Guided state) {
        state.seeker.update(missile);
        ActiveRadarSeeker.Snapshot track = state.seeker.memory();
        return track == null ? null : new ResolvedTarget(
                AcceleratingMissileIntercept.targetPositionAt(track.center(), track.velocity(),
                        track.tick(), missile.level().getGameTime()), track.velocity());
    }

    /**
     * A full detonation at the missile's world position, at the missile's own explosion strength.
     */
    private static void selfDestruct(Entity missile) {
        Vec3 position = MianbaoMissileCompat.getWorldPosition(missile);
        MianbaoMissileDetonation.detonateWithoutDrops(missile, position,
                MianbaoMissileDetonation.explosionStrength(missile));
    }

    /**
     * No explosion is created here. Only a visual is broadcast to the root level, when one is
     * found, before the missile is removed.
     */
    private static void discardWithoutTerrain(Entity missile) {
        net.minecraft.server.level.ServerLevel root = MianbaoMissileCompat.getRootServerLevel(missile);
        if (root != null) MianbaoMissileEffects.broadcastDetonationVisual(root,
                MianbaoMissileCompat.getWorldPosition(missile), (byte) 2, root.getRandom().nextLong());
        missile.discard();
    }

    /**
     * The interceptor's explosion is only broadcast at the contact point, and both entities are
     * then removed directly, so the kill does not depend on blast damage reaching the threat.
     */
    private static void intercept(Entity interceptor, Entity threat, Vec3 position, Guided state) {
        MianbaoMissileEffects.broadcastExplosion(interceptor, position,
                MianbaoMissileDetonation.explosionStrength(interceptor), false);
        // The threat is tagged before it is discarded, so its removal can be told apart from a
        // normal expiry.
        threat.getPersistentData().putBoolean("CreateFireControlIntercepted", true);
        threat.discard();
        interceptor.discard();
        if (state.engagement != null) state.engagement.destroyed = true;
        finishInterceptor(state);
    }

    /**
     * Rebuilds a guided state from saved data. The display may not be loaded; the missile is then
     * guided by its own seeker alone, with no engagement record and no ownership mark.
     */
    private static boolean tryRestore(Entity missile, PendingRecovery recovery) {
        ConnectedDisplayBlockEntity display = ConnectedDisplayBlockEntity.findLoaded(recovery.displayRef, missile);
        ThreatEngagement engagement = display == null || !recovery.contact.missile()
                ? null : engagement(display, recovery.contact.key().id());
        if (engagement != null) {
            // A restored interceptor counts as a launch, so canLaunch will not fire a second one
            // at the same threat.
            engagement.launchesInWave = Math.max(1, engagement.launchesInWave);
            engagement.activeInterceptors++;
        }
        Guided state = new Guided(missile, display, recovery.contact, recovery.initialVelocity, engagement,
                MianbaoMissileCompat.getWorldPosition(missile));
        state.age = recovery.age;
        Vec3 currentVelocity = MianbaoMissileCompat.getWorldVelocity(missile);
        // Heading resumes from the current motion when the missile is moving (speed above 1e-4).
        // Otherwise it keeps the stored launch direction.
        if (currentVelocity.lengthSqr() > 1.0E-8) state.flightDirection = currentVelocity.normalize();
        if (missile.getPersistentData().contains(CONTACT_SAMPLE_TICK_TAG)) {
            state.targetSampleTick = missile.getPersistentData().getLong(
                    CONTACT_SAMPLE_TICK_TAG);
        }
        state.chunkTickets.update(missile, null);
        guided.put(missile, state);
        if (display != null) FireControlMissileOwnership.markDisplay(missile, display);
        // The guided state now holds its own tickets, so the recovery's tickets are released to
        // avoid holding the chunks twice.
        recovery.chunkTickets.release();
        return true;
    }

    /**
     * Ages parked missiles by the same rules as guided ones, so a missile that stays unrestored
     * still expires on time.
     */
    private static void tickRecovering() {
        for (var entry = recovering.entrySet().iterator(); entry.hasNext();) {
            var next = entry.next();
            Entity missile = next.getKey();
            PendingRecovery recovery = next.getValue();
            if (missile == null || missile.isRemoved() || !missile.isAlive()) {
                recovery.chunkTickets.release();
                entry.remove();
                continue;
            }
            MianbaoMissileCompat.advanceIfNativeTickMissed(missile);
            recovery.chunkTickets.update(missile, null);
            // Age is incremented and persisted in one step, so a reload during recovery keeps the
            // progress.
            missile.getPersistentData().putInt(AGE_TAG, ++recovery.age);
            if (recovery.age >= MianbaoAirDefenseCompat.getLifetimeTicks(missile)) {
                if (recovery.contact.missile()) discardWithoutTerrain(missile);
                else selfDestruct(missile);
                recovery.chunkTickets.release();
                entry.remove();
                continue;
            }
            // Once restored, the missile is handled by onTick's guided loop from this same tick
            // on, because tickRecovering runs first.
            if (tryRestore(missile, recovery)) entry.remove();
        }
    }

    /**
     * A threat record is dropped once it has no active interceptors and its entity is gone or
     * dead. A display's map is dropped when it is empty, or when the display is gone and no
     * unfinished missile still refers to it.
     */
    private static void cleanupEngagements() {
        for (var displays = engagements.entrySet().iterator(); displays.hasNext();) {
            var byDisplay = displays.next();
            ConnectedDisplayBlockEntity display = byDisplay.getKey();
            var threats = byDisplay.getValue();
            // A record with no interceptors but a live threat is kept, so its launch count still
            // blocks a second launch in the wave.
            threats.entrySet().removeIf(threat -> {
                Entity entity = findEntity(display, threat.getKey());
                return threat.getValue().activeInterceptors <= 0 && (entity == null || !entity.isAlive());
            });
            boolean active = guided.values().stream().anyMatch(state -> state.display == display && !state.finished);
            if (threats.isEmpty() || ((display == null || display.isRemoved()) && !active)) displays.remove();
        }
    }

    /**
     * Get-or-create on both map levels. Every caller that uses this adds an entry as a side
     * effect.
     */
    private static ThreatEngagement engagement(ConnectedDisplayBlockEntity display, UUID threatId) {
        return engagements.computeIfAbsent(display, ignored -> new HashMap<>())
                .computeIfAbsent(threatId, ignored -> new ThreatEngagement());
    }

    /**
     * The launch window covers the arming tick and the two ticks after it. For example, armed at
     * 100, a join at 102 passes, at 103 it fails, and a clock earlier than the arming tick fails
     * too. The spawn must also lie within 12 blocks of the launcher (144 squared).
     */
    private static boolean matchesPendingLaunch(Entity missile) {
        if (missile == null || pending == null || pending.display.isRemoved()
                || pending.display.getLevel() == null) return false;
        long now = pending.display.getLevel().getGameTime();
        if (now - pending.armedAt > 2 || now < pending.armedAt) return false;
        return MianbaoAirDefenseCompat.getLauncherSpawnDistanceSqr(
                pending.display.getLevel(), pending.launcher, missile) <= 12.0 * 12.0;
    }

    /**
     * Safe to call more than once: tickets are released each time, but the interceptor count is
     * lowered only on the first call, and never below zero.
     */
    private static void finishInterceptor(Guided state) {
        state.chunkTickets.release();
        if (state.finished) return;
        state.finished = true;
        if (state.engagement != null) state.engagement.activeInterceptors = Math.max(
                0, state.engagement.activeInterceptors - 1);
        cleanupReleasedDisplay(state.display);
    }

    /**
     * Only a display that has been removed loses its records here, and only when no unfinished
     * missile still uses it.
     */
    private static void cleanupReleasedDisplay(ConnectedDisplayBlockEntity display) {
        if (display == null || !display.isRemoved()) return;
        boolean active = guided.values().stream().anyMatch(state -> state.display == display && !state.finished);
        if (!active) engagements.remove(display);
    }

    /**
     * Resolves the display's level to its root through the sub-level container. It returns null
     * when that root is not a server level.
     */
    private static Entity findEntity(ConnectedDisplayBlockEntity display, UUID id) {
        if (display == null || display.getLevel() == null) return null;
        Level rootLevel = dev.ryanhcode.sable.api.sublevel.SubLevelContainer.getContainer(display.getLevel()).getLevel();
        if (!(rootLevel instanceof net.minecraft.server.level.ServerLevel root)) return null;
        return findEntity(root, id);
    }

    /**
     * Looks up by the root server level of the context entity, so an interceptor can find its
     * threat even without a loaded display. The display argument is not read.
     */
    private static Entity findEntity(ConnectedDisplayBlockEntity ignored, Entity context, UUID id) {
        net.minecraft.server.level.ServerLevel root = MianbaoMissileCompat.getRootServerLevel(context);
        return root == null ? null : findEntity(root, id);
    }

    /**
     * The mathematical missile manager is checked first, then the root level, then each live
     * sub-level in turn. The first match wins.
     */
    private static Entity findEntity(net.minecraft.server.level.ServerLevel root, UUID id) {
        Entity mathematical = MathematicalMissileManager.find(root, id);
        if (mathematical != null) return mathematical;
        Entity entity = root.getEntity(id);
        if (entity != null) return entity;
        for (var sub : dev.ryanhcode.sable.api.sublevel.SubLevelContainer.getContainer(root).getAllSubLevels()) {
            if (sub == null || sub.isRemoved()) continue;
            if (sub.getLevel() instanceof net.minecraft.server.level.ServerLevel server
                    && (entity = server.getEntity(id)) != null) return entity;
        }
        return null;
    }

    /**
     * armedAt holds the display level's game time when armed, or Long.MIN_VALUE when the display
     * had no level.
     */
    private record Pending(ConnectedDisplayBlockEntity display, BindingRef launcher,
                           ConnectedDisplayBlockEntity.Contact contact, long armedAt) {}

    /**
     * Data read from a reloaded missile's tags, kept until tryRestore binds it. It holds its own
     * chunk tickets while parked.
     */
    private static final class PendingRecovery {
        final BindingRef displayRef;
        final ConnectedDisplayBlockEntity.Contact contact;
        final Vec3 initialVelocity;
        final MissileChunkTickets chunkTickets = new MissileChunkTickets(MISSILE_TICKET);
        int age;

        PendingRecovery(BindingRef displayRef, ConnectedDisplayBlockEntity.Contact contact,
                        Vec3 initialVelocity, int age) {
            this.displayRef = displayRef;
            this.contact = contact;
            this.initialVelocity = initialVelocity;
            this.age = age;
        }
    }

    /**
     * Per-missile guidance state shared by onTick, onMissileFuzes and onProjectileImpact. finished
     * guards against releasing the engagement count twice.
     */
    private static final class Guided {
        final ActiveRadarSeeker seeker;
        final double proximityRange;
        final ConnectedDisplayBlockEntity display;
        ConnectedDisplayBlockEntity.Contact contact;
        final Vec3 initialDirection;
        final double initialSpeed;
        final AcceleratingMissileIntercept.SpeedProfile speedProfile;
        final ThreatEngagement engagement;
        final MissileChunkTickets chunkTickets = new MissileChunkTickets(MISSILE_TICKET);
        Vec3 previousPosition;
        Vec3 fuzePreviousPosition;
        Vec3 fuzePreviousThreatPosition;
        /**
         * Long.MIN_VALUE ensures the first fuze sample never looks like it came from the previous
         * tick, so the first check is a point check.
         */
        long fuzeSampleTick = Long.MIN_VALUE;
        Vec3 flightDirection;
        long targetSampleTick;
        boolean finished;
        int age;

        Guided(Entity missile, ConnectedDisplayBlockEntity display, ConnectedDisplayBlockEntity.Contact contact,
               Vec3 initialVelocity, ThreatEngagement engagement, Vec3 initialPosition) {
            this.display = display;
            this.contact = contact;
            this.engagement = engagement;
            // The whole speed curve is derived from the launch speed, and initialSpeed comes from
            // the profile rather than from the raw velocity.
            speedProfile = MianbaoAirDefenseCompat.speedProfile(initialVelocity.length());
            initialSpeed = speedProfile.initialSpeed();
            // A near-zero launch velocity falls back to +Z, so normalize is never called on a zero
            // vector.
            initialDirection = initialVelocity.lengthSqr() < 1.0E-8 ? new Vec3(0, 0, 1)
                    : initialVelocity.normalize();
            flightDirection = initialDirection;
            // Without a display, the sample tick can come only from the tag saved at launch.
            targetSampleTick = display == null
                    ? missile.getPersistentData().getLong(CONTACT_SAMPLE_TICK_TAG)
                    : display.getContactSampleTick(contact.key());
            // The missile's own seeker starts from the display's contact track.
            seeker = new ActiveRadarSeeker(contact.key().id(),
                    ActiveRadarSeeker.AimPoint.PHYSICAL_CENTER,
                    missile.getPersistentData());
            seeker.seed(contact.center(), contact.velocity(), contact.bounds(),
                    contact.members(), targetSampleTick);
            seeker.update(missile);
            String fuseTag = "CreateFireControlDisplayFuse";
            // The range saved on the missile takes precedence, so a restored missile keeps its
            // launch range. Otherwise the display's range is used, or 5 without a display. The
            // value is then written back to the tag.
            proximityRange = missile.getPersistentData().contains(fuseTag)
                    ? missile.getPersistentData().getDouble(fuseTag)
                    : (display == null ? 5d : display.getMissileProximityRange());
            missile.getPersistentData().putDouble(fuseTag, proximityRange);
            previousPosition = initialPosition;
        }

        double speedAtAge() {
            return speedProfile.speedAt(age);
        }
    }

    /**
     * destroyed is set by intercept(). The two counters drive canLaunch and the record pruning.
     */
    private static final class ThreatEngagement {
        int launchesInWave;
        int activeInterceptors;
        boolean destroyed;
    }

    /**
     * The maps are static and would otherwise carry missiles, tickets and records into a later
     * server run in the same process.
     */
    @SubscribeEvent
    public static void onStop(ServerStoppingEvent event) {
        guided.values().forEach(state -> state.chunkTickets.release());
        recovering.values().forEach(state -> state.chunkTickets.release());
        guided.clear();
        recovering.clear();
        engagements.clear();
        pending = null;
    }

    /**
     * Persistent-data keys written in onJoin and read back by onJoin, tryRestore and the Guided
     * constructor.
     */
    private static final String DISPLAY_REF_TAG = "CreateFireControlDisplayRef";
    private static final String CONTACT_TAG = "CreateFireControlDisplayContact";
    private static final String CONTACT_SAMPLE_TICK_TAG = "CreateFireControlDisplayContactSampleTick";
    private static final String AGE_TAG = "CreateFireControlDisplayAge";
    private static final String INITIAL_X_TAG = "CreateFireControlDisplayInitialX";
    private static final String INITIAL_Y_TAG = "CreateFireControlDisplayInitialY";
    private static final String INITIAL_Z_TAG = "CreateFireControlDisplayInitialZ";

    /**
     * Squared distance from point to the closest point of the segment. A degenerate segment falls
     * back to the distance from its start.
     */
    private static double distanceToSegmentSqr(Vec3 point, Vec3 from, Vec3 to) {
        Vec3 segment = to.subtract(from);
        double lengthSqr = segment.lengthSqr();
        if (lengthSqr < 1.0E-12) return point.distanceToSqr(from);
        // The projection fraction is clamped to 0..1. For example, point (5,1,0) against a segment
        // from (0,0,0) to (10,0,0) gives fraction 0.5, closest point (5,0,0), and squared distance
        // 1.
        double fraction = Math.max(0, Math.min(1, point.subtract(from).dot(segment) / lengthSqr));
        return point.distanceToSqr(from.add(segment.scale(fraction)));
    }

    private AutoDefenseMissileGuidance() {}
}
