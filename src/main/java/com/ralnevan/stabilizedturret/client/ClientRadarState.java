/*
 * Keeps the client's copy of the radar session in static fields and serves it to the HUD and sound
 * code. accept overwrites every field from a RadarSessionPayload, turning raw coordinates into
 * Vec3 and AABB values. Contacts and threats are filtered on every read through
 * ClientRadarVisibility, and contacts also pass through ClientRadarMemory, so the locked and
 * selected target getters return null once their contact drops out of that filtered list. Two
 * values are smoothed for display. The aircraft search sector center slews over one radar tick
 * when it moves a small step. The scan mark depth eases toward the target distance in
 * inverse-distance space.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.content.controller.AircraftRadarAngles;
import com.ralnevan.stabilizedturret.content.controller.AircraftRadarKeys;
import com.ralnevan.stabilizedturret.content.controller.AircraftRadarMode;
import com.ralnevan.stabilizedturret.content.controller.AircraftRadarSector;
import com.ralnevan.stabilizedturret.content.controller.MianbaoAircraftGuidanceHandler;
import com.ralnevan.stabilizedturret.network.RadarSessionPayload;
import com.ralnevan.stabilizedturret.network.TargetLockTelemetry;

import java.util.List;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class ClientRadarState {
    /**
     * One 20 Hz game tick in nanoseconds; a sector slew started in updateAircraftSector finishes
     * after this long.
     */
    private static final double RADAR_TICK_NANOS = 50_000_000;
    /**
     * Time constant of the scan mark depth easing: after 100 ms about 63% of the gap is closed,
     * after 200 ms about 86%.
     */
    private static final double SCAN_MARK_DEPTH_RESPONSE_NANOS = 100_000_000;
    private static boolean active;
    private static double range = 3000;
    private static double depression = 0;
    private static double elevation = 75;
    private static double hudScale = 70;
    private static double hudX = 1;
    private static double hudY = 3;
    private static Vec3 origin = Vec3.ZERO;
    private static float sweepDegrees;
    private static UUID lockedTarget;
    private static UUID selectedTarget;
    private static boolean aircraftMode;
    private static AircraftRadarMode aircraftRadarMode = AircraftRadarMode.SEARCH;
    private static AircraftRadarKeys aircraftRadarKeys = AircraftRadarKeys.DEFAULT;
    private static long aircraftHelmetSearchStart = -1L;
    private static Vec3 forward = new Vec3(0, 0, -1), up = new Vec3(0, 1, 0), ownVelocity = Vec3.ZERO;
    private static AircraftRadarSector aircraftSector = new AircraftRadarSector(AircraftRadarAngles.DEFAULT, 0, 0);
    /**
     * Sector the displayed sector interpolates from; it equals aircraftSector whenever no slew is
     * running.
     */
    private static AircraftRadarSector scanSlewStart = aircraftSector;
    private static long scanSlewStartedAt;
    /**
     * Displayed and last requested inverse distances of the scan mark; a displayed value of 0
     * means uninitialised, so the next read snaps instead of blending.
     */
    private static double scanMarkInverseDepth, scanMarkRequestedInverseDepth;
    private static long scanMarkDepthUpdatedAt;
    private static int selectedAircraftWeapon, farAmmo, mediumAmmo, closeAmmo, airToGroundDirectAmmo,
            airToGroundTopAttackAmmo, laserGuidedAmmo, rocketAmmo, opticalGuidedAmmo, micaEmAmmo, aim120dAmmo;
    private static double aircraftHudScale = 50, aircraftHudX = 98, aircraftHudY = 50, rwrRange = 2000, rwrScale = 100;
    private static List<Threat> threats = List.of();
    private static List<Contact> contacts = List.of();
    private static List<MianbaoAircraftGuidanceHandler.RadarMissileTrack> missileTracks = List.of();

    public record Threat(UUID id, RadarSessionPayload.ThreatType type, Vec3 position,
            boolean incoming) {
    }

    public record Contact(UUID id, Vec3 center, Vec3 velocity, AABB bounds, boolean missile,
            TargetLockTelemetry telemetry) {
    }

    /**
     * sessionChanged is true for any inactive payload, for an on/off toggle, and for a change of
     * aircraft mode or radar mode; each of these clears ClientRadarMemory.
     */
    public static void accept(RadarSessionPayload payload) {
        boolean sessionChanged = !payload.active() || active != payload.active()
                || aircraftMode != payload.aircraftMode() || aircraftRadarMode != payload.aircraftRadarMode();
        if (sessionChanged) ClientRadarMemory.clear();
        // Zeroing the depth makes the next displayedScanMarkDistance call snap to the new distance
        // instead of easing from a depth measured under another session or range.
        if (sessionChanged || range != payload.range()) scanMarkInverseDepth = 0;
        // This must run before the fields below are overwritten, because it compares the previous
        // active, aircraftMode and radar mode with the payload.
        updateAircraftSector(payload);
        active = payload.active();
        range = payload.range();
        depression = payload.depression();
        elevation = payload.elevation();
        hudScale = payload.hudScale();
        hudX = payload.hudX();
        hudY = payload.hudY();
        origin = new Vec3(payload.originX(), payload.originY(), payload.originZ());
        sweepDegrees = payload.sweepDegrees();
        lockedTarget = payload.lockedTarget();
        selectedTarget = payload.selectedTarget();
        aircraftMode = payload.aircraftMode();
        aircraftRadarMode = payload.aircraftRadarMode();
        aircraftRadarKeys = payload.aircraftRadarKeys();
        aircraftHelmetSearchStart = payload.aircraftHelmetSearchStart();
        forward = new Vec3(payload.forwardX(), payload.forwardY(), payload.forwardZ());
        up = new Vec3(payload.upX(), payload.upY(), payload.upZ());
        ownVelocity = new Vec3(payload.ownVelocityX(), payload.ownVelocityY(), payload.ownVelocityZ());
        selectedAircraftWeapon = payload.selectedAircraftWeapon();
        farAmmo = payload.farAmmo();
        mediumAmmo = payload.mediumAmmo();
        closeAmmo = payload.closeAmmo();
        airToGroundDirectAmmo = payload.airToGroundDirectAmmo();
        airToGroundTopAttackAmmo = payload.airToGroundTopAttackAmmo();
        laserGuidedAmmo = payload.laserGuidedAmmo();
        rocketAmmo = payload.rocketAmmo();
        opticalGuidedAmmo = payload.opticalGuidedAmmo();
        micaEmAmmo = payload.micaEmAmmo();
        aim120dAmmo = payload.aim120dAmmo();
        aircraftHudScale = payload.aircraftHudScale();
        aircraftHudX = payload.aircraftHudX();
        aircraftHudY = payload.aircraftHudY();
        rwrRange = payload.rwrRange();
        rwrScale = payload.rwrScale();
        missileTracks = payload.missileTracks();
        // Threats and contacts become unmodifiable lists of client records; the visibility cache
        // compares these lists by identity, so each payload gives its filter a fresh input.
        threats = payload.threats().stream()
                .map(threat -> new Threat(threat.id(), threat.type(),
                        new Vec3(threat.x(), threat.y(), threat.z()), threat.incoming()))
                .toList();
        contacts = payload.contacts().stream()
                .map(c -> new Contact(c.id(), new Vec3(c.x(), c.y(), c.z()),
                        new Vec3(c.velocityX(), c.velocityY(), c.velocityZ()),
                        new AABB(c.minX(), c.minY(), c.minZ(), c.maxX(), c.maxY(), c.maxZ()),
                        c.missile(), c.telemetry()))
                .toList();
    }

    public static boolean isActive() {
        return active;
    }

    public static double getRange() {
        return range;
    }

    public static double getDepression() {
        return depression;
    }

    public static double getElevation() {
        return elevation;
    }

    public static double getHudScale() {
        return hudScale;
    }

    public static double getHudX() {
        return hudX;
    }

    public static double getHudY() {
        return hudY;
    }

    public static Vec3 getOrigin() {
        return origin;
    }

    public static float getSweepDegrees() {
        return sweepDegrees;
    }

    /**
     * Returns null when the locked id is not among the currently visible contacts.
     */
    public static UUID getLockedTarget() {
        return visibleTarget(lockedTarget);
    }

    public static UUID getSelectedTarget() {
        return visibleTarget(selectedTarget);
    }

    public static boolean isAircraftMode() {
        return aircraftMode;
    }

    public static AircraftRadarMode getAircraftRadarMode() {
        return aircraftRadarMode;
    }

    static AircraftRadarKeys getAircraftRadarKeys() {
        return aircraftRadarKeys;
    }

    static long getAircraftHelmetSearchStart() {
        return aircraftHelmetSearchStart;
    }

    public static Vec3 getForward() {
        return forward;
    }

    public static Vec3 getUp() {
        return up;
    }

    public static Vec3 getOwnVelocity() {
        return ownVelocity;
    }

    public static AircraftRadarSector getAircraftSector() {
        return aircraftSector;
    }

    /**
     * move is the straight-line distance between the old and new sector centers in
     * azimuth/elevation space. A slew only runs during an unbroken search with no selected target
     * and unchanged sector angles, and only for a step of at most about 3. For example, a center
     * moving from azimuth 0 to 2 slews, while a move to 5 snaps at once. Any break in those
     * conditions also snaps.
     */
    private static void updateAircraftSector(RadarSessionPayload payload) {
        AircraftRadarSector next = payload.aircraftSector();
        double move = Math.hypot(next.centerAzimuth() - aircraftSector.centerAzimuth(),
                next.centerElevation() - aircraftSector.centerElevation());
        boolean continuousSearch = active && payload.active() && aircraftMode && payload.aircraftMode()
                && aircraftRadarMode == AircraftRadarMode.SEARCH
                && payload.aircraftRadarMode() == AircraftRadarMode.SEARCH
                && payload.selectedTarget() == null && next.angles().equals(aircraftSector.angles());
        if (!continuousSearch || move > 3.000001) scanSlewStart = next;
        else if (move > 0) {
            long now = Util.getNanos();
            // The slew restarts from wherever the display currently is, so a mid-slew update
            // continues smoothly. This is computed while aircraftSector still holds the old
            // target.
            scanSlewStart = displayedAircraftSector(now);
            scanSlewStartedAt = now;
        }
        aircraftSector = next;
    }

    static AircraftRadarSector displayedAircraftSector() {
        return displayedAircraftSector(Util.getNanos());
    }

    /**
     * progress is the fraction of one tick since the slew began; 25 ms in gives 0.5, a center
     * halfway between start and target. The sector angles always come from the new sector.
     */
    private static AircraftRadarSector displayedAircraftSector(long now) {
        double progress = (now - scanSlewStartedAt) / RADAR_TICK_NANOS;
        if (progress >= 1 || scanSlewStart.equals(aircraftSector)) return aircraftSector;
        return new AircraftRadarSector(aircraftSector.angles(),
                Mth.lerp(progress, scanSlewStart.centerAzimuth(), aircraftSector.centerAzimuth()),
                Mth.lerp(progress, scanSlewStart.centerElevation(), aircraftSector.centerElevation()));
    }

    /**
     * Requested depth is 1 / min(range, distance), or 0 for a null target or a target at the
     * origin. With range 3000, a displayed inverse of 0.001, a previous request of 0.002 and 100
     * ms elapsed, blend ≈ 0.632, the inverse becomes ≈ 0.001632, and the returned distance is ≈
     * 613. The blend moves toward the previous call's request, so a new distance takes effect from
     * the following call. When the request is 0 the displayed depth holds.
     */
    static double displayedScanMarkDistance(@Nullable Contact target, long now) {
        double distance = target == null ? 0 : origin.distanceTo(target.center());
        double requestedDepth = distance > .0001 ? 1 / Math.min(range, distance) : 0;
        if (scanMarkInverseDepth == 0)
            scanMarkInverseDepth = requestedDepth > 0 ? requestedDepth : 1 / range;
        else if (requestedDepth > 0 && scanMarkRequestedInverseDepth > 0) {
            double elapsed = now - scanMarkDepthUpdatedAt;
            double blend = -Math.expm1(-elapsed / SCAN_MARK_DEPTH_RESPONSE_NANOS);
            scanMarkInverseDepth = Mth.lerp(blend, scanMarkInverseDepth, scanMarkRequestedInverseDepth);
        }
        scanMarkRequestedInverseDepth = requestedDepth;
        scanMarkDepthUpdatedAt = now;
        return 1 / scanMarkInverseDepth;
    }

    public static double getAircraftHorizontalHalfAngle() {
        return aircraftSector.angles().searchHalfWidth();
    }

    /**
     * The sector stores a half height, so it is doubled to give the full vertical angle.
     */
    public static double getAircraftVerticalAngle() {
        return aircraftSector.angles().searchHalfHeight() * 2;
    }

    public static int getSelectedAircraftWeapon() {
        return selectedAircraftWeapon;
    }

    public static int getFarAmmo() {
        return farAmmo;
    }

    public static int getMediumAmmo() {
        return mediumAmmo;
    }

    public static int getCloseAmmo() {
        return closeAmmo;
    }

    public static int getAirToGroundDirectAmmo() {
        return airToGroundDirectAmmo;
    }

    public static int getAirToGroundTopAttackAmmo() {
        return airToGroundTopAttackAmmo;
    }

    public static int getLaserGuidedAmmo() {
        return laserGuidedAmmo;
    }

    public static int getRocketAmmo() {
        return rocketAmmo;
    }

    public static int getOpticalGuidedAmmo() {
        return opticalGuidedAmmo;
    }

    public static int getMicaEmAmmo() {
        return micaEmAmmo;
    }

    public static int getAim120dAmmo() {
        return aim120dAmmo;
    }

    public static double getAircraftHudScale() {
        return aircraftHudScale;
    }

    public static double getAircraftHudX() {
        return aircraftHudX;
    }

    public static double getAircraftHudY() {
        return aircraftHudY;
    }

    public static double getRwrRange() {
        return rwrRange;
    }

    public static double getRwrScale() {
        return rwrScale;
    }

    /**
     * Filtered on each call; ClientRadarVisibility returns its cached result for repeat calls
     * within one game tick if the list and origin are unchanged.
     */
    public static List<Threat> getThreats() {
        return ClientRadarVisibility.rwr(origin, threats);
    }

    /**
     * Line-of-sight filtering runs first, and ClientRadarMemory works on the already visible
     * contacts.
     */
    public static List<Contact> getContacts() {
        return ClientRadarMemory.controller(origin, ClientRadarVisibility.controller(origin, contacts));
    }

    static List<MianbaoAircraftGuidanceHandler.RadarMissileTrack> getMissileTracks() {
        return missileTracks;
    }

    /**
     * Looks the raw locked id up in the filtered contacts, so a hidden locked target yields null.
     */
    static Contact getLockedContact() {
        if (lockedTarget == null) return null;
        return getContacts().stream().filter(contact -> lockedTarget.equals(contact.id())).findFirst().orElse(null);
    }

    /**
     * A null id passes through; a non-null id survives only if a visible contact carries it.
     */
    private static UUID visibleTarget(UUID id) {
        return id == null || getContacts().stream().anyMatch(contact -> id.equals(contact.id())) ? id : null;
    }

    private ClientRadarState() {
    }
}
