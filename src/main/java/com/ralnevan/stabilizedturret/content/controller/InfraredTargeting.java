/*
 * Keeps the server-side infrared targeting state for each stabilizer controller, built from the
 * operator's camera frames. updateFrame checks a client frame and replaces its aircraft origin
 * with the controller's own. It then stores the frame with its receipt tick and evaluates it.
 * evaluate runs once per game tick: it either re-observes the current track and drops it when the
 * track is gone, out of range or hidden, or it tries to acquire a ship near the seeker mark once
 * the loss blink has ended. The readers (target, launchTarget, displayTarget, lostAt) go through
 * state, which expires frames older than 10 ticks and evaluates again.
 */
package com.ralnevan.stabilizedturret.content.controller;

import dev.ryanhcode.sable.api.SubLevelHelper;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Per-controller server-authoritative state for the operator's latest camera frame. */
public final class InfraredTargeting {
    /**
     * A WeakHashMap, so entries do not keep a controller block entity alive; clear removes an
     * entry explicitly.
     */
    private static final Map<StabilizerControllerBlockEntity, State> STATES = new WeakHashMap<>();

    /**
     * receivedAt is the tick of the last accepted frame and drives expiry, and evaluatedAt limits
     * evaluation to once per tick. lostAt is the tick the track was last dropped, used for the
     * reacquire blink, and lastPosition is the track center shown to the display.
     */
    private static final class State {
        Frame frame; UUID operator; long receivedAt; long evaluatedAt = Long.MIN_VALUE;
        long lostAt = Long.MIN_VALUE; InfraredSeeker.Track track; Vec3 lastPosition;
    }

    /**
     * A camera basis with its vertical half-FOV tangent and aspect ratio, and a seeker mark in
     * reference pixels. Those pixels are centered at 1280,720 with 1440 units across the vertical
     * field. The aircraft origin and forward define the 2000-block forward hemisphere used for
     * range.
     */
    public record Frame(Vec3 origin, Vec3 forward, Vec3 right, Vec3 up, double halfTanY, double aspect,
                        double seekerX, double seekerY, Vec3 aircraftOrigin, Vec3 aircraftForward,
                        boolean seekerActive) {
        public Frame(Vec3 origin, Vec3 forward, Vec3 right, Vec3 up, double halfTanY, double aspect,
                     double seekerX, double seekerY, Vec3 aircraftOrigin, Vec3 aircraftForward) {
            this(origin, forward, right, up, halfTanY, aspect, seekerX, seekerY, aircraftOrigin,
                    aircraftForward, true);
        }

        public Frame(Vec3 origin, Vec3 forward, Vec3 right, Vec3 up,
                     double halfTanY, double aspect) {
            this(origin, forward, right, up, halfTanY, aspect, 1274.5, 605.5);
        }

        public Frame(Vec3 origin, Vec3 forward, Vec3 right, Vec3 up, double halfTanY,
                     double aspect, double seekerX, double seekerY) {
            // With no aircraft pose given, the camera pose is used as the aircraft pose.
            this(origin, forward, right, up, halfTanY, aspect, seekerX, seekerY, origin, forward);
        }

        public Frame withSeeker(double x, double y) {
            return new Frame(origin, forward, right, up, halfTanY, aspect, x, y, aircraftOrigin,
                    aircraftForward, seekerActive);
        }

        public Frame withAircraft(Vec3 position, Vec3 direction) {
            return new Frame(origin, forward, right, up, halfTanY, aspect, seekerX, seekerY,
                    position, direction, seekerActive);
        }

        /**
         * Keeps the frame for tracking, but acquire returns null for it, so no new target is
         * picked.
         */
        public Frame withoutSeeker() {
            return new Frame(origin, forward, right, up, halfTanY, aspect, seekerX, seekerY,
                    aircraftOrigin, aircraftForward, false);
        }

        /**
         * Requires a finite, right-handed orthonormal camera basis, with forward × up pointing
         * along right, within a 1e-2 tolerance. It also bounds the FOV, aspect and seeker values,
         * and keeps the aircraft within 1024 blocks of the camera.
         */
        public boolean valid() {
            return finite(origin) && unit(forward) && unit(right) && unit(up)
                    && Math.abs(forward.dot(right)) < 1.0e-2
                    && Math.abs(forward.dot(up)) < 1.0e-2
                    && Math.abs(right.dot(up)) < 1.0e-2
                    && forward.cross(up).dot(right) > 0.99
                    && Double.isFinite(halfTanY) && halfTanY >= 0.001 && halfTanY <= 120.0
                    && Double.isFinite(aspect) && aspect >= 0.25 && aspect <= 8.0
                    && Double.isFinite(seekerX) && Double.isFinite(seekerY)
                    && Math.abs(seekerX) <= 32768.0
                    && Math.abs(seekerY) <= 32768.0
                    && finite(aircraftOrigin) && unit(aircraftForward)
                    && aircraftOrigin.distanceToSqr(origin) <= 1024.0 * 1024.0;
        }

        @Nullable
        public Vec3 project(Vec3 world) {
            // Returns normalized screen x and y (0 to 1, with y downward) and the depth in z, or
            // null if the point is nearly at or behind the camera. At depth 10 with right offset
            // 5, halfTanY 1 and aspect 2, x = 0.5 + 5/40 = 0.625.
            Vec3 offset = world.subtract(origin); double depth = offset.dot(forward);
            return depth <= 0.05 ? null : new Vec3(
                    0.5 + offset.dot(right) / (2.0 * depth * halfTanY * aspect),
                    0.5 - offset.dot(up) / (2.0 * depth * halfTanY), depth);
        }

        /**
         * Inverts the reference-pixel mapping into a world ray. With halfTanY 1, referenceX 2000
         * gives screenX 1, which points 45 degrees right of forward.
         */
        public Vec3 direction(double referenceX, double referenceY) {
            double screenX = (referenceX - 1280.0)
                    * 2 * halfTanY / 1440.0;
            double screenY = (720.0 - referenceY)
                    * 2 * halfTanY / 1440.0;
            return forward.add(right.scale(screenX)).add(up.scale(screenY)).normalize();
        }

        /**
         * True when the point is within 2000 blocks of the aircraft and not behind the plane
         * through the aircraft normal to its forward.
         */
        public boolean inRange(Vec3 world) {
            return InfraredSeeker.detectable(aircraftOrigin, aircraftForward, world,
                    Double.POSITIVE_INFINITY);
        }

        public Vec3 rangeCenter() {
            // Always equals aircraftOrigin, because the forward offset is scaled by zero.
            return aircraftOrigin.add(aircraftForward.scale(0.0));
        }

        @Nullable
        public Vec3 rangeHudCircle() {
            double localX = aircraftForward.dot(right), localY = aircraftForward.dot(up);
            double localZ = aircraftForward.dot(forward);
            double required = halfTanY * (Math.abs(localY) + aspect * Math.abs(localX));
            if (localZ + required < -1.0e-8) return null;
            // pixelZoom is 1 when the camera looks along the aircraft forward and falls to a floor
            // of 0.0625 as it faces away. This enlarges the radius by up to 4 times.
            double pixelZoom = Math.max(0.0625,
                    (1.0 + Math.clamp(localZ, -1.0, 1.0)) * 0.5);
            double radius = 886.75 * InfraredGeometry.HUD_REFERENCE_HALF_TAN_Y
                    / halfTanY / Math.sqrt(pixelZoom);
            double horizontal = Math.hypot(localX, localY);
            // The center sits at radius × angle / 90 degrees from the screen center, so an
            // aircraft forward 90 degrees off axis puts the center exactly one radius away.
            double scale = horizontal < 1.0e-12 ? 0
                    : radius * Math.atan2(horizontal, localZ)
                    / ((Math.PI / 2) * horizontal);
            return new Vec3(1280.0 + localX * scale,
                    720.0 - localY * scale, radius);
        }

        @Nullable
        public Vec3 limitSeeker(double x, double y) {
            Vec3 hudCircle = rangeHudCircle();
            if (hudCircle == null) return null;
            Vec3 hemisphere = limitPhysicalSeeker(x, y);
            if (hemisphere == null) return null;

            double dx = hemisphere.x - hudCircle.x, dy = hemisphere.y - hudCircle.y;
            double distance = Math.hypot(dx, dy);
            if (distance > hudCircle.z) {
                hemisphere = limitPhysicalSeeker(hudCircle.x + dx * hudCircle.z / distance,
                        hudCircle.y + dy * hudCircle.z / distance);
                if (hemisphere == null || Math.hypot(hemisphere.x - hudCircle.x,
                        hemisphere.y - hudCircle.y) > hudCircle.z + 1.0e-6) return null;
            }
            return hemisphere;
        }

        @Nullable
        private Vec3 limitPhysicalSeeker(double x, double y) {
            // Casts the seeker ray from the camera against the 2000-block sphere around the
            // aircraft. The camera is expressed relative to the aircraft in center.
            if (!Double.isFinite(x) || !Double.isFinite(y)) return null;
            Vec3 center = origin.subtract(aircraftOrigin);
            Vec3 ray = direction(x, y);
            double b = center.dot(ray);
            // Ray against the 2000-block sphere around the aircraft.
            double root = b * b + 2000.0 * 2000.0
                    - center.lengthSqr();
            if (root < 0) return null;
            // This takes the far intersection, so a camera inside the sphere still gets a hit
            // ahead of it.
            double distance = -b + Math.sqrt(root);
            if (distance <= 0.05) return null;
            Vec3 point = center.add(ray.scale(distance));
            double depth = point.dot(aircraftForward);
            // A hit in the forward half leaves the seeker unchanged. A hit behind is replaced by
            // the projection of the nearest rim point on the hemisphere's boundary circle.
            if (depth >= -1.0e-8) return new Vec3(x, y, 0.0);
            Vec3 radial = point.subtract(aircraftForward.scale(depth));
            if (radial.lengthSqr() < 1.0e-16) return null;
            Vec3 edge = project(aircraftOrigin.add(radial.normalize()
                    .scale(2000.0)));
            return edge == null ? null : new Vec3(
                    InfraredGeometry.referenceX(edge.x, aspect),
                    edge.y * 1440.0, 0.0);
        }

        /**
         * Returns a point on the 2000-block circle around the aircraft in the plane normal to its
         * forward. The angle is measured from a reference axis built from world up.
         */
        public Vec3 rangeBoundary(double angle) {
            Vec3 reference = aircraftForward.cross(new Vec3(0, 1, 0));
            // When forward is nearly vertical the cross with up vanishes, so the X axis is used
            // instead.
            if (reference.lengthSqr() < 1.0e-8) {
                reference = aircraftForward.cross(new Vec3(1, 0, 0));
            }
            reference = reference.normalize();
            Vec3 tangent = reference.cross(aircraftForward).normalize();
            double radius = 2000.0;
            return rangeCenter().add(reference.scale(radius * Math.cos(angle)))
                    .add(tangent.scale(radius * Math.sin(angle)));
        }

        private static boolean unit(Vec3 v) { return finite(v) && Math.abs(v.lengthSqr() - 1) < 1.0e-2; }
        private static boolean finite(Vec3 v) { return v != null && Double.isFinite(v.x)
                && Double.isFinite(v.y) && Double.isFinite(v.z); }
    }

    /**
     * Targeting counts only for a live controller in a level with the infrared weapon armed.
     */
    public static boolean selected(@Nullable StabilizerControllerBlockEntity controller) {
        return controller != null && !controller.isRemoved() && controller.getLevel() != null
                && controller.isInfraredWeaponArmed();
    }

    public static void updateFrame(StabilizerControllerBlockEntity controller, ServerPlayer player,
                                   Frame frame, int weaponEpoch) {
        // The frame is ignored on a stale weapon epoch, for a spectator, or when the player is not
        // riding this controller's vehicle. It is also ignored when the frame origin is more than
        // 512 blocks from the player.
        if (!selected(controller) || !frame.valid() || player.isSpectator()) return;
        if (weaponEpoch != controller.getInfraredSelectionEpoch()) return;
        if (ControllerTracker.findForVehicle(player.level(), player.getVehicle()) != controller) return;
        if (frame.origin.distanceToSqr(MianbaoMissileCompat.getWorldPosition(player)) > 512.0 * 512.0) return;
        // The frame is validated again after the swap, because the server aircraft origin must
        // also lie within 1024 blocks of the camera.
        frame = authoritativeFrame(controller, frame);
        if (!frame.valid()) return;
        State state = STATES.computeIfAbsent(controller, c -> new State());
        // A new operator discards the old state, including any track, before storing the frame.
        if (!player.getUUID().equals(state.operator)) { clear(controller); state = new State(); STATES.put(controller, state); }
        state.operator = player.getUUID(); state.frame = frame; state.receivedAt = controller.getLevel().getGameTime();
        evaluate(controller, state);
    }

    private static void evaluate(StabilizerControllerBlockEntity controller, State state) {
        long tick = controller.getLevel().getGameTime();
        if (state.evaluatedAt == tick) return;
        state.evaluatedAt = tick;
        if (state.track != null) {
            InfraredSeeker.Track frame = InfraredSeeker.observe(controller.getLevel(),
                    state.track.id(), state.track.members(), tick);
            // A track that has vanished, left range, or failed the visibility check is dropped,
            // and the tick is recorded as lostAt.
            if (frame == null || !state.frame.inRange(frame.center())
                    || !visible(controller, state.frame, frame, false)) {
                state.lostAt = tick; state.track = null; return;
            }
            state.track = frame.withVelocityFrom(state.track); state.lastPosition = state.track.center();
            return;
        }
        // While InfraredGeometry.blinking reports true for the loss tick, no reacquisition is
        // attempted.
        if (InfraredGeometry.blinking(tick, state.lostAt)) return;
        state.lostAt = Long.MIN_VALUE; state.lastPosition = null; state.track = acquire(controller, state.frame, tick);
        if (state.track != null) state.lastPosition = state.track.center();
    }

    private static @Nullable InfraredSeeker.Track acquire(StabilizerControllerBlockEntity controller,
                                                          Frame requestedFrame, long tick) {
        if (!requestedFrame.seekerActive) return null;
        Frame frame = authoritativeFrame(controller, requestedFrame);
        Vec3 clipped = frame.limitSeeker(frame.seekerX, frame.seekerY);
        if (clipped == null) return null;
        frame = frame.withSeeker(clipped.x, clipped.y);
        Level level = controller.getLevel(); Vec3 origin = frame.origin;
        boolean seekerOnScreen = false; Vec3 preferredReference = null;
        // Find the first foreign body whose projected bounds lie near the seeker.
        for (SubLevel candidate : SubLevelContainer.getContainer(level).getAllSubLevels()) {
            if (candidate == null || candidate.isRemoved()
                    || controller.getOwnControlledSubLevelIds().contains(candidate.getUniqueId())) continue;
            BoundingBox3ic plot = candidate.getPlot().getBoundingBox();
            // A sub-level whose plot has min greater than max on any axis is empty and is skipped.
            if (plot.minX() > plot.maxX() || plot.minY() > plot.maxY() || plot.minZ() > plot.maxZ()) continue; AABB bounds = StabilizerControllerBlockEntity.subLevelWorldBounds(candidate);
            if (!frame.inRange(bounds.getCenter())) continue;
            double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
            double minY = Double.POSITIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
            // Bits 0, 1 and 2 of i choose min or max on x, y and z, which covers all 8 box
            // corners.
            for (int i = 0; i < 8; i++) {
                Vec3 end = new Vec3(
                        (i & 1) == 0 ? bounds.minX : bounds.maxX,
                        (i & 2) == 0 ? bounds.minY : bounds.maxY,
                        (i & 4) == 0 ? bounds.minZ : bounds.maxZ);
                Vec3 projected = frame.project(end);
                if (projected == null) continue;
                double referenceX = InfraredGeometry.referenceX(projected.x, frame.aspect);
                double referenceY = projected.y * 1440.0;
                min = Math.min(min, referenceX); max = Math.max(max, referenceX);
                minY = Math.min(minY, referenceY); maxY = Math.max(maxY, referenceY);
            }
            // Clamping the seeker into the projected rectangle gives its nearest point. If every
            // corner was behind the camera, the bounds stay infinite and the finiteness test
            // rejects the body.
            double snappedX = Math.clamp(frame.seekerX, min, Math.max(min, max));
            double snappedY = Math.clamp(frame.seekerY, minY, Math.max(minY, maxY));
            if (Double.isFinite(snappedX) && Double.isFinite(snappedY)
                    && Math.hypot(snappedX - frame.seekerX,
                    snappedY - frame.seekerY) <= 40.0) {
                seekerOnScreen = true;
                // If the body's projected center is also within 40 pixels, it becomes the first
                // ray, ahead of the seeker itself.
                Vec3 center = frame.project(bounds.getCenter());
                if (center != null) {
                    double centerX = InfraredGeometry.referenceX(center.x, frame.aspect);
                    double centerY = center.y * 1440.0;
                    if (Math.hypot(centerX - frame.seekerX, centerY - frame.seekerY)
                            <= 40.0) {
                        preferredReference = new Vec3(centerX, centerY, 0);
                    }
                }
                // Only the first matching body in container order decides this; the rays below may
                // still hit a different ship.
                break;
            }
        }
        if (!seekerOnScreen) return null;
        Set<UUID> own = controller.getOwnControlledSubLevelIds();
        // Rays: optional bounds center, seeker center, an inner ring of 8 and an outer ring of 16.
        for (int sample = 0; sample < (preferredReference == null ? 25 : 26); sample++) {
            int observationSample = preferredReference == null ? sample : sample - 1;
            double radius = observationSample <= 0 ? 0
                    : 40.0 * (observationSample
                    <= 8
                    ? 0.45
                    : 0.9);
            double angle = observationSample <= 8
                    ? (observationSample - 1) * Math.PI / 4.0
                    : (observationSample - 9) * Math.PI / 8.0;
            double sampleX = sample == 0 && preferredReference != null
                    ? preferredReference.x : frame.seekerX + radius * Math.cos(angle);
            double sampleY = sample == 0 && preferredReference != null
                    ? preferredReference.y : frame.seekerY + radius * Math.sin(angle);
            // The ray length adds the camera-to-aircraft distance to 2000, so it reaches the far
            // side of the range sphere.
            Vec3 end = origin.add(frame.direction(sampleX, sampleY)
                    .scale(2000.0 + origin.distanceTo(frame.aircraftOrigin)));
            InfraredRaycast.Hit hit = InfraredRaycast.clip(level, origin, end, own);
            if (hit == null) continue;
            SubLevel candidate = SubLevelContainer.getContainer(level).getSubLevel(hit.id());
            if (candidate == null || candidate.isRemoved() || own.contains(candidate.getUniqueId())) continue;
            Set<UUID> members = new HashSet<>(); members.add(candidate.getUniqueId());
            for (SubLevel connected : SubLevelHelper.getConnectedChain(candidate)) {
                if (connected != null && !connected.isRemoved()) members.add(connected.getUniqueId());
            }
            // A hit whose connected chain touches any of the controller's own sub-levels is
            // rejected.
            if (members.stream().anyMatch(own::contains)) continue;
            InfraredSeeker.Track track = InfraredSeeker.observe(level, candidate.getUniqueId(), members, tick);
            Vec3 projected = track == null ? null : frame.project(track.center());
            // The first ray whose ship is in front of the camera, in range and visible becomes the
            // track.
            if (projected != null && frame.inRange(track.center())
                    && visible(controller, frame, track, false)) return track;
        }
        return null;
    }

    public static @Nullable InfraredSeeker.Track target(StabilizerControllerBlockEntity c) {
        State state = state(c); return state == null ? null : state.track;
    }

    /**
     * Re-observes the track for launch and checks visibility in preflight mode. A hidden target is
     * kept only while a missile lock is pending for it. A successful check updates the velocity
     * and returns the track.
     */
    public static @Nullable InfraredSeeker.Track launchTarget(StabilizerControllerBlockEntity c) {
        State state = state(c);
        if (state == null || state.track == null) return null;
        InfraredSeeker.Track current = InfraredSeeker.observe(c.getLevel(), state.track.id(),
                state.track.members(), c.getLevel().getGameTime());
        if (current == null || !state.frame.inRange(current.center())) {
            state.lostAt = c.getLevel().getGameTime(); state.track = null; return null;
        }
        if (!visible(c, state.frame, current, true)) {
            // A pending missile lock keeps the track; otherwise the hidden target is dropped.
            if (!c.isMissileLockPending(current.id())) {
                state.lostAt = c.getLevel().getGameTime();
                state.track = null;
            }
            return null;
        }
        state.track = current.withVelocityFrom(state.track); state.lastPosition = state.track.center();
        return state.track;
    }

    private static boolean visible(StabilizerControllerBlockEntity c, Frame f,
                                   InfraredSeeker.Track t, boolean preflight) {
        return c.isMissileLockVisible(f.origin(), t.id(), t.center(), t.bounds(), t.members(),
                preflight);
    }

    public static @Nullable Vec3 displayTarget(StabilizerControllerBlockEntity controller) {
        State state = state(controller); return state == null ? null : state.lastPosition;
    }
    public static long lostAt(StabilizerControllerBlockEntity controller) {
        State state = state(controller); return state == null ? Long.MIN_VALUE : state.lostAt;
    }
    /**
     * Always a hemisphere; assign stores this value as the Hemisphere flag.
     */
    public static double seekerTangent(StabilizerControllerBlockEntity controller) {
        return Double.POSITIVE_INFINITY;
    }

    /**
     * Every reader comes through here. An unarmed controller loses its state, and a frame is
     * dropped once more than 10 ticks old, or when the game time has gone back before its receipt.
     */
    private static @Nullable State state(StabilizerControllerBlockEntity controller) {
        if (!selected(controller)) { clear(controller); return null; }
        State state = STATES.get(controller); long now = controller.getLevel().getGameTime();
        if (state == null) return null;
        if (now < state.receivedAt || now - state.receivedAt > 10L) {
            clear(controller); return null;
        }
        // The aircraft origin is refreshed from the controller each read, so range checks follow
        // the aircraft between client frames.
        state.frame = authoritativeFrame(controller, state.frame);
        if (state.track != null && !state.frame.inRange(state.track.center())) {
            state.track = null; state.lostAt = now;
        }
        evaluate(controller, state); return state;
    }

    private static Frame authoritativeFrame(StabilizerControllerBlockEntity c, Frame f) {
        // Only the aircraft origin is replaced with the controller's server-side value; the
        // client's aircraft forward is kept.
        return f.withAircraft(c.getInfraredAircraftOrigin(), f.aircraftForward());
    }

    public static void clear(StabilizerControllerBlockEntity controller) { STATES.remove(controller); }

    private InfraredTargeting() {}
}
