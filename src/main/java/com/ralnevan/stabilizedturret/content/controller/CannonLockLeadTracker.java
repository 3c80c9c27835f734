/*
 * Builds lead-sight data for cannon locks on the server and sends it to players on each tick. For
 * each player it resolves the controller they ride, the one they control remotely and the one they
 * are viewing, then builds a CannonLockLeadPayload with an optical track and a radar track. The
 * payload is sent while either track exists, plus one final inactive payload when both vanish.
 * snapshot caches its payload per controller per game tick, solves lead through track() and
 * CannonLeadSolver, and rate-limits a diagnostic log line. The controller maps are weak, so block
 * entities that are no longer referenced drop out of them.
 */
package com.ralnevan.stabilizedturret.content.controller;

import com.ralnevan.stabilizedturret.StabilizedTurret;
import com.ralnevan.stabilizedturret.network.CannonLockLeadPayload;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/** Sends authoritative optical and radar cannon-lead sights without changing aiming state. */
@EventBusSubscriber(modid = "create_fire_control")
public final class CannonLockLeadTracker {
    /**
     * Players whose last payload had a track; membership decides whether an empty payload must
     * still be sent once to clear their sight.
     */
    private static final Set<UUID> ACTIVE = new HashSet<>();
    /**
     * Payload built in the current game tick for each controller, so several players watching one
     * controller cost one solve per tick.
     */
    private static final Map<StabilizerControllerBlockEntity, Cached> CACHE = new WeakHashMap<>();
    /**
     * Tick and state of the last logged line for each controller, read by diagnose for throttling.
     */
    private static final Map<StabilizerControllerBlockEntity, Diagnostic> DIAGNOSTICS = new WeakHashMap<>();

    private CannonLockLeadTracker() {
    }

    /**
     * LOWEST priority runs this after higher-priority handlers of the same post-tick event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player))
            return;
        // Skips all work when no player needs clearing and no controller is loaded.
        if (ACTIVE.isEmpty() && !ControllerTracker.hasLoadedControllers())
            return;
        StabilizerControllerBlockEntity vehicle = ControllerTracker.findForVehicle(player.level(), player.getVehicle());
        StabilizerControllerBlockEntity input = RemoteControlTracker.findInputController(player);
        StabilizerControllerBlockEntity visible = ControllerTracker.playerViewController(player, vehicle, input);
        // The optical track comes from the viewed controller and the radar track from the ridden
        // vehicle's controller; see snapshotForView.
        CannonLockLeadPayload payload = snapshotForView(visible, vehicle);
        if (payload.optical() != null || payload.radar() != null) {
            ACTIVE.add(player.getUUID());
            PacketDistributor.sendToPlayer(player, payload);
        } else if (ACTIVE.remove(player.getUUID()))
            PacketDistributor.sendToPlayer(player, payload);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        ACTIVE.remove(event.getEntity().getUUID());
    }

    /** Keeps the selected camera lead source separate from its radar acquisition source. */
    static CannonLockLeadPayload snapshotForView(
            @Nullable StabilizerControllerBlockEntity visible,
            @Nullable StabilizerControllerBlockEntity radar
    ) {
        CannonLockLeadPayload visiblePayload = snapshot(visible);
        // When both controllers are the same, one snapshot serves both tracks; when both are null,
        // the result is INACTIVE. Otherwise the viewed controller's optical half is joined with
        // the other controller's radar half.
        if (visible == radar)
            return visiblePayload;
        return new CannonLockLeadPayload(visiblePayload.optical(), snapshot(radar).radar());
    }

    public static CannonLockLeadPayload snapshot(@Nullable StabilizerControllerBlockEntity controller) {
        if (controller == null || controller.getLevel() == null)
            return CannonLockLeadPayload.INACTIVE;
        Level level = controller.getLevel();
        long now = level.getGameTime();
        Cached cached = CACHE.get(controller);
        // A cache hit returns the same payload object for the rest of the tick. The early INACTIVE
        // returns below are never cached.
        if (cached != null && cached.tick == now)
            return cached.payload;
        // Returns nothing when there is no optical lock and the radar is either in aircraft mode
        // or has no locked target.
        if (!controller.hasOpticalLock()
                && (controller.isAircraftRadarMode() || controller.getRadarLockedSubLevelId() == null))
            return CannonLockLeadPayload.INACTIVE;
        FireControlWeaponInputs.GroundWeapon selectedWeapon = controller.getSelectedGroundWeapon();
        BindingRef cannon = controller.getPrimaryLockLeadCannon();
        // Without a cannon, only an optical lock or an air-defense selection still produces a track.
        if (cannon == null && !controller.hasOpticalLock()
                && selectedWeapon != FireControlWeaponInputs.GroundWeapon.AIR_DEFENSE)
            return CannonLockLeadPayload.INACTIVE;
        // With a bound cannon, a null profile is later reported as NO_AMMUNITION.
        CannonBallisticsCompat.ShotProfile profile = cannon == null ? null
                : CannonBallisticsCompat.withCurrentFrame(CannonBallisticsCompat.analyze(level, cannon), level, cannon);
        CannonLockLeadPayload.Track optical = null;
        CannonLockLeadPayload.Track radar = null;
        Vec3 opticalTarget = controller.getOpticalLockTarget();
        if (controller.hasOpticalLock() && opticalTarget != null) {
            Vec3 velocity = controller.getOpticalLockTelemetry().velocity();
            // A no-cannon optical lock has no lead point but still keeps its acquisition source.
            optical = (cannon == null ? new CannonLockLeadPayload.Track(
                    controller.getOpticalLockTargetId(), opticalTarget, velocity, null)
                    : track(controller, cannon, profile, controller.getOpticalLockTargetId(),
                    opticalTarget, velocity, true)).withAcquisition(controller.getOpticalCameraAcquisitionId());
        }
        if (controller.isRadarActive() && !controller.isAircraftRadarMode()) {
            UUID radarTarget = controller.getRadarLockedSubLevelId();
            StabilizerControllerBlockEntity.RadarContact contact = radarTarget == null
                    ? null : controller.getRadarContact(radarTarget);
            if (contact != null) {
                // Missile contacts use their own velocity; other contacts use the controller's
                // lock velocity estimate at the contact centre.
                Vec3 velocity = contact.missile() ? contact.velocity()
                        : controller.getLockTargetVelocity(radarTarget, contact.center());
                // Moves the contact forward by the age of its sample, clamped to 0 to 2 ticks. For
                // example, a sample 5 ticks old with velocity (1,0,0) is shifted 2 along x, not 5.
                long age = Math.clamp(now - controller.getRadarContactSampleTick(), 0L, 2L);
                Vec3 sampledPosition = contact.center().add(velocity.scale(age));
                // The supplier runs only when a cannon is bound, so tracks without a cannon never
                // reach the solver and never dereference the null cannon.
                radar = radarTrack(selectedWeapon, cannon != null, radarTarget,
                        sampledPosition, velocity,
                        () -> track(controller, cannon, profile, radarTarget,
                                sampledPosition, velocity, false).aimPoint());
                // radarTrack reports a missing lead as UNREACHABLE, so a missing profile is
                // relabelled here.
                if (radar != null && cannon != null && profile == null)
                    radar = radar.withLeadStatus(CannonLockLeadPayload.LeadStatus.NO_AMMUNITION);
                if (radar != null)
                    radar = radar.withAcquisition(controller.getRadarCameraAcquisitionId());
            }
        }
        CannonLockLeadPayload payload = new CannonLockLeadPayload(optical, radar);
        // Diagnostics run before caching, so they fire once per controller per tick at most.
        diagnose(controller, cannon, profile, payload, now);
        CACHE.put(controller, new Cached(now, payload));
        return payload;
    }

    /** Keeps selected assembled-cannon radar lead and the air-defense camera role separate. */
    @Nullable
    static CannonLockLeadPayload.Track radarTrack(
            @Nullable FireControlWeaponInputs.GroundWeapon selectedWeapon,
            boolean hasCannon,
            UUID targetId,
            Vec3 target,
            Vec3 velocity,
            Supplier<@Nullable Vec3> assembledCannonLead
    ) {
        // Camera tracking is on for an air-defense selection, or when no weapon is selected but a
        // cannon is bound. With a cannon and some other weapon selected, the track carries lead
        // without camera tracking; with neither a cannon nor air-defense, there is no track.
        boolean camera = selectedWeapon == FireControlWeaponInputs.GroundWeapon.AIR_DEFENSE
                || selectedWeapon == null && hasCannon;
        if (!hasCannon && !camera)
            return null;
        Vec3 aimPoint = hasCannon ? assembledCannonLead.get() : null;
        CannonLockLeadPayload.LeadStatus status = !hasCannon ? CannonLockLeadPayload.LeadStatus.NONE
                : aimPoint == null ? CannonLockLeadPayload.LeadStatus.UNREACHABLE
                : CannonLockLeadPayload.LeadStatus.READY;
        return new CannonLockLeadPayload.Track(targetId, target, velocity, aimPoint, targetId, status, camera);
    }

    private static CannonLockLeadPayload.Track track(
            StabilizerControllerBlockEntity controller,
            BindingRef cannon,
            @Nullable CannonBallisticsCompat.ShotProfile profile,
            @Nullable UUID id,
            Vec3 target,
            Vec3 velocity,
            boolean optical
    ) {
        // A null profile makes solve return null, so the aim point stays null and the status
        // becomes NO_AMMUNITION.
        CannonLeadSolver.Solution solution = CannonLeadSolver.solve(profile, target, velocity);
        Vec3 aimPoint = solution == null ? null
                : controller.getCannonLockLeadSightPoint(cannon, profile, solution, optical ? target : null);
        CannonLockLeadPayload.LeadStatus status = profile == null
                ? CannonLockLeadPayload.LeadStatus.NO_AMMUNITION
                : aimPoint == null ? CannonLockLeadPayload.LeadStatus.UNREACHABLE
                : CannonLockLeadPayload.LeadStatus.READY;
        return new CannonLockLeadPayload.Track(id, target, velocity, aimPoint, id, status, true);
    }

    private record Cached(long tick, CannonLockLeadPayload payload) {
    }

    private record Diagnostic(long tick, String state) {
    }

    private static void diagnose(
            StabilizerControllerBlockEntity controller,
            @Nullable BindingRef cannon,
            @Nullable CannonBallisticsCompat.ShotProfile profile,
            CannonLockLeadPayload payload,
            long tick
    ) {
        String state = "optical=" + trackStatus(payload.optical())
                + ",radar=" + trackStatus(payload.radar())
                + ",cannon=" + (cannon != null)
                + ",profile=" + (profile != null)
                + ",selected=" + controller.getSelectedGroundWeapon();
        Diagnostic last = DIAGNOSTICS.get(controller);
        // A repeated state is logged at most once per 200 ticks, and any state at most once per 20
        // ticks. A change 15 ticks after the last line is suppressed, while one after 25 ticks is
        // logged. If game time goes backwards, tick >= last.tick fails and the line is logged at
        // once.
        if (last != null && tick >= last.tick && tick - last.tick < 200L && state.equals(last.state))
            return;
        if (last != null && tick >= last.tick && tick - last.tick < 20L)
            return;
        DIAGNOSTICS.put(controller, new Diagnostic(tick, state));
        // Logs the optical track when present, otherwise the radar track.
        var track = payload.optical() != null ? payload.optical() : payload.radar();
        StabilizedTurret.LOGGER.info("Cannon lock lead: controller={} {} projectile={} speed={} gravity={} drag={} lifetime={} range={} targetVelocity={} ownVelocity={} leadOffset={} cannonDetails={}",
                controller.getBlockPos(),
                state,
                profile == null ? "unavailable" : profile.projectile(),
                profile == null ? 0.0 : profile.muzzleSpeed(),
                profile == null ? 0.0 : profile.gravity(),
                profile == null ? 0.0 : profile.drag(),
                profile == null ? 0 : profile.maxFlightTicks(),
                profile == null || track == null ? 0.0 : track.target().distanceTo(profile.muzzle()),
                track == null ? Vec3.ZERO : track.velocity(),
                profile == null ? Vec3.ZERO : profile.carrierVelocity(),
                track == null || track.aimPoint() == null ? null
                        : track.aimPoint().subtract(track.target()),
                profile != null ? profile.cannonType()
                : cannon == null ? "unbound"
                : CannonBallisticsCompat.describeLoadedCannon(controller.getLevel(), cannon));
    }

    private static String trackStatus(@Nullable CannonLockLeadPayload.Track track) {
        // Renders a track as its status and camera flag, for example READY/camera=true.
        return track == null ? "inactive" : track.leadStatus() + "/camera=" + track.cameraTracking();
    }
}
