/*
 * Client-side store for cannon lock lead payloads covering an optical track and a radar track.
 * accept keeps the current and previous payloads and feeds each track into its LockTargetSmoother,
 * timed by a private clock that does not run while the game is paused. beginFrame advances that
 * clock and caches one smoothed target per track for the frame. Getters return data only while the
 * payload is at most 5 ticks old in the same level, and radar getters also require the radar lock
 * to match the track. Aim points apply the server's aim-minus-target offset to the displayed
 * target, blended with the previous offset by partial tick.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.network.CannonLockLeadPayload;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class ClientCannonLockLead {
    private static CannonLockLeadPayload current = CannonLockLeadPayload.INACTIVE;
    private static CannonLockLeadPayload previous = CannonLockLeadPayload.INACTIVE;
    private static Level level;
    private static long receivedTick;
    private static final LockTargetSmoother OPTICAL_MOTION = new LockTargetSmoother();
    private static final LockTargetSmoother RADAR_MOTION = new LockTargetSmoother();
    /**
     * Targets cached by beginFrame; when one is null, the getters sample the smoother directly.
     */
    private static Vec3 opticalFrameTarget; private static Vec3 radarFrameTarget;
    /**
     * Motion clock: seconds built from System.nanoTime deltas, feeding both smoothers.
     */
    private static long lastMotionNanos; private static double motionSeconds; private static boolean motionWasPaused;
    private ClientCannonLockLead() { }
    public static void clear() { current = previous = CannonLockLeadPayload.INACTIVE; level = null; receivedTick = 0L; OPTICAL_MOTION.clear(); RADAR_MOTION.clear(); radarFrameTarget = opticalFrameTarget = null; lastMotionNanos = 0L; motionSeconds = 0.0; motionWasPaused = false; }
    public static void accept(CannonLockLeadPayload payload) {
        ClientLevel currentLevel = Minecraft.getInstance().level;
        // A level change clears everything first, so previous becomes INACTIVE. The clock advances
        // before the tracks are stamped with its time.
        if (currentLevel != level) clear(); advanceMotionClock(); previous = currentLevel == level ? current : CannonLockLeadPayload.INACTIVE; current = payload; level = currentLevel;
        receivedTick = currentLevel == null ? 0L : currentLevel.getGameTime();
        acceptMotion(OPTICAL_MOTION, payload.optical()); acceptMotion(RADAR_MOTION, payload.radar());
        // A cached frame target survives only while the same acquisition continues; a new or
        // missing acquisition forces fresh sampling.
        if (payload.optical()==null || previous.optical()==null || !Objects.equals(payload.optical().acquisitionId(), previous.optical().acquisitionId())) opticalFrameTarget=null;
        if (payload.radar()==null || previous.radar()==null || !Objects.equals(payload.radar().acquisitionId(), previous.radar().acquisitionId())) radarFrameTarget=null;
    }
    private static void acceptMotion(LockTargetSmoother smoother, @Nullable CannonLockLeadPayload.Track track) {
        // A missing track resets its smoother.
        if (track == null) smoother.clear(); else smoother.accept(track.acquisitionId(), track.target(), track.velocity(), motionSeconds);
    }
    private static void advanceMotionClock() {
        long now = System.nanoTime(); boolean paused = Minecraft.getInstance().isPaused();
        // Each step is capped at 0.1 s, so a 250 ms hitch adds only 0.1. The first call, and the
        // first call after a pause, add nothing.
        if (lastMotionNanos != 0L && !paused && !motionWasPaused)
            motionSeconds += Math.clamp((now - lastMotionNanos) / 1.0E9, 0.0, 0.1);
        motionWasPaused = paused; lastMotionNanos = now;
    }
    public static void beginFrame() { advanceMotionClock(); opticalFrameTarget = OPTICAL_MOTION.sample(motionSeconds); radarFrameTarget = RADAR_MOTION.sample(motionSeconds); }
    /**
     * Optical target requires a fresh payload that contains an optical track.
     */
    @Nullable public static Vec3 opticalTarget() { return fresh() && current.optical() != null ? opticalFrameTarget != null ? opticalFrameTarget : OPTICAL_MOTION.sample(motionSeconds) : null; }
    @Nullable public static Vec3 radarTarget() { return radar() != null ? radarFrameTarget != null ? radarFrameTarget : RADAR_MOTION.sample(motionSeconds) : null; }
    /**
     * Received at tick 100 means valid through tick 105; a game time earlier than the receive tick
     * counts as stale.
     */
    private static boolean fresh() { ClientLevel currentLevel = Minecraft.getInstance().level; return currentLevel != null && currentLevel == level && currentLevel.getGameTime() >= receivedTick && currentLevel.getGameTime() - receivedTick <= 5L; }
    @Nullable public static CannonLockLeadPayload.Track radar() {
        var track = fresh() ? current.radar() : null;
        // Radar tracks are returned only in non-aircraft radar mode and only when the radar's
        // locked target id equals the track id.
        return track != null && track.id() != null && ClientRadarState.isActive() && !ClientRadarState.isAircraftMode()
                && Objects.equals(track.id(), ClientRadarState.getLockedTarget()) ? track : null;
    }
    @Nullable public static CannonLockLeadPayload.Track radarCameraTrack() { var track = radar(); return track != null && track.cameraTracking() ? track : null; }
    /**
     * Optical status also requires the optical lock to be active.
     */
    public static CannonLockLeadPayload.LeadStatus opticalStatus() { return fresh() && ClientAimState.isOpticalLockActive() && current.optical() != null ? current.optical().leadStatus() : CannonLockLeadPayload.LeadStatus.NONE; }
    public static CannonLockLeadPayload.LeadStatus radarStatus() { var track = radar(); return track == null ? CannonLockLeadPayload.LeadStatus.NONE : track.leadStatus(); }
    @Nullable public static UUID opticalAcquisitionId() { return fresh() && current.optical() != null ? current.optical().acquisitionId() : null; }
    @Nullable public static Vec3 opticalAimPoint(Vec3 displayedTarget, float partialTick) { return fresh() && ClientAimState.isOpticalLockActive() ? aimPoint(current.optical(), previous.optical(), displayedTarget, partialTick) : null; }
    @Nullable public static Vec3 radarAimPoint(Vec3 displayedTarget, float partialTick) { return aimPoint(radar(), previous.radar(), displayedTarget, partialTick); }
    @Nullable private static Vec3 aimPoint(@Nullable CannonLockLeadPayload.Track now, @Nullable CannonLockLeadPayload.Track before, Vec3 displayedTarget, float partialTick) {
        if (now == null || now.aimPoint() == null) return null;
        // Target (10,0,0) with aim (12,1,0) gives offset (2,1,0), which is added to wherever the
        // target is displayed.
        var offset = now.aimPoint().subtract(now.target());
        // Blending happens only for the same track id when the target moved less than 256 blocks.
        // A previous offset of (1,0,0), a current one of (2,1,0) and partial 0.5 give (1.5,0.5,0).
        if (before != null && before.aimPoint() != null && Objects.equals(now.id(), before.id())
                && now.target().distanceToSqr(before.target()) < 256.0 * 256.0)
            offset = before.aimPoint().subtract(before.target()).lerp(offset, Math.clamp(partialTick, 0.0f, 1.0f));
        return displayedTarget.add(offset);
    }
}
